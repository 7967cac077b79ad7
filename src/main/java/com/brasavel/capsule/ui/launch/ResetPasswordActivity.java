/*
 * Final step of a password reset. It reads the username and check code from the launching intent,
 * asks for the new password twice, and sends it with SWHttpApi.modifyPassword when the right-hand
 * title button is tapped. On success it updates the stored user (if one exists) with the username
 * and the MD5 hash of the new password. It then saves the username as login history and starts
 * WelcomeActivity. The single alert label is hidden again on any edit to either field.
 */
package com.brasavel.capsule.ui.launch;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.MD5;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ProgressHUD;

import java.util.Timer;
import java.util.TimerTask;

public class ResetPasswordActivity extends BaseActivity implements
        View.OnClickListener {

    @ViewInject(R.id.et_reset_password)
    private EditText mPassword;
    @ViewInject(R.id.et_reset_repassword)
    private EditText mRePassword;
    @ViewInject(R.id.tv_send_yzm_email)
    private TextView mUserName;
    @ViewInject(R.id.tv_password_alert)
    private TextView tvAlert;
    private String userName;
    private String password;
    private String mVerifyCode;
    private String EMAIL = "email";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes this activity as the listener for the title bar's right text, which is how
        // onClick receives act_abs_btn_right.
        setContentViewWithRightText(R.layout.act_forgot_password_input_password,
                R.string.forgetResetPw, R.string.forgetDone, this);
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        activateHideInputMethod(mPassword, mRePassword);
        tvAlert.setVisibility(View.GONE);
        // Both extras come from the caller's intent and are null if it did not supply them.
        userName = getIntent().getStringExtra("username");
        mVerifyCode = getIntent().getStringExtra("checkcode");
        mUserName.setText(userName);
        mPassword.addTextChangedListener(new MyTextWatcher());
        mRePassword.addTextChangedListener(new MyTextWatcher());
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.act_abs_btn_right: // 完成
                // Kept in a field so onApiResult can hash the exact text that was submitted.
                password = mPassword.getText().toString();
                String mPasswordStr = mPassword.getText().toString();
                String mRePasswordStr = mRePassword.getText().toString();
                // Order matters: empty either field, then first field shorter than 6, then
                // mismatch. For example "abc12"/"abc12" reports too short, and "abc123"/"abc124"
                // reports no match.
                if ("".equals(mPasswordStr) || "".equals(mRePasswordStr)) {
                    tvAlert.setVisibility(View.VISIBLE);
                    tvAlert.setText(R.string.forgetInputPw);
                    return; // 密码不能为空
                }
                if (mPasswordStr.length() < 6) { // 密码太短
                    tvAlert.setVisibility(View.VISIBLE);
                    tvAlert.setText(R.string.forgetTooShort);
                    return;
                }
                if (!mPasswordStr.equals(mRePasswordStr)) { // 两次密码不匹配
                    tvAlert.setVisibility(View.VISIBLE);
                    tvAlert.setText(R.string.forgetNotMatch);
                    return;
                }
                // The username sent to the server goes through CommonUtils.respaceAtoJ, while the
                // local user record and history below use the raw userName.
                SWHttpApi.modifyPassword(this, CommonUtils.respaceAtoJ(userName),
                        mPasswordStr, mVerifyCode);
                ProgressHUD.showProgress(this, getResources().getString(R.string.loading));
                break;
        }
    }

    @Override
    public void onApiResult(boolean isSuccess, String message, ApiEnum apiInt,
                            ReturnBean<?> bean, Object tag) {
        if (isSuccess) {
            switch (apiInt) {// 密码修改成功跳转到登录界面
                case MODIFY_PASSWORD:
                    // 密碼加密
                    password = MD5.MD5Hash(password);
                    User user = App.getUser(this);
                    if (user != null) {
                        user.setMobile(userName);
                        user.setPassword(password);
                        App.setUser(this, user);
                    }
                    ProgressHUD.dismissProgress(this);
                    ToastUtil.show(this, R.string.forgetResetSuccess);
                    // 添加必要参数
                    App.getSharedPrefs(this).edit().putString("user_his_name", userName).commit();
                    Intent intent = new Intent(this, WelcomeActivity.class);
                    // With a delay of 0 the task runs at once on the Timer's own thread. It
                    // cancels the timer after starting WelcomeActivity so that thread ends. This
                    // activity is not finished here.
                    Timer timer = new Timer();
                    TimerTask task = new TimerTask() {
                        public void run() {
                            startActivity(intent);
                            timer.cancel();
                        }
                    };
                    timer.schedule(task, 0);
                    break;
            }
        } else if (bean != null) {
            ProgressHUD.dismissProgress(this, false, bean.getMessage());
        } else {
            ProgressHUD.dismissProgress(this, false,
                    R.string.unknownNetworkError);
        }
    }

    class MyTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            tvAlert.setVisibility(View.GONE);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

}
