/*
 * Collects an account name (a phone number or an email address), asks the server to send a
 * verification code, and then passes the name and the typed code to ResetPasswordActivity.
 * getVerifyCode validates the name and sends one of two request calls. The reply arrives in
 * onApiResult: on success it locks the request button and starts a 60-second
 * IdentifyingCodeCountDown, which relabels the button each second and re-enables it at the end.
 * The userName field is shared between the code request and the next step, and one alert TextView
 * shows every input error until the next edit hides it.
 */
package com.brasavel.capsule.ui.launch;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.widget.ClearEditText;
import com.brasavel.widget.EditTextWithBorder;
import com.brasavel.widget.ProgressHUD;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Forgot the password verify<br>
 * input email or phone and then can reset password
 */
public class ForgotPasswordActivity extends BaseActivity implements
		View.OnClickListener {

	@ViewInject(R.id.act_for_pass_input_email)
	private ClearEditText mUserNameEdt;
	private String userName;
	@ViewInject(R.id.et_input_yzm)
	private EditTextWithBorder mYZMEdt;

	@ViewInject(R.id.tv_alert)
	private TextView tvAlert;

	@ViewInject(R.id.tv_get_yzm)
	private Button verifyBtn;
	/**
	 * Kept so onDestroy can cancel a running countdown; replaced each time a code request
	 * succeeds.
	 */
	private IdentifyingCodeCountDown identifyingCodeCountDown;

	/**
	 * Extra key under which the typed code is passed to ResetPasswordActivity.
	 */
	private String YZM = "checkcode";

	/**
	 * The countdown lasts 60000 ms and ticks every 1000 ms, so the button counts down about sixty
	 * times before it is enabled again.
	 */
	private int MILLIS_IN_FUTURE = 60000;
	private int COUNT_DOWN_INTERVAL = 1000;
	private String checkCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.act_forgot_password_input_email,
				R.string.forgetCode);
		super.onCreate(savedInstanceState);
		// Fills the @ViewInject fields and binds the @OnClick handler; every view field below is
		// null until this runs.
		ViewUtils.inject(this);

		activateHideInputMethod(mUserNameEdt, mYZMEdt);

		// The name typed on the login screen, if any, prefills the field. It is also the name sent
		// on "next" when no code has been requested first.
		userName = getIntent().getStringExtra(LoginActivity.EXTRA_USERNAME);

		if (!StringUtil.isValid(userName)) {
			mUserNameEdt.setText("");
		} else {
			mUserNameEdt.setText(userName);
		}
		tvAlert.setVisibility(View.INVISIBLE);
		mUserNameEdt.addTextChangedListener(new MyTextWatcher());
		mYZMEdt.addTextChangedListener(new MyTextWatcher());

	}

	/**
	 * Any edit in either field hides the alert, so an error stays visible only until the input
	 * changes.
	 */
	class MyTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {

		}

		@Override
		public void onTextChanged(CharSequence arg0, int start, int before,
				int count) {
			tvAlert.setVisibility(View.INVISIBLE);
		}

		@Override
		public void afterTextChanged(Editable arg0) {

		}

	}

	@OnClick({ R.id.tv_get_yzm, R.id.forget_password_next })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_get_yzm:
			getVerifyCode();
			break;
		case R.id.forget_password_next:
			checkCode = mYZMEdt.getText().toString();
			// Only the length is checked here, and exactly six characters are required; for
			// example, "12345" shows the wrong-code alert.
			if (!(checkCode.length() == 6)) {

				tvAlert.setVisibility(View.VISIBLE);
				tvAlert.setText(R.string.forgetWrongCode);
			} else {

				Intent intent = new Intent(this,
						ResetPasswordActivity.class);
				// userName is the value last trimmed by getVerifyCode, or the intent extra if no
				// code was requested.
				intent.putExtra(LoginActivity.EXTRA_USERNAME, userName);
				intent.putExtra(YZM, checkCode);
				startActivity(intent);
			}

			break;
		}
	}

	private void getVerifyCode() {
		userName = mUserNameEdt.getText().toString().trim();
		if (StringUtil.isValid(userName)) {
			// App.updateType receives 2 for names containing "@" and 1 otherwise. This runs before
			// isCountAvaliable, so a name it later rejects still updates the type.
			if (userName.contains("@")) {

				App.updateType(ForgotPasswordActivity.this,
						2, true);
			} else {

				App.updateType(ForgotPasswordActivity.this,
						1, true);
			}
		}

		if (StringUtil.isEmpty(userName)) {
			tvAlert.setVisibility(View.VISIBLE);
			tvAlert.setText(R.string.loginWrongEmail);
			return;

		} else {
			if (!isCountAvaliable(userName)) {
				tvAlert.setVisibility(View.VISIBLE);
				tvAlert.setText(R.string.loginWrongEmail);
				return;
			}

			// Phone numbers use one request and email addresses another; the email path first
			// converts the raw field text with respaceAtoJ. The progress HUD stays up until
			// onApiResult dismisses it.
			if (!userName.contains("@")) {
				SWHttpApi.getCheckCode(ForgotPasswordActivity.this, userName,
						1);
			} else {
				SWHttpApi.getGoogleCheckCode(ForgotPasswordActivity.this,
						CommonUtils.respaceAtoJ(mUserNameEdt.getText()
								.toString().trim()), 1);

			}
			ProgressHUD.showProgress(this,
					getResources().getString(R.string.forgetCode));
		}

	}

	/*
	 * 
	 * This method is to check the userName or email is avaliable.
	 */
	private boolean isCountAvaliable(String coutNum) {
		// A name without "@" must be all digits, because the \D pattern finds any non-digit;
		// "13800" passes and "138-00" fails. Any valid name containing "@" passes with no further
		// check.
		boolean isTmp = false;
		if (StringUtil.isValid(coutNum)) {
			if (!coutNum.contains("@")) {
				// check if contains other characters
				Pattern pattern = Pattern.compile("\\D");
				Matcher matcher = pattern.matcher(coutNum);
				if (matcher.find()) {
					return isTmp;
				}
			}
			isTmp = true;
		}
		return isTmp;
	}

	@Override
	public void onApiResult(boolean bln, String message, ApiEnum apiInt,
			ReturnBean<?> result, Object tag) {
		// Both code requests share one success path. A failure that carries a server message
		// closes the screen, while a null result only shows the network error and leaves the
		// screen open.
		if (bln) {
			switch (apiInt) {
			case GET_CHECK_CODE:
			case GET_GOOGLECHECK_CODE:
				setVerificationBtnEnable(false);
				identifyingCodeCountDown = new IdentifyingCodeCountDown(
						MILLIS_IN_FUTURE, COUNT_DOWN_INTERVAL);
				identifyingCodeCountDown.start();
				ProgressHUD.dismissProgress(this);
				break;
			}
		} else {
			if (result != null) {
				ProgressHUD.dismissProgress(this, false, result.getMessage());
				finish();
			} else {
				ProgressHUD.dismissProgress(this, false,
						R.string.unknownNetworkError);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops onTick and onFinish from touching the button after the activity is
		// destroyed.
		if (identifyingCodeCountDown != null) {
			identifyingCodeCountDown.cancel();
		}
		super.onDestroy();
	}

	/**
	 * to enable the button of Verification
	 * 
	 * @param isAble
	 */
	private void setVerificationBtnEnable(Boolean isAble) {

		// The enabled state and the background change together, so the colour shows whether a new
		// code can be requested.
		if (isAble) {
			verifyBtn.setEnabled(true);

			verifyBtn.setBackgroundResource(R.drawable.round_btn_blue);
		} else {
			verifyBtn.setEnabled(false);
			verifyBtn.setBackgroundResource(R.drawable.bg_yellow_round);

		}
	}

	public class IdentifyingCodeCountDown extends CountDownTimer {

		public IdentifyingCodeCountDown(long millisInFuture,
				long countDownInterval) {

			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {

			// Runs once after the 60 seconds; the button now offers to send the code again.
			verifyBtn.setText(R.string.forgetGetAgain);
			setVerificationBtnEnable(true);

		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division drops the fraction; for example, 42700 ms left shows "42S".
			String identifyingCode = (millisUntilFinished / 1000) + "S";
			verifyBtn.setText(identifyingCode);
		}

	}

}
