/*
 * Takes an IMEI or bind code typed by the user, or passed in as EXTRA_IMEI by the scanner, and
 * submits it with SWHttpApi.bindBabyW2 for the current user. A passed-in code of exactly 16
 * characters is submitted straight away; otherwise the user presses Next. onStart shows a progress
 * dialog for the request, and the BIND_K3_OR_DOKI branch of onApiResult dismisses it on every
 * path. From the bind result, an admin goes on to HolderBaseInfoActivity with the flag, SIM and
 * holder id. Anyone else sees a success message and then the main screen, and a failure shows a
 * message and leaves the user here to retry.
 */
package com.brasavel.capsule.ui.friend;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.K3BindBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.setting.watch.HolderBaseInfoActivity;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.EditTextWithBorder;
import com.brasavel.widget.ProgressHUD;

import java.util.List;

public class AddNextActivity extends BaseActivity {
    /**
     * Extra key that CodeScanActivity uses to pass the scanned code in.
     */
    public final static String EXTRA_IMEI = "imei";
    @ViewInject(R.id.AddNext_Input)
    private EditTextWithBorder mEditText;
    private InputMethodManager mInputManager;
    public final static int STATE_IMEI = 0;
    public final static int STATE_PHONE = 1;
    /**
     * Starts at 0, which equals STATE_IMEI, so onBackPressed leaves the screen unless another
     * state has been set.
     */
    private int mState;
    private String randomCode;
    private String imei;
    /**
     * Taken from the bind result's device type.
     */
    private int deviceType;
    /**
     * Compared as a String with result.getCode() when a bind fails.
     */
    private static final String DEVICE_POWER_OFF_CODE = "40407";
    /**
     * FLAG, SIM and HOLDERID are extra keys read by HolderBaseInfoActivity.
     */
    public static final String FLAG = "flag";
    public static final String SIM = "sim";
    public static final String HOLDERID = "HolderId";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.act_add_next, R.string.inputFollowCode, true);
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        showLeftText();
        activateHideInputMethod(mEditText);
        mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard request is delayed by 300 ms so the edit text is on screen and focused when
        // it is shown.
        mEditText.postDelayed(new Runnable() {
            @Override
            public void run() {
                mInputManager.showSoftInput(mEditText, 0);
            }
        }, 300);
        // A missing extra gives null, which TextUtils.isEmpty treats as empty, so a plain launch
        // just shows an empty field.
        imei = getIntent().getStringExtra(EXTRA_IMEI);
        if (!TextUtils.isEmpty(imei)) {
            mEditText.setText(imei);
            // Only a code of exactly 16 characters is submitted at once; a shorter code is just
            // prefilled and waits for Next.
            if (imei.length() == 16) {
                long id = App.getUser(this).getId();
                SWHttpApi.bindBabyW2(this, id,
                        imei);
            }
        }
    }

    private void setViewState(int state) {
        mState = state;
        if (mState == STATE_IMEI) {
            mEditText.setHint(R.string.addDeviceInput);
            setMaxTextLength(16);
        }
        // Switching state always clears whatever was typed.
        mEditText.setText("");
    }

    private void setMaxTextLength(int maxLength) {
        // setFilters replaces any existing filters, so after this the only limit is the length;
        // for example, a 17th character is dropped at 16.
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(maxLength);
        mEditText.setFilters(filters);
    }

    @OnClick({R.id.AddNext_NextBtn})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.AddNext_NextBtn:
                String bindCode = mEditText.getText().toString();
                // An empty field shows addDeviceWrong and sends nothing.
                if (StringUtil.isEmpty(bindCode)) {
                    ToastUtil.show(this, R.string.addDeviceWrong);
                } else if (isContainImei(bindCode)) {
                    ToastUtil.show(this, R.string.addDeviceHasApply);
                } else {
                    long id = App.getUser(this).getId();
                    SWHttpApi.bindBabyW2(this, id,
                            mEditText.getText().toString());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Linear scan of the locally stored holders with an exact, case-sensitive match; holders
     * without an IMEI are skipped, so a null IMEI never matches.
     */
    private boolean isContainImei(String imei) {
        List<HolderBean> list = DBAdapter.getHolders(this);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getImei() != null) {
                if (list.get(i).getImei().equals(imei)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        if (mState == STATE_IMEI) {
            super.onBackPressed();
        } else {
            setViewState(STATE_IMEI);
        }
    }

    @Override
    public void onStart(ApiEnum apiInt, Object tag) {
        // Runs for every request this screen starts; the BIND_K3_OR_DOKI branch below dismisses it
        // on every outcome.
        ProgressHUD.showProgress(this, R.string.loading);
    }

    @Override
    public void onApiResult(boolean success, String msg, ApiEnum apiInt, ReturnBean<?> result,
                            Object tag) {
        switch (apiInt) {
            case BIND_K3_OR_DOKI:
                if (success) {
                    K3BindBean bean = (K3BindBean) result.getObject();
                    deviceType = bean.getDeviceType();
                    // An admin goes on to set up the holder's details; anyone else only gets a
                    // confirmation.
                    if (bean.isAdmin()) {
                        ProgressHUD.dismissProgress(this);
                        int flag = bean.getFlag();
                        Intent intent = new Intent();
                        // The SIM extra is added only when flag is 1; FLAG and HOLDERID are always
                        // passed.
                        if (flag == 1) {
                            String sim = bean.getSim();
                            intent.putExtra(SIM, sim);
                        }
                        intent.putExtra(FLAG, flag);
                        intent.putExtra(HOLDERID, bean.getId());
                        intent.setClass(this, HolderBaseInfoActivity.class);
                        startActivity(intent);
                        // Finishing after the start means back on the info screen does not return
                        // to this input.
                        finish();
                    } else {
                        // The success message is shown on the dialog, and the main screen opens
                        // only once that dialog is dismissed.
                        ProgressHUD.dismissProgress(this, true,
                                R.string.addSucceed, new ProgressHUD.OnProgressDismissListener() {
                                    @Override
                                    public void onProgressDismiss(ProgressHUD dialog) {
                                        App.startMain(AddNextActivity.this);
                                        finish();
                                    }
                                });
                    }
                } else {
                    // A null result means no server response to read a code from, so a generic
                    // network error is shown.
                    if (result != null) {
                        switch (result.getCode()) {
                            case DEVICE_POWER_OFF_CODE:
                                //提示设备未开机
                                ProgressHUD.dismissProgress(this);
                                Toast.makeText(AddNextActivity.this, R.string.addDevicePowerOff,
                                        Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                // Any other failure code shows the server's own message.
                                ProgressHUD.dismissProgress(this, false, msg);
                        }
                    } else {
                        ProgressHUD.dismissProgress(this, false,
                                R.string.unknownNetworkError);
                    }

                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Hides the keyboard that onCreate opened, so it does not stay up after the screen closes.
        mInputManager.hideSoftInputFromWindow(mEditText.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
        super.onDestroy();
    }
}
