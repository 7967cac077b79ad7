/*
 * Edits one alarm's name, time, weekly repeat days and ringtone, then returns them in an Intent.
 * getIntentData seeds the fields from the caller's extras, or uses the current time and today's
 * weekday when extras are absent. initWheelView then positions the hour and minute wheels. The
 * repeat days live as a seven-character string repeatExpression plus an int array repeatExp used
 * while the week dialog is open. The ringtone is chosen in ClockRingActivity and comes back
 * through onActivityResult. The save button checks the name and repeat days, formats the time as
 * HH:mm and finishes with ClockListActivity.RESULT_CODE.
 */
package com.brasavel.capsule.ui.clock;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ModifyDialog;
import com.brasavel.widget.WeekDialog;
import com.brasavel.widget.wheel.NumericWheelAdapter;
import com.brasavel.widget.wheel.OnWheelScrollListener;
import com.brasavel.widget.wheel.WheelView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class ClockSettingActivity extends BaseActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	@ViewInject(R.id.clock_setting_name_tv)
	private TextView clockNameTv;
	@ViewInject(R.id.clock_setting_repeat_tv)
	private TextView repeatTv;
	@ViewInject(R.id.clock_setting_ring_tv)
	private TextView ringTypeTv;
	@ViewInject(R.id.clock_set_wheel_hour)
	private WheelView mHourWheel;
	@ViewInject(R.id.clock_set_wheel_minute)
	private WheelView mMinuteWheel;

	private int position;
	private String alarmName;
	private String alarmTime;
	/**
	 * One character per weekday, index 0 being Sunday (see setDefaultWeekDay); '1' means the alarm
	 * rings that day.
	 */
	private String repeatExpression = "0000000";// 默认不重复
	/**
	 * Working copy of repeatExpression that the week dialog toggles; it is copied back into the
	 * string only when that dialog is confirmed.
	 */
	private int[] repeatExp = { 0, 0, 0, 0, 0, 0, 0 };// 默认不重复

	public String alarmTimeStr;
	private int ringType;
	private WeekDialog weekDialog;
	private ModifyDialog modifyDialog;
	private List<CheckBox> mWeekChkList;
	private SimpleDateFormat sf_minite;
	private SimpleDateFormat sf_hour;
	private int currentMinite;
	private int currentHour;
	private List list1;
	private int hour;
	/**
	 * Updated only when the minute wheel stops scrolling, while the hour is read straight from its
	 * wheel at save time.
	 */
	private int minute;
	private Intent intent;
	public static final String RING_TYPE = "ringType";
	public static final int RING_CODE = 9001;
	private WeekAdapter adapter;
	private String[] weekArray;
	private long alarmId;
	private StringBuffer sb;
	private String[] rings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passes this as the right-text listener, so the save button's clicks reach onClick below.
		setContentViewWithRightText(R.layout.act_clock_setting,
				R.string.alarmForAlarm, R.string.infoSave,
				this);
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		showLeftText();

		// Must run before initWheelView, which reads currentHour and currentMinite, and after
		// inject, because it writes to the injected TextViews.
		getIntentData();
		initWheelView();
		initRepeatExpression();
		weekArray = getResources().getStringArray(R.array.week);
		adapter = new WeekAdapter(this);
	}

	/**
	 * 获取传来的数据
	 */

	public void getIntentData() {
		intent = getIntent();
		// Loaded before setRingType is called so that the ringtone index can be turned into its
		// label.
		rings = getResources().getStringArray(R.array.alarm_ring);
		if (intent.hasExtra("repeatExpression"))
			repeatExpression = intent.getStringExtra("repeatExpression");

		// A new or empty repeat pattern is replaced by today's weekday, so the alarm repeats on
		// the day it is created unless changed.
		if (repeatExpression.equals("0000000")) {// 默认周几周几闹钟
			setDefaultWeekDay();// 星期几闹钟
		}

		if (intent.hasExtra("alarmTime"))
			alarmTime = intent.getStringExtra("alarmTime");
		if (intent.hasExtra("alarmName"))
			alarmName = intent.getStringExtra("alarmName");
		if (intent.hasExtra("position"))
			position = intent.getIntExtra("position", 0);
		if (intent.hasExtra(RING_TYPE)) {
			ringType = intent.getIntExtra(RING_TYPE, 0);
			setRingType(ringType);
		}

		if (alarmTime != null) {
			// Expects "H:M" text; for example "07:30" splits into 7 and 30. A string without a
			// colon would throw when time[1] is read.
			String[] time = alarmTime.split(":");
			currentHour = Integer.parseInt(time[0]);
			currentMinite = Integer.parseInt(time[1]);
		} else {
			currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			currentMinite = Calendar.getInstance().get(Calendar.MINUTE);
		}
		LogUtils.e("time = " + alarmTime);
		hour = currentHour;
		minute = currentMinite;
		if (alarmName == null || "".equals(alarmName))
			alarmName = getResources().getString(R.string.alarmForAlarm);
		clockNameTv.setText(alarmName);
		repeatTv.setText(getRepeatExp(repeatExpression));

	}

	public void initWheelView() {
		mHourWheel.setVisibleItems(5);
		mMinuteWheel.setVisibleItems(5);

		// Hour values 0 to 23 and minute values 0 to 59, so a wheel's item index equals its value,
		// which setCurrentItem and getCurrentItem rely on.
		NumericWheelAdapter numericWheelAdapter1 = new NumericWheelAdapter(0,
				23);
		mHourWheel.setAdapter(numericWheelAdapter1);
		NumericWheelAdapter numericWheelAdapter2 = new NumericWheelAdapter(0,
				59);
		mMinuteWheel.setAdapter(numericWheelAdapter2);

		int top = ScreenUtils.dpToPxInt(this, 25), center = ScreenUtils
				.dpToPxInt(this, 20);
		mHourWheel.setTextSize(top, center);
		mMinuteWheel.setTextSize(top, center);
		mHourWheel.setCyclic(true);
		mMinuteWheel.setCyclic(true);

		mHourWheel.setCurrentItem(currentHour, false);
		mMinuteWheel.setCurrentItem(currentMinite, false);

		mMinuteWheel
				.addScrollingListener(new OnWheelScrollListener() {

					@Override
					public void onScrollingStarted(WheelView wheel) {

					}

					@Override
					public void onScrollingFinished(WheelView wheel) {

						minute = wheel.getCurrentItem();
					}
				});
	}

	/**
	 * 设置默认闹钟
	 */
	private void setDefaultWeekDay() {
		// Calendar numbers Sunday as 1 through Saturday as 7, so weekday n sets character n-1; on
		// a Wednesday (4) the result is "0001000".
		int a = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		switch (a) {
		case 1:
			repeatExpression = "1000000";
			break;
		case 2:
			repeatExpression = "0100000";
			break;
		case 3:
			repeatExpression = "0010000";
			break;
		case 4:
			repeatExpression = "0001000";
			break;
		case 5:
			repeatExpression = "0000100";
			break;
		case 6:
			repeatExpression = "0000010";
			break;
		case 7:
			repeatExpression = "0000001";
			break;

		default:
			break;
		}
	}

	/**
	 * Rebuilds repeatExp from the string; any digit other than 1 becomes 0. A non-digit character
	 * throws NumberFormatException, and a string shorter than seven characters throws when
	 * indexed.
	 */
	private void initRepeatExpression() {
		for (int i = 0; i < 7; i++) {
			int a = Integer.parseInt(String.valueOf(repeatExpression.charAt(i)));
			if (a == 1)
				repeatExp[i] = 1;
			else
				repeatExp[i] = 0;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_CANCELED)
			return;
		// Only RING_CODE is handled, matched on the result code that ClockRingActivity sets;
		// requestCode is not examined.
		switch (resultCode) {
		case RING_CODE:
			ringType = data.getIntExtra(RING_TYPE, 0);
			setRingType(ringType);
			break;
		default:
			break;
		}
	}

	
	@Override
	@OnClick({ R.id.clock_setting_name_rl, R.id.clock_setting_repeat_rl, R.id.clock_setting_ring_rl })
	public void onClick(View v) {
		Intent request_intent = new Intent();
		switch (v.getId()) {
		case R.id.act_abs_btn_left:
			finish();
			break;
		case R.id.act_abs_btn_right:
			// The name must be non-empty and at least one weekday must be set, otherwise a toast
			// is shown and the activity stays open.
			if (TextUtils.isEmpty(clockNameTv.getText().toString())) {
				ToastUtil.show(this, R.string.alarmNoTag);
				return;
			}else if(repeatExpression.equals("0000000")){
				ToastUtil.show(this, R.string.alarmSetRepeat);
				return;
			}
			hour = mHourWheel.getCurrentItem();
			LogUtils.e("hour = " + hour);
			String hourStr = "";
			String minStr = "";
			// Zero-pads both parts, so hour 7 and minute 5 become "07:05".
			if (hour < 10) {
				hourStr = "0" + hour;
			} else {
				hourStr = hour + "";
			}
			if (minute < 10) {
				minStr = "0" + minute;
			} else {
				minStr = minute + "";
			}

			alarmTime = hourStr + ":" + minStr;
			alarmName = clockNameTv.getText().toString();
			Log.i("test", "repeatExpression-------" + repeatExpression);
			// position is passed back unchanged, presumably so the caller can tell which alarm was
			// edited.
			request_intent.putExtra("position", position);
			request_intent.putExtra("alarmTime", alarmTime);
			request_intent.putExtra("repeatExpression", repeatExpression);
			request_intent.putExtra("alarmName", alarmName);
			request_intent.putExtra(RING_TYPE, ringType);

			setResult(ClockListActivity.RESULT_CODE, request_intent);
			Log.i("test", "保存状态下的时间" + alarmTime);
			finish();
			break;
		case R.id.clock_setting_name_rl:
			showModifyNameDialog();
			break;
		case R.id.clock_setting_repeat_rl:
			showWeekDialog();
			break;
		case R.id.clock_setting_ring_rl:
			Intent intent = new Intent();
			intent.setClass(this, ClockRingActivity.class);
			intent.putExtra(RING_TYPE, ringType);
			startActivityForResult(intent, RING_CODE);
			break;
		}
	}

	private void setRingType(int type) {
		// Throws if type is outside the bounds of alarm_ring.
		ringTypeTv.setText(rings[type]);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void showModifyNameDialog() {
		modifyDialog = new ModifyDialog(this) {
			@Override
			public void onRightBtnClick(String text) {
				alarmName = text;
				clockNameTv.setText(alarmName);
			}
		};
		modifyDialog.setCusTitle(R.string.alarmName)
				.setMsg(clockNameTv.getText().toString())
				.setLeftBtnText(R.string.cancel)
				.setRightBtnText(R.string.ok);
		modifyDialog.show();
	}

	private void showWeekDialog() {
		// Resets repeatExp from the saved string so that toggles from a cancelled dialog are
		// dropped when the dialog is opened again.
		initRepeatExpression();
		weekDialog = new WeekDialog(this) {
			@Override
			public void onRightBtnClick(String text) {
				// Concatenates the seven 0/1 ints, so toggling Monday on from "0000000" gives
				// "0100000".
				String str = "";
				for (int i = 0; i < 7; i++) {
					str += repeatExp[i];
				}
				repeatExpression = str;
				str = getRepeatExp(repeatExpression);
				repeatTv.setText(str);
			}
		};
		weekDialog.setCusTitle(R.string.alarmRepeat)
				.setLeftBtnText(R.string.cancel).setRightBtnText(R.string.ok);
		ListView listview = weekDialog.getListView();
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new WeekItemClickListener());

		weekDialog.show();
	}

	private String getRepeatExp(String repeatExp) {
		String string;
		int a;
		// All seven days show the every-day string. Otherwise the short names of the set days are
		// joined with spaces, so "0100010" becomes names 1 and 5 separated by one space.
		if (repeatExp.equals("1111111")) {
			string = getResources().getString(R.string.alarmEvery);
		} else {
			String[] array = getResources().getStringArray(
					R.array.week_days_short);
			StringBuffer sb = new StringBuffer();
			char[] arr = repeatExp.toCharArray();
			for (int i = 0; i < arr.length; i++) {
				if (arr[i] == '1')
					sb.append(array[i] + " ");
			}
			// Removes the trailing space; when no day is set, lastIndexOf returns -1 and the
			// result is an empty string.
			a = sb.lastIndexOf(" ");
			if (a > 0) {
				sb.replace(a, a + 1, "");
			}
			string = sb.toString();
		}
		return string;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	class WeekAdapter extends BaseAdapter {

		Context context;

		public WeekAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return 7;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.clock_listview_item, null);
				holder = new ViewHolder();
				holder.weekDay = (TextView) convertView
						.findViewById(R.id.clock_list_name);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.clock_list_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.weekDay.setText(weekArray[position]);

			// The icon marks days set in repeatExp, not in the saved string, so it reflects
			// unconfirmed toggles.
			if (repeatExp[position] == 0)
				holder.icon.setVisibility(View.GONE);
			else
				holder.icon.setVisibility(View.VISIBLE);

			return convertView;
		}

		class ViewHolder {
			TextView weekDay;
			ImageView icon;
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}

	class WeekItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Flips one day in the working array and redraws the list; nothing is saved until the
			// dialog's right button is pressed.
			if (repeatExp[position] == 0)
				repeatExp[position] = 1;
			else
				repeatExp[position] = 0;
			adapter.notifyDataSetChanged();
		}

	}
}
