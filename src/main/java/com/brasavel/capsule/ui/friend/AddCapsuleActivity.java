/*
 * Offers two ways to add a device: typing a code on AddNextActivity or scanning one on
 * CodeScanActivity. When started with canGoBack false, the activity polls the server's holder list
 * every 30 seconds while it is resumed. Once a non-empty list comes back, it closes and opens the
 * main screen, and until then back exits to login instead. The activity is its own polling
 * Runnable, posted on the scan button's handler, and onPause and onDestroy remove it so no request
 * is sent while the screen is hidden.
 */
package com.brasavel.capsule.ui.friend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.CommonUtils;

import java.util.List;

public class AddCapsuleActivity extends BaseActivity implements Runnable, View.OnClickListener {
    /**
     * Intent extra key for canGoBack; when the extra is absent the value defaults to true.
     */
    public static String EXTRA_CAN_GO_BACK = "canGoBack";
    private boolean canGoBack;

    private boolean isRusume;
    private User mUser;
    @ViewInject(R.id.AddBtn_scan) private View mAddBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.act_add_capsule, R.string.addDevice);
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        canGoBack = getIntent().getBooleanExtra(EXTRA_CAN_GO_BACK, true);
        // With canGoBack false the swipe-back gesture is disabled too, so the only ways out are
        // back (to login) or a device being found.
        if (mSwipeRootView != null) {
            mSwipeRootView.setEnabled(canGoBack);
        }
        // If no user is stored, mUser stays null and run() sends nothing, so polling never starts.
        mUser = App.getUser(this);
    }

    @Override
    protected void onDestroy() {
        mAddBtn.removeCallbacks(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        isRusume = false;
        mAddBtn.removeCallbacks(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isRusume = true;
        // Polling starts only on screens that cannot go back; calling run() directly sends the
        // first request at once, and run() then reposts itself.
        if (!canGoBack) {
            run();
        }
    }

    @Override
    @OnClick({R.id.AddBtn_input_imei, R.id.AddBtn_scan})
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.act_abs_btn_right:
                finish();
                break;
            case R.id.AddBtn_input_imei:
                startActivity(new Intent(this, AddNextActivity.class));
                break;
            case R.id.AddBtn_scan:
                intent.setClass(this, CodeScanActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (canGoBack) {
            super.onBackPressed();
        } else {
            App.exitToLogin(this);
        }
    }

    @Override
    public void run() {
        // The chain stops when either check fails, because nothing is reposted; after onPause the
        // flag is false even if a post slipped through.
        if (mUser != null && isRusume) {
            String currentTime = CommonUtils.time2Date(System.currentTimeMillis(),
                    "yyyy-MM-dd HH:mm:ss");
            SWHttpApi.getHolderList(this, mUser.getId(), currentTime);
            // The button's handler is used as a timer: 30 * 1000 = 30000 ms until the next
            // request.
            mAddBtn.postDelayed(this, 30 * 1000);
        }
    }

    @Override
    public void onApiResult(boolean success, String msg, ApiEnum apiInt, ReturnBean<?> result,
            Object tag) {
        // Results that arrive after onPause are ignored, so the screen does not navigate while
        // hidden.
        if (success && isRusume) {
            List<HolderBean> list = (List<HolderBean>) result.getObject();
            // Any non-empty list counts as a bound device; a null or empty list keeps the polling
            // going.
            if (list != null && list.size() > 0) {
                finish();
                App.startMain(this);
            }
        }
    }

}
