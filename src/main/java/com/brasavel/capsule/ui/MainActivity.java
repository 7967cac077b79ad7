/*
 * Runs the home screen, which shows the user's devices as a row of round avatars, draws the
 * selected device on a map with its name and battery level, and opens feature screens from a
 * three-column menu grid. Device lists are requested through SWHttpApi.getHolderList and arrive in
 * onApiResult. There they replace the DBAdapter cache and are drawn by refreshHolderList; between
 * fetches the cache is shown and broadcasts can trigger reloads. mChooseBean and mChoosePosition
 * hold the current selection and are shared by the receiver, the avatar click handler, the menu
 * items and the API callback. A self-reposting runnable fetches the list while the screen is
 * resumed. Startup also stores shared HTTP request values, sets a push alias and starts an update
 * check.
 */
package com.brasavel.capsule.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.UpdateBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.push.NotificationCenter;
import com.brasavel.capsule.ui.call.CallActivity;
import com.brasavel.capsule.ui.chat.ChatActivity;
import com.brasavel.capsule.ui.clock.ClockListActivity;
import com.brasavel.capsule.ui.friend.AddCapsuleActivity;
import com.brasavel.capsule.ui.map.BaiduMapView;
import com.brasavel.capsule.ui.map.MapActivity;
import com.brasavel.capsule.ui.map.MapInterface;
import com.brasavel.capsule.ui.setting.SettingActivity;
import com.brasavel.capsule.ui.setting.watch.HolderBaseInfoActivity;
import com.brasavel.capsule.ui.sport.SportActivity;
import com.brasavel.capsule.ui.user.ActivityUser;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.DownloadManager;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.utils.Utility;
import com.brasavel.widget.CircleImageView;
import com.brasavel.widget.ProgressHUD;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 程序主界面，用于切换各功能界面操作
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Static flag for the double-back exit: true during the 2000 ms window after the first back
     * press, and reset by a Timer in exitBy2Click.
     */
    private static Boolean isExit = false;
    /**
     * Broadcast action that makes the receiver fetch the device list from the server instead of
     * re-reading the local cache.
     */
    public static final String REFRESH_DEVICE_LIST = "refresh_device_list";
    /**
     * Intent extra key under which the selected HolderBean is passed to the feature and base-info
     * screens.
     */
    public static final String EXTRA_HOLDER_BEAN = "holderBean";
    // 设置好账号的别名发送到 JPush 推送服务器进行对应,以后推送消息时可根据这个别名来发送
    private static final int MSG_SET_ALIAS = 1001;
    /**
     * These four request values are written by initHttpBaseData and passed to App.setHttpData;
     * being static, they are shared app-wide and overwritten on each onCreate.
     */
    public static String lang;
    public static String timezone;
    public static String version;
    public static String Authorization;

    /**
     * Map created in addMapView; onResume and onDestroy forward the map lifecycle calls to it.
     */
    private MapInterface mMapView;
    @ViewInject(R.id.gv_main_icon)
    private GridView mMenuGV;
    private MenuAdapter mMenuAdapter;
    @ViewInject(R.id.ll_holder_num)
    private LinearLayout mNumLayout;
    /**
     * Currently selected device; while it is null, every menu item shows only a no-device toast.
     */
    private HolderBean mChooseBean;
    /**
     * Device list last loaded from the server or DB; avatar indices, mHeadImgMap keys and
     * mChoosePosition all index into it.
     */
    private List<HolderBean> mHolderList;
    /**
     * Avatar views keyed by their index in mHolderList, used to move the highlight border when the
     * selection changes.
     */
    private Map<Integer, CircleImageView> mHeadImgMap;
    /**
     * Unread-chat badge taken from the menu cell at position 1 when the adapter binds it; it stays
     * null until then, so every use checks it first.
     */
    private ImageView unReadIcon;

    @ViewInject(R.id.home_battery_icon)
    private ImageView batteryIcon;
    @ViewInject(R.id.home_battery_text)
    private TextView batteryText;

    private List<MenuItem> mItemList;
    /**
     * True until the first device-list reply; onResume uses it to choose between an immediate
     * fetch and showing cached data first.
     */
    private boolean isFirstGetHolders;
    private User user;
    private String account;
    /**
     * Index of the selected device in mHolderList, so a refreshed server list reselects by
     * position rather than by id.
     */
    private int mChoosePosition = 0;
    /**
     * Gate for the periodic fetch: set in onResume and cleared in onPause, so a runnable that
     * still fires skips the request.
     */
    private boolean autoRefresh = true;
    /**
     * Refresh period in milliseconds from the location_frequency preference, defaulting to 5
     * minutes (300000 ms).
     */
    private static long AUTO_REFRESH_TIME;

    @ViewInject(R.id.act_abs_btn_left)
    private ImageView memberImg;
    @ViewInject(R.id.rl_main_map)
    private RelativeLayout rl_main_map;

	/**
	 * Handles three actions. A HolderBean-named action reloads devices from the DB and keeps the
	 * selection by id. A new-chat action updates the unread badge for the selected device.
	 * REFRESH_DEVICE_LIST starts a server fetch.
	 */
	private BroadcastReceiver myReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, Intent intent) {
			if (HolderBean.class.getName().equals(intent.getAction())) {
				mHolderList = DBAdapter.getHolders(context);
				// The selection is re-read by id so it reflects updated fields; if that device is
				// gone the lookup yields null and the DB's current holder is used instead.
				if (mChooseBean != null) {
					mChooseBean = DBAdapter.getHolderById(context,
							mChooseBean.getHolderId());
				}
				if (mChooseBean == null) {
					mChooseBean = DBAdapter.getCurrentHolder(context);
				}
				refreshHolderList();
			} else if (NotificationCenter.ACTION_NEW_CHAT_MESSAGE.equals(intent
					.getAction())) {
				// The badge is shown only when chat is marked new for the selected device's id.
				if (unReadIcon != null && mChooseBean != null) {
					if (NotificationCenter.isTabNew(MainActivity.this,
							NotificationCenter.TYPE_CHAT, mChooseBean.getHolderId())) {
						unReadIcon.setVisibility(View.VISIBLE);
					} else {
						unReadIcon.setVisibility(View.GONE);
					}
				}
			} else if (REFRESH_DEVICE_LIST.equals(intent.getAction())) {
				// The fetch result comes back through onApiResult under GET_HOLDER_LIST.
				getHolderList();
			}
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentViewWithRightImg(R.layout.act_main_home,
                R.string.app_name, R.drawable.security_zone_add_icon, this);
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        initHttpBaseData();
        showUserImg();
        user = App.getUser(this);
        LogUtils.e("user = " + user);
        isFirstGetHolders = true;
        userImg.setOnClickListener(this);
        mItemList = new ArrayList<MenuItem>();
        addMapView(savedInstanceState);
        Log.i("test", System.currentTimeMillis() + "");
        addMenuItem();
        mHeadImgMap = new HashMap<Integer, CircleImageView>();
        mMenuAdapter = new MenuAdapter();
        mMenuGV.setAdapter(mMenuAdapter);
        registMainReceiver();
        initPushData();
        // Read once here; autoRefreshRunnable re-reads the preference only when this value is not
        // positive.
        AUTO_REFRESH_TIME = App.getSharedPrefs(this).getLong("location_frequency", 1000 * 60 * 5);
        App.initAgoraVideo(getApplicationContext());
        // The reply is handled in onApiResult under CHECK_UPDATE.
        SWHttpApi.checkUpdate(this, CommonUtils.getVersionCode(this));
    }

    /**
     * 注册广播接收器
     */
    private void registMainReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(HolderBean.class.getName());
        filter.addAction(REFRESH_DEVICE_LIST);
        filter.addAction(NotificationCenter.ACTION_NEW_CHAT_MESSAGE);
        registerReceiver(myReceiver, filter);
    }

    /**
     * 刷新设备列表
     */
    private void refreshHolderList() {
        // Nothing is redrawn without a selection. Otherwise the title, battery, map marker and the
        // whole avatar row are rebuilt.
        if (mChooseBean != null) {
            showHolderInfo(mChooseBean);
            mMapView.clear();
            mMapView.showMainPosition(mChooseBean);
            // The avatar map and the row are both emptied before rebuilding, so indices restart at
            // 0 and match mHolderList again.
            mHeadImgMap.clear();
            mNumLayout.removeAllViews();
            // A selected device with an empty SIM opens the base-info screen on every refresh
            // until a SIM is set.
            if (StringUtil.isEmpty(mChooseBean.getSim())) {
                toSetHolderInfo();
            }
            initHolderListView();
        }
    }

    /**
     * 设置Holder 基本信息
     */
    private void toSetHolderInfo() {
        Intent intent = new Intent(this, HolderBaseInfoActivity.class);
        intent.putExtra(EXTRA_HOLDER_BEAN, mChooseBean);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Map resume errors are printed and ignored, so the refresh scheduling below still runs.
        try {
            mMapView.onMapResume();
        } catch (Exception e) {
            e.printStackTrace();
        }
        autoRefresh = true;
        // The first visit fetches at once. Later visits show the DB cache immediately and fetch
        // after 20 seconds.
        if (isFirstGetHolders) {
            batteryText.post(autoRefreshRunnable);
        } else {
            showCacheData();
            batteryText.postDelayed(autoRefreshRunnable, 20 * 1000);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.act_abs_user_img:
            Intent intent = new Intent();
            intent.setClass(this, ActivityUser.class);
            startActivity(intent);
            break;
        // The right title-bar image opens the add-device screen.
        case R.id.act_abs_btn_right:
            intent = new Intent(this, AddCapsuleActivity.class);
            startActivity(intent);
            break;
        default:
            break;
    }
    }

    /**
     * 获取每个用户名下的设备信息
     */
    private void getHolderList() {
        // Sends the current local time formatted as yyyy-MM-dd HH:mm:ss; no request is made while
        // no user is stored.
        String currentTime = CommonUtils.time2Date(System.currentTimeMillis(),
                "yyyy-MM-dd HH:mm:ss");
        if (user != null) {
            SWHttpApi.getHolderList(this, user.getId(), currentTime);
        }
    }

    private void initHttpBaseData() {
        // Example: version code 12 gives "android-12", and an English display language with
        // country US gives lang "en-US".
        version = "android-" + CommonUtils.getVersionCode(this);
        Authorization = App.getSharedPrefs(this).getString("access_token",
                "Bearer YOUR_ACCESS_TOKEN");
        lang = getResources().getConfiguration().locale.getLanguage() + "-"
                + Locale.getDefault().getCountry();
        // Short zone name with the daylight flag off, so the standard-time form is used all year.
        timezone = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
        App.setHttpData(version, Authorization, lang, timezone);
    }

    /**
     * 初始化 add holder 设备图标
     */
    private void initHolderListView() {
        // Builds one avatar per device. The one whose id matches mChooseBean gets the yellow
        // border and becomes mChoosePosition. Callers must ensure mChooseBean is non-null, as
        // refreshHolderList does.
        for (int i = 0; i < mHolderList.size(); i++) {
            CircleImageView imageView = (CircleImageView) LayoutInflater.from(this).inflate(R.layout.holder_list_img, null);
            mHolderList.get(i).showHeadOnImageView(this, imageView);
            if (mHolderList.get(i).getHolderId() == mChooseBean.getHolderId()) {
                imageView.setBorderColor(getResources().getColor(R.color.border_yellow));
                mChoosePosition = i;
            } else {
                imageView.setBorderColor(Color.TRANSPARENT);
            }
            // Sizes are dp converted to pixels: 3 dp border, 60x60 dp avatar and a 10 dp left gap.
            imageView.setBorderWidth(CommonUtils.dip2px(this, 3));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    CommonUtils.dip2px(this, 60), CommonUtils.dip2px(this, 60));
            lp.setMargins(CommonUtils.dip2px(this, 10), 0, 0, 0);
            imageView.setLayoutParams(lp);
            mNumLayout.addView(imageView);
            mHeadImgMap.put(i, imageView);
            // Each listener keeps its index, so the row has to be rebuilt whenever mHolderList
            // changes.
            imageView.setOnClickListener(new MyImgViewClick(i));
        }
    }

    /**
     * 显示缓存数据
     */
    private void showCacheData() {
        // Nothing is drawn when the cache is empty. Otherwise the selection is re-read by id and
        // falls back to the first cached device.
        mHolderList = DBAdapter.getHolders(this);
        if (mHolderList.size() > 0) {
            if (mChooseBean != null) {
                mChooseBean = DBAdapter.getHolderById(this,
                        mChooseBean.getHolderId());
            }
            if (mChooseBean == null) {
                mChooseBean = mHolderList.get(0);
                mChoosePosition = 0;
            }
            refreshHolderList();
        }
    }

    private void addMapView(Bundle savedState) {
        mMapView = new BaiduMapView(this);
        mMapView.onMapCreate(savedState);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // The map is added at child index 0 and placed above the menu grid, so the container's
        // other children draw over it.
        rlp.addRule(RelativeLayout.ABOVE, R.id.gv_main_icon);
        rl_main_map.addView((View) mMapView, 0, rlp);
    }

    /**
     * 显示Holder 基本信息
     *
     */
    private void showHolderInfo(HolderBean holder) {
        int electricity = holder.getElectricity();

        mTitleTv.setText(holder.getName());
        String text = electricity + "%";
        batteryText.setText(text);
        // Battery percent is bucketed by tens: 73 becomes 7 and selects drawable charge_7, while
        // 100 selects charge_10.
        int drawableID = getDrawableID(electricity / 10);
        batteryIcon.setBackgroundResource(drawableID);
        if (unReadIcon != null) {
            unReadIcon.setVisibility(NotificationCenter.isTabNew(this,
                    NotificationCenter.TYPE_CHAT, holder.getHolderId()) ? View.VISIBLE
                    : View.GONE);
        }
    }

    private int getDrawableID(int electricity) {
        // The drawable is looked up by name; getIdentifier returns 0 when no drawable of that name
        // exists.
        return getResources().getIdentifier(
                String.format(Locale.CHINA, "charge_%d", electricity),
                "drawable", getPackageName());
    }

    private Runnable autoRefreshRunnable = new Runnable() {

        @Override
        public void run() {
            // Rescheduling stops once the activity is finishing. A false autoRefresh skips only
            // the fetch; the repost still happens.
            if (!isFinishing()) {
                if (autoRefresh) {
                    getHolderList();
                }
                // Reposts after AUTO_REFRESH_TIME, or after the preference value (default 5
                // minutes) when that field is not positive.
                batteryText
                        .postDelayed(
                                this,
                                AUTO_REFRESH_TIME > 0 ? AUTO_REFRESH_TIME : App
                                        .getSharedPrefs(MainActivity.this)
                                        .getLong(
                                                "location_frequency",
                                                5 * 60 * 1000));
            }
        }
    };

    /**
     * 菜单项实体
     *
     */
    private class MenuItem implements View.OnClickListener {
        /**
         * A menu cell either opens an Activity class or runs a Runnable; the target chosen depends
         * on which constructor was used.
         */
        private int string;
        private int drawable;
        private Class<? extends Activity> activity;
        private Runnable runnable;

        public MenuItem(int string, int drawable,
                        Class<? extends Activity> activityClass) {
            this.string = string;
            this.drawable = drawable;
            this.activity = activityClass;
        }

        public MenuItem(int string, int drawable, Runnable runnable) {
            this.string = string;
            this.drawable = drawable;
            this.runnable = runnable;
        }

        /**
         * An item with neither target does nothing when clicked beyond the no-device check.
         */
        public MenuItem(int string, int drawable) {
            this.string = string;
            this.drawable = drawable;
        }

        @Override
        public void onClick(View v) {
            // An activity target takes precedence over a runnable. Before launch, the selection is
            // stored in the DB as the current holder and also passed in the intent extra.
            if (mChooseBean == null) {
                ToastUtil.show(MainActivity.this, R.string.homeNoDevice);
            } else {
                if (activity != null) {
                    DBAdapter.setCurrentHolder(MainActivity.this, mChooseBean);
                    Intent intent = new Intent(MainActivity.this, activity);
                    intent.putExtra(EXTRA_HOLDER_BEAN, mChooseBean);
                    startActivity(intent);
                } else if (runnable != null) {
                    runnable.run();
                }
            }
        }
    }

    /**
     * Order matters: the chat item must stay at index 1, because MenuAdapter takes the unread
     * badge from the cell at position 1. Six items fill two rows of three.
     */
    public void addMenuItem() {
        mItemList.add(new MenuItem(R.string.locationLocate,
                R.drawable.act_main_icon_location, MapActivity.class));
        mItemList.add(new MenuItem(R.string.chatForChat,
                R.drawable.act_main_icon_message, ChatActivity.class));
        mItemList.add(new MenuItem(R.string.callPhone,
                R.drawable.act_main_icon_call, CallActivity.class));
        mItemList.add(new MenuItem(R.string.sportSport,
                R.drawable.act_main_icon_sport, SportActivity.class));
        mItemList.add(new MenuItem(R.string.alarmForAlarm,
                R.drawable.act_main_icon_clock, ClockListActivity.class));
        mItemList.add(new MenuItem(R.string.settingForSetting,
                R.drawable.act_main_icon_setting, SettingActivity.class));
        Utility.setGridViewHeightBasedOnChildren(mMenuGV);
    }

    /**
     * Menu适配器
     */
    private class MenuAdapter extends BaseAdapter {
        /**
         * Height of the first cell as measured when it was bound; blank padding cells use it, and
         * it is 0 if that cell has not been measured yet.
         */
        private int itemHeight;

        @Override
        public int getCount() {
            // Rounds the count up to a multiple of three so the last grid row is full: 7 items
            // give ceil(7/3)*3 = 9 cells, and 6 items give 6.
            return (int) Math.ceil((float) mItemList.size() / 3) * 3;
        }

        @Override
        public MenuItem getItem(int position) {
            // Only valid below mItemList.size(); getView checks this before calling it.
            return mItemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are recycled, so each branch below resets the text, icon and click state.
            if (convertView == null) {
                convertView = LayoutInflater.from(MainActivity.this).inflate(
                        R.layout.griditem_set_frag_menu, null);
            }
            RelativeLayout mainLayout = (RelativeLayout) convertView
                    .findViewById(R.id.menu_item_bg);
            TextView menuTV = (TextView) convertView
                    .findViewById(R.id.tv_main_item);
            if (position == 1) {
                // The badge reference is refreshed each time position 1 is bound, which can be a
                // recycled view.
                unReadIcon = (ImageView) convertView
                        .findViewById(R.id.message_unread_icon);
            }
            if (position == 0) {
                itemHeight = convertView.getMeasuredHeight();
            }
            if (position < mItemList.size()) {
                MenuItem item = getItem(position);
                menuTV.setText(item.string);
                menuTV.setCompoundDrawablesWithIntrinsicBounds(0, item.drawable, 0, 0);
                mainLayout.setClickable(true);
                mainLayout.setOnClickListener(item);
            } else {
                // Padding cells get no text, no icon, no listener and the first cell's height.
                menuTV.setText("");
                menuTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        itemHeight);
                convertView.setLayoutParams(params);
                mainLayout.setClickable(false);
                mainLayout.setOnClickListener(null);
            }
            return convertView;
        }
    }

    class MyImgViewClick implements View.OnClickListener {

        private int position;

        public MyImgViewClick(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Tapping the already selected avatar does nothing. Otherwise the border moves, and
            // the title, battery, map marker and selection switch to the tapped device.
            if (position != mChoosePosition) {
                // Both lookups rely on mHeadImgMap keys matching the indices used when the row was
                // built.
                mHeadImgMap.get(mChoosePosition).setBorderColor(Color.TRANSPARENT);
                mHeadImgMap.get(position).setBorderColor(getResources().getColor(R.color.border_yellow));
                mChooseBean = mHolderList.get(position);
                mChoosePosition = position;
                showHolderInfo(mChooseBean);
                mMapView.clear();
                if (mChooseBean != null) {
                    mMapView.showMainPosition(mChooseBean);
                    // An empty SIM opens the base-info screen for the newly selected device.
                    if (StringUtil.isEmpty(mChooseBean.getSim())) {
                        toSetHolderInfo();
                    }
                }
            }
        }
    }

    @Override
    public void onApiResult(boolean success, String message, ApiEnum apiInt,
                            ReturnBean<?> result, Object tag) {
        super.onApiResult(success, message, apiInt, result, tag);
        // Only the update check and the device list get special handling; any other API failure
        // just dismisses the progress HUD with a network error.
        switch (apiInt) {
            case CHECK_UPDATE:
                // Skipped while App.isDownload is set. Status 1 and 2 store the download address
                // in App.isHasVersion and show the notice dialog with that status; 0 and any other
                // status store "0".
                if (success && result!=null && !App.isDownload
                        && (result.getObject() != null)) {
                    final UpdateBean bean = (UpdateBean) result.getObject();
                    int status = bean.getStatus();
                    String content = bean.getContent();
                    DownloadManager manager = new DownloadManager(this,
                            bean.getDownload(), result.getMessage());
                    switch (status) {
                        case 0:
                            App.isHasVersion = "0";
                            break;
                        case 1:
                            App.isHasVersion = bean.getDownload();
                            manager.showNoticeDialog(status, content);
                            break;
                        case 2:
                            App.isHasVersion = bean.getDownload();
                            manager.showNoticeDialog(status, content);
                            break;
                        default:
                            App.isHasVersion = "0";
                            break;
                    }
                }
                break;
            case GET_HOLDER_LIST:
                // Cleared on every reply, success or not, so later onResume calls show the cache
                // first.
                isFirstGetHolders = false;
                if (success) {
                    mHolderList = (List<HolderBean>) result.getObject();
                    // A non-empty list replaces the DB cache wholesale. The selection is kept by
                    // position, not by id.
                    if (mHolderList.size() > 0) {
                        DBAdapter.deleteAllHolder(this);
                        DBAdapter.saveHolders(this, mHolderList);
                        // 选中的设备已不在列表中时回到第一个
                        if (mChoosePosition >= mHolderList.size()) {
                            mChoosePosition = 0;
                        }
                        // Example: with position 3 and a new list of 2 devices, the position
                        // resets to 0 and the first device is selected.
                        mChooseBean = mHolderList.get(mChoosePosition);
                        refreshHolderList();
                    } else {
                        // An empty list clears the cache, map, avatars and selection, resets the
                        // title to the app name and asks the map for a location.
                        DBAdapter.deleteAllHolder(this);
                        mMapView.clear();
                        mMapView.requestLocation();
                        mHeadImgMap.clear();
                        mNumLayout.removeAllViews();
                        mChooseBean = null;
                        mTitleTv.setText(getResources().getString(R.string.app_name));
                        if (unReadIcon != null) {
                            unReadIcon.setVisibility(View.GONE);
                        }
                    }
                } else {
                    if (result!=null) {
                        String code = result.getCode();
                        // Result code 40102 shows the invalid-token toast and goes to login,
                        // returning so no failure HUD follows.
                        if ("40102".equals(code)) {
                            ToastUtil.show(this, getResources().getString(R.string.invalidToken));
                            App.exitToLogin(this);
                            return;
                        }
                        // Other failures with a result show the server's message; failures without
                        // a result show a generic network error.
                        ProgressHUD.dismissProgress(this, false, result.getMessage());
                    } else  {
                        Log.i("test", "获取失败+++++apiInt-------"+apiInt);
                        ProgressHUD.dismissProgress(this, false, R.string.unknownNetworkError);
                    }
                }
                break;
            default:
                if (!success) {
                    ProgressHUD.dismissProgress(this, false, R.string.unknownNetworkError);

                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with registMainReceiver in onCreate.
        unregisterReceiver(myReceiver);
        try {
            // Map destroy errors are printed and ignored.
            mMapView.onMapDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initPushData() {
        // Push is resumed first if it was stopped, so the alias set below can take effect.
        if (JPushInterface.isPushStopped(this)) {
            JPushInterface.resumePush(this);
        }
        if (user != null) {
            account = user.getMobile();
        }
        if (account != null) {
            // Replaces '.', '@' and '$' with '_', so "a.b@c" becomes "a_b_c". No alias is sent
            // when there is no user or mobile.
            account = account.replace(".", "_").replace("@","_").replace("$", "_");
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS, account));
        }
    }

    /**
     * 设置极光推送账号别名
     */
    private TagAliasCallback mTagAliasCallback = new TagAliasCallback() {

        // Code 0 logs success. Code 6002 re-queues the same alias through mHandler after 60
        // seconds. Any other code is logged as an error with no retry.
        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            String logs;
            switch (code) {
                case 0:
                    logs = "Set tag and alias success";
                    Log.i("test", logs);
                    break;
                case 6002:
                    logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
                    Log.i("test", logs);
                    mHandler.sendMessageDelayed(
                            mHandler.obtainMessage(MSG_SET_ALIAS, alias),
                            1000 * 60);
                    break;
                default:
                    logs = "Failed with errorCode = " + code;
                    Log.e("test", logs);
            }
        }

    };

    /**
     * Created during activity construction, so it is bound to the main thread's looper;
     * MSG_SET_ALIAS carries the alias string in obj.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SET_ALIAS:
                    Log.i("test", "向极光发送别名");
                    JPushInterface.setAliasAndTags(getApplicationContext(),
                            (String) msg.obj, null, mTagAliasCallback);
                    break;
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        mTitleTv.removeCallbacks(autoRefreshRunnable);
        // With the flag cleared, any runnable that still fires skips its fetch until onResume sets
        // the flag again.
        autoRefresh = false;
    }

    // 点击2次返回键退出
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is routed to the double-press exit.
            exitBy2Click();
        }
        return false;
    }

    // exit by clicked twice times in 2 seconds gap.
    private void exitBy2Click() {
        // The first press shows the exit toast and opens a 2000 ms window; a second press inside
        // that window finishes the activity.
        if (!isExit) {
            isExit = true;
            Toast.makeText(this,
                    getResources().getString(R.string.exit_program),
                    Toast.LENGTH_SHORT).show();
            Timer tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false;
                }
            }, 2000);
        } else {
            finish();
        }
    }
}
