/*
 * Shows a portrait camera preview that decodes barcodes through ZBar's Symbol types and passes the
 * first usable code to AddNextActivity. CameraPreview reports decoded symbols to onScanSymbols and
 * camera failures to onCameraError, with this activity serving as its callback. Each symbol's text
 * is cleaned by getCode and checked with StringUtil.isIMEIOrBindCode; the first match is sent on
 * as EXTRA_IMEI and the scanner closes. The preview is paused, resumed and released together with
 * the activity's own lifecycle.
 */
package com.brasavel.capsule.ui.friend;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.ui.MainActivity;
import com.brasavel.utils.StringUtil;
import com.brasavel.widget.CameraPreview;
import com.brasavel.widget.ProgressHUD;

import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class CodeScanActivity extends BaseActivity implements CameraPreview.ScanCodeCallback, View.OnClickListener {

    static {
        // Loads the native iconv library when the class is first loaded, before any preview or
        // decoding can run.
        System.loadLibrary("iconv");
    }

    private CameraPreview mPreview;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.act_zbar, R.string.addDeviceQrCode);
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        showLeftText();
        // The activity is passed both as the context and as the scan callback.
        mPreview = new CameraPreview(this, this);
        FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
        preview.addView(mPreview);
    }

    @Override
    protected void onPause() {
        mPreview.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPreview.resume();
    }

    @Override
    protected void onDestroy() {
        mPreview.release();
        super.onDestroy();
    }

    @Override
    public boolean onScanSymbols(SymbolSet syms) {
        // Symbols are checked in order and only the first valid one is used; the return value
        // reports whether one was found.
        for (Symbol sym : syms) {
            String imei = getCode(sym.getData());
            if (StringUtil.isIMEIOrBindCode(imei)) {
                Intent intent = new Intent(this, AddNextActivity.class);
                intent.putExtra(AddNextActivity.EXTRA_IMEI, imei);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return false;
    }

    public String getCode(String data) {
        String code = data.toLowerCase();
        if (code.contains("code=")) {
            code = code
                    .substring(code.indexOf("code=") + 5, code.length());
        }
        return code;
    }

    @Override
    public void onCameraError() {
        // The camera error is shown as a failed progress message, and the screen closes once it is
        // dismissed.
        ProgressHUD.dismissProgress(this, false, R.string.start_canera_error,
                new ProgressHUD.OnProgressDismissListener() {
                    @Override
                    public void onProgressDismiss(ProgressHUD dialog) {
                        finish();
                    }
                });
    }

    @Override
    @OnClick(R.id.act_abs_btn_right)
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_abs_btn_right:
                // The right title button skips scanning and goes straight to the main screen.
                startActivity(new Intent(this, MainActivity.class));
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onApiResult(boolean success, String msg, ApiEnum apiInt, ReturnBean<?> result,
                            Object tag) {
        super.onApiResult(success, msg, apiInt, result, tag);
    }
}
