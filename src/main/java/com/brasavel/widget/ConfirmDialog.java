/*
 * Shows a full-width dialog anchored to the bottom of the screen, with a message, a confirm button
 * and a cancel button. Subclasses supply onConfirm and may override init and onTitleClick. Each
 * constructor builds the views through createDialog and then calls init, so the buttons and the
 * message view exist when init runs. Every handled click ends by dismissing the dialog; a confirm
 * click calls onConfirm first.
 */
package com.brasavel.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.wxb.doki.R;

/**
 * 自定义的Dialog 头上一个提示语，中间两个按钮（确定、取消）可以根据需要自定义
 * 
 *
 */
public abstract class ConfirmDialog extends Dialog implements View.OnClickListener {
	
	/**取消按钮*/
	protected Button cancelBtn;
	/**确定按钮*/
	protected Button confirmBtn;
	/**提示文本*/
	protected TextView titleTV;
	
	/**
	 * 确定事件
	 * */
	public abstract void onConfirm();
	/**
	 * Hook called at the end of each constructor. Because it runs inside the constructor chain, a
	 * subclass's own field initializers have not run yet when it is called.
	 */
	protected void init() {}
	
	/**
	 * Passing false makes onClick skip onTitleClick, even if a listener was attached by an earlier
	 * call with true.
	 */
	public void setTitleClickable(boolean clickable) {
		titleTV.setClickable(clickable);
		if (clickable) {
			titleTV.setOnClickListener(this);
		}
	}
	
	protected void onTitleClick() {
	};

	public ConfirmDialog(Context context, String msg, String btn) {
		super(context);
		createDialog(msg, btn);
		init();
	}
	
	public ConfirmDialog(Context context, int msg, int btn) {
		super(context);
		createDialog(context.getString(msg), context.getString(btn));
		init();
	}
	
	private void createDialog(String msg, String btn) {
		// title 
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = getLayoutInflater().inflate(R.layout.dialog_confirm, null);
		//cancel button
		cancelBtn = (Button)view.findViewById(R.id.btn_dialog_cancel);
		//confirm button
		confirmBtn = (Button)view.findViewById(R.id.btn_dialog_confirm);
		//title
		titleTV = (TextView)view.findViewById(R.id.tv_dialog_msg);
		titleTV.setText(msg);
		confirmBtn.setText(btn);
		
		// click listener
		cancelBtn.setOnClickListener(this);
		confirmBtn.setOnClickListener(this);
		// Comes after requestWindowFeature above, because a window feature request is only
		// accepted before content is added.
		setContentView(view);
		
		Window dialogWindow = getWindow();
		dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialogWindow.setGravity(Gravity.BOTTOM);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		dialogWindow.setAttributes(lp);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_dialog_msg:
			// A title click still dismisses the dialog when the title is not clickable; only the
			// callback is skipped.
			if (titleTV.isClickable()) {
				onTitleClick();
			}
			this.dismiss();
			break;
		case R.id.btn_dialog_confirm:
			onConfirm();
			this.dismiss();
			break;
		case R.id.btn_dialog_cancel:
			this.dismiss();
			break;
		}
	}
}
