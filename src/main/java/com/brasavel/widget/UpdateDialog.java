/*
 * Abstract two-button message dialog whose subclasses decide what the left button, right button
 * and back key do. Outside touches do not cancel it. Each button dismisses the dialog before
 * calling its hook, so a hook that wants the dialog again must show it again.
 */
package com.brasavel.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.wxb.doki.R;

public abstract class UpdateDialog extends Dialog implements View.OnClickListener {

	private Context mContext;
	private TextView titleTV;
	private TextView msgTV;
	private Button leftBtn;
	private Button rightBtn;
	private View diView;

	public UpdateDialog(Context context) {
		super(context, R.style.SW_Dialog);
		this.mContext = context;
		initDialog();
	}

	private void initDialog() {

		View view = LayoutInflater.from(mContext).inflate(
				R.layout.dialog_update, null);
		setContentView(view);
		titleTV = (TextView) view.findViewById(R.id.update_title);
		msgTV = (TextView) view.findViewById(R.id.update_msg);
		leftBtn = (Button) view.findViewById(R.id.update_alert_left);
		rightBtn = (Button) view.findViewById(R.id.update_alert_right);
		diView = view.findViewById(R.id.update_line);
		setCanceledOnTouchOutside(false);
		leftBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);

	}

	@Override
	public void setTitle(int titleId) {
		titleTV.setText(titleId);
	}

	public void setLeftBtnText(int titleId) {
		leftBtn.setText(titleId);
	}

	public void setRightBtnText(int titleId) {
		rightBtn.setText(titleId);
	}

	public void setContent(String content) {
		msgTV.setText(content);
	}

	/**
	 * Hiding the left button also hides the divider and moves the right button to the
	 * btn_dialog_bottom background, which passing true does not undo.
	 */
	public UpdateDialog setLeftButtonVisible(boolean value) {
		leftBtn.setVisibility(value ? View.VISIBLE : View.GONE);
		diView.setVisibility(value ? View.VISIBLE : View.GONE);
		if (!value) {
			rightBtn.setBackgroundResource(R.drawable.btn_dialog_bottom);
		}
		return this;
	}

	/**
	 * Called only from onKeyDown for the back key, before Dialog's own onBackPressed.
	 */
	public abstract void onBackPressClick();

	public abstract void onLeftBtnClick();

	public abstract void onRightBtnClick();

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.update_alert_left:
			dismiss();
			onLeftBtnClick();
			break;
		case R.id.update_alert_right:
			dismiss();
			onRightBtnClick();
			break;
		}

	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back dismisses the dialog, runs the subclass hook, then lets Dialog's own back handling
		// run too; the event is reported as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			event.startTracking();
			dismiss();
			onBackPressClick();
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
}
