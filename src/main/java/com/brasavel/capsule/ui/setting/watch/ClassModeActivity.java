/*
 * Lets the user switch class mode on or off for a holder, choose a morning and an afternoon time
 * range, and pick the weekdays it repeats on. The data comes either from the "classBean" extra
 * when isGetClass is true, or from getHodlerDisableInClass, whose result reaches onApiResult and
 * then initView. Weekday checkboxes update weekDayState through onCheckedChanged, and save turns
 * that array into a seven-character repeat string. The afternoon range is shown in 12:00–24:00
 * form but sent back in 00:00–12:00 form, using the two parallel time arrays.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.TimeRangeSetting;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.StringUtil;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.TimeRangeDialog;

import java.util.ArrayList;
import java.util.List;

public class ClassModeActivity extends BaseActivity implements
		CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	/**
	 * Two parallel 25-slot arrays where index i of each is twelve hours apart, e.g. index 3 pairs
	 * "01:30" with "13:30". Every AM/PM conversion depends on both arrays keeping the same length
	 * and order.
	 */
	private static final String[] TIME_ARRAY_AM = { "00:00", "00:30", "01:00",
			"01:30", "02:00", "02:30", "03:00", "03:30", "04:00", "04:30",
			"05:00", "05:30", "06:00", "06:30", "07:00", "07:30", "08:00",
			"08:30", "09:00", "09:30", "10:00", "10:30", "11:00", "11:30",
			"12:00" };

	private static final String[] TIME_ARRAY_PM = { "12:00", "12:30", "13:00",
			"13:30", "14:00", "14:30", "15:00", "15:30", "16:00", "16:30",
			"17:00", "17:30", "18:00", "18:30", "19:00", "19:30", "20:00",
			"20:30", "21:00", "21:30", "22:00", "22:30", "23:00", "23:30",
			"24:00" };

	@ViewInject(R.id.ll_class_open_content)
	private View openContentView;
	@ViewInject(R.id.cb_class_mode_open)
	private CheckBox checkOpen;
	@ViewInject(R.id.tv_class_mode_notify)
	private TextView tv_notify;
	@ViewInject(R.id.tv_class_am_time_choose)
	private TextView tv_am;

	@ViewInject(R.id.tv_class_pm_time_choose)
	private TextView tv_pm;

	private TimeRangeDialog mTimeRangeDialog;

	/**
	 * Index i holds the box with id cb_week{i}; the same index is used in weekDayState and in the
	 * repeat string.
	 */
	private List<CheckBox> mWeekChkList;

	private String[] weekList;

	/**
	 * One 0/1 flag per weekday, appended in order by save; with only indexes 0 and 6 checked it
	 * yields "1000001".
	 */
	private int[] weekDayState = { 0, 0, 0, 0, 0, 0, 0 };

	private HolderBean mHolderbean;
	private TimeRangeSetting mClassBean;
	private boolean isGetClass;
	private long memberId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWithRightText(R.layout.act_class_mode,
				R.string.classMode, R.string.infoSave, this);
		ViewUtils.inject(this);
		initData();
		checkOpen.setOnCheckedChangeListener(this);
	}

	private void initData() {
		weekList = getResources().getStringArray(R.array.week_days_short);
		mWeekChkList = new ArrayList<CheckBox>();
		for (int i = 0; i < 7; i++) {
			// The id is resolved by name at runtime, so the layout must define cb_week0 through
			// cb_week6, and week_days_short needs at least seven entries.
			CheckBox chk = (CheckBox) findViewById(getResources()
					.getIdentifier(String.format("cb_week%d", i), "id",
							getPackageName()));
			chk.setText(weekList[i]);
			chk.setOnCheckedChangeListener(this);
			mWeekChkList.add(chk);
		}
		memberId = App.getUser(this).getId();
		mHolderbean = (HolderBean) getIntent().getSerializableExtra("holderBean");
		mClassBean = (TimeRangeSetting) getIntent().getSerializableExtra(
				"classBean");
		// With isGetClass false nothing is shown until the fetch returns; initView then runs from
		// onApiResult.
		isGetClass = getIntent().getBooleanExtra("isGetClass", false);
		if (isGetClass) {
			initView();
		} else {
			// 获取上课时间段
			SWHttpApi.getHodlerDisableInClass(this, memberId, mHolderbean.getHolderId());
		}
	}

	private void initView() {
		if (mClassBean == null) {
			checkOpen.setChecked(false);
			openContentView.setVisibility(View.GONE);
		} else {
			// Status sets both the switch and whether the time and weekday section is shown.
			checkOpen.setChecked(mClassBean.getStatus());
			openContentView
					.setVisibility(mClassBean.getStatus() ? View.VISIBLE
							: View.GONE);
			checkOpen.setOnCheckedChangeListener(this);
			openContentView
					.setVisibility(mClassBean.getStatus() ? View.VISIBLE
							: View.GONE);
			tv_am.setText(mClassBean.getAmSec());
			// If the whole afternoon value equals a single AM slot, it is replaced by the PM slot
			// at the same index.
			for (int i = 0; i < TIME_ARRAY_PM.length; i++) {
				if (mClassBean.getPmSec().equals(TIME_ARRAY_AM[i])) {
					mClassBean.setPmSec(TIME_ARRAY_PM[i]);
					break;
				}
			}
			// For a range "A-B" both ends are mapped, so "02:00-05:30" becomes "14:00-17:30". An
			// end not found in the AM array becomes "".
			if (!StringUtil.isEmpty(mClassBean.getPmSec())) {
				String[] pmArr = mClassBean.getPmSec().split("-");
				if (pmArr.length > 1) {
					mClassBean.setPmSec(amTime2pmTime(pmArr[0]) + "-" + amTime2pmTime(pmArr[1]));
				}
			}
			tv_pm.setText(mClassBean.getPmSec());
			// 开始显示checkbox的状态
			for (int i = 0; i < mWeekChkList.size(); i++) {
				mWeekChkList.get(i).setChecked(
						isWeekDayChosed(mClassBean.getRepeatExpression(), i));
			}
		}
	}
	
	/**
	 * Returns "" when the time is not one of the AM slots.
	 */
	private String amTime2pmTime(String amTime) {
		for (int i = 0; i < TIME_ARRAY_PM.length; i++) {
			if (amTime.equals(TIME_ARRAY_AM[i])) {
				return TIME_ARRAY_PM[i];
			}
		}
		return "";
	}
	
	private String pmTime2amTime(String time) {
		for (int i = 0; i < TIME_ARRAY_PM.length; i++) {
			if (time.equals(TIME_ARRAY_PM[i])) {
				return TIME_ARRAY_AM[i];
			}
		}
		return "";
	}
	
	private void save() {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < 7; i++) {
			builder.append(weekDayState[i]);
		}
		String repeatExp = builder.toString();
		boolean status = checkOpen.isChecked();
		// Turning class mode on with no weekday chosen is refused with a toast; saving it switched
		// off with no days is allowed.
		if (repeatExp.equals("0000000") && status == true) {
			Toast.makeText(this, R.string.setRepeatDay, Toast.LENGTH_SHORT)
					.show();// 提示先设置重复日期
		} else {
			String amSec = tv_am.getText().toString();
			String pmSec = tv_pm.getText().toString();
			// Reverses the display mapping, e.g. "14:00-17:30" becomes "02:00-05:30". A value
			// without "-" is sent unchanged.
			String[] pmArr = pmSec.split("-");
			if(pmArr.length > 1) {
				pmSec = pmTime2amTime(pmArr[0]) + "-" + pmTime2amTime(pmArr[1]);
			}
			SWHttpApi.setHolderDisbaleInClass(this, memberId,
					mHolderbean.getHolderId(), amSec, pmSec, repeatExp, status);
			ProgressHUD.showProgress(this, R.string.loading);
		}
	}

	@Override
	@OnClick({ R.id.act_abs_btn_right,R.id.tv_class_am_time_choose,R.id.tv_class_pm_time_choose })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_abs_btn_right:
			save();
			break;
		case R.id.tv_class_am_time_choose:
			// A new dialog is made on each click and preset from the current text; the chosen ends
			// are written back as "start-end".
			mTimeRangeDialog = new TimeRangeDialog(this, R.string.classClassPage, TIME_ARRAY_AM);
			mTimeRangeDialog.show(tv_am.getText().toString(),
					new TimeRangeDialog.OnTimeRangeChooseListener() {
						@Override
						public void onTimeRangeChoose(int start,
								String startStr, int end, String endStr) {
							tv_am.setText(startStr + "-" + endStr);
						}
					});
			
			break;
		case R.id.tv_class_pm_time_choose:
			mTimeRangeDialog = new TimeRangeDialog(this, R.string.classClassPage, TIME_ARRAY_PM);
			mTimeRangeDialog.show(tv_pm.getText().toString(),
					new TimeRangeDialog.OnTimeRangeChooseListener() {
						@Override
						public void onTimeRangeChoose(int start,
								String startStr, int end, String endStr) {
							tv_pm.setText(startStr + "-" + endStr);
						}
					});
			
			break;
		default:
			break;
		}
	}

	@Override
	public void onApiResult(boolean success, String msg, ApiEnum apiInt,
			ReturnBean<?> result, Object tag) {
		// A failure of either the fetch or the save only dismisses the HUD with msg, leaving the
		// screen open.
		if(success) {
			ProgressHUD.dismissProgress(this);
			switch (apiInt) {
			case GET_DISABLE_IN_CLASS:
				mClassBean = (TimeRangeSetting) result.getObject();
				initView();
				break;
			case SET_DISABLE_IN_CLASS:
				finish();
				break;
			default:
				break;
			}
		} else {
			ProgressHUD.dismissProgress(this, false, msg);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The class switch only shows or hides the section; a weekday box is matched to its index
		// by comparing view ids.
		if (buttonView.getId() == R.id.cb_class_mode_open) {
			openContentView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		} else {
			for (int i = 0; i < 7; i++) {
				if (buttonView.getId() == mWeekChkList.get(i).getId()) {
					if (isChecked) {
						weekDayState[i] = 1;
					} else {
						weekDayState[i] = 0;
					}
				}
			}
		}
	}

	/**
	 * Returns true only when the character at index is '1', e.g. "0100000" at index 1. Otherwise
	 * it also records 1 or 0 into weekDayState. A null or too-short string returns false and
	 * leaves weekDayState untouched.
	 */
	private boolean isWeekDayChosed(String repeatEx, int index) {
		boolean chosen = true;
		if (repeatEx == null || index >= repeatEx.length()) {
			chosen = false;
		} else {
			if (repeatEx.charAt(index) == '1') {
				weekDayState[index] = 1;
			} else {
				weekDayState[index] = 0;
				chosen = false;
			}
		}
		return chosen;
	}
}
