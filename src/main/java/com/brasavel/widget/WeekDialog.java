/*
 * Titled dialog holding a ListView and two buttons; the caller fills the list through getListView,
 * since this class sets no adapter. The four-argument constructor gives both buttons one listener,
 * which receives the clicked button. Each click dismisses the dialog before forwarding. The back
 * key dismisses it and calls the empty onBackPressed, consuming the event. The chainable setters
 * write straight to views that initDialog looks up in the constructor.
 */
package com.brasavel.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.wxb.doki.R;

public class WeekDialog extends Dialog implements View.OnClickListener {
	
	private Context mContext;
	private TextView titleTV;
	private Button leftBtn;
	private Button rightBtn;
	private ListView listView;
	private View.OnClickListener mRightListener;
	private View.OnClickListener mLeftListener;
	
	private String text;
	private View diView;

	public WeekDialog(Context context) {
		super(context, R.style.SW_Dialog);
		this.mContext = context;
		initDialog();
	}	
	
	/**
	 * initDialog must come before setTitle, which writes to titleTV; the same listener is stored
	 * for both buttons.
	 */
	public WeekDialog(Context context, int title, int msg, View.OnClickListener listener) {
		super(context, R.style.SW_Dialog);
		this.mContext = context;
		initDialog();
		setTitle(title);
		mRightListener = listener;
		mLeftListener = listener;
	}
	
		
		
		
	private void initDialog() {
		
		View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_week, null);
		setContentView(view);
		titleTV = (TextView) view.findViewById(R.id.dialog_week_name_tv);
		listView = (ListView) view.findViewById(R.id.dialog_week_list);
		leftBtn = (Button) view.findViewById(R.id.dialog_week_btn_left);
		rightBtn = (Button) view.findViewById(R.id.dialog_week_btn_right);
		diView = view.findViewById(R.id.di_line);
		leftBtn.setOnClickListener(this);	
		rightBtn.setOnClickListener(this);
		
	}
		
			
	public WeekDialog setCusTitle(int resId) {
	  	    titleTV.setText(resId);
			return this;
		}
	
	public WeekDialog setLeftBtnText(int resId){
		leftBtn.setText(resId);
		return this;
	}
	
	public WeekDialog setRightBtnText(int resId){
		rightBtn.setText(resId);
		return this;
	}
	
	public WeekDialog setLeftBtnColor(int color){
		leftBtn.setTextColor(color);
		return this;
	}
	
	public WeekDialog setRightBtnColor(int color){
		rightBtn.setTextColor(color);
		return this;
	}
	
	public ListView getListView(){
		return listView!=null ? listView : null;
	}
		
	@Override
	public void setTitle(int titleId) {
			titleTV.setText(titleId);
	}
		 
	/**
	 * Hiding the left button also hides the divider and gives the right button the
	 * btn_dialog_bottom background, which passing true later does not undo.
	 */
	public WeekDialog setLeftButtonVisible(boolean value) {
			leftBtn.setVisibility(value ? View.VISIBLE : View.GONE);
			diView.setVisibility(value ? View.VISIBLE : View.GONE);
			if(!value){
			 rightBtn.setBackgroundResource(R.drawable.btn_dialog_bottom);
			}
			return this;
		}
	
	/**
	 * Overrides Dialog's default back handling with nothing; dismissal on back is done in
	 * onKeyDown.
	 */
	public  void onBackPressed(){
		
	}
			
	public  void onLeftBtnClick(){
		if(mLeftListener!=null)
			mLeftListener.onClick(leftBtn);
	}
	
	public  void onRightBtnClick(String text){
		if(mRightListener!=null)
			mRightListener.onClick(rightBtn);
	}
		    
		@SuppressWarnings("deprecation")
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.dialog_week_btn_left:
				dismiss();
				onLeftBtnClick();
				break;
			case R.id.dialog_week_btn_right:
				dismiss();
				onRightBtnClick(text);
				break;
			}

		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// startTracking marks the back press as tracked, then the dialog is dismissed and true
			// consumes the key; other keys go to Dialog.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				event.startTracking();
				dismiss();
				onBackPressed();
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}
		
		}
