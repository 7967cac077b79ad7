/*
 * Intent extras seed the range label and seven day checkboxes, falling back to 08:00-18:00 and
 * every day. The range label opens a half-hour TimeRangeDialog through chooseRange, which
 * LocationTimeActivity also calls. Save turns the boxes into a flag string, requires at least one
 * day, splits the label into start and end, and returns them.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.TimeRangeDialog;

import java.util.Locale;

/**
 * Picks the hours and repeat days of a security zone. Save returns startHours, endHours and
 * weekTime (seven '0'/'1' flags in week_days_short order) with result code 106.
 */
public class SecurityZoneTimeSettingActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Custom result code the caller checks instead of RESULT_OK.
	 */
	public static final int RESULT_CODE_TIME = 106;

	@ViewInject(R.id.zone_time_tv_range)
	private TextView mRangeTv;
	@ViewInject(R.id.zone_time_week_box)
	private LinearLayout mWeekBox;

	/**
	 * Index i matches character i of weekTime and entry i of week_days_short.
	 */
	private CheckBox[] mWeekChk = new CheckBox[7];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWithRightText(R.layout.act_security_zone_time,
				R.string.zoneTimeTitle, R.string.infoSave, this);
		ViewUtils.inject(this);
		String start = getIntent().getStringExtra("startHours");
		String end = getIntent().getStringExtra("endHours");
		String weekTime = getIntent().getStringExtra("weekTime");
		// Both times are needed; if either is missing, both take the defaults.
		if (start == null || end == null) {
			start = "08:00";
			end = "18:00";
		}
		// Forcing length 7 keeps charAt(i) in the loop below within range.
		if (weekTime == null || weekTime.length() != 7) {
			weekTime = "1111111";
		}
		mRangeTv.setText(start + "-" + end);
		String[] weekDays = getResources().getStringArray(R.array.week_days_short);
		// The loop assumes week_days_short has at least seven entries.
		for (int i = 0; i < 7; i++) {
			mWeekChk[i] = new CheckBox(this);
			mWeekChk[i].setText(weekDays[i]);
			mWeekChk[i].setChecked(weekTime.charAt(i) == '1');
			mWeekBox.addView(mWeekChk[i]);
		}
	}

	/**
	 * Lets the user pick a range of half-hour slots; the label shows and holds it as "hh:mm-hh:mm".
	 */
	static void chooseRange(Context context, int titleRes, final TextView range) {
		// The label's current text is passed as the dialog's starting selection.
		new TimeRangeDialog(context, titleRes, halfHourSlots()).show(range.getText().toString(),
				new TimeRangeDialog.OnTimeRangeChooseListener() {
					@Override
					public void onTimeRangeChoose(int startIndex, String startTime,
							int endIndex, String endTime) {
						// The "start-end" form written here is what save later splits on "-".
						range.setText(startTime + "-" + endTime);
					}
				});
	}

	/**
	 * Half-hour slots from "00:00" to "24:00", the values TimeRangeDialog offers.
	 */
	private static String[] halfHourSlots() {
		// 49 slots cover 00:00 to 24:00. For example, i=1 gives "00:30", i=47 gives "23:30", and
		// i=48 gives 48/2=24 and 0 minutes, so "24:00".
		String[] slots = new String[49];
		for (int i = 0; i < slots.length; i++) {
			slots[i] = String.format(Locale.US, "%02d:%02d", i / 2, i % 2 * 30);
		}
		return slots;
	}

	@Override
	@OnClick(R.id.zone_time_tv_range)
	public void onClick(View v) {
		if (v.getId() == R.id.zone_time_tv_range) {
			chooseRange(this, R.string.zoneTimeRange, mRangeTv);
		} else {
			save();
		}
	}

	private void save() {
		StringBuilder week = new StringBuilder();
		for (CheckBox chk : mWeekChk) {
			week.append(chk.isChecked() ? '1' : '0');
		}
		// With no day checked, a toast is shown and the screen stays open.
		if (week.indexOf("1") < 0) {
			ToastUtil.show(this, R.string.setRepeatDay);
			return;
		}
		// "08:00-18:00" splits into "08:00" and "18:00"; the times themselves hold no "-".
		String[] range = mRangeTv.getText().toString().split("-");
		Intent data = new Intent();
		data.putExtra("startHours", range[0]);
		data.putExtra("endHours", range[1]);
		data.putExtra("weekTime", week.toString());
		setResult(RESULT_CODE_TIME, data);
		finish();
	}
}
