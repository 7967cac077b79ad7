/*
 * Shows the location of one watched holder, with that holder's safe zones, on a Baidu-backed map.
 * When the checkbox is on, it shows every holder at once. Holders load from the local database and
 * the chosen one comes from the intent. A row of head images lets the user switch between them.
 * Manual refresh requests go out through SWHttpApi, and results come back in onApiResult. A push
 * broadcast means the device has reported, which triggers a fetch of fresh data. A timer refreshes
 * the holder list while the screen is resumed. mHolderList, mChoosePosition, mChooseBean,
 * refreshPosition, isCheckedAll and autoRefresh are the state shared between these paths.
 */
package com.brasavel.capsule.ui.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.MapLocationBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.SecurityZoneBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.push.MyPushReceiver;
import com.brasavel.capsule.ui.call.AgoraVideoActivity;
import com.brasavel.capsule.ui.chat.ChatActivity;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.CircleImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, MapInterface.ShowCallIconListener {

    private User user;
    private MapInterface mMapView;
    private MapLocationBean mainData;
    private List<HolderBean> mHolderList;
    private boolean isCheckedAll = false;//是否查看所有被看护人位置
    /**
     * Index of the selected holder in mHolderList. It is also the key of that holder's head image
     * in mHeadImgMap.
     */
    private int mChoosePosition;
    private HolderBean mChooseBean;
    /**
     * Maps holder id to bean, used by onNewIntent to switch the selection. Entries are only added,
     * so ids from an earlier list stay in it.
     */
    private Map<Long, HolderBean> holderBeanMap;

    /**
     * Cache of safe zones per holder id, filled by GET_SECURITY_ZONE results. A missing entry
     * makes showAllSafeZoneByHolder send a request.
     */
    private Map<Long, List<SecurityZoneBean>> safeZoneMap;

    @ViewInject(R.id.ll_holder_num)
    private LinearLayout mNumLayout;
    /**
     * Maps list position to head image. Cleared and rebuilt together with the head row in
     * refreshHolderList.
     */
    private Map<Integer, CircleImageView> mHeadImgMap;

    @ViewInject(R.id.map_all_icon)
    private LinearLayout allIconView;

    @ViewInject(R.id.act_map_location_content)
    private RelativeLayout rlContent;

    @ViewInject(R.id.tv_location_info)
    private TextView locationInfoText;

    @ViewInject(R.id.iv_location_refresh_icon)
    private ImageView refreshLoc;

    @ViewInject(R.id.iv_location_type)
    private ImageView locationTypeIv;

    @ViewInject(R.id.iv_all_holder_location)
    private CheckBox holdersLocCB;
    private long clickHolderId;
    /**
     * The first all-holders display adds markers one at a time through showLocationRunnable. Later
     * displays draw them all at once.
     */
    private boolean isFirstShowAll;
    @ViewInject(R.id.tv_report_time)
    private TextView reportTime;

    private static final int SHOW_ALL_HOLDERS = 1001;
    private Animation animation;
    /**
     * Selects which of the two stages of mLocFailedRunnable runs next.
     */
    private boolean isTimeOut;
    /**
     * How long, in milliseconds (two minutes), the second stage waits for the location push before
     * giving up.
     */
    private static final long CIRCLE_TIMEOUT_TIME = 120000;
    /**
     * Period of the auto refresh, read from preferences in initData.
     */
    private static long AUTO_REFRESH_TIME;
    /**
     * Delay in milliseconds before the first auto refresh after onResume.
     */
    private static final long REFRESH_TIME_SHORT = 20000;
    /**
     * Gates the periodic holder-list fetch. It is false while a manual location request waits for
     * the device, and after onPause.
     */
    private boolean autoRefresh;
    /**
     * List position saved when a current-location request is sent, so its answer updates the right
     * holder.
     */
    private int refreshPosition;
    private long refreshTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_map_location, R.string.locationLocate);
        // Fills the @ViewInject fields. It must run before initData, which already uses
        // holdersLocCB.
        ViewUtils.inject(this);

        initData();
        addMapView(savedInstanceState);
        initHolderListView();
        initAnima();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        HolderBean bean = (HolderBean) intent.getSerializableExtra("holderBean");
        // The selection only changes when the new holder differs from the current one and its id
        // is already known. refreshHolderList then recomputes mChoosePosition from the bean's id.
        if (bean != null && mChooseBean.getHolderId() != bean.getHolderId()) {
            if (holderBeanMap.get(bean.getHolderId()) != null) {
                mChooseBean = holderBeanMap.get(bean.getHolderId());
                refreshHolderList();
            }
        }
    }

    private void initData() {
        mHeadImgMap = new HashMap<Integer, CircleImageView>();
        Intent intent = getIntent();
        mHolderList = DBAdapter.getHolders(this);
        mChooseBean = (HolderBean) intent.getSerializableExtra("holderBean");
        if (mChooseBean == null) {
            finish();
        }
        holderBeanMap = new HashMap<Long, HolderBean>();
        safeZoneMap = new HashMap<Long, List<SecurityZoneBean>>();
        initHolderMap(mHolderList);
        user = App.getUser(this);
        registerReceiver();
        isFirstShowAll = true;
        // The box is unchecked before the listener is attached, so this call triggers no
        // onCheckedChanged.
        holdersLocCB.setChecked(false);
        holdersLocCB.setOnCheckedChangeListener(this);
        SharedPreferences pres = App.getSharedPrefs(this);
        // Stored in milliseconds. The default is 300000, which is five minutes.
        AUTO_REFRESH_TIME = pres.getLong("location_frequency", 300000);
    }

    /**
     * The report line is the formatted time, two spaces, then the mode name: 0 is GPS, 1 is LBS, 2
     * is WiFi. Any other mode gives an empty name, for example "time  ".
     */
    private void setLocationInfo(HolderBean bean) {
        locationInfoText.setText(bean.getAddress());
        String time = CommonUtils.formatDate(this, bean.getReportTime());
        int mode = bean.getLocationMode();
        String modeStr;
        switch (mode) {
            case 0:
                modeStr = getResources().getString(R.string.locationGPS);
                break;
            case 1:
                modeStr = getResources().getString(R.string.locationLbs);
                break;
            case 2:
                modeStr = getResources().getString(R.string.locationWifi);
                break;
            default:
                modeStr = "";
                break;
        }
        String reportInfo = time + "  " + modeStr;

        reportTime.setText(reportInfo);
    }

    /**
     * Builds one 60dp head image per holder, each with a 10dp left margin and a 3dp border. The
     * holder whose id matches mChooseBean gets the yellow border and sets mChoosePosition. If no
     * id matches, mChoosePosition keeps its old value.
     */
    private void initHolderListView() {
        for (int i = 0; i < mHolderList.size(); i++) {
            CircleImageView img = (CircleImageView) LayoutInflater.from(this).inflate(
                    R.layout.holder_list_img, null);
            mHolderList.get(i).showHeadOnImageView(this, img);

            if (mHolderList.get(i).getHolderId() == mChooseBean
                    .getHolderId()) {
                img.setBorderColor(getResources().getColor(
                        R.color.border_yellow));
                mChoosePosition = i;
            } else {
                img.setBorderColor(Color.TRANSPARENT);
            }
            img.setBorderWidth(CommonUtils.dip2px(this, 3));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    CommonUtils.dip2px(this, 60),
                    CommonUtils.dip2px(this, 60));
            lp.setMargins(CommonUtils.dip2px(this, 10), 0, 0, 0);
            img.setLayoutParams(lp);
            mNumLayout.addView(img);
            mHeadImgMap.put(i, img);
            // Each listener keeps the position it was built with. That is why the row is rebuilt
            // whenever the list changes.
            img.setOnClickListener(new MyImgViewClick(i));
        }

    }

    @Override
    @OnClick(value = {R.id.iv_map_chat_icon, R.id.iv_map_call_icon,
            R.id.iv_map_daohang_icon, R.id.iv_location_refresh_icon,
            R.id.iv_location_type, R.id.iv_map_video_icon})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_map_chat_icon:
                Intent intent = new Intent(this, ChatActivity.class);
                intent.putExtra("holderId", mChooseBean.getHolderId());
                startActivity(intent);
                break;
            case R.id.iv_map_call_icon:
                // A null or empty SIM shows a toast instead of starting the call.
                String sim = mChooseBean.getSim();
                if (!TextUtils.isEmpty(sim)) {
                    Intent intent1 = new Intent(
                            Intent.ACTION_CALL,
                            Uri.parse("tel:"
                                    + sim));
                    startActivity(intent1);
                } else {
                    ToastUtil.show(this, getString(R.string.locationNoPhone));
                }
                break;
            case R.id.iv_map_video_icon:
                Intent videoIntent = new Intent(this, AgoraVideoActivity.class);
                videoIntent.putExtra("holderId", mChooseBean.getHolderId());
                startActivity(videoIntent);
                break;
            case R.id.iv_location_refresh_icon://手动刷新
                // The button stays disabled and spinning until a failure result, the location
                // push, or the timeout in mLocFailedRunnable.
                refreshLoc.setEnabled(false);
                refreshLoc.startAnimation(animation);
                if (user != null) {
                    if (isCheckedAll) {
                        // Joins all holder ids with commas, so ids 5, 8 and 9 become "5,8,9". It
                        // reads index 0 first, so it expects at least one holder.
                        StringBuilder ids = new StringBuilder();
                        ids.append(mHolderList.get(0).getHolderId());
                        for (int i = 1; i < mHolderList.size(); i++) {
                            ids.append(",");
                            ids.append(mHolderList.get(i).getHolderId());
                        }
                        SWHttpApi.getAllHoldersLoc(this, user.getId(), ids.toString());
                    } else {
                        // Saves the position now, because the selection may change before the
                        // answer arrives.
                        refreshPosition = mChoosePosition;
                        SWHttpApi.getCurrentLoc(this, user.getId(), mChooseBean.getHolderId());
                    }
                }
                break;
            case R.id.iv_location_type:
                // Switches to the other map type and shows the icon that matches the new type.
                boolean isSatellite = mMapView.isSatelliteMap();
                if (isSatellite) {
                    locationTypeIv.setImageResource(R.drawable.location_maptype_normal);
                    mMapView.setMapType(false);
                } else {
                    locationTypeIv.setImageResource(R.drawable.location_maptype_satellite);
                    mMapView.setMapType(true);
                }
                break;
            case R.id.iv_map_daohang_icon:
                // Converts the stored coordinates with BaiduMapView.getBaiduLatlng and builds a
                // geo: query URI. resolveActivity checks that some installed app can handle it; if
                // none can, a toast is shown.
                LatLng latlng = BaiduMapView.getBaiduLatlng(mChooseBean.getLatitude(), mChooseBean.getLongitude());
                Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + latlng.latitude + "," + latlng.longitude);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                if (mapIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(mapIntent);
                } else {
                    ToastUtil.show(this, R.string.locationNoGoogleMap);
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.iv_all_holder_location:
                isCheckedAll = isChecked;
                // Checked draws every holder; unchecked goes back to the selected holder and its
                // safe zones.
                if (isChecked) {
                    showAllHoldersLocation(mHolderList);
                } else {
                    showLocationAndSafeZone(mHolderList.get(mChoosePosition));
                }
                break;
        }
    }

    /**
     * Called by the map view. The holder id is not used here; only the visibility of the action
     * icons changes.
     */
    @Override
    public void showIcon(Boolean isShow, long holderId) {
        allIconView.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    private void addMapView(Bundle savedInstanceState) {
        mMapView = new BaiduMapView(this);

        mMapView.onMapCreate(savedInstanceState);
        mMapView.setShowIconListener(this);

        // Index 0 puts the map beneath the other children of rlContent.
        rlContent.addView((View) mMapView, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            mMapView.onMapResume();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Redraws in the current mode, because data may have changed while the screen was paused.
        if (isCheckedAll) {
            showAllHoldersLocation(mHolderList);
        } else {
            showLocationAndSafeZone(mChooseBean);
        }
        //定时刷新百度地图
        locationInfoText.postDelayed(autoRefreshRunnable, REFRESH_TIME_SHORT);
        autoRefresh = true;
    }

    /**
     * Reposts itself every AUTO_REFRESH_TIME until the activity finishes. With default preferences
     * it first runs 20 s after resume, then every 300 s. While autoRefresh is false it skips the
     * fetch but keeps the loop going. onPause removes it.
     */
    private Runnable autoRefreshRunnable = new Runnable() {

        @Override
        public void run() {
            if (!isFinishing()) {
                if (autoRefresh) {
                    getHolderList(true);
                }
                locationInfoText.postDelayed(this, AUTO_REFRESH_TIME);
            }
        }
    };

    @Override
    public void onApiResult(boolean isSuccess, String msg, ApiEnum apiInt,
                            ReturnBean<?> result, Object obj) {
        super.onApiResult(isSuccess, msg, apiInt, result, obj);
        if (isSuccess) {
            switch (apiInt) {
                case GET_HOLDER_LIST:
                    // The list is refilled in place, so the same list object stays shared with the
                    // rest of the class. The database copy is replaced with it.
                    List<HolderBean> list = (List<HolderBean>) result
                            .getObject();
                    mHolderList.clear();
                    mHolderList.addAll(list);
                    DBAdapter.deleteAllHolder(this);
                    DBAdapter.saveHolders(this, mHolderList);
                    if (mHolderList.isEmpty()) {
                        // No watch is left to show, as when the screen opens without one.
                        finish();
                        break;
                    }
                    // The selection is kept by position, not by id. For example, position 2 in a
                    // list that shrinks to two holders falls back to 0.
                    if (mChoosePosition >= mHolderList.size()) {
                        mChoosePosition = 0;
                    }
                    mChooseBean = mHolderList.get(mChoosePosition);
                    if (isCheckedAll) {//查看所有时，重新请求刷新
                        initHolderMap(mHolderList);
                        showAllHoldersLocation(mHolderList);
                        // showAllHoldersLocation does not touch the text views, so the info line
                        // is updated separately here.
                        setLocationInfo(mChooseBean);
                    } else {//非查看所有时，刷新列表
                        refreshHolderList();
                    }
                    break;

                case GET_MAIN_LOCATION:
                    // A list reloaded meanwhile may no longer reach the place that was asked for.
                    if (refreshPosition >= mHolderList.size()) {
                        break;
                    }
                    mainData = (MapLocationBean) result.getObject();
                    // handleMainData always writes to the holder at refreshPosition. The map is
                    // redrawn only if that holder is still the selected one.
                    handleMainData(mainData);
                    if (mChoosePosition == refreshPosition) {
                        mChooseBean = mHolderList.get(refreshPosition);
                        showLocationAndSafeZone(mChooseBean);
                    }
                    break;
                case GET_All_HOLDERS_LOC:
                    // A successful request only means it was accepted. This starts the two-minute
                    // wait for the push broadcast.
                    refreshLoc.post(mLocFailedRunnable);
                    break;
                case GET_SECURITY_ZONE:
                    // obj carries the id of the holder whose zones were requested.
                    long id = (Long) obj;
                    Log.e("test", id + "---id");
                    List<SecurityZoneBean> beans = (List<SecurityZoneBean>) result
                            .getObject();
                    safeZoneMap.put(id, beans);
                    // Zones are drawn only if that holder is still selected and the single-holder
                    // view is on. Otherwise they are only cached.
                    if (mChooseBean.getHolderId() == id && !isCheckedAll) {
                        showAllSafeZoneByHolder(mChooseBean);
                    }
                    break;
                case GET_CURRENT_LOC:
                    refreshLoc.post(mLocFailedRunnable);
                    // Periodic list fetches are suspended while waiting for the device to report.
                    autoRefresh = false;
                    break;
            }
        } else {
            switch (apiInt) {
                case GET_All_HOLDERS_LOC:
                case GET_CURRENT_LOC:
                    // A result with code "40406" also shows the offline toast. Any failure of
                    // these two requests resumes auto refresh and stops the spinner.
                    if (result != null && "40406".equals(result.getCode())) {
                        ToastUtil.show(this, R.string.locationDeviceOffline);
                    }
                    autoRefresh = true;
                    stopLocAnimation();
                    break;
            }
        }
    }

    private void initAnima() {
        animation = AnimationUtils.loadAnimation(this,
                R.anim.location_icon_anim);
        // 匀速
        LinearInterpolator lin = new LinearInterpolator();
        animation.setInterpolator(lin);
        // Attaching and then clearing the animation leaves the icon still until startAnimation is
        // called on manual refresh.
        refreshLoc.setAnimation(animation);
        refreshLoc.clearAnimation();
    }

    private void stopLocAnimation() {
        refreshLoc.setEnabled(true);
        refreshLoc.clearAnimation();
    }

    /**
     * Listens for the location push sent through MyPushReceiver.CURRENT_LOC. onDestroy unregisters
     * it.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(MyPushReceiver.CURRENT_LOC);
        registerReceiver(mapReceiver, filter);
    }

    /**
     * Runs in two stages. The first run sets isTimeOut and reposts itself after
     * CIRCLE_TIMEOUT_TIME. If the broadcast has not cancelled it by then, the second run stops the
     * spinner, clears the flag, resumes auto refresh and shows the timeout toast.
     */
    private Runnable mLocFailedRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isTimeOut) {
                isTimeOut = true;
                refreshLoc.postDelayed(this, CIRCLE_TIMEOUT_TIME);
            } else {
                stopLocAnimation();
                isTimeOut = false;
                autoRefresh = true;
                ToastUtil.show(MapActivity.this, R.string.locationTimeout);
            }

        }
    };

    /**
     * Once the device has reported, this fetches fresh data: the whole holder list in the
     * all-holders view, otherwise the main location of the selected holder.
     */
    private Runnable mLocSucRunnable = new Runnable() {
        @Override
        public void run() {
            if (isCheckedAll) {
                getHolderList(false);
            } else {
                getCurrentLoc();
            }
            stopLocAnimation();
        }
    };

    private BroadcastReceiver mapReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(MyPushReceiver.CURRENT_LOC)) {
                // Clears the flag and removes the pending timeout, so the next manual refresh
                // starts again at the first stage.
                isTimeOut = false;
                refreshLoc.removeCallbacks(mLocFailedRunnable);
                refreshLoc.post(mLocSucRunnable);
                autoRefresh = true;
            }
        }
    };

    /**
     * Reads the user again from App rather than using the field. It records the position so the
     * GET_MAIN_LOCATION result can be matched to it.
     */
    private void getCurrentLoc() {
        User user = App.getUser(this);
        refreshPosition = mChoosePosition;
        if (user != null && mChooseBean != null)
            SWHttpApi.getMainData(this, user.getId(),
                    mChooseBean.getHolderId(), StringUtil.getFormatDate("yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * Copies the reported address, position, time and radius into the list entry and saves it. The
     * caller has already checked that refreshPosition is in range.
     */
    private void handleMainData(MapLocationBean data) {
        HolderBean bean = mHolderList.get(refreshPosition);
        bean.setAddress(data.getAddress());
        bean.setLatitude(data.getLatitude());
        bean.setLongitude(data.getLongitude());
        bean.setReportTime(data.getLocationTimeStamp());
        bean.setRadius(data.getRadius());
        DBAdapter.updateHolder(this, bean);
    }

    private void getHolderList(boolean isAutoRefresh) {
        // The request carries the current local time and passes on whether it came from the timer
        // or from a push.
        String currentTime = CommonUtils.time2Date(
                System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
        if (user != null) {
            SWHttpApi.getHolderList(this, user.getId(), currentTime, isAutoRefresh);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the periodic fetch. onResume posts the runnable again and sets this flag back to
        // true.
        autoRefresh = false;
        locationInfoText.removeCallbacks(autoRefreshRunnable);
    }

    private void initHolderMap(List<HolderBean> beanList) {
        for (HolderBean bean : beanList) {
            holderBeanMap.put(bean.getHolderId(), bean);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            mMapView.onMapDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        unregisterReceiver(mapReceiver);
    }

    /**
     * A cached list, even an empty one, is drawn right away. Otherwise a request is sent, and
     * drawing happens when GET_SECURITY_ZONE returns.
     */
    private void showAllSafeZoneByHolder(HolderBean bean) {
        List<SecurityZoneBean> safeList = safeZoneMap.get(bean.getHolderId());
        if (safeList == null) {
            SWHttpApi.getSecurityZone(this, bean.getHolderId(), user.getId());
        } else {
            mMapView.showAllSafeZone(safeList);
        }
    }

    private void showLocationAndSafeZone(HolderBean bean) {
        // Clears the map first, so markers and zones of the previously selected holder do not stay
        // on it.
        mMapView.clear();
        mMapView.showMainPosition(bean);
        showAllSafeZoneByHolder(bean);
        setLocationInfo(bean);
    }

    private void showAllHoldersLocation(List<HolderBean> beans) {
        // The action icons apply to a single holder, so they are hidden in the all-holders view.
        allIconView.setVisibility(View.GONE);
        mMapView.clear();
        if (isFirstShowAll) {
            locationInfoText.post(showLocationRunnable);
            isFirstShowAll = false;
        } else {
            for (HolderBean bean : beans) {
                mMapView.showMainPosition(bean, true);
            }
            // The selected holder is drawn again as the final call, after all the others.
            mMapView.showMainPosition(beans.get(mChoosePosition), true);
        }
    }

    private Runnable showLocationRunnable = new Runnable() {
        // Counts across runs and is never reset, so the staggered drawing happens only once. With
        // three holders, markers appear at 0, 500 and 1000 ms, and the run at 1500 ms stops.
        private int i;

        @Override
        public void run() {
            if (i < mHolderList.size()) {
                mMapView.showMainPosition(mHolderList.get(i), true);
                i++;
                locationInfoText.postDelayed(this, 500);
            } else {
                locationInfoText.removeCallbacks(this);
            }
        }
    };

    class MyImgViewClick implements View.OnClickListener {
        private int position;

        public MyImgViewClick(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // A click on the head that is already selected does nothing. Otherwise the yellow
            // border moves and the selection is updated.
            if (position != mChoosePosition) {
                mHeadImgMap.get(mChoosePosition).setBorderColor(Color.TRANSPARENT);
                mHeadImgMap.get(position).setBorderColor(getResources().getColor(R.color.border_yellow));
                mChooseBean = mHolderList.get(position);
                mChoosePosition = position;
                if (!isCheckedAll) {
                    showLocationAndSafeZone(mChooseBean);
                } else {
                    // In the all-holders view every marker is already drawn, so the map only
                    // re-centres on the selected holder and the info line is updated.
                    mMapView.moveToCenter(mChooseBean.getLatitude(), mChooseBean.getLongitude());
                    setLocationInfo(mChooseBean);
                }
            }
        }
    }

    /**
     * Draws the selected holder first, then rebuilds the head row. The rebuild also resets
     * mChoosePosition to wherever that holder's id now sits in the list.
     */
    private void refreshHolderList() {
        if (mChooseBean != null) {
            showLocationAndSafeZone(mChooseBean);
            mHeadImgMap.clear();
            mNumLayout.removeAllViews();
            initHolderListView();
        }
    }


}
