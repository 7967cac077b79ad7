/*
 * Signs a user in with an account name and password through a two-step server exchange, then opens
 * the main screen. login validates the fields, hashes the password, builds version, language and
 * time-zone strings, and sends the token request. onApiResult handles the reply: it stores the
 * bearer token, upload token and file URL in static fields and shared preferences, with the token
 * also copied into App. It then requests the member's profile, and when that arrives it saves the
 * User and starts the main activity. The register and forgot-password screens are started for a
 * result and feed the name, plus the password after registering, back into this form.
 */
package com.brasavel.capsule.ui.launch;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.Oauth2LoginBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.bean.UserInfoBean;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.MD5;
import com.brasavel.utils.StringUtil;
import com.brasavel.widget.ClearEditText;
import com.brasavel.widget.EditTextWithBorder;
import com.brasavel.widget.ProgressHUD;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

public class LoginActivity extends BaseActivity implements View.OnClickListener,
		View.OnKeyListener {

	/**
	 * Shared-preference keys under which values from the login reply are saved.
	 */
	private static final String FILEURL = "fileurl";
	private static final String UPTOKEN = "uptoken";
	private static final String ACCESS_TOKEN = "access_token";
	/**
	 * EXTRA_USERNAME is also the key ForgotPasswordActivity reads, and the key it uses when
	 * passing the name on to ResetPasswordActivity.
	 */
	public static final String EXTRA_USERNAME = "username";

	public static final String EXTRA_PASSWORD = "password";

	public static final String EXTRA_LOGOUT = "isLogout";

	private String mUserName = null;
	private String mPassword = null;

	/**
	 * Set to "Bearer " plus the access token after a successful login, and mirrored into
	 * App.Authorization.
	 */
	public static String Authorization;

	@ViewInject(R.id.login_edit_password)
	private EditTextWithBorder mPasswordEdt;

	@ViewInject(R.id.act_login_iv_loginlogo)
	private ImageView mLoginLogo;

	@ViewInject(R.id.login_edit_username)
	private ClearEditText mUsernameEdt;

	@ViewInject(R.id.account_alert_tv)
	private TextView alertAccount;

	@ViewInject(R.id.password_alert_tv)
	private TextView alertPassword;

	public static String fileUrl;
	public static String upToken;

	private User oauthUser;

	private static final String VERSION_PREF = "version";
	/**
	 * Request metadata built in login and copied into App; version is "android-" followed by the
	 * app's version code.
	 */
	public static String version;
	public static String lang;
	public static String timezone;

	/**
	 * Request codes that onActivityResult uses to tell the register and forgot-password results
	 * apart.
	 */
	private static final int REQUEST_REGISTER = 101;
	private static final int REQUEST_FORGET = 102;

	private ArrayList<View> viewlist;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.act_login);
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		activateHideInputMethod(mUsernameEdt, mPasswordEdt);
		mPasswordEdt.setOnKeyListener(this);
		// Falls back to an empty string when no name has been saved yet, so the field starts
		// blank.
		mUserName = App.getSharedPrefs(this).getString("user_his_name", "");
		Log.i("test", "mUserName = " + mUserName);
		mUsernameEdt.setText(mUserName);
		// Filled in across the two login replies: the token in OAUTH2_LOGIN and the profile in
		// GET_USER_INFO.
		oauthUser = new User();
		initView();
	}

	private void initView() {
		alertAccount.setVisibility(View.GONE);
		alertPassword.setVisibility(View.GONE);
		mUsernameEdt.addTextChangedListener(new MyTextWatcher());
		mPasswordEdt.addTextChangedListener(new MyTextWatcher());

	}

	@Override
	public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
		// Returning false leaves every key event on the password field to its default handling.
		return false;
	}

	class MyTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable arg0) {

		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {

		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
			// Any edit in either field hides both alerts.
			alertAccount.setVisibility(View.GONE);
			alertPassword.setVisibility(View.GONE);
		}

	}

	/**
	 * validates the input and sends the login request
	 * 
	 * @param pToast whether to show the input alerts
	 */
	private void login(boolean pToast) {
		mUserName = mUsernameEdt.getText().toString().trim();
		mPassword = mPasswordEdt.getText().toString().trim();
		// Only one alert is shown per attempt: an empty name is reported first, and the password
		// is checked only when a name is present.
		if (StringUtil.isEmpty(mUserName)) {
			if (pToast) {
				alertAccount.setVisibility(View.VISIBLE);
				alertAccount.setText(R.string.loginWrongEmail);
			}
		} else if (StringUtil.isEmpty(mPassword)) {
			if (pToast) {
				alertPassword.setVisibility(View.VISIBLE);
				alertPassword.setText(R.string.loginWrongPassword);

			}
		} else {
			User user = App.getUser(this);
			if (user != null) {
				// When the stored user's mobile, converted with respaceJtoA, differs from the
				// typed name, all local database data is deleted before the new login.
				if (!mUserName.equals(CommonUtils.respaceJtoA(user.getMobile()))) {
					// delete all the old data
					DBAdapter.delAllData(LoginActivity.this);
				}
			}
			// update the information.
			if (mUserName.contains("@")) {
				App.updateType(LoginActivity.this, 2, true);
			} else {
				App.updateType(LoginActivity.this, 1, true);
			}

			// mPassword now holds the hash, and onApiResult stores this hash in oauthUser.
			mPassword = MD5.MD5Hash(mPassword);

			version = "android-" + CommonUtils.getVersionCode(this);
			// Joins the configuration language and the default country; for example, "en" and "US"
			// give "en-US".
			lang = getResources().getConfiguration().locale.getLanguage();
			lang += "-";
			lang = lang + Locale.getDefault().getCountry();
			// The short display name of the default time zone, with daylight saving ignored.
			timezone = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
			App.version = version;
			App.lang = lang;
			App.timezone = timezone;
			Log.i("test", "packageName = " + getPackageName());

			SWHttpApi.oauth2TokenLogin(this, "YOUR_CLIENT_ID",
					"YOUR_CLIENT_SECRET",
					CommonUtils.respaceAtoJ(mUserName), mPassword, version,
					lang, timezone);
			// The name is saved before the server replies, so it prefills the field next time even
			// if this attempt fails.
			App.getSharedPrefs(this).edit()
					.putString("user_his_name", mUserName).commit();
			Log.i("test", "mUserName = " + mUserName);
			ProgressHUD.showProgress(this, R.string.loading);
		}
	}

	@Override
	public void onApiResult(boolean bln, String message, ApiEnum apiInt,
			ReturnBean<?> result, Object tag) {
		if (bln) {
			switch (apiInt) {
			// A successful token request triggers the profile request with the returned member id.
			// The User is saved and the main screen opened only after that second call succeeds.
			case OAUTH2_LOGIN:{
				Oauth2LoginBean loginOauthBean = (Oauth2LoginBean) result.getObject();
				oauthUser.setPassword(mPassword);
				oauthUser.setAccess_token(loginOauthBean.getAccess_token());
				Authorization = "Bearer " + loginOauthBean.getAccess_token();
				upToken = loginOauthBean.getUpToken();
				fileUrl = loginOauthBean.getFileUrl();
				// Each value is written and committed under its own key.
				App.getSharedPrefs(this).edit().putString(ACCESS_TOKEN, Authorization).commit();
				App.getSharedPrefs(this).edit().putString(UPTOKEN, upToken).commit();
				App.getSharedPrefs(this).edit().putString(FILEURL, fileUrl).commit();
				App.Authorization = Authorization;
				Log.i("test", "成功登录");
				SWHttpApi.getUserInfo(this, loginOauthBean.getMemberId());
				break;
			}
			case GET_USER_INFO:{
				UserInfoBean bean = (UserInfoBean) result.getObject();
				oauthUser.setId((int) bean.getMemberId());
				oauthUser.setAvatar(bean.getAvatar());
				oauthUser.setMobile(bean.getMobile());
				oauthUser.setNickName(bean.getNickName());
				oauthUser.setGender(bean.getGender());
				oauthUser.setTel(bean.getTel());
				App.setUser(this, oauthUser);
				startMainActivity();
				break;
			}
			}
		} else {
			// A NOHASMEMBER code shows the wrong-account message, any other server code is
			// reported as a wrong password, and a null result as a network error.
			if (result != null) {
				if(result.getCode().equals(BaseApi.NOHASMEMBER)){
					ProgressHUD.dismissProgress(this, false,
							R.string.loginWrongEmail);
				}else{
					ProgressHUD.dismissProgress(this, false,
							R.string.loginWrongPassword);
				}
			} else {
				ProgressHUD.dismissProgress(this, false,
								R.string.unknownNetworkError);
			}
		}

	}

	private void startMainActivity() {
		App.startMain(this);
		// Stores the field's untrimmed text, replacing the trimmed name that login saved.
		App.getSharedPrefs(this).edit()
				.putString("user_his_name", mUsernameEdt.getText().toString())
				.commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_REGISTER:
				// After registering, the returned credentials are put into the fields and login
				// runs at once with alerts enabled.
				mUserName = data.getStringExtra(EXTRA_USERNAME);
				mPassword = data.getStringExtra(EXTRA_PASSWORD);
				mUsernameEdt.setText(mUserName);
				mPasswordEdt.setText(mPassword);
				login(true);
				break;
			case REQUEST_FORGET:
				// Forgot-password returns only the name; the password field is left unchanged.
				mUserName = data.getStringExtra(EXTRA_USERNAME);
				mUsernameEdt.setText(mUserName);
				break;
			}
		}
	}

	@OnClick({ R.id.act_login_btn_register, R.id.act_login_btn_forget,
			R.id.act_login_btn_login })
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.act_login_btn_register:
			intent = new Intent(LoginActivity.this, RegisterActivity.class);
			startActivityForResult(intent, REQUEST_REGISTER);
			break;
		case R.id.act_login_btn_forget:
			// The trimmed name is passed on so the forgot-password screen can prefill its field.
			mUserName = mUsernameEdt.getText().toString().trim();
			intent = new Intent();
			intent.setClass(LoginActivity.this, ForgotPasswordActivity.class);
			intent.putExtra(EXTRA_USERNAME, mUserName);
			startActivityForResult(intent, REQUEST_FORGET);
			break;
		case R.id.act_login_btn_login:
			login(true);
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}
}
