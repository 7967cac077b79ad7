/*
 * Shows the settings page for the selected holder and sends each row tap to a detail screen or a
 * server call. When a holder is stored, each onResume redraws its info and requests device
 * parameters. onApiResult then runs a chain: the parameters response fills the location row,
 * stores a refresh interval and requests class-mode data, and that response sets isGetClass.
 * Unbind and unfollow both go through a confirmation dialog. When either succeeds, it removes
 * local chat and holder data and returns to the main screen. The callbacks and the click handler
 * share the holder, isAdmin, mSettingInfo and mClassBean fields.
 */
package com.brasavel.capsule.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.ConfirmUrlBean;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderSetting;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.TimeRangeSetting;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.charge.ChargeHistoryActivity;
import com.brasavel.capsule.ui.chat.AmrManager;
import com.brasavel.capsule.ui.setting.watch.ClassModeActivity;
import com.brasavel.capsule.ui.setting.watch.FamilyManageActivity;
import com.brasavel.capsule.ui.setting.watch.HistoryLocActivity;
import com.brasavel.capsule.ui.setting.watch.HolderBaseInfoActivity;
import com.brasavel.capsule.ui.setting.watch.LocationTimeActivity;
import com.brasavel.capsule.ui.setting.watch.SecurityZoneListActivity;
import com.brasavel.capsule.ui.setting.watch.WatchFriendActivity;
import com.brasavel.widget.CircleImageView;
import com.brasavel.widget.MessageDialog;
import com.brasavel.widget.ProgressHUD;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Intent extra keys under which the holder, the class-mode bean and the loaded flag are passed
	 * to the launched screens.
	 */
	public static final String EXTRA_HOLDER_BEAN = "holderBean";
	public static final String EXTRA_CLASS_BEAN = "classBean";
	public static final String IS_GET_CLASS = "isGetClass";

	@ViewInject(R.id.iv_holder_img)
	private CircleImageView mHolderImg;
	@ViewInject(R.id.tv_set_holder_name)
	private TextView mHolderName;
	@ViewInject(R.id.tv_power_state)
	private TextView tvElectricity;
	@ViewInject(R.id.tv_location_time_content)
	private TextView tvLocationContent;
	@ViewInject(R.id.tv_class_mode)
	private TextView tvClassMode;
	@ViewInject(R.id.tv_bind_time)
	private TextView tvBindTime;
	@ViewInject(R.id.btn_remove_bind)
	private Button btnRemoveBind;
	@ViewInject(R.id.setting_layout_base_info)
	private RelativeLayout mBaseInfo;
	@ViewInject(R.id.setting_layout_charge)
	private RelativeLayout mRecharge;
	@ViewInject(R.id.setting_layout_identify_confirm)
	private RelativeLayout mIdentifyConfirm;
	@ViewInject(R.id.setting_layout_qr_code)
	private RelativeLayout mQRCode;
	@ViewInject(R.id.setting_layout_family_member)
	private RelativeLayout mFamilyMember;
	@ViewInject(R.id.setting_layout_friend)
	private RelativeLayout mHolderFriend;
	@ViewInject(R.id.setting_layout_class_mode)
	private RelativeLayout mClassMode;
	@ViewInject(R.id.setting_layout_track_mode)
	private RelativeLayout mTrackMode;

	@ViewInject(R.id.tv_identify_confirm_state)
	private TextView tvConfirmState;

	@ViewInject(R.id.setting_identify_confirm_line)
	private TextView confirmLine;

	@ViewInject(R.id.setting_charge_line)
	private TextView chargeLine;

	private HolderBean holder;

	/**
	 * Copied from the holder on each resume. It decides which rows show, the date label, the
	 * remove-button text and whether the dialog unbinds or unfollows.
	 */
	private boolean isAdmin; // 是否为管理员
	/**
	 * Labels indexed by location frequency minus one, filled from R.array.locate_mode in onCreate.
	 */
	private String[] locateMode;

	private MessageDialog dialog;
	private int memberId;
	/**
	 * Becomes true once the class-mode response arrives. It is passed to ClassModeActivity with
	 * mClassBean, which may still be null before then.
	 */
	private boolean isGetClass;
	private TimeRangeSetting mClassBean;
	private HolderSetting mSettingInfo;

	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",
			Locale.CHINESE);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_setting, R.string.settingForSetting);
		ViewUtils.inject(this);
		// Requires a signed-in user, since the result of getUser is used directly.
		memberId = App.getUser(this).getId();
		locateMode = getResources().getStringArray(R.array.locate_mode);
		initView();
	}

	private void initView() {
		// Both rows start blank until the parameter and class-mode responses fill them.
		tvClassMode.setText("");
		tvLocationContent.setText("");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on every resume, so coming back from another screen redraws from the latest
		// stored holder. With no holder, nothing is requested or redrawn.
		holder = App.getHolder(this);
		if (holder != null) {
			isAdmin = holder.getIsAdmin();
			// Starts the response chain handled in onApiResult: GET_DEVICE_PARAMS first, then
			// GET_DISABLE_IN_CLASS.
			SWHttpApi.getHolderParams(this, memberId, holder.getHolderId());
			setHolderInfo();
			setSpecialViewState(holder.getFlag());
			setIdentifyConfirmState(holder.getRealnameStatus());
		}
	}

	private void setHolderInfo() {
		String electricity = holder.getElectricity() + "%";
		tvElectricity.setText(electricity);
		holder.showHeadOnImageView(this, mHolderImg);
		mHolderName.setText(holder.getName());
		long bindTime = holder.getLastActivityDate();

		String date = "";
		// Admins see the QR, class-mode and track-mode rows, a pair date and a remove button.
		// Other users have those rows hidden, a follow date and a cancel-follow button.
		if (isAdmin) {
			mQRCode.setVisibility(View.VISIBLE);
			mClassMode.setVisibility(View.VISIBLE);
			mTrackMode.setVisibility(View.VISIBLE);
			date = getResources().getString(R.string.settingPairDate) + " "
					+ dateFormat.format(new Date(bindTime));
			btnRemoveBind.setText(R.string.settingRemove);
		} else {
			mQRCode.setVisibility(View.GONE);
			mClassMode.setVisibility(View.GONE);
			mTrackMode.setVisibility(View.GONE);
			date = getResources().getString(R.string.settingFollowDate) + " "
					+ dateFormat.format(new Date(bindTime));
			btnRemoveBind.setText(R.string.settingCancelFollow);
		}
		tvBindTime.setText(date);
	}

	private void setSpecialViewState(int flag) {

		// The identity row needs both admin rights and flag 1, while the recharge row needs only
		// flag 1. Each row's divider line follows its row.
		if (isAdmin && flag == 1) {
			mIdentifyConfirm.setVisibility(View.VISIBLE);
			confirmLine.setVisibility(View.VISIBLE);
		} else {
			mIdentifyConfirm.setVisibility(View.GONE);
			confirmLine.setVisibility(View.GONE);
		}

		if (flag == 1) {
			mRecharge.setVisibility(View.VISIBLE);
			chargeLine.setVisibility(View.VISIBLE);
		} else {
			mRecharge.setVisibility(View.GONE);
			chargeLine.setVisibility(View.GONE);
		}
	}

	private void setIdentifyConfirmState(int state) {

		// Status 0, and any value not listed such as 2, shows not confirmed. Status 1 shows
		// confirming and 3 shows confirmed.
		switch (state) {
		case 0:
			tvConfirmState.setText(getString(R.string.settingNotConfirm));
			break;
		case 1:
			tvConfirmState.setText(getString(R.string.settingConfirming));
			break;
		case 3:
			tvConfirmState.setText(getString(R.string.settingConfirmed));
			break;
		default:
			tvConfirmState.setText(getString(R.string.settingNotConfirm));
			break;
		}

	}

	@OnClick({ R.id.setting_layout_base_info, R.id.setting_layout_charge,
			R.id.setting_layout_identify_confirm, R.id.setting_layout_qr_code,
			R.id.setting_layout_history, R.id.setting_layout_family_member,
			R.id.setting_layout_friend, R.id.setting_layout_alert_area,
			R.id.setting_layout_class_mode, R.id.setting_layout_track_mode,
			R.id.btn_remove_bind })
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.setting_layout_base_info:
			// 基本信息
			intent = new Intent(this, HolderBaseInfoActivity.class);
			intent.putExtra(EXTRA_HOLDER_BEAN, holder);
			startActivity(intent);
			break;
		case R.id.setting_layout_charge:
			intent = new Intent(this, ChargeHistoryActivity.class);
			intent.putExtra(EXTRA_HOLDER_BEAN, holder);
			startActivity(intent);
			break;
		case R.id.setting_layout_identify_confirm:
			// 认证识别
			if (holder != null) {
				int status = holder.getRealnameStatus();
				if (status == 0) {
					ProgressHUD.showProgress(this, R.string.loading);
					SWHttpApi.getIdentifyConfirmUrl(this, holder.getHolderId());
				}
			}
			break;
		case R.id.setting_layout_qr_code:
			// 设备二维码
			intent = new Intent(this, HolderQRCodeActivity.class);
			startActivity(intent);
			break;
		case R.id.setting_layout_history:
			// 历史轨迹
			intent = new Intent(this, HistoryLocActivity.class);
			intent.putExtra(EXTRA_HOLDER_BEAN, holder);
			startActivity(intent);
			break;
		case R.id.setting_layout_family_member:
			// 家庭成员
			intent = new Intent(this, FamilyManageActivity.class);
			intent.putExtra(EXTRA_HOLDER_BEAN, holder);
			startActivity(intent);
			break;
		case R.id.setting_layout_friend:
			// 小伙伴
			intent = new Intent(this, WatchFriendActivity.class);
			intent.putExtra(EXTRA_HOLDER_BEAN, holder);
			startActivity(intent);
			break;
		case R.id.setting_layout_alert_area:
			// 警戒区域
			intent = new Intent(this, SecurityZoneListActivity.class);
			intent.putExtra(EXTRA_HOLDER_BEAN, holder);
			startActivity(intent);
			break;
		case R.id.setting_layout_class_mode:
			// 上课模式
			intent = new Intent(this, ClassModeActivity.class);
			intent.putExtra(EXTRA_CLASS_BEAN, mClassBean);
			intent.putExtra(EXTRA_HOLDER_BEAN, holder);
			intent.putExtra(IS_GET_CLASS, isGetClass);
			startActivity(intent);
			break;
		case R.id.setting_layout_track_mode:
			intent = new Intent(this, LocationTimeActivity.class);
			intent.putExtra(EXTRA_HOLDER_BEAN, holder);
			// Frequency and amSec are added only after the parameters response has arrived. Before
			// that, the screen receives only the holder.
			if (mSettingInfo != null) {
				intent.putExtra("frequency", mSettingInfo.getFrequency());
				intent.putExtra("amSec", mSettingInfo.getAmSec());
			}
			startActivity(intent);
			break;
		case R.id.btn_remove_bind:
			showDialog();
			break;
		default:
			break;
		}
	}

	@Override
	public void onApiResult(boolean success, String msg, ApiEnum apiInt,
			ReturnBean<?> result, Object tag) {
		super.onApiResult(success, msg, apiInt, result, tag);
		if (success) {
			switch (apiInt) {
			case GET_DEVICE_PARAMS:
				ProgressHUD.dismissProgress(this);
				// If a successful response carries a null object, the location row stays as it
				// was, but class-mode data is still requested.
				mSettingInfo = (HolderSetting) result.getObject();
				if (mSettingInfo != null) {
					String amSec = mSettingInfo.getAmSec();
					String locateContent = "";
					// A frequency outside 1 to 4 keeps 300000 ms and an empty label. Frequencies 1
					// to 4 pick locateMode[0] to [3] and 5, 10, 30 or 60 minutes. For example,
					// frequency 3 gives amSec plus locateMode[2] and 1800000 ms.
					long autoRefreshTime = 300 * 1000;
					switch (mSettingInfo.getFrequency()) {
					case 1:
						locateContent = amSec + locateMode[0];
						autoRefreshTime = 5 * 60 * 1000;
						break;
					case 2:
						locateContent = amSec + locateMode[1];
						autoRefreshTime = 10 * 60 * 1000;
						break;
					case 3:
						locateContent = amSec + locateMode[2];
						autoRefreshTime = 30 * 60 * 1000;
						break;
					case 4:
						locateContent = amSec + locateMode[3];
						autoRefreshTime = 60 * 60 * 1000;
						break;
					}
					tvLocationContent.setText(locateContent);
					// Stored as location_frequency in milliseconds. commit writes it
					// synchronously.
					App.getSharedPrefs(this)
							.edit()
							.putLong("location_frequency",
									autoRefreshTime).commit();
				}
				// Class-mode data is requested only after a successful parameters response, so the
				// second request follows the first.
				SWHttpApi.getHodlerDisableInClass(this, memberId,
						holder.getHolderId());
				break;
			case GET_DISABLE_IN_CLASS:
				ProgressHUD.dismissProgress(this);
				mClassBean = (TimeRangeSetting) result.getObject();
				if (mClassBean != null) {
					if (mClassBean.getStatus()) {
						tvClassMode.setText(R.string.settingActivated);
					} else {
						tvClassMode.setText(R.string.settingNotActivated);
					}
				} else {
					tvClassMode.setText(R.string.settingNotActivated);
				}
				// Set even when no class-mode object came back, so ClassModeActivity can receive
				// true together with a null bean.
				isGetClass = true;
				break;
			case UNBOUND_DEVICE:
				ProgressHUD.dismissProgress(this);
				// UNBOUND_DEVICE and CANCEL_FOLLOW clean up the same way. They drop the chat table
				// keyed by member and holder id, delete the current holder, clear all local data
				// when no holders remain, and then start the main screen.
				AmrManager.getManager(this).deleteTable(memberId + "",
						"" + holder.getHolderId());
				DBAdapter.delHolder(this, DBAdapter.getCurrentHolder(this));
				if (DBAdapter.getHolders(SettingActivity.this).size() == 0) {
					DBAdapter.delAllData(SettingActivity.this);
				}
				App.startMain(this);
				break;
			case CANCEL_FOLLOW:
				ProgressHUD.dismissProgress(this);
				AmrManager.getManager(this).deleteTable(memberId + "",
						"" + holder.getHolderId());
				DBAdapter.delHolder(this, DBAdapter.getCurrentHolder(this));
				if (DBAdapter.getHolders(SettingActivity.this).size() == 0) {
					DBAdapter.delAllData(SettingActivity.this);
				}
				App.startMain(this);
				break;
			case GET_IDENTIFY_CONFIRM_URL:
				ProgressHUD.dismissProgress(this);
				ConfirmUrlBean bean = (ConfirmUrlBean) result.getObject();
				// bean is used without a null check, so this case expects the response to carry a
				// ConfirmUrlBean.
				final String url = bean.getCarMesUrl();
				LogUtils.e("url = " + url);
				// The main screen is started first, and the URL is opened 200 ms later through a
				// Handler on this thread, so the URL launch follows the main-screen launch.
				App.startMain(this);
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						App.startUrl(SettingActivity.this, url);
					}
				}, 200);
				break;
			default:
				break;
			}
		} else {
			// Any failure only hides the progress overlay. The rows keep their previous text, and
			// the parameters-to-class-mode chain stops.
			ProgressHUD.dismissProgress(this);
		}
	}

	/**
	 * Builds the remove or unfollow confirmation from cancel_attention_dialog, with the title and
	 * message chosen by isAdmin. btn_add confirms and btn_sbgg only closes the dialog.
	 */
	private void showDialog() {
		View dialogView = LayoutInflater.from(this).inflate(
				R.layout.cancel_attention_dialog, null);
		Button btn_sbgg = (Button) dialogView.findViewById(R.id.btn_sbgg);
		Button btn_add = (Button) dialogView.findViewById(R.id.btn_add);
		TextView tv_title = (TextView) dialogView.findViewById(R.id.tv_title);
		TextView tv_message = (TextView) dialogView
				.findViewById(R.id.tv_message);
		if (isAdmin) {
			tv_title.setText(R.string.settingRemove);
			tv_message.setText(R.string.settingUnbindConfirm);
		} else {
			tv_title.setText(R.string.settingCancelFollow);
			tv_message.setText(R.string.settingCancelFollowConfirm);
		}
		dialog = new MessageDialog(this, R.style.dw_dialog, dialogView);
		dialog.show();
		btn_add.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Admins unbind only when the holder has a nonzero id and a non-empty IMEI.
				// Otherwise the dialog just closes and no request is sent.
				if (isAdmin) {
					if (holder.getHolderId() != 0
							&& holder.getImei() != null
							&& !holder.getImei().equals("")) {
						ProgressHUD.showProgress(SettingActivity.this,
								R.string.loading);
						SWHttpApi.unBoundDevice(SettingActivity.this,
								holder.getHolderId(), holder.getImei());
					}
				} else {
					String memberid = App.getUser(SettingActivity.this).getId()
							+ "";
					// Unfollow is sent only when DBAdapter has a current holder. The request uses
					// the member id and the holder id of the holder field, both as strings.
					HolderBean bean = DBAdapter
							.getCurrentHolder(SettingActivity.this);
					if (bean != null) {
						ProgressHUD.showProgress(SettingActivity.this,
								R.string.loading);
						SWHttpApi.cancelFollow(SettingActivity.this,
								memberid,
								holder.getHolderId() + "");
					}
				}
				// The dialog closes in every case. Any progress overlay shown here stays up until
				// onApiResult dismisses it.
				dialog.dismiss();
			}
		});

		btn_sbgg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
}
