/*
 * Bottom-anchored, screen-wide dialog with two wheels over the same array of hour:minute strings,
 * used to pick a start and an end. show requires a listener and can preselect both wheels from a
 * "start-end" string. Confirm turns both picks into minutes and calls the listener only when the
 * end is strictly later. It then dismisses and drops the listener, so each confirmed choice needs
 * a new show call with a listener.
 */
package com.brasavel.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.brasavel.utils.ScreenUtils;
import com.brasavel.widget.wheel.ArrayWheelAdapter;
import com.brasavel.widget.wheel.WheelView;
import com.wxb.doki.R;

public class TimeRangeDialog extends Dialog implements
		View.OnClickListener {

	private OnTimeRangeChooseListener mListener;

	private WheelView start_time;
	
	private WheelView end_time;

	private String[] newTimeArray;

	private String[] mTimeArray;
	
	private Context context;
	
	public TimeRangeDialog(Context context, int title,String[] timeArray) {
		super(context, R.style.dw_dialog);
		setContentView(R.layout.wheelview_time_choose_dialog);
		this.context = context;
		this.mTimeArray=timeArray;
		
		start_time = (WheelView) findViewById(R.id.start_time);
		end_time = (WheelView) findViewById(R.id.end_time);
		// A title id of 0 or below keeps the layout's own title text.
		if (title > 0) {
			TextView titleTv = (TextView) findViewById(R.id.tv_title);
			titleTv.setText(title);
		}
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_confirm).setOnClickListener(this);
		int defcur = ScreenUtils.getfontsize(getContext(), ChooseDialog.DEF_CUR_TEXTSIZE);
		int defitem = ScreenUtils.getfontsize(getContext(), ChooseDialog.DEF_ITEM_TEXTSIZE);
		start_time.setTextSize(defcur, defitem);
		end_time.setTextSize(defcur, defitem);
		start_time.setVisibleItems(5);
		start_time.setAdapter(new ArrayWheelAdapter<String>(mTimeArray));
		
		end_time.setVisibleItems(5);
		end_time.setAdapter(new ArrayWheelAdapter<String>(mTimeArray));
		setDialogFormat();
	}

	private void setDialogFormat() {
		Window window = getWindow();
		// Transparent window background, bottom gravity and display-wide width make the dialog a
		// full-width sheet at the bottom of the screen.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setGravity(Gravity.BOTTOM);
		WindowManager manager = getWindow().getWindowManager();
		Display display = manager.getDefaultDisplay();
		WindowManager.LayoutParams params = window.getAttributes();
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.width = display.getWidth();
		window.setAttributes(params);
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			dismiss();
			break;
		case R.id.btn_confirm:
			int start = start_time.getCurrentItem();
			int end = end_time.getCurrentItem();
			String sTime = start_time.getAdapter().getItem(start);
			String eTime = end_time.getAdapter().getItem(end);
			
			int startTimeStamp = getMinuteCount(sTime);
			int endTimeStamp = getMinuteCount(eTime);
			// Equal or earlier ends are rejected, so a range cannot cross midnight: 22:00 (1320)
			// to 06:00 (360) shows the toast. Dismiss happens only inside the listener check, so
			// with no listener the dialog stays open.
			if(endTimeStamp>startTimeStamp){
				if (mListener != null) {
					mListener.onTimeRangeChoose(start,sTime,end,eTime);
					dismiss();
					mListener = null;
				}
			}else{
				Toast.makeText(context, R.string.timeSetLimit, Toast.LENGTH_SHORT).show();
			}
			
		}
	}
	
	/**
	 * Parses "hours:minutes" into minutes since midnight; for example, "08:30" gives 8 * 60 + 30 =
	 * 510. A string without a colon or with non-numeric parts throws.
	 */
	private int getMinuteCount(String time){
		String[] times = time.split(":");
		int hour = Integer.parseInt(times[0]);
		int min = Integer.parseInt(times[1]);
		return hour*60+min;
	}

	public interface OnTimeRangeChooseListener {
		public void onTimeRangeChoose(int startIndex, String startTime, int endIndex, String endTime);
	}

	public void show(String timeRange,
			OnTimeRangeChooseListener listener) {
		if (listener == null) {
			throw new NullPointerException(
					"OnTimeRangeChooseListener cannot be null");
		}
		mListener = listener;
		if (timeRange != null) {
			// Only a string with exactly two dash-separated parts is used. An entry that matches
			// nothing leaves its wheel where it was, and if the array holds duplicates the last
			// match wins.
			String[] array = timeRange.split("-");
			if(array.length==2){
				String sTime = array[0];
				String eTime = array[1];
				for (int i = 0; i < mTimeArray.length; i++) {
					if (sTime.equals(mTimeArray[i]))
						start_time.setCurrentItem(i);
					
					if(eTime.equals(mTimeArray[i])){
						end_time.setCurrentItem(i);
					}
				}
			}
			
		}
		super.show();
	}
}
