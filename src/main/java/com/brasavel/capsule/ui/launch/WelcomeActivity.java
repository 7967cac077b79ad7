/*
 * Launch screen. It shows a full-screen logo, computes shared HTTP header values and passes them
 * to App.setHttpData, then routes after a delay. If a user is stored it goes to App.startMain.
 * Otherwise, on the first launch of a newer version code (and not for the app variant
 * App.isWherecomApp detects), it shows a five-page guide whose last page has a start button
 * leading to LoginActivity. In every other case it opens LoginActivity directly. The push SDK's
 * onResume and onPause hooks are tied to this activity's lifecycle.
 */
package com.brasavel.capsule.ui.launch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.User;
import com.brasavel.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 欢迎页面，用于App logo展示，操作引导等
 */
public class WelcomeActivity extends Activity implements
        View.OnClickListener {
    /**
     * Stores the last version code for which the guide was shown.
     */
    private static final String VERSION_PREF = "version";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String EXTRA_USERNAME = "username";
    public static final String EXTRA_PASSWORD = "password";
    public static final String EXTRA_LOGOUT = "isLogout";
    private static final String UPTOKEN = "uptoken";
    private static final String FILEURL = "fileurl";
    private static final String PREF_HIS_USER = "user_his_name";

    private static final int STATE_GUIDE = 1;
    private static final int STATE_LOGIN = 2;

    /**
     * The delay is 3000 ms when no user is stored and 1500 ms when one is.
     */
    private static final long TIME_DELAYED = 3000;

    private int mState = STATE_GUIDE;
    /**
     * Set by initHttpBaseData on every launch and public so other code can read the same values.
     */
    public static String Authorization, lang, timezone;
    public static String version, upToken, fileUrl;

    @ViewInject(R.id.welcome_logo)
    private ImageView iv_wel;
    @ViewInject(R.id.welcom_guide_pager)
    private ViewPager mPager;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 注意这里不需要任何标题栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The fullscreen flag is set before the content view, and ViewUtils.inject must follow
        // setContentView so the annotated views exist.
        setContentView(R.layout.act_welcome);
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        initHttpBaseData();

        iv_wel.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkUser();
            }
        }, App.getUser(this) == null ? TIME_DELAYED : (TIME_DELAYED / 2));
    }

    /**
     * 初始化http通讯的基础数据
     */
    private void initHttpBaseData() {
        version = "android-" + CommonUtils.getVersionCode(this);
        Authorization = App.getSharedPrefs(this).getString(
                ACCESS_TOKEN, "Bearer YOUR_DEFAULT_ACCESS_TOKEN");
        // The language comes from the resource configuration but the country from
        // Locale.getDefault(). With "en" and "US" the result is "en-US".
        lang = getResources().getConfiguration().locale.getLanguage() + "-"
                + Locale.getDefault().getCountry();
        // Passing false for daylight gives the short standard-time name even while daylight saving
        // is in effect.
        timezone = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
        App.setHttpData(version, Authorization, lang, timezone);
    }

    /**
     * The guide shows once per higher version code. For example, a stored 0 on a fresh install
     * against a current 5 shows it, and 5 against 5 goes to login. The new code is saved before
     * the guide appears, so quitting mid-guide skips it next time.
     */
    private void checkGuide() {
        int version = App.getSharedPrefs(this).getInt(VERSION_PREF, 0);
        int nowVersion = CommonUtils.getVersion(this);

        // 非新版本或Wherecom应用时直接进入登录
        if (App.isWherecomApp(this) || nowVersion <= version) {
            setState(STATE_LOGIN);
            return;
        }
        App.getSharedPrefs(this).edit().putInt(VERSION_PREF, nowVersion)
                .commit();
        setState(STATE_GUIDE);
    }

    /**
     * Runs from the delayed runnable posted in onCreate, so routing waits for the logo delay.
     */
    private void checkUser() {
        User user = App.getUser(this);
        if (user != null) {
            App.startMain(this);
        } else {
            checkGuide();
        }
    }

    private void setState(int state) {
        switch (state) {
            case STATE_GUIDE:
                mState = STATE_GUIDE;
                mPager.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the logo's layout space while the pager covers
                // the screen.
                iv_wel.setVisibility(View.INVISIBLE);
                mPager.setAdapter(new GuidePagerAdapter(this));
                break;
            case STATE_LOGIN:
                mState = STATE_LOGIN;
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                finish();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //开始试用
            case R.id.btn_startuse:
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * All five pages are built eagerly in the constructor. The four arrays are indexed in
     * parallel, so each needs at least five entries to match the loop bound.
     */
    private class GuidePagerAdapter extends PagerAdapter {
        private int[] pic_bg = {R.drawable.welcome_page1, R.drawable.welcome_page2,
                R.drawable.welcome_page3, R.drawable.welcome_page4, R.drawable.welcome_page5};
        private int[] wel_icon = {R.drawable.wel_page_icon1, R.drawable.wel_page_icon2,
                R.drawable.wel_page_icon3, R.drawable.wel_page_icon4, R.drawable.wel_page_icon5};
        private int[] title = {R.string.guideFacetime, R.string.guideForeverLove,
                R.string.guideSafe, R.string.guideSport, R.string.guideManager};
        private int[] content = {R.string.guideKidFind, R.string.guideSimpleTalk,
                R.string.guideSOS, R.string.guideGrowUp, R.string.guideDoki};

        private List<View> listViews = new ArrayList<>();

        public GuidePagerAdapter(Context ctx) {
            for(int i = 0; i < 5; i++){
                View view = LayoutInflater.from(ctx).inflate(R.layout.welcome_page_guide, null);
                View bg_image = view.findViewById(R.id.ll_bg);
                bg_image.setBackgroundResource(pic_bg[i]);
                ImageView iv_wel_icon = (ImageView) view.findViewById(R.id.iv_wel_icon);
                iv_wel_icon.setImageResource(wel_icon[i]);
                TextView tv_title = (TextView) view.findViewById(R.id.tv_wel_title);
                tv_title.setText(getResources().getString(title[i]));
                TextView tv_content = (TextView) view.findViewById(R.id.tv_wel_content);
                tv_content.setText(getResources().getString(content[i]));
                Button button = (Button) view.findViewById(R.id.btn_startuse);
                // Only the last page (i == 4) shows the start button; every page still has its
                // click listener set to the activity.
                button.setVisibility(i == 4 ? View.VISIBLE : View.GONE);
                button.setOnClickListener(WelcomeActivity.this);
                listViews.add(view);
            }
        }

        @Override
        public int getCount() {
            return listViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Identity comparison works because instantiateItem returns the page view itself as
            // the key.
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(listViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Pages are cached in listViews and only added to and removed from the container,
            // never re-inflated.
            container.addView(listViews.get(position), 0);
            return listViews.get(position);
        }
    }

    @Override
    protected void onResume() {
        // The push SDK is notified on every resume and pause so its session tracking follows this
        // screen.
        super.onResume();
        //极光推送
        JPushInterface.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        //极光推送
        JPushInterface.onPause(this);
    }
}
