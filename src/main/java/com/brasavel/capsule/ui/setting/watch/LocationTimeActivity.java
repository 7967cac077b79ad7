/*
 * Setting values come from the frequency and amSec intent extras when frequency is present;
 * otherwise they come from a GET_DEVICE_PARAMS request, handled in onApiResult. The range label
 * opens the shared half-hour dialog from SecurityZoneTimeSettingActivity. Any other click, such as
 * the title-bar save text registered with this listener, sends SET_CARE_TIME_RANGE, and its
 * success closes the screen.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderSetting;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.widget.ProgressHUD;

/**
 * Location-report mode of the watch: the hours in which it reports (amSec) and how often
 * (frequency 1..4, the entries of locate_mode). Saved with the care-time-range call, which
 * carries both.
 */
public class LocationTimeActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Used when no amSec is known: the whole day.
	 */
	private static final String DEFAULT_RANGE = "00:00-24:00";

	@ViewInject(R.id.location_time_tv_range)
	private TextView mRangeTv;
	@ViewInject(R.id.location_time_modes)
	private RadioGroup mModeGroup;

	private HolderBean mHolder;
	/**
	 * Id of the signed-in user, sent with both requests.
	 */
	private long memberId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWithRightText(R.layout.act_location_time,
				R.string.locationTimeTitle, R.string.infoSave, this);
		ViewUtils.inject(this);
		mHolder = (HolderBean) getIntent().getSerializableExtra("holderBean");
		// Without a holder there is nothing to query or save, so the screen closes.
		if (mHolder == null) {
			finish();
			return;
		}
		memberId = App.getUser(this).getId();
		String[] modes = getResources().getStringArray(R.array.locate_mode);
		// The loop assumes locate_mode has at least four entries. For example, the third entry
		// gets id 3, so checking id 3 selects frequency 3.
		for (int i = 0; i < 4; i++) {
			RadioButton rb = new RadioButton(this);
			// Ids 1..4 are the frequency values themselves.
			rb.setId(i + 1);
			rb.setText(modes[i].trim());
			mModeGroup.addView(rb);
		}
		if (getIntent().hasExtra("frequency")) {
			showSetting(getIntent().getIntExtra("frequency", 1),
					getIntent().getStringExtra("amSec"));
		} else {
			// Defaults are shown while loading: frequency 1 and 00:00-24:00. The server values
			// replace them in onApiResult.
			showSetting(1, null);
			ProgressHUD.showProgress(this, R.string.loading);
			SWHttpApi.getHolderParams(this, memberId, mHolder.getHolderId());
		}
	}

	private void showSetting(int frequency, String amSec) {
		// An out-of-range value such as 0 or 7 falls back to 1. A button is always checked, so the
		// id sent on save is always 1..4.
		mModeGroup.check(frequency >= 1 && frequency <= 4 ? frequency : 1);
		mRangeTv.setText(TextUtils.isEmpty(amSec) ? DEFAULT_RANGE : amSec);
	}

	@Override
	@OnClick(R.id.location_time_tv_range)
	public void onClick(View v) {
		if (v.getId() == R.id.location_time_tv_range) {
			SecurityZoneTimeSettingActivity.chooseRange(this, R.string.locationTimeRange, mRangeTv);
		} else {
			// The range applies every day; there is no second range.
			ProgressHUD.showProgress(this, R.string.loading);
			// The checked button's id is sent directly as the frequency.
			SWHttpApi.setHolderCareTimeRange(this, memberId, mHolder.getHolderId(),
					mRangeTv.getText().toString(), "", "1111111",
					mModeGroup.getCheckedRadioButtonId(), true);
		}
	}

	@Override
	public void onApiResult(boolean success, String msg, ApiEnum apiInt,
			ReturnBean<?> result, Object tag) {
		// On failure the progress shows the server message and the displayed settings stay as they
		// were.
		if (!success) {
			ProgressHUD.dismissProgress(this, false, msg);
			return;
		}
		ProgressHUD.dismissProgress(this);
		switch (apiInt) {
		case GET_DEVICE_PARAMS:
			// The result object is taken to be a HolderSetting. A null result keeps the defaults
			// on screen.
			HolderSetting setting = (HolderSetting) result.getObject();
			if (setting != null) {
				showSetting(setting.getFrequency(), setting.getAmSec());
			}
			break;
		case SET_CARE_TIME_RANGE:
			// Closes without setting a result for the caller.
			finish();
			break;
		default:
			break;
		}
	}
}
