/*
 * Collects a nickname, verification code, phone number and password for a new account and
 * validates them locally before calling SWHttpApi.getCheckCode or SWHttpApi.register. Each request
 * shows a progress overlay, and its result comes back through onApiResult. That method dismisses
 * the overlay and then does one of two things: after a code is sent it starts a 60-second resend
 * countdown, and after registration it returns the entered phone and password to the caller with
 * RESULT_OK. Per-field alert labels stay hidden until a check fails, and a shared text watcher
 * hides them again on any edit. While the countdown runs it controls the verify button and the
 * phone field, and onDestroy cancels it.
 */
package com.brasavel.capsule.ui.launch;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.WebViewActivity;
import com.brasavel.utils.StringUtil;
import com.brasavel.widget.EditTextWithBorder;
import com.brasavel.widget.ProgressHUD;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    @ViewInject(R.id.et_register_nickname)
    private EditTextWithBorder nicknameET;
    @ViewInject(R.id.register_alert_name)
    private TextView alertName;
    @ViewInject(R.id.et_register_verify_code)
    private EditTextWithBorder codeET;
    @ViewInject(R.id.register_alert_code)
    private TextView alertCode;
    @ViewInject(R.id.et_register_phonenumber)
    private EditTextWithBorder phoneET;
    @ViewInject(R.id.register_alert_phone)
    private TextView alertPhone;
    @ViewInject(R.id.et_register_password)
    private EditTextWithBorder passwordET;
    @ViewInject(R.id.register_alert_password)
    private TextView alertPassword;
    @ViewInject(R.id.ActRegister_VerifyBtn)
    private Button verifyBtn;
    @ViewInject(R.id.hide_password_btn)
    private ImageView hidePasswordBtn;
    /**
     * register() fills all four of these from the inputs on every tap, and getVerifyCode() also
     * overwrites phone, with trimming there but not in register().
     */
    private String nickName;
    private String verifyCode;
    private String phone;
    private String password;
    /**
     * Null until the first successful code request; each later success replaces it with a new
     * timer.
     */
    private IdentifyingCodeCountDown identifyingCodeCountDown;

    /**
     * With 60000 ms and 1000 ms ticks, the verify button label counts down in whole seconds for
     * about a minute.
     */
    private final int MILLIS_IN_FUTURE = 60000;
    private final int COUNT_DOWN_INTERVAL = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate and before ViewUtils.inject, because inject
        // looks up the annotated views in the inflated layout; injecting earlier would leave the
        // fields null.
        setContentView(R.layout.act_register,R.string.signForSign,true);
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        activateHideInputMethod(nicknameET,
                passwordET,
                phoneET,
                codeET
                );
        initAlertView();
    }

    /**
     * Every input gets its own MyTextWatcher instance, but all of them behave the same way.
     */
    private void initAlertView() {
        alertName.setVisibility(View.GONE);
        alertCode.setVisibility(View.GONE);
        alertPhone.setVisibility(View.GONE);
        alertPassword.setVisibility(View.GONE);
        nicknameET.addTextChangedListener(new MyTextWatcher());
        passwordET.addTextChangedListener(new MyTextWatcher());
        phoneET.addTextChangedListener(new MyTextWatcher());
        codeET.addTextChangedListener(new MyTextWatcher());
    }

    /**
     * Flipped by hide_password_btn; false means the next tap reveals the password text.
     */
    private boolean isVisible = false;

    @Override
    @OnClick({
            R.id.ActRegister_VerifyBtn,
            R.id.ActRegister_RegisterBtn,
            R.id.hide_password_btn,
            R.id.tv_register_agree
    })
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ActRegister_VerifyBtn: // 获取验证码
                getVerifyCode();
                break;
            case R.id.hide_password_btn:
                if (isVisible) { // 隐藏
                    isVisible = false;
                    setPasswordVisible(false);
                } else { // 显示
                    isVisible = true;
                    setPasswordVisible(true);
                }
                break;
            case R.id.ActRegister_RegisterBtn: // 注册
                register();
                break;
            case R.id.tv_register_agree:
                Intent intent = new Intent();
                intent.setClass(RegisterActivity.this,WebViewActivity.class);
                // Builds the agreement page address from App.REAL_API_HOST, the language from
                // App.getLang() and type=5, then hands it to WebViewActivity under the "web_url"
                // key.
                String url = App.REAL_API_HOST + "about/gotoPage?&lang=" + App.getLang() + "&type=5";
                intent.putExtra("web_url",url);
                intent.putExtra("web_title", getString(R.string.myAgreement));
                startActivity(intent);
                break;
        }
    }

    /**
     * Checks run in a fixed order (nickname, code, phone, password empty, password length), so
     * only the first failure shows an alert. Values are not trimmed, so for example "abc12" fails
     * as too short (5 < 6), while six spaces pass.
     */
    private void register() {
       nickName= nicknameET.getText().toString();
        verifyCode=codeET.getText().toString();
         phone = phoneET.getText().toString();
       password = passwordET.getText().toString();
        if (StringUtil.isEmpty(nickName)) {
            alertName.setVisibility(View.VISIBLE);
            alertName.setText(R.string.inputNickName);
        } else if (StringUtil.isEmpty(verifyCode)) {
            alertCode.setVisibility(View.VISIBLE);
            alertCode.setText(R.string.forgetWrongCode);
        } else if (StringUtil.isEmpty(phone)) {
            alertPhone.setVisibility(View.VISIBLE);
            alertPhone.setText(R.string.signWrongNo);
        } else if (StringUtil.isEmpty(password)) {
            alertPassword.setVisibility(View.VISIBLE);
            alertPassword.setText(R.string.forgetInputPw);
        } else if (password.length() < 6) {
            alertPassword.setVisibility(View.VISIBLE);
            alertPassword.setText(R.string.forgetTooShort);
        } else {
            // The phone number fills two parameters of the request. The progress overlay shown
            // next stays up until onApiResult dismisses it.
            SWHttpApi.register(this, phone, phone, password, verifyCode, nickName);
            ProgressHUD.showProgress(this, getString(R.string.loading));
        }
    }

    /**
     * 获取验证码
     */
    private void getVerifyCode() {
       // Trimmed here, so a phone field holding only spaces counts as empty and no code request is
       // sent.
       phone = phoneET.getText().toString().trim();
        if (StringUtil.isEmpty(phone)) {
            alertPhone.setVisibility(View.VISIBLE);
            alertPhone.setText(R.string.signWrongNo);
        } else {
            // 请求校验码
            SWHttpApi.getCheckCode(this, phone,0);
            ProgressHUD.showProgress(this, R.string.loading);
        }
    }

    /**
     * Success dismisses the overlay and branches on the API that answered. On failure with a
     * response bean, BaseApi.HASREGITER maps to the "already signed up" message and any other code
     * shows the server's own message. Without a bean, a generic network error is shown.
     */
    @Override
    public void onApiResult(boolean isSuccess, String message,
                            ApiEnum apiInt, ReturnBean<?> bean, Object tag) {
        if (isSuccess) {
            ProgressHUD.dismissProgress(this);
            switch (apiInt) {
                case GET_CHECK_CODE: // 获取验证码返回 获取验证码
                    // The button is disabled before the countdown starts so it cannot trigger a
                    // second request while the first code is still valid.
                    setVerificationBtnEnable(false);
                    identifyingCodeCountDown = new IdentifyingCodeCountDown(
                            MILLIS_IN_FUTURE, COUNT_DOWN_INTERVAL);
                    identifyingCodeCountDown.start();
                    // Locks the number the code was sent to; IdentifyingCodeCountDown.onFinish
                    // unlocks it.
                    phoneET.setEnabled(false);

                    break;
                case REGISTER: // 注册时候返回
                    // Reuses the launching intent as the result, so the caller gets the phone text
                    // as "username" plus the plain password.
                    Intent intent = getIntent();
                    intent.putExtra("username", phoneET.getText().toString());
                    intent.putExtra("password", passwordET.getText().toString());
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
            }
        } else if (bean != null) {
            if (BaseApi.HASREGITER.equals(bean.getCode())) {
                ProgressHUD.dismissProgress(this, false, R.string.signHasSigned);
            } else {
                ProgressHUD.dismissProgress(this, false, bean.getMessage());
            }
        } else {
            ProgressHUD.dismissProgress(this, false,
                    R.string.unknownNetworkError);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops pending ticks from updating views after the activity is gone.
        if (identifyingCodeCountDown != null) {
            identifyingCodeCountDown.cancel();
        }
        super.onDestroy();
    }

    /**
     * 设置获取验证码按钮是否可点击
     *
     * @param isAble 是否可点击
     */
    private void setVerificationBtnEnable(Boolean isAble) {
        if (isAble) {
            verifyBtn.setEnabled(true);
            verifyBtn.setBackgroundResource(R.drawable.round_btn_blue);
        } else {
            verifyBtn.setEnabled(false);
            verifyBtn.setBackgroundResource(R.drawable.bg_yellow_round);
        }
    }

    /**
     * Drives the resend label on verifyBtn and re-enables the phone field when the time runs out.
     */
    public class IdentifyingCodeCountDown extends CountDownTimer {

        /**
         * @param millisInFuture    total countdown time in milliseconds
         * @param countDownInterval interval in milliseconds between
         *                          {@link #onTick(long)} callbacks
         */
        public IdentifyingCodeCountDown(long millisInFuture,
                                        long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * android.os.CountDownTimer#onFinish()
         */
        @Override
        public void onFinish() {
            // 60秒时间到时执行
            verifyBtn.setText(R.string.forgetGetAgain);
            phoneET.setEnabled(true);
            // The button becomes clickable again only if the phone field is not empty; otherwise
            // it shows "get again" but stays disabled.
            setVerificationBtnEnable(phoneET.getText().length() > 0);
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * android.os.CountDownTimer#onTick(long)
         */
        @Override
        public void onTick(long millisUntilFinished) {
            // 每1000ms执行。
            String str = millisUntilFinished / 1000 + "s";
            verifyBtn.setText(str);
        }

    }

    /**
     * An edit in any one of the four fields hides all four alerts, not just the one for that
     * field.
     */
    class MyTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            alertName.setVisibility(View.GONE);
            alertCode.setVisibility(View.GONE);
            alertPhone.setVisibility(View.GONE);
            alertPassword.setVisibility(View.GONE);

        }

    }

    /**
     * 密码显示/隐藏
     * @param visible true 显示；false 隐藏
     */
    private void setPasswordVisible(boolean visible){
        // HideReturnsTransformationMethod shows the text in plain form,
        // PasswordTransformationMethod masks it, and the icon is switched to match.
        if (visible) {
            passwordET.setTransformationMethod(HideReturnsTransformationMethod
                    .getInstance());
            hidePasswordBtn.setImageResource(R.drawable.icon_password_show);
        } else {
            passwordET.setTransformationMethod(PasswordTransformationMethod
                    .getInstance());
            hidePasswordBtn
                    .setImageResource(R.drawable.icon_password_hide);
        }
        // Changing the transformation moves the cursor, so the steps below put it back at the end
        // of the text. The Spannable cast works because an EditText's text is an Editable.
        passwordET.postInvalidate();
        // 切换后将EditText光标置于末尾
        CharSequence charSequence = passwordET.getText();
        if (charSequence != null) {
            Spannable spanText = (Spannable) charSequence;
            Selection.setSelection(spanText, charSequence.length());
        }
    }

}
