/*
 * Shows and edits a watch holder's basic profile: avatar, name, phone, gender, birthday, height
 * and weight. initData reads the intent. A positive "HolderId" extra marks a first-time setup with
 * admin rights. Otherwise a serialized HolderBean supplies the ids, the admin status and the
 * cached name, phone and gender. Non-admins get greyed, read-only fields and no save button. The
 * pickers and the photo choice set isChanged. Save validates the fields and sends holderDetailBean
 * only when something differs from it. onApiResult then reloads the saved details into the cached
 * bean, or on first setup moves on to the main screen, possibly via a confirm URL.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.PictureActivity;
import com.brasavel.capsule.bean.ConfirmUrlBean;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderDetailBean;
import com.brasavel.capsule.bean.IdentifyConfirmBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.ImageUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ChooseDialog;
import com.brasavel.widget.DateWindow;
import com.brasavel.widget.MessageDialog;
import com.brasavel.widget.ProgressHUD;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HolderBaseInfoActivity extends PictureActivity implements BaseApi.Callback,
		View.OnClickListener {

	@ViewInject(R.id.tv_base_info_save)
	private TextView btn_save;
	@ViewInject(R.id.et_base_info_nickname)
	private EditText et_name;
	@ViewInject(R.id.et_base_info_phone)
	private EditText et_phone;
	@ViewInject(R.id.tv_base_info_birthday)
	private TextView tv_birthday;
	@ViewInject(R.id.tv_base_info_height)
	private TextView tv_height;
	@ViewInject(R.id.tv_base_info_weight)
	private TextView tv_weight;
	@ViewInject(R.id.iv_gender_girl)
	private ImageView iv_girl;
	@ViewInject(R.id.iv_base_info_choose_pic)
	private ImageView imgChoosePic;
	@ViewInject(R.id.iv_gender_boy)
	private ImageView iv_boy;
	@ViewInject(R.id.iv_base_info_img)
	private ImageView avatarView;
	/**
	 * Birthday picker, created in initView; showViewText and the birthday click both need it to
	 * exist, and onDestroy dismisses it if it is still showing.
	 */
	private DateWindow dateWin;
	@ViewInject(R.id.alert_holder_info_name)
	private TextView alertName;
	@ViewInject(R.id.alert_holder_info_phone)
	private TextView alertPhone;
	@ViewInject(R.id.alert_holder_info_birthday)
	private TextView alertBirthday;
	@ViewInject(R.id.alert_holder_info_height)
	private TextView alertHeight;
	@ViewInject(R.id.alert_holder_info_weight)
	private TextView alertWeight;
	@ViewInject(R.id.boy_layout)
	private RelativeLayout rlBoy;
	@ViewInject(R.id.girl_layout)
	private RelativeLayout rlGirl;

	private String mCurrentPhotoPath;
	private boolean isBoy;
	/**
	 * Set only by the birthday, height and weight pickers and by a new photo. Typed name and phone
	 * edits and gender taps are instead detected on save by comparing them with holderDetailBean.
	 */
	private boolean isChanged;
	private boolean isAdmin;
	private long holderId;
	private long monitorId;
	private long memberId;
	private HolderDetailBean holderDetailBean;
	public static final String EXTRA_HOLDERDETAIL_BEAN = "holder_detailbean";
	public static final String EXTRA_HOLDERBEAN = "holderbean";
	public static final int REQUEST_CHOOSE_SEX = 11;
	public static final int REQUEST_RELATION = 2001;
	public static final String SAVE_INSTANCE_MONITORID = "instance_monitor_id";
	public static final String SAVE_INSTANCE_HOLDERID = "instance_holder_id";
	public static final String SAVE_INSTANCE_IMAGE_PATH = "save_instance_image_path";
	private String heightHint;
	private String weightHint;
	private String deviceType;
	/**
	 * True when the intent carried a positive "HolderId". Save then goes on to the main screen
	 * instead of reloading the details.
	 */
	private boolean isFirstSet;
	/**
	 * Intent value; 1 means a SIM number came with the intent, and initView shows it in a locked
	 * phone field.
	 */
	private int flag = -1;
	private String sim;
	// State machine flag, check get holderBean data from server or from local
	// bean.
	private boolean isRefresh = false;
	// Set this property to getExtraData from local
	private HolderBean bean = null;
	private MyChooseDialog myChooseDialog = null;
	private MessageDialog unboundDialog = null;
	// Define a null string to return from server
	private String nullValue = "null";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_holder_settings,
				R.string.infoBabyInfo);
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		activateHideInputMethod(et_name, et_phone);
		// initData must run first because initView reads isAdmin, isFirstSet, bean and flag, which
		// it sets.
		initData();
		initView();
		getHolderDetail();
		initAlertView();
	}

	private void initData() {
		holderId = getIntent().getLongExtra("HolderId", 0);
		flag = getIntent().getIntExtra("flag", -1);
		// Only flag 1 carries a SIM number; initView later writes it into the locked phone field.
		if (flag == 1) {
			sim = getIntent().getStringExtra("sim");
		}
		// A holder id in the intent means this is the first setting.
		if (holderId > 0) {
			// On this path monitorId is never set and stays 0, so getHolderDetail sends no request
			// and the form starts empty.
			hideLeftBtn();
			isFirstSet = true;
			isAdmin = true;
		} else {
			bean = (HolderBean) getIntent()
					.getSerializableExtra("holderBean");
			if (bean == null) {
				// Without a holder id or a bean nothing can be shown or saved, so the screen
				// closes.
				finish();
				return;
			}
			// Hide the back button while the holder has no SIM.
			if (StringUtil.isEmpty(bean.getSim())) {
				hideLeftBtn();
			}
			holderId = bean.getHolderId();
			monitorId = bean.getMonitorId();
			isAdmin = bean.getIsAdmin();
		}
		// Starts as an empty bean, so on first setup every typed name, phone and gender counts as
		// a change on save. It is replaced once the server details arrive.
		holderDetailBean = new HolderDetailBean();
		memberId = App.getUser(this).getId();
		heightHint = getResources().getString(R.string.infoHeightCm);
		weightHint = getResources().getString(R.string.infoWeightKg);
	}

	private void initView() {
		switchToParticularPermission(isAdmin);
		if (!isFirstSet) {
			// On the edit path, fills avatar, name, phone and gender from the cached bean while
			// the server details are still being fetched.
			showCacheViewText(bean);
		}

		dateWin = new DateWindow(this, DateWindow.BIRTHDAY_YEAR_VALUE);
		dateWin.setDataListener(new DateWindow.DataListener() {

			@Override
			public void setData(String date) {
				if (!TextUtils.isEmpty(date)) {
					try {
						// The picker date is read as yyyy-MM-dd. For example, a date in a future
						// year is refused with a toast and is not stored.
						SimpleDateFormat dateFormat = new SimpleDateFormat(
								"yyyy-MM-dd");
						Date birDay = dateFormat.parse(date);
						if (birDay.getTime() > System.currentTimeMillis()) {
							ToastUtil.show(HolderBaseInfoActivity.this,
									R.string.infoBirthdayAfterToday);
							return;
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
					holderDetailBean.setBirthday(date);
					tv_birthday.setText(date);
					isChanged = true;
				}
			}
		});

		if (flag == 1) {
			et_phone.setText(sim);
			setNumberViewEnable(false);
		}

	}

	private void setNumberViewEnable(boolean enable) {
		et_phone.setEnabled(enable);
		// Only disabling restyles the field. Enabling leaves its current text color and background
		// as they are.
		if (false == enable) {
			et_phone.setTextColor(getResources().getColor(R.color.text_grey));
			et_phone.setBackgroundResource(R.drawable.bg_round_grey);
		}
	}

	private void initAlertView() {
		alertName.setVisibility(View.GONE);
		alertPhone.setVisibility(View.GONE);
		alertBirthday.setVisibility(View.GONE);
		alertHeight.setVisibility(View.GONE);
		alertWeight.setVisibility(View.GONE);
		// Each field gets its own watcher, and any edit to any of them hides all five alerts at
		// once.
		tv_birthday.addTextChangedListener(new MyTextWatcher());
		et_name.addTextChangedListener(new MyTextWatcher());
		tv_height.addTextChangedListener(new MyTextWatcher());
		tv_weight.addTextChangedListener(new MyTextWatcher());
		et_phone.addTextChangedListener(new MyTextWatcher());
	}

	/**
	 * Swith to particular view show.
	 * 
	 * @param isAdmin
	 */
	private void switchToParticularPermission(boolean isAdmin) {
		// The picker clicks in onClick also check isAdmin themselves, so height, weight, birthday
		// and the photo cannot be changed by a non-admin either way.
		iv_boy.setClickable(isAdmin);
		iv_girl.setClickable(isAdmin);
		et_name.setClickable(isAdmin);
		et_phone.setClickable(isAdmin);
		tv_birthday.setClickable(isAdmin);
		tv_height.setClickable(isAdmin);
		tv_weight.setClickable(isAdmin);
		if (isAdmin) {
			avatarView.setEnabled(true);
			imgChoosePic.setVisibility(View.VISIBLE);
			et_name.setTextColor(getResources().getColor(R.color.text_black));
			et_phone.setTextColor(getResources().getColor(R.color.text_black));
			tv_birthday
					.setTextColor(getResources().getColor(R.color.text_black));
			tv_height.setTextColor(getResources().getColor(R.color.text_black));
			tv_weight.setTextColor(getResources().getColor(R.color.text_black));

			et_name.setBackgroundResource(R.drawable.bg_edit_text);
			et_phone.setBackgroundResource(R.drawable.bg_edit_text);
			tv_birthday.setBackgroundResource(R.drawable.bg_edit_text);
			tv_height.setBackgroundResource(R.drawable.bg_edit_text);
			tv_weight.setBackgroundResource(R.drawable.bg_edit_text);
		} else {
			avatarView.setEnabled(false);
			imgChoosePic.setVisibility(View.GONE);
			et_name.setTextColor(getResources().getColor(R.color.text_grey));
			et_phone.setTextColor(getResources().getColor(R.color.text_grey));
			tv_birthday.setTextColor(getResources().getColor(R.color.text_grey));
			tv_height.setTextColor(getResources().getColor(R.color.text_grey));
			tv_weight.setTextColor(getResources().getColor(R.color.text_grey));

			et_name.setBackgroundResource(R.drawable.bg_round_grey);
			et_phone.setBackgroundResource(R.drawable.bg_round_grey);
			tv_birthday.setBackgroundResource(R.drawable.bg_round_grey);
			tv_height.setBackgroundResource(R.drawable.bg_round_grey);
			tv_weight.setBackgroundResource(R.drawable.bg_round_grey);
			btn_save.setVisibility(View.GONE);
			// Taking focus away keeps the keyboard from opening on name and phone for non-admins.
			et_name.setFocusable(false);
			et_name.setFocusableInTouchMode(false);
			et_phone.setFocusable(false);
			et_phone.setFocusableInTouchMode(false);
		}

	}

	private void showCacheViewText(HolderBean bean) {
		if (bean != null) {
			bean.showHeadOnImageView(this, avatarView);
			et_name.setText(bean.getName());
			et_phone.setText(bean.getSim());
			isBoy = bean.isBoy();
			setGenderChoose();
			setGenderViewState();
		}
	}

	private void showViewText(HolderDetailBean bean) {
		// Fills the form from the server details. It also presets the date picker, so it opens on
		// the stored birthday.
		bean.showHeadOnImageView(this, avatarView);
		setHeightText(bean.getHeight());
		setWeightText(bean.getWeight());
		setBirthDayText(bean.getBirthday());
		dateWin.setDate(bean.getBirthday());
		isBoy = bean.isBoy();
		setGenderChoose();
		setGenderViewState();
		et_name.setText(bean.getName());
		et_phone.setText(bean.getSim());
	}

	private void setGenderChoose() {
		iv_boy.setImageResource(isBoy ? R.drawable.icon_gender_boy_choose
				: R.drawable.icon_gender_boy_normal);
		iv_girl.setImageResource(isBoy ? R.drawable.icon_gender_girl_normal
				: R.drawable.icon_gender_girl_choose);
	}

	/**
	 * Modify the gender showing state. After geting the data from server,
	 * determine whether show the boy's or girl's view.
	 */
	private void setGenderViewState() {
		// Admins keep both gender layouts so they can switch. Others see only the holder's own
		// gender.
		if (!isAdmin) {
			if (isBoy) {
				rlBoy.setVisibility(View.VISIBLE);
				rlGirl.setVisibility(View.GONE);
			} else {
				rlBoy.setVisibility(View.GONE);
				rlGirl.setVisibility(View.VISIBLE);
			}
		}
	}

	// 以下为赋值操作
	private void setHeightText(String heightValue) {
		// Empty or invalid values and the literal text "null" leave the field as it is. Otherwise
		// the unit hint is appended; save strips that hint off again.
		if (StringUtil.isValid(heightValue)) {
			if (!nullValue.equals(heightValue)) {
				tv_height.setText(heightValue + heightHint);
			}
		}
	}

	private void setWeightText(String weightValue) {
		if (StringUtil.isValid(weightValue)) {
			if (!nullValue.equals(weightValue)) {
				tv_weight.setText(weightValue + weightHint);
			}
		}
	}

	private void setBirthDayText(String birthdayValue) {
		if (StringUtil.isValid(birthdayValue)) {
			if (!nullValue.equals(birthdayValue)) {
				tv_birthday.setText(birthdayValue);
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (dateWin.isShowing()) {
			dateWin.dismiss();
		}
		super.onDestroy();
	}

	@Override
	@OnClick({ R.id.iv_gender_boy, R.id.iv_gender_girl, R.id.tv_base_info_save,
			R.id.tv_base_info_height, R.id.tv_base_info_birthday,
			R.id.tv_base_info_weight, R.id.iv_base_info_choose_pic })
	public void onClick(View v) {
		// The photo chooser and the three pickers react only for admins. The gender taps only
		// change isBoy and the icons; the change is picked up on save.
		switch (v.getId()) {
		case R.id.iv_base_info_choose_pic:
			if (isAdmin) {
				showPopupMenu();
			}
			break;
		case R.id.iv_gender_boy:
			isBoy = true;
			setGenderChoose();
			break;
		case R.id.iv_gender_girl:
			isBoy = false;
			setGenderChoose();
			break;
		case R.id.tv_base_info_birthday:
			if (isAdmin) {
				dateWin.show(holderDetailBean.getBirthday());
			}
			break;
		case R.id.tv_base_info_height:
			if (isAdmin) {
				myChooseDialog = new MyChooseDialog(this, ChooseDialog.TYPE_HEIGHT);
				myChooseDialog.show();
				myChooseDialog.setCurrent(tv_height.getText().toString());
			}
			break;
		case R.id.tv_base_info_weight:
			if (isAdmin) {
				myChooseDialog = new MyChooseDialog(this, ChooseDialog.TYPE_WEIGHT);
				myChooseDialog.show();
				myChooseDialog.setWeightCurrent(tv_weight.getText().toString());
			}
			break;
		case R.id.tv_base_info_save:
			String name = et_name.getText().toString().trim();
			String phone = et_phone.getText().toString().trim();
			String birthday = tv_birthday.getText().toString().trim();
			// Height and weight are shown with the unit hint appended, so the hint is removed here
			// to get the bare value back.
			String height = tv_height.getText().toString()
					.replace(heightHint, "");
			String weight = tv_weight.getText().toString()
					.replace(weightHint, "");
			// The checks run in field order and stop at the first empty one, so only one alert is
			// shown per tap.
			if (StringUtil.isEmpty(name)) {
				alertName.setVisibility(View.VISIBLE);
				alertName.setText(R.string.infoInputName);
				return;
			}
			if (StringUtil.isEmpty(phone)) {
				alertPhone.setVisibility(View.VISIBLE);
				alertPhone.setText(R.string.infoInputNum);
				return;
			}
			if (StringUtil.isEmpty(birthday)) {
				alertBirthday.setVisibility(View.VISIBLE);
				alertBirthday.setText(R.string.infoSelectBirth);
				return;
			}
			if (StringUtil.isEmpty(height)) {
				alertHeight.setVisibility(View.VISIBLE);
				alertHeight.setText(R.string.infoSelectHeigh);
				return;
			}
			if (StringUtil.isEmpty(weight)) {
				alertWeight.setVisibility(View.VISIBLE);
				alertWeight.setText(R.string.infoSelectWeight);
				return;
			}
			// holderDetailBean holds what the server last returned. For example, tapping boy and
			// then back to the stored gender leaves genderSame true, and with no other change no
			// request is sent.
			boolean nameIsSame = name.equals(holderDetailBean.getName());
			boolean simIsSame = phone.equals(holderDetailBean.getSim());
			boolean genderSame = isBoy == holderDetailBean.isBoy();
			if (isChanged || !nameIsSame || !simIsSame || !genderSame) {
				holderDetailBean.setHolderId(holderId);
				// The gender is sent as "male" or "woman".
				holderDetailBean.setGender(isBoy ? "male" : "woman");
				holderDetailBean.setName(name);
				holderDetailBean.setSim(phone);
				holderDetailBean.setBirthday(birthday);
				holderDetailBean.setHeight(height);
				holderDetailBean.setWeight(weight);
				// mCurrentPhotoPath stays null unless a photo was taken on this screen.
				holderDetailBean.setAvatar(mCurrentPhotoPath);
				holderDetailBean.setSim(phone);
				Log.e("test", holderDetailBean.toString());
				SWHttpApi.updateHolderDetail(this, holderDetailBean, memberId);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * A picker dialog for height or weight. It writes its result into the matching field and marks
	 * the form as changed.
	 */
	class MyChooseDialog extends ChooseDialog {

		public MyChooseDialog(Context context, int dataType) {
			super(context, dataType);
		}

		@Override
		protected void onResult(int type, String value, int index) {
			switch (type) {
			case TYPE_HEIGHT:
				// Strips the picker's own unit and appends the localized hint. For example, "120
				// cm" becomes "120" followed by heightHint.
				String height = value.replace(" cm", "");
				tv_height.setText(height + heightHint);
				isChanged = true;
				break;
			case TYPE_WEIGHT:
				String weight = value.replace(" kg", "");
				tv_weight.setText(weight + weightHint);
				isChanged = true;
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void handleTakePicture(String picPath) {
		// Keeps the path for the next save and previews the picture at once in the avatar view.
		mCurrentPhotoPath = picPath;
		ImageUtils.displayImage(this, avatarView, mCurrentPhotoPath);
		isChanged = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(SAVE_INSTANCE_MONITORID, monitorId);
		outState.putLong(SAVE_INSTANCE_HOLDERID, holderId);
		outState.putString(SAVE_INSTANCE_IMAGE_PATH, mCurrentPhotoPath);
	}

	private void getHolderDetail() {
		// Both ids are needed. On first setup monitorId is 0, so nothing is fetched.
		if (holderId == 0 || monitorId == 0) {
			return;
		}
		SWHttpApi.getHolderDetail(this, monitorId, holderId);
	}

	@Override
	public void onStart(ApiEnum apiInt, Object tag) {
		// Every call shows the same loading progress, whichever ApiEnum it belongs to.
		switch (apiInt) {
		case SET_HOLDER_INFO:
			ProgressHUD.showProgress(this, R.string.loading);
			break;
		default:
			ProgressHUD.showProgress(this, R.string.loading);
			break;
		}
	}

	@Override
	public void onApiResult(boolean success, String msg, ApiEnum apiInt,
			ReturnBean<?> result, Object tag) {
		// Only a failed save shows a failure message; other failed calls just close the progress.
		if (!success) {
			switch (apiInt) {
			case SET_HOLDER_INFO:
				ProgressHUD.dismissProgress(this, false,
						getResources().getString(R.string.infoSubmitFailed));
				break;
			default:
				ProgressHUD.dismissProgress(this);
				break;
			}
		} else {
			ProgressHUD.dismissProgress(this);
			switch (apiInt) {
			case SET_HOLDER_INFO:
				if (isFirstSet) {
					IdentifyConfirmBean confirmBean = (IdentifyConfirmBean) result
							.getObject();
					// A flag of 1 means a confirm URL must be fetched for the holder id that the
					// server returned. Any other value goes straight to the main screen.
					int flag = confirmBean.getFlag();
					if (flag == 1) {
						long id = confirmBean.getHolderId();
						SWHttpApi.getIdentifyConfirmUrl(this, id);
						// Progress is shown again because the earlier dismiss has already closed
						// it and a second request is now running.
						ProgressHUD.showProgress(this, R.string.loading);
					} else {
						App.startMain(this);
					}
				} else {
					// Info saved, reload the details from the server
					isRefresh = true;
					SWHttpApi.getHolderDetail(this, monitorId, holderId);
				}
				break;
			case GET_HOLDER_DETAIL:
				// Replaces the local bean, so later change checks compare against what the server
				// returned; a reply without details keeps the bean that is there.
				HolderDetailBean detail = (HolderDetailBean) result.getObject();
				if (detail != null) {
					holderDetailBean = detail;
					// After a save, the fresh details are copied into the cached bean, which is
					// then stored in the database and in App before the screen closes. On the
					// first load they only fill the form.
					if (isRefresh) {
						isRefresh = false;
						holderDetailBean.copyTo(bean);
						DBAdapter.updateHolder(this, bean);
						App.setHolder(this, bean);
						finish();
					} else {
						showViewText(holderDetailBean);
					}
					// The server's flag 1 locks the phone field; any other value unlocks it.
					int flag = holderDetailBean.getFlag();
					if (flag == 1) {
						setNumberViewEnable(false);
					} else {
						setNumberViewEnable(true);
					}
				}
				break;
			case GET_IDENTIFY_CONFIRM_URL:
				ProgressHUD.dismissProgress(this);
				ConfirmUrlBean bean = (ConfirmUrlBean) result.getObject();
				final String url = bean.getCarMesUrl();
				// The main screen is started first, and the URL is opened 200 ms later on this
				// thread's handler, so it is launched after the main screen.
				App.startMain(this);
				new Handler().postDelayed(new Runnable() {
					public void run() {
						App.startUrl(HolderBaseInfoActivity.this, url);
					}
				}, 200);
				break;
			default:
				break;

			}
		}

	}

	/**
	 * Shared by the five fields. Only onTextChanged acts: it clears every validation alert as soon
	 * as any field is edited.
	 */
	class MyTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			alertName.setVisibility(View.GONE);
			alertPhone.setVisibility(View.GONE);
			alertBirthday.setVisibility(View.GONE);
			alertHeight.setVisibility(View.GONE);
			alertWeight.setVisibility(View.GONE);
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	}

}
