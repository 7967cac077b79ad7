/*
 * Shows a holder's alarms fetched from the server and lets admins add, edit, delete and switch
 * them on or off. Each change goes through SWHttpApi, and onApiResult applies it to the local list
 * when the matching ApiEnum reply succeeds, then re-sorts by minute of the day and refreshes the
 * adapter. A switch change is written locally at once and flipped back if the reply fails. Values
 * returned by ClockSettingActivity wait in the back fields until the create or update reply
 * arrives. mAlarmInfoBean, mLongClickedPosition and alarmId remember which row the pending request
 * targets.
 */
package com.brasavel.capsule.ui.clock;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.AlarmId;
import com.brasavel.capsule.bean.AlarmInfoBean;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.CustomAlertDialog;
import com.brasavel.widget.ProgressHUD;

import java.util.ArrayList;
import java.util.List;

public class ClockListActivity extends BaseActivity
    implements View.OnClickListener{
    
    @ViewInject(R.id.clock_list)
    private ListView mListView;
    
    private ClockAdapter mAdapter;
    /**
     * Backing list for the adapter, kept in ascending time order; successful replies replace it
     * with a newly sorted list holding the same bean objects.
     */
    private List<AlarmInfoBean> mInfoBeanList = new ArrayList<AlarmInfoBean>();
    /**
     * Row last tapped for editing; an update reply writes the returned values into this same
     * object, which is also held in mInfoBeanList.
     */
    private AlarmInfoBean mAlarmInfoBean;
    private AlarmInfoBean mNewInfoBean;
    private HolderBean mHolderBean;

    private long holderId;
    private Long memberId;
    /**
     * Alarm targeted by the last delete, update or switch request; a failed switch reply uses it
     * to find the row to flip back.
     */
    private long alarmId;
    
    /**
     * Position chosen by long press for deletion; -1 until a row has been long-pressed.
     */
    private int mLongClickedPosition = -1;
    private boolean isAdmin = false;
    
    private RelativeLayout footerAdd;
    
    private CustomAlertDialog deleteDialog;
    
    /**
     * Values returned by ClockSettingActivity, held until the create or update reply so they can
     * be copied into the local list.
     */
    private String backRepeatExpression;
    private String backAlarmName;
    private String backAlarmTime;
    private int backPosition;
    private int backRepeatFlag;
    
    private int ringType;
    
    public static final String ALARM_NAME = "alarmName";
    public static final String ALARM_TIME = "alarmTime";
    public static final String LIST_POSITION = "position";
    public static final String REPEAT_EXPRESSION = "repeatExpression";
    public static final String RING_TYPE = "ringType";
    
    /**
     * REQUEST_CODE starts the settings screen; only a result equal to RESULT_CODE carries alarm
     * values back.
     */
    public static final int REQUEST_CODE = 101;
    public static final int RESULT_CODE = 102;
    
    private SQLiteDatabase db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the "holderBean" extra; its admin flag decides whether the title bar gets the
        // add button and whether rows can be edited, deleted or switched.
        mHolderBean = (HolderBean) getIntent().getSerializableExtra("holderBean");
        isAdmin = mHolderBean.getIsAdmin();
        
        if(isAdmin){
        	setContentViewWithRightImg(R.layout.act_clock_list,
                    R.string.alarmForAlarm, R.drawable.security_zone_add_icon, this);
        }else{
        	setContentView(R.layout.act_clock_list,R.string.alarmForAlarm);
        }
        
        ViewUtils.inject(this);
        holderId = mHolderBean.getHolderId();
        memberId= Long.valueOf(App.getUser(this).getId());
        
        // The request goes out before the adapter is attached; rows appear only when the
        // HOLDERALARM_GET reply fills the list.
        getClockListData();
        mAdapter = new ClockAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mAdapter);
        mListView.setOnItemLongClickListener(mAdapter);
        
        initDialog();
    }
    
    private void addFooterView(){
        View footer = LayoutInflater.from(this).inflate(R.layout.list_footer, null);
        footerAdd = (RelativeLayout) footer.findViewById(R.id.list_footer_add);
        footerAdd.setOnClickListener(this);
        mListView.addFooterView(footer);
    }
    
    private void initDialog(){
        // Confirming the dialog sends the delete request for the row stored by the last long
        // press.
        deleteDialog = new CustomAlertDialog(this) {
            @Override
            public void onRightBtnClick() {
                deleteClockItem();
            }
        };
        deleteDialog.setCusTitle(
                R.string.chatDelete).setLeftBtnText(R.string.cancel)
                .setRightBtnText(R.string.chatDelete);
    }
    
    private void deleteClockItem(){
        // Runs only after a long press has chosen a row; the entry leaves the list when the
        // HOLDERALARM_DELETE reply arrives, by this same position.
        if(mLongClickedPosition >= 0){
            alarmId = mInfoBeanList.get(mLongClickedPosition).getAlarmId();
            SWHttpApi.holderAlarmDelete(ClockListActivity.this, memberId, holderId, alarmId);
        }
    }
    
    private void getClockListData(){
        SWHttpApi.holderAlarmGet(ClockListActivity.this, memberId, holderId);
        // The progress shown here is dismissed by the HOLDERALARM_GET reply, whether it succeeds
        // or fails.
        ProgressHUD.showProgress(this, R.string.loading);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_abs_btn_left:
                finish();
                break;
                
            case R.id.act_abs_btn_right:
                Intent intent = new Intent(ClockListActivity.this,ClockSettingActivity.class);
                intent.putExtra(ALARM_NAME, "");
                intent.putExtra(ALARM_TIME, 0);
                // Passing the current list size as the position marks the result as a new alarm,
                // and "0000000" starts it with no repeat days.
                intent.putExtra(LIST_POSITION,mInfoBeanList.size());
                intent.putExtra(REPEAT_EXPRESSION, "0000000");
                startActivityForResult(intent, REQUEST_CODE);
                break;
                
            default:
                break;
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode != RESULT_CANCELED){
            switch (resultCode) {
                case RESULT_CODE:
                    backRepeatExpression = data.getStringExtra(REPEAT_EXPRESSION);
                    backAlarmName = data.getStringExtra(ALARM_NAME);
                    backAlarmTime = data.getStringExtra(ALARM_TIME);    // 闹钟时间,如2:35
                    backPosition = data.getIntExtra(LIST_POSITION, 0);	// 在列表中的位置
                    ringType = data.getIntExtra(RING_TYPE, 0);
                    Log.i("test", "这是从setting里返回的数据"+backRepeatExpression+"****"+backAlarmName+"****"+backAlarmTime+"****"+backPosition);
                    // An expression of all zeros means no repeat day and gives flag 0; any '1',
                    // such as "1000001", gives flag 1.
                    if ("0000000".equals(backRepeatExpression)) {
                        backRepeatFlag = 0;
                    } else {
                        backRepeatFlag = 1;
                    }
                    
                    // A position equal to the list size came from the add button and creates an
                    // alarm; any other came from a row tap, which set mAlarmInfoBean, and updates
                    // that alarm.
                    if(backPosition == mInfoBeanList.size()){
                        Log.i("test", "添加闹钟");
                        // add
                        SWHttpApi.holderalarmCreate(ClockListActivity.this, memberId, holderId, backAlarmName, 
                                backAlarmTime, backRepeatFlag, backRepeatExpression, true,ringType);
                        ProgressHUD.showProgress(ClockListActivity.this, R.string.loading);
                    } else {
                        alarmId = mAlarmInfoBean.getAlarmId();
                        Log.i("test", "修改闹钟"+memberId+"****"+holderId+"****"+alarmId+"****"+backAlarmName+"****"+backAlarmTime
                        		+"****"+backRepeatFlag+"****"+backRepeatExpression);
                        SWHttpApi.holderAlarmUpdate(ClockListActivity.this, memberId, holderId, alarmId, backAlarmName, 
                                backAlarmTime, backRepeatFlag, backRepeatExpression, true, ringType);
                        ProgressHUD.showProgress(ClockListActivity.this, R.string.loading);
                    }
                    
                    
                    break;
    
                default:
                    break;
            }
        }
    }
    
    @Override
    public void onApiResult(boolean success, String msg, ApiEnum ApiInt, ReturnBean<?> result, Object tag) {
        // Replies that arrive while the activity is finishing, or with no holder id, are ignored.
        if(isFinishing() || holderId == 0){
            return;
        }
        if (success) {
        	Log.i("test", success+"--------"+msg+"--------"+ApiInt+"--------"+result.toString()+"--------"+tag);
            switch (ApiInt) {
                case HOLDERALARM_GET:
                    List<AlarmInfoBean> list = (List<AlarmInfoBean>) result.getObject();
                    // A null list from the server leaves the current rows in place.
                    if(list != null){
                        mInfoBeanList = getSortAlarmList(list);
                    }
                    Log.i("test", "成功获取闹钟");
                    ProgressHUD.dismissProgress(this);
                    mAdapter.notifyDataSetChanged();
                    break;
                    
                case HOLDERALARM_CREATE:
                    Log.i("test", "成功添加闹钟");
                    AlarmId id = (AlarmId) result.getObject();
                    // The new row is built from the held back values plus the id from the reply,
                    // with status on, and re-sorting then moves it to its time slot.
                    mNewInfoBean = new AlarmInfoBean();
                    mNewInfoBean.setAlarmId(id.getAlarmId());
                    mNewInfoBean.setRepeatExpression(backRepeatExpression);
                    mNewInfoBean.setAlarmTimeStr(backAlarmTime);
                    mNewInfoBean.setAlarmName(backAlarmName);
                    mNewInfoBean.setRepeatFlag(backRepeatFlag);
                    mNewInfoBean.setRingType(ringType);
                    mNewInfoBean.setStatus(true);
                    mInfoBeanList.add(mNewInfoBean);
                    mInfoBeanList = getSortAlarmList(mInfoBeanList);
                    ProgressHUD.dismissProgress(this);
                    mAdapter.notifyDataSetChanged();
                    break;

                case HOLDERALARM_UPDATE:
                    // mAlarmInfoBean is the same object held in the list, so writing into it
                    // updates the row; re-sorting moves it if its time changed.
                    mAlarmInfoBean.setRepeatFlag(backRepeatFlag);
                    mAlarmInfoBean.setAlarmName(backAlarmName);
                    mAlarmInfoBean.setAlarmTimeStr(backAlarmTime);
                    mAlarmInfoBean.setRepeatExpression(backRepeatExpression);
                    mAlarmInfoBean.setStatus(true);
                    mAlarmInfoBean.setRingType(ringType);
                    Log.i("test", "成功修改闹钟");
                    mInfoBeanList = getSortAlarmList(mInfoBeanList);
                    mAdapter.notifyDataSetChanged();
                    ProgressHUD.dismissProgress(this);
                    break;

                case HOLDERALARM_DELETE:
                    // Removes by the long-pressed position, which relies on the list order being
                    // unchanged between the long press and this reply.
                    mInfoBeanList.remove(mLongClickedPosition);
                    mInfoBeanList = getSortAlarmList(mInfoBeanList);
                    ProgressHUD.dismissProgress(this);
                    mAdapter.notifyDataSetChanged();
                    Log.i("test", "成功删除闹钟");
                    break;
                    
                case HOLDERALARM_UPDATESTATUS:
                    // The new status was already written into the list in onCheckedChanged, so
                    // this reply only re-sorts and refreshes.
                    ProgressHUD.dismissProgress(this);
                    mInfoBeanList = getSortAlarmList(mInfoBeanList);
                    mAdapter.notifyDataSetChanged();
                    Log.i("test", "成功改变闹钟状态");
                    break;
    
                default:
                    break;
            }
        } else {
            ProgressHUD.dismissProgress(this);
            // A failed load reports the server's message, or a generic network error when there is
            // no result, through the progress dismissal; other failures show msg as a toast.
            if (ApiEnum.HOLDERALARM_GET == ApiInt) {
                if (result != null) {
                    ProgressHUD.dismissProgress(this, false, result.getMessage());
                } else {
                    ProgressHUD.dismissProgress(this, false, R.string.unknownNetworkError);
                }
            } else {
                ToastUtil.show(this, msg);
                // A refused switch change is undone, so list and switch show the stored status.
                if (ApiEnum.HOLDERALARM_UPDATESTATUS == ApiInt) {
                    for (AlarmInfoBean info : mInfoBeanList) {
                        if (info.getAlarmId() == alarmId) {
                            info.setStatus(!info.getStatus());
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * @Description 排序列表数据
     * @param listInfo 原顺序的数据
     * @return	排好顺序的数据
     */
    private List<AlarmInfoBean> getSortAlarmList(List<AlarmInfoBean> listInfo){
    	String alarmTime = null;
    	List<AlarmInfoBean> sortAlarmList = new ArrayList<AlarmInfoBean>();
    	
    	AlarmInfoBean alarmInfoBean;
    	
    	int listSize = listInfo.size();
    			
    	for (int i = 0; i < listSize; i++) {
			alarmInfoBean = listInfo.get(i);
			alarmTime =  alarmInfoBean.getAlarmTimeStr();
			// Each bean's minute count is stored on the bean itself, so entries of the input list
			// change too; the returned list is new but holds the same objects.
			alarmInfoBean.setMinuteCount(getMinuteCount(alarmTime));
			sortAlarmList.add(alarmInfoBean);
		}
    			
       sortAlarmList(sortAlarmList);
	   return sortAlarmList;
    }
    
    /**
     * @Description 将alarmTime转换成int类型
     * @param alarmTime	如9:10
     * @return int类型 如 60 * 9 + 10
     */
    private int getMinuteCount(String alarmTime){
    	int minuteCount = 0;
    	// Expects hour and minute digits around a colon; "23:05" gives 23 * 60 + 5 = 1385. A
    	// string without a colon, or with non-digit parts, throws.
    	String[] strArr = alarmTime.split(":");
    	int hour = Integer.parseInt(strArr[0]);
    	int mintue = Integer.parseInt(strArr[1]);
    	minuteCount = hour * 60 + mintue;
    	return minuteCount;
    }
    
    /**
     * Bubble sort ascending by minute count, done in place. The strict comparison keeps alarms
     * with equal times in their existing order. After pass i the i + 1 largest values sit at the
     * end, so the inner loop stops before them. Example: [600, 540, 555] becomes [540, 600, 555]
     * and then [540, 555, 600] in the first pass.
     */
    private void sortAlarmList(List<AlarmInfoBean> sortAlarmList){
    	int alarmTimeA;
    	int alarmTimeB;
    	AlarmInfoBean alarmOld;
    	for (int i = 0; i < sortAlarmList.size(); i++) {
            for (int j = 0; j < sortAlarmList.size() - i - 1; j++) {// 第j个元素跟第j+1个元素比较,如果第j个元素大于第j+1就交换
            	alarmTimeA = sortAlarmList.get(j).getMinuteCount();
            	alarmTimeB = sortAlarmList.get(j+1).getMinuteCount();
                if (alarmTimeA > alarmTimeB) {
                    alarmOld = sortAlarmList.get(j);
                    sortAlarmList.set(j, sortAlarmList.get(j + 1));
                    sortAlarmList.set(j + 1, alarmOld);
                }
            }
        }
    }
    
    private String repeatExpression2text(String repeatExpression){
        String text = null;
        // "1111111" gives the every-day string. Otherwise each '1' at index i appends
        // week_days_short[i] and a space, so "1010000" yields entries 0 and 2 separated by one
        // space.
        if(repeatExpression.equals("1111111")){
            text = getResources().getString(R.string.alarmEvery);
        } else {
            String[] content = getResources().getStringArray(R.array.week_days_short);
            StringBuffer buffer = new StringBuffer();
            char[] arr = repeatExpression.toCharArray();
            for(int i=0;i<arr.length;i++){
                if(arr[i] == '1'){
                    buffer.append(content[i]+" ");
                }
            }
            // Drops the trailing space; with no '1' the buffer is empty, lastIndexOf returns -1
            // and the text stays empty.
            int a = buffer.lastIndexOf(" ");
            if(a>0){
                buffer.replace(a, a+1, "");
            }
            text = buffer.toString();
        }
        return text;
    }

    /**
     * Caches one row's views and listens to that row's switch; pos is rebound on every getView, so
     * a recycled row acts on the alarm it currently shows.
     */
    class ViewHolder implements CompoundButton.OnCheckedChangeListener{
        
        View root;
        TextView timeTv;
        TextView ampmTv;
        TextView detailTv;
        TextView expTv;
        CheckBox chk;
        int pos;
        
        ViewHolder(View v){
            timeTv = (TextView) v.findViewById(R.id.clock_list_tv_time);
            ampmTv = (TextView) v.findViewById(R.id.clock_list_tv_ampm);
            detailTv = (TextView) v.findViewById(R.id.clock_list_tv_detail);
            expTv = (TextView) v.findViewById(R.id.clock_list_exp);
            chk = (CheckBox) v.findViewById(R.id.clock_list_item_switch);
            chk.setOnCheckedChangeListener(this);
            root = v;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(pos > -1){
                // The status is written into the list before the server replies, and alarmId is
                // set so a failed reply can flip the same alarm back.
                alarmId = mInfoBeanList.get(pos).getAlarmId();
                mInfoBeanList.get(pos).setStatus(isChecked);
                SWHttpApi.holderAlarmUpdateStatus(ClockListActivity.this, memberId, holderId, alarmId, isChecked);
                ProgressHUD.showProgress(ClockListActivity.this, R.string.loading);
            }
        }
        
    }
    
    class ClockAdapter extends BaseAdapter
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{

        @Override
        public int getCount() {
            // The adapter reads mInfoBeanList on each call, so replacing the list and calling
            // notifyDataSetChanged is enough to show the new rows.
            return mInfoBeanList.size();
        }

        @Override
        public AlarmInfoBean getItem(int position) {
            return mInfoBeanList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if(convertView == null){
                convertView = LayoutInflater.from(ClockListActivity.this).inflate(R.layout.act_clock_list_item, parent,false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            holder.pos = -1;
            holder.pos = position;
            AlarmInfoBean info = mInfoBeanList.get(position);
            holder.timeTv.setText(info.getAlarmTimeStr());
            holder.ampmTv.setText("");
            holder.detailTv.setText(info.getAlarmName());
            holder.expTv.setText(repeatExpression2text(info.getRepeatExpression()));
            if(isAdmin){
                // The listener is detached before setChecked so that binding a recycled row with a
                // different status does not send a status request; it is reattached afterwards.
                holder.chk.setOnCheckedChangeListener(null);
                holder.chk.setVisibility(View.VISIBLE);
                holder.chk.setChecked(info.getStatus());
                holder.chk.setOnCheckedChangeListener(holder);
            }else{
                // Non-admins get no switch and no listener, so their rows can never send a status
                // change.
                holder.chk.setOnCheckedChangeListener(null);
                holder.chk.setVisibility(View.GONE);
            }
            
            return convertView;
        }
        
        private String[] getTime(String timeStr){
            String[] time = new String[2];
            String[] str = timeStr.split(":");
            int hour = Integer.parseInt(str[0]);
            int min = Integer.parseInt(str[1]);
            if(hour == 0){
                hour = 12;
                time[1] = getResources().getString(R.string.sportAM);
            }else if(hour > 0 && hour < 12){
                time[1] = getResources().getString(R.string.sportAM);
            }else if(hour == 12){
                time[1] = getResources().getString(R.string.sportPM);
            }else if(hour > 12){
                hour = hour - 12;
                time[1] = getResources().getString(R.string.sportPM);
            }
            String hourStr = null;
            String minStr = null;
            if(hour < 10){
                hourStr = "0"+hour;
            }else{
                hourStr = ""+hour;
            }
            if(min < 10){
                minStr = "0"+min;
            }else{
                minStr = ""+min;
            }
            time[0] = hourStr+":"+minStr;
            return time;
        }
        
        
        

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // Only admins can edit. The stored bean is the one the update reply writes into, and a
            // position below the list size makes the settings result an update.
            if(isAdmin){
                mAlarmInfoBean = mInfoBeanList.get(position);
                Intent intent = new Intent(ClockListActivity.this,ClockSettingActivity.class);
                intent.putExtra(LIST_POSITION, position);
                intent.putExtra(REPEAT_EXPRESSION, mInfoBeanList.get(position).getRepeatExpression());
                intent.putExtra(ALARM_TIME, mInfoBeanList.get(position).getAlarmTimeStr());
                intent.putExtra(ALARM_NAME, mInfoBeanList.get(position).getAlarmName());
                intent.putExtra(RING_TYPE, mInfoBeanList.get(position).getRingType());
                startActivityForResult(intent, REQUEST_CODE);
            }
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                int position, long id) {
            if(isAdmin){
                mLongClickedPosition = position;
                deleteDialog.show();
            }
            // Returning true consumes the long press, so the row's click does not also fire; for
            // non-admins the press is consumed with no effect.
            return true;
        }
        
    }
}
