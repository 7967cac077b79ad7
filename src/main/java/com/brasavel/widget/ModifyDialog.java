/*
 * Shows a titled dialog with an editable text field and two buttons. initDialog inflates one
 * layout and looks up the views before any setter runs, because every setter writes straight to
 * those views. Most setters return the dialog so calls can be chained. A button click first
 * dismisses the dialog, then forwards to the View.OnClickListener given to the four-argument
 * constructor, passing the clicked button so one listener can tell the two sides apart. The back
 * key is handled in onKeyDown rather than by the default cancel path.
 */
package com.brasavel.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.wxb.doki.R;

public class ModifyDialog extends Dialog implements View.OnClickListener {

	private Context mContext;
	private TextView titleTV;
	private Button leftBtn;
	private Button rightBtn;
	private EditText nameEt;
	private View.OnClickListener mRightListener;
	private View.OnClickListener mLeftListener;

	private String text;
	private View diView;

	public ModifyDialog(Context context) {
		super(context, R.style.SW_Dialog);
		this.mContext = context;
		initDialog();
	}

	/**
	 * initDialog must run before setMsg and setTitle, which dereference the views it assigns; the
	 * same listener then serves both buttons.
	 */
	public ModifyDialog(Context context, int title, int msg, View.OnClickListener listener) {
		super(context, R.style.SW_Dialog);
		this.mContext = context;
		initDialog();
		setMsg(msg);
		setTitle(title);
		mRightListener = listener;
		mLeftListener = listener;
	}

	/**
	 * Both buttons route to this dialog's own onClick, which dispatches on the view id.
	 */
	private void initDialog() {

		View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_modify, null);
		setContentView(view);
		titleTV = (TextView) view.findViewById(R.id.dialog_modify_name_tv);
		nameEt = (EditText) view.findViewById(R.id.dialog_modify_name_et);
		leftBtn = (Button) view.findViewById(R.id.dialog_modify_btn_left);
		rightBtn = (Button) view.findViewById(R.id.dialog_modify_btn_right);
		diView = view.findViewById(R.id.di_line);
		leftBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);

	}

	public ModifyDialog setCusTitle(int resId) {
		titleTV.setText(resId);
		return this;
	}

	/**
	 * Forces the text field visible every time text is set.
	 */
	public ModifyDialog setMsg(int resId) {
		nameEt.setVisibility(View.VISIBLE);
		nameEt.setText(resId);
		return this;
	}

	public ModifyDialog setMsg(CharSequence text) {
		nameEt.setVisibility(View.VISIBLE);
		nameEt.setText(text);
		return this;
	}

	public ModifyDialog setLeftBtnText(int resId) {
		leftBtn.setText(resId);
		return this;
	}

	public ModifyDialog setRightBtnText(int resId) {
		rightBtn.setText(resId);
		return this;
	}

	public ModifyDialog setLeftBtnColor(int color){
		leftBtn.setTextColor(color);
		return this;
	}

	public ModifyDialog setRightBtnColor(int color){
		rightBtn.setTextColor(color);
		return this;
	}

	@Override
	public void setTitle(int titleId) {
		titleTV.setText(titleId);
	}

	/**
	 * Hiding the left button also hides the divider view and switches the right button to the
	 * btn_dialog_bottom background; passing true later does not restore the right button's earlier
	 * background.
	 */
	public ModifyDialog setLeftButtonVisible(boolean value) {
		leftBtn.setVisibility(value ? View.VISIBLE : View.GONE);
		diView.setVisibility(value ? View.VISIBLE : View.GONE);
		if (!value) {
			rightBtn.setBackgroundResource(R.drawable.btn_dialog_bottom);
		}
		return this;
	}

	/**
	 * Overrides Dialog's default back handling with an empty body; dismissal on back is done in
	 * onKeyDown, which then calls this.
	 */
	public void onBackPressed() {
	}

	public void onLeftBtnClick() {
		if (mLeftListener != null)
			mLeftListener.onClick(leftBtn);
	}

	public void onRightBtnClick(String text) {
		if (mRightListener != null)
			mRightListener.onClick(rightBtn);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_modify_btn_left:
			dismiss();
			onLeftBtnClick();
			break;
		case R.id.dialog_modify_btn_right:
			String text = nameEt.getText().toString();
			dismiss();
			onRightBtnClick(text);
			break;
		}

	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed: startTracking marks the key as tracked, the dialog is dismissed and
		// onBackPressed is called; any other key falls through to Dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			event.startTracking();
			dismiss();
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
