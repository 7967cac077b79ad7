/*
 * Two-button alert dialog with a title, a message and a divider line, set up through chainable
 * setters that each return the dialog. initDialog inflates the layout and registers the dialog as
 * the click handler for both buttons. onClick dismisses first, then forwards to the listener for
 * that side and passes it the clicked Button. The back key is consumed in onKeyDown, which
 * dismisses the dialog and calls the empty onBackPressed override instead of the default back
 * handling.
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

public class CustomAlertDialog extends Dialog implements
		android.view.View.OnClickListener {

	private Context mContext;
	private TextView titleTV;
	private TextView msgTV;
	private Button leftBtn;
	private Button rightBtn;
	private View diView;
	private View.OnClickListener mLeftListener;
	private View.OnClickListener mRightListener;
	
	/**
	 * Left empty so that the default back handling does not run; onKeyDown does the dismissing
	 * instead.
	 */
	@Override
	public void onBackPressed() {
	}

	public CustomAlertDialog(Context context) {
		super(context, R.style.SW_Dialog);
		mContext = context;
		initDialog();
	}

	/**
	 * One listener serves both buttons. It can tell them apart by the View it receives, which is
	 * either the left Button or the right Button.
	 */
	public CustomAlertDialog(Context context, int title, int msg,
			View.OnClickListener listener) {
		super(context, R.style.SW_Dialog);
		mContext = context;
		initDialog();
		setMsg(msg);
		setTitle(title);
		this.mRightListener = listener;
		this.mLeftListener = listener;
	}

	public CustomAlertDialog setTitleVisible(boolean visible) {
		if (visible) {
			titleTV.setVisibility(View.VISIBLE);
		} else {
			titleTV.setVisibility(View.GONE);
		}
		return this;
	}

	public CustomAlertDialog setCusTitle(int resId) {
		titleTV.setText(resId);
		return this;
	}

	public CustomAlertDialog setMsg(int resId) {
		msgTV.setVisibility(View.VISIBLE);
		msgTV.setText(resId);
		return this;
	}

	public CustomAlertDialog setMsg(CharSequence text) {
		msgTV.setVisibility(View.VISIBLE);
		msgTV.setText(text);
		return this;
	}

	public CustomAlertDialog setLeftBtnText(int resId) {
		leftBtn.setText(resId);
		return this;
	}

	public CustomAlertDialog setRightBtnText(int resId) {
		rightBtn.setText(resId);
		return this;
	}
	
	public CustomAlertDialog setLeftBtnColor(int color) {
		leftBtn.setTextColor(color);
		return this;
	}

	public CustomAlertDialog setRightBtnColor(int color) {
		rightBtn.setTextColor(color);
		return this;
	}

	@Override
	public void setTitle(int titleId) {
		titleTV.setText(titleId);
	}

	private void initDialog() {
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.dialog_custom_alert, null);
		setContentView(view);
		titleTV = (TextView) view.findViewById(R.id.tv_title);
		msgTV = (TextView) view.findViewById(R.id.tv_msg);
		leftBtn = (Button) view.findViewById(R.id.btn_alert_left);
		rightBtn = (Button) view.findViewById(R.id.btn_alert_right);
		diView=view.findViewById(R.id.di_line);
		leftBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);
	}

	/**
	 * Hiding the left button also hides the divider and gives the right button the bottom-only
	 * background. Showing the left button again does not restore the right button's earlier
	 * background.
	 */
	public CustomAlertDialog setLeftButtonVisible(boolean visible) {
		leftBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
		diView.setVisibility(visible ? View.VISIBLE : View.GONE);
		if(!visible){
			rightBtn.setBackgroundResource(R.drawable.btn_dialog_bottom);
		}
		return this;
	}

	public void onLeftBtnClick() {
		if (mLeftListener != null)
			mLeftListener.onClick(leftBtn);
	}

	public void onRightBtnClick() {
		if (mRightListener != null) {
			mRightListener.onClick(rightBtn);
		}
	}

	@Override
	public void onClick(View v) {
		// dismiss runs before the listener, so anything the listener opens, including this dialog
		// again, appears after this dialog has closed.
		switch (v.getId()) {
		case R.id.btn_alert_left:
			dismiss();
			onLeftBtnClick();
			break;
		case R.id.btn_alert_right:
			dismiss();
			onRightBtnClick();
			break;
		default:
			break;
		}
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the back key, so the default key path never sees it.
            event.startTracking();
            dismiss();
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
