/*
 * Creates or edits one security zone on a Baidu map: its name, address, centre, radius and active
 * hours. The holder extra is required, and a zone extra switches the screen into edit mode. The
 * map view's address callback sets the centre and address, and the seek bar snaps the radius to
 * one of six steps. The time screen returns hours and weekdays through onActivityResult, and the
 * name comes from an inline dialog. Save sends a create or edit request, and a successful reply
 * closes the screen.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderPositionDto;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.SecurityZoneBean;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.map.BaiduMapView;
import com.brasavel.capsule.ui.map.MapInterface;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ProgressHUD;

public class SecurityZoneSetActivity extends BaseActivity implements
		SeekBar.OnSeekBarChangeListener, View.OnClickListener, MapInterface.AddressCallback, Runnable {

	/**
	 * Intent keys; SecurityZoneListActivity passes the same literals "zone" and "holder".
	 */
	public static final String EXTRA_ZONE = "zone";
	public static final String EXTRA_HOLDER = "holder";

	@ViewInject(R.id.sec_zone_tv_click_to_edit) private TextView mClickToEditTv;
	@ViewInject(R.id.sec_zone_tv_name) private TextView mHomeName;
	@ViewInject(R.id.sec_zone_tv_address) private TextView mHomeAddressTv;
	@ViewInject(R.id.sec_zone_tv_click_to_edit_time) private TextView mClickToEditTime;
	@ViewInject(R.id.sec_zone_tv_repeat_time) private TextView mRepeatTime;
	
	@ViewInject(R.id.sec_zone_layout_content) private RelativeLayout mContentLayout;
	
	@ViewInject(R.id.sec_zone_seekbar_radius) private SeekBar mSeekbar;
	
	private HolderBean mHolder;
	private SecurityZoneBean mZone;
	private MapInterface mMapView;
	private EditZoneDialog mDialog;
	/**
	 * Zone centre as (latitude, longitude) in map coordinates; null until an existing zone is
	 * loaded or the map reports an address, and saving is refused while null.
	 */
	private Pair<Double, Double> mLocation;
	/**
	 * Radius in metres, kept to one of 20, 50, 100, 200, 300 or 500 by the snapping code.
	 */
	private int mRadius = 100;
	
	private String startHours;
	private String endHours;
	private String weekTime;
	private String startEndHours;
	private int ZONE_SET_REQUEST_CODE = 105;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_set_security_zone, R.string.settingZone);
		ViewUtils.inject(this);

		mHolder = (HolderBean) getIntent().getSerializableExtra(EXTRA_HOLDER);

		initMapView(savedInstanceState);
		mDialog = new EditZoneDialog(this);

		mZone = (SecurityZoneBean) getIntent()
				.getSerializableExtra(EXTRA_ZONE);
		//设置获取默认的开始时间，结束时间和开启重复周期
		if(mHolder.isAdmin() && (mZone == null)){
			startEndHours = "08:00-18:00";
			startHours = "08:00";
			endHours = "18:00";
			weekTime = "1111111";
			mRepeatTime.setText(startEndHours + weekTime2Text(weekTime));
		}else{
			if (mZone != null) {

				mHomeName.setText(mZone.getRailName());
				
				startHours = mZone.getStartHours();
				endHours = mZone.getEndHours();
				weekTime = mZone.getWeekTime();
				startEndHours = startHours+"-"+endHours;
				mRepeatTime.setText(startEndHours + weekTime2Text(weekTime));
				mHomeName.setText(mZone.getRailName());
				mHomeAddressTv.setText(mZone.getAddress());
				mRadius = (int) mZone.getRadius();
				// Stored coordinates are converted with BaiduMapView.getBaiduLatlng before being
				// kept as the map centre.
				LatLng latLng = BaiduMapView.getBaiduLatlng(
						mZone.getLatitude(), mZone.getLongitude());
				mLocation = new Pair<Double, Double>(latLng.latitude,
						latLng.longitude);

				// Snaps a stored radius to the nearest step at or above it and moves the seek bar
				// to match. Example: 150 falls in 101–200, so mRadius becomes 200 and progress 60.
				// Any value over 300 becomes 500.
				if (mRadius <= 20) {
					mRadius =20;
					mSeekbar.setProgress(0);
				} else if (mRadius > 300) {
					mRadius = 500;
					mSeekbar.setProgress(100);
				} else if (mRadius > 20 && mRadius <= 50) {
					mRadius =50;
					mSeekbar.setProgress(20);
				} else if (mRadius > 50 && mRadius <= 100) {
					mRadius =100;
					mSeekbar.setProgress(40);
				} else if (mRadius > 100 && mRadius <= 200) {
					mRadius =200;
					mSeekbar.setProgress(60);
				} else if (mRadius > 200 && mRadius <= 300) {
					mRadius =300;
					mSeekbar.setProgress(80);
				}
			}
		}
		// The listener is attached only after the initial setProgress, so loading a zone does not
		// run onProgressChanged.
		mSeekbar.setOnSeekBarChangeListener(this);
		
		if(!mHolder.getIsAdmin()){
			setTitleRightMode(0, 0, null);
		}
		
		// The map is centred on the holder's last stored position, or a live location is requested
		// when none is stored.
		HolderPositionDto positionDto = DBAdapter.getLastPosition(this, mHolder.getHolderId());
		if (positionDto == null) {
			mMapView.requestLocation();
		} else {
			mMapView.setDefaultCenter(positionDto.getLatitude(), positionDto.getLongitude());
		}
	}
	
	private void initMapView(Bundle savedInstanceState){
		mMapView = new BaiduMapView(this);
		mMapView.setMapClickAble(true);
		mMapView.onMapCreate(savedInstanceState);
		mMapView.setAddressCallback(this);
		mContentLayout.addView((View) mMapView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onResume() {
		mMapView.onMapResume();
		super.onResume();
		// With no centre yet the zone is drawn with zero coordinates and radius.
		if (mLocation != null) {
			mMapView.showSecurityZone(mHolder, mLocation.first, mLocation.second, mRadius, false);
		}else{
			mMapView.showSecurityZone(mHolder, 0, 0, 0, false);
		}
	}

	@Override
	protected void onPause() {
		mMapView.onMapPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mMapView.onMapDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		// Only the time screen's result code is handled; its extras replace the three time fields
		// and refresh the summary text.
		switch (resultCode) {
		case SecurityZoneTimeSettingActivity.RESULT_CODE_TIME:
			startHours = data.getStringExtra("startHours");
			endHours = data.getStringExtra("endHours");
			weekTime = data.getStringExtra("weekTime");
			startEndHours = startHours+"-"+endHours;
			mRepeatTime.setText(startEndHours + weekTime2Text(weekTime));
			break;
		default:
			break;
		}
	}
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Maps any progress to a snap point and radius: [0,10) gives 0/20m, [10,30) 20/50m,
		// [30,50) 40/100m, [50,70) 60/200m, [70,90) 80/300m and [90,100] 100/500m. Example:
		// dragging to 37 gives currentProgress 40 and radius 100.
		if (progress >= 0 && progress < 10) {
			currentProgress = 0;
			mRadius = 20;
		} else if (progress >= 10 && progress < 30) {
			currentProgress = 20;
			mRadius = 50;
		} else if (progress >= 30 && progress < 50) {
			currentProgress = 40;
			mRadius = 100;
		} else if (progress >= 50 && progress < 70) {
			currentProgress = 60;
			mRadius = 200;
		} else if (progress >= 70 && progress < 90) {
			currentProgress = 80;
			mRadius = 300;
		} else if (progress >= 90 && progress <= 100) {
			currentProgress = 100;
			mRadius = 500;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// After 300 ms run() moves the thumb to currentProgress. Each snap point lies inside its
		// own bucket, so the onProgressChanged that setProgress triggers leaves the radius
		// unchanged.
		mHomeAddressTv.postDelayed(this, 300);

		// The circle is redrawn with the new radius only once a centre is known.
		if (mLocation != null) {
			mMapView.showSecurityZone(mHolder, mLocation.first,
					mLocation.second, mRadius, true);

		}
	}

	@Override
	@OnClick(value = { R.id.sec_zone_layout_home,
			R.id.sec_zone_layout_time, R.id.sec_zone_save })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sec_zone_layout_home:
			// The name dialog is prefilled with the current name; the edited name is only sent
			// when the zone is saved.
			mDialog.show(mHomeName.getText().toString());
			break;
		case R.id.sec_zone_save:
			saveSecurityZone();
			break;
		case R.id.sec_zone_layout_time:
			Intent intent = new Intent(SecurityZoneSetActivity.this,SecurityZoneTimeSettingActivity.class);
			intent.putExtra("startHours", startHours);
			intent.putExtra("endHours", endHours);
			intent.putExtra("weekTime", weekTime);
			// The current values are passed so the time screen can start from them; the reply
			// arrives in onActivityResult.
			startActivityForResult(intent, ZONE_SET_REQUEST_CODE);
			break;
		default:
			break;
		}
	}

	private void saveSecurityZone() {
		if (mLocation == null) {
			ToastUtil.show(this, R.string.safeZoneSetLocation);
		} else {
			String name = mHomeName.getText().toString();
			String address = mHomeAddressTv.getText().toString();

			ProgressHUD.showProgress(this, R.string.loading);
			// A null mZone means create; otherwise the zone's barrier id selects the record to
			// edit.
			if (mZone == null) {//添加安全区域
				Log.e("test", "添加的坐标值,mLocation.first" + String.valueOf(mLocation.first) + "mLocation.second" + String.valueOf(mLocation.second));
				SWHttpApi.setSecurityZone(this, mHolder.getHolderId(),
						App.getUser(this).getId(), mLocation.first,
						mLocation.second, address, mRadius, name,weekTime,startHours,endHours);
			} else { //修改安全区域
				Log.e("test", "修改的坐标,mLocation.first---" + String.valueOf(mLocation.first) + ":::mLocation.second---" + String.valueOf(mLocation.second));
				SWHttpApi.editorSecurityZone(this, mHolder.getHolderId(),
						App.getUser(this).getId(), mLocation.first,
						mLocation.second, address, mRadius, name,weekTime,startHours,endHours,mZone.getBarrierId());
			}
		}
	}

	/**
	 * Snap position chosen in onProgressChanged and applied to the seek bar by run().
	 */
	private int currentProgress;

	@Override
	public void onGetAddressStart(double latitude, double longitude) {
		ProgressHUD.showProgress(this, R.string.loading);
	}

	@Override
	public void onGetAddress(double latitude, double longitude, boolean isSuc,
			String address) {
		// Callbacks that arrive after the screen starts finishing are ignored.
		if (!isFinishing()) {
			if (isSuc) {
				ProgressHUD.dismissProgress(this);
				// A successful address lookup becomes the zone centre and redraws the circle at
				// the current radius.
				mLocation = new Pair<Double, Double>(latitude, longitude);
				mHomeAddressTv.setText(address);
				mMapView.showSecurityZone(mHolder, mLocation.first,
						mLocation.second, mRadius, true);
			} else {
				ProgressHUD.dismissProgress(this, false, R.string.loading);
			}
		}
	}

	@Override
	public void onApiResult(boolean isSuccess, String msg, ApiEnum apiInt, ReturnBean<?> result, Object tag) {
		if (isSuccess) {
			// The ternary is evaluated before mZone is replaced below, so the message still tells
			// an update from an add; the screen finishes when the message is dismissed.
			ProgressHUD.dismissProgress(this, true, mZone != null ? R.string.updateSuccess : R.string.addSucceed, new ProgressHUD.OnProgressDismissListener() {
				@Override
				public void onProgressDismiss(ProgressHUD dialog) {
					finish();
				}
			});
			mZone = new SecurityZoneBean();
			setTitle(R.string.settingZone);
		} else {
			ProgressHUD.dismissProgress(this, false, mZone != null ? R.string.updateFailed : R.string.addFailed);
		}
	}

	@Override
	public void run() {
		mSeekbar.setProgress(currentProgress);
	}

	/**
	 * Dialog for editing the zone name; an empty entry is rejected with a toast and the dialog
	 * stays open.
	 */
	private class EditZoneDialog extends Dialog implements View.OnClickListener {

		private EditText mInput;

		public EditZoneDialog(Context context) {
			super(context, R.style.SW_Dialog);
			setContentView(R.layout.dialog_edit_sec_zone);
			mInput = (EditText) findViewById(R.id.dialog_edit_zone_edt_name);
			findViewById(R.id.btn_alert_left).setOnClickListener(this);
			findViewById(R.id.btn_alert_right).setOnClickListener(this);

		}

		public void show(String content) {
			mInput.setText(content);
			super.show();
			// Places the cursor after the prefilled name once the dialog is shown.
			try {
				mInput.setSelection(mInput.getText().length());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.btn_alert_left:
				dismiss();
				break;
			case R.id.btn_alert_right:
				String content = mInput.getText().toString();
				if (StringUtil.isEmpty(content)) {
					ToastUtil.show(getContext(), R.string.safeZoneInputName);
				} else {
					mHomeName.setText(content);
					dismiss();
				}
				break;
			}

		}
	}
	
	/**
	 * Turns a weekday mask into the suffix shown after the hours. "0000000" gives an empty string
	 * and "1111111" gives " , " plus the every-day text. Any other mask gives " , " followed by
	 * each selected short day name with a trailing space. Example: "1010000" gives " , " +
	 * week_days_short[0] + " " + week_days_short[2] + " ".
	 */
	private String weekTime2Text(String weekTime){
		String noticeStringTwo;
		if(weekTime.equals("0000000")){
			noticeStringTwo = "";
		}else{
			if(weekTime.equals("1111111")){
				noticeStringTwo = " , " + getResources().getString(R.string.alarmEvery);
				
			}else{
				String[] weekDays = getResources().getStringArray(R.array.week_days_short);
				StringBuffer sb = new StringBuffer();
				char[] charData = weekTime.toCharArray();
				for (int i = 0; i < charData.length; i++) 
				{
					if(charData[i] == '1')
					{
						sb.append(weekDays[i] + " ");
					}
				}
				noticeStringTwo = " , " + sb.toString();
			}
		}
		return noticeStringTwo;
	}

}
