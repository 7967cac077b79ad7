package com.brasavel.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wxb.doki.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Loading dialog with one instance per context. showProgress shows a spinner with a message; the
 * result form of dismissProgress shows the message alone for RESULT_DELAY ms, then closes and
 * calls the listener.
 */
public class ProgressHUD extends Dialog {
	private static final long RESULT_DELAY = 1000;
	private static final Map<Context, ProgressHUD> HUDS = new HashMap<Context, ProgressHUD>();
	private static final Handler HANDLER = new Handler(Looper.getMainLooper());

	private final ProgressBar mProgress;
	private final TextView mMark;
	private final TextView mMessage;
	private Runnable mPendingDismiss;

	public interface OnProgressDismissListener {
		void onProgressDismiss(ProgressHUD dialog);
	}

	private ProgressHUD(Context context) {
		super(context, R.style.SW_Dialog);
		float density = context.getResources().getDisplayMetrics().density;
		int pad = (int) (16 * density);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER);
		root.setPadding(pad * 2, pad, pad * 2, pad);
		root.setMinimumWidth((int) (120 * density));
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(0xCC000000);
		bg.setCornerRadius(8 * density);
		root.setBackground(bg);
		mProgress = new ProgressBar(context);
		mProgress.setIndeterminate(true);
		root.addView(mProgress);
		mMark = new TextView(context);
		mMark.setTextColor(Color.WHITE);
		mMark.setTextSize(32);
		root.addView(mMark);
		mMessage = new TextView(context);
		mMessage.setTextColor(Color.WHITE);
		mMessage.setTextSize(15);
		mMessage.setGravity(Gravity.CENTER);
		mMessage.setPadding(0, pad / 2, 0, 0);
		root.addView(mMessage);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(root);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getWindow().setGravity(Gravity.CENTER);
		setCanceledOnTouchOutside(false);
	}

	/** mark: null shows the spinner, otherwise the check (true) or cross (false) in its place. */
	private void setMessage(CharSequence message, Boolean mark) {
		mMessage.setText(message);
		mMessage.setVisibility(message == null || message.length() == 0 ? View.GONE : View.VISIBLE);
		mProgress.setVisibility(mark == null ? View.VISIBLE : View.GONE);
		mMark.setVisibility(mark == null ? View.GONE : View.VISIBLE);
		mMark.setText(Boolean.TRUE.equals(mark) ? "\u2713" : "\u2715");
	}

	private void cancelPending() {
		if (mPendingDismiss != null) {
			HANDLER.removeCallbacks(mPendingDismiss);
			mPendingDismiss = null;
		}
	}

	private static boolean canShow(Context context) {
		return !(context instanceof Activity) || !((Activity) context).isFinishing();
	}

	private static ProgressHUD obtain(Context context) {
		ProgressHUD hud = HUDS.get(context);
		if (hud == null) {
			hud = new ProgressHUD(context);
			HUDS.put(context, hud);
		}
		hud.cancelPending();
		return hud;
	}

	public static ProgressHUD showProgress(Context context, int message) {
		return showProgress(context, context.getString(message));
	}

	/** Shows the loading HUD of this context, or updates its message when it is already up. */
	public static ProgressHUD showProgress(Context context, String message) {
		ProgressHUD hud = obtain(context);
		hud.setMessage(message, null);
		if (!hud.isShowing() && canShow(context)) {
			hud.show();
		}
		return hud;
	}

	/** Closes the HUD of this context at once, if there is one. */
	public static void dismissProgress(Context context) {
		ProgressHUD hud = HUDS.remove(context);
		if (hud != null) {
			hud.cancelPending();
			if (hud.isShowing()) {
				hud.dismiss();
			}
		}
	}

	public static void dismissProgress(Context context, boolean success, int message) {
		dismissProgress(context, success, context.getString(message), null);
	}

	public static void dismissProgress(Context context, boolean success, String message) {
		dismissProgress(context, success, message, null);
	}

	public static void dismissProgress(Context context, boolean success, int message,
			OnProgressDismissListener listener) {
		dismissProgress(context, success, context.getString(message), listener);
	}

	/**
	 * Shows the result message with a check or cross in place of the spinner (opening the HUD if none is up), then closes
	 * it after RESULT_DELAY ms and calls listener. A finishing activity gets the listener call at
	 * once, without a HUD.
	 */
	public static void dismissProgress(final Context context, boolean success, String message,
			final OnProgressDismissListener listener) {
		final ProgressHUD hud = obtain(context);
		if (!canShow(context)) {
			dismissProgress(context);
			if (listener != null) {
				listener.onProgressDismiss(hud);
			}
			return;
		}
		hud.setMessage(message, success);
		if (!hud.isShowing()) {
			hud.show();
		}
		hud.mPendingDismiss = new Runnable() {
			@Override
			public void run() {
				hud.mPendingDismiss = null;
				if (HUDS.get(context) == hud) {
					HUDS.remove(context);
				}
				if (hud.isShowing()) {
					hud.dismiss();
				}
				if (listener != null) {
					listener.onProgressDismiss(hud);
				}
			}
		};
		HANDLER.postDelayed(hud.mPendingDismiss, RESULT_DELAY);
	}
}
