/*
 * Shows one device's recorded positions for a chosen day on a Baidu map and can replay them point
 * by point. The HolderBean comes from the Intent. onResume and each day pick call
 * resetMapLocations, which asks SWHttpApi for the whole day and stops any replay; the answer
 * arrives later in onApiResult. Received points go through RemoveRepeatTask, and only the newest
 * task's reduced list replaces mHisLocList and is drawn. PlayRunnable steps an index through
 * mHisLocList on the play button's handler every PLAY_LOC_DELAY ms, moving the map highlight and
 * updating the address and time text below it.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderPositionDto;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.AppSetDB;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.map.BaiduMapView;
import com.brasavel.capsule.ui.map.MapInterface;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.calendar.CustomCalendar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Title:历史轨迹
 *
 * Description: 查看设备历史运动
 *
 */
public class HistoryLocActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener,
		CustomCalendar.onDayClickListener, CompoundButton.OnCheckedChangeListener, MapInterface.HistoryInterface,
        View.OnClickListener {
    /**
     * Pause in milliseconds between two replayed points, used by PlayRunnable's postDelayed.
     */
    private static final long PLAY_LOC_DELAY = 2000l;
	@ViewInject(R.id.act_his_layout_content)
    private RelativeLayout mContentLayout;
	
	private HolderBean mHolderBean;// 手表或挂件的bean
	/**
	 * Points of the shown day: it holds the raw answer until RemoveRepeatTask swaps in its reduced
	 * list, and it is what replay and line mode read.
	 */
	private List<HolderPositionDto> mHisLocList;// 查询出来的位置信息
	
	/**
	 * Newest deduplication task; an older task compares itself with this field and drops its
	 * result once the field has moved on.
	 */
	private RemoveRepeatTask mRemoveRepeatTask;// 去掉重复点的task
	
	/**
	 * Formats the start and end of the queried day for the server request.
	 */
	private static final SimpleDateFormat YMDHMS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	 
	private PlayRunnable mPlayRunnbale;// 播放历史轨迹，true:播放，false：停止
	@ViewInject(R.id.act_his_iv_play)
	private ImageView mPlayLocBtn;// 播放按钮

    @ViewInject(R.id.tv_address)
    private TextView mTvAdress;// 定位地址
    @ViewInject(R.id.tv_location_mode)
    private TextView mTvLocation;// 定位方式

	private MapInterface mMapView;
	
	@ViewInject(R.id.calendarLeft)
	private Button calendarLeft;
	@ViewInject(R.id.calendarRight)
	private Button calendarRight;
	@ViewInject(R.id.calendarTitle)
	private TextView calendarTitle;
	@ViewInject(R.id.calendar)
	private CustomCalendar calendarView;
	@ViewInject(R.id.titleLayout)
	private RelativeLayout titleLayout;
	
	private Drawable topDrawable;
	private Drawable botDrawable;
	
	private String[] week;
	/**
	 * Day whose track is shown: set to now in onCreate, replaced by onDayClick, and requested
	 * again by every onResume.
	 */
	private Date mDate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Layout and title go in before super.onCreate, and ViewUtils.inject runs after them, so
		// the @ViewInject fields stay null until that call.
		super.setContentView(R.layout.act_his_loc, R.string.settingHistory);
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		
		week = getResources().getStringArray(R.array.week_days);
		
		// 初始化
		mHisLocList = new ArrayList<HolderPositionDto>();
		setTextViewTopDraRight();
		calendarView.setOnDayClickListener(this);
		calendarTitle.setCompoundDrawablePadding(ScreenUtils.dpToPxInt(this, 5));
		// 获取手表或挂件
		mHolderBean = (HolderBean) getIntent().getSerializableExtra("holderBean");
		LogUtils.e("holder = " + mHolderBean);
        // Play Runnable
        mPlayRunnbale = new PlayRunnable();

        // The map view is built in code and inserted at index 0 of mContentLayout, so it lies
        // beneath the layout's other children.
        initMapView(savedInstanceState);
		
		mDate = new Date();
	}

    private void initMapView(Bundle savedInstanceState) {
        // 初始化MapView
        mMapView = new BaiduMapView(this);
        mMapView.onMapCreate(savedInstanceState);
        mContentLayout.addView((View) mMapView, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mMapView.requestLocation();
    }

    @Override
	protected void onResume() {
		mMapView.onMapResume();
		super.onResume();
		// 获取数据
		resetMapLocations(mDate);
		// The title names mDate, the day whose track was just requested.
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTime(mDate);
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so minus one gives a 0..6 index into week; a
		// Wednesday gives 4 and so week[3].
		int weekDay = cal.get(Calendar.DAY_OF_WEEK);
		String title = week[weekDay - 1] + " " + month + "-" + day;
		calendarTitle.setText(title);
	}

	/**
	 * 重置历史轨迹地图
	 */
	private void resetMapLocations(Date date) {
		// Only sends the request; the points come back later in onApiResult, so replay state is
		// reset here without waiting for them.
		initBeforeDeviceLocations(mHolderBean, date);
		mPlayRunnbale.index = 0;
		mPlayRunnbale.isPlay = false;
		// Drops a pending PlayRunnable step so that replay cannot continue over the newly
		// requested day.
		mPlayLocBtn.removeCallbacks(mPlayRunnbale);
		mPlayLocBtn.setImageResource(R.drawable.icon_history_play);
	}
	
    /**
     * 初始化展示设备轨迹
     * 
     * @param selectBean
     * @param date
     */
    private void initBeforeDeviceLocations(HolderBean selectBean, final Date date) {
        // A fresh Calendar is used because queryLocList moves it to midnight and then forward a
        // day, which leaves mDate untouched.
        final Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(date);
        queryLocList(selectBean, cal);
    }
    
    /**
     * 根据日期向服务器请求位置数据
     * @param selectBean
     * @param cal
     * @return
     */
    private List<HolderPositionDto> queryLocList(HolderBean selectBean, Calendar cal) {
        // locs stays null whenever a request goes out, because the points arrive asynchronously in
        // onApiResult; the callers here ignore the returned value.
        List<HolderPositionDto> locs = null;
        if (selectBean == null) {// 没有监控对象时返回空列表
            locs = new ArrayList<HolderPositionDto>();
        } else {
            // 查询所选日期全天的轨迹数据
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            String start = YMDHMS.format(cal.getTime());
            // For any day D the range runs from D 00:00:00 to D+1 00:00:00, and Calendar.add
            // carries over month and year ends.
            cal.add(Calendar.DAY_OF_YEAR, 1);
            String end = YMDHMS.format(cal.getTime());

            User user = App.getUser(this);
            LogUtils.e("user = " + user);
            // Without a logged-in user no request is sent and no progress dialog appears, so the
            // map keeps what it already shows.
            if(user != null) {
            	LogUtils.e("holderId = " + selectBean.getHolderId() + ", start = " + start + ", end = " + end);
            	// The holder id comes from selectBean, while mHolderBean is passed as the request
            	// tag.
            	SWHttpApi.getHolderPositionList(this, selectBean.getHolderId(), start, end, mHolderBean);
            	ProgressHUD.showProgress(this, R.string.loading);
            }
        }
        return locs;
    }

    @Override
    @OnClick({ R.id.calendarLeft, R.id.calendarTitle, R.id.calendarRight, R.id.act_his_iv_play })
    public void onClick(View v) {
    	switch (v.getId()) {
		case R.id.calendarLeft:
			calendarView.goPreviousDay();
			break;
		case R.id.calendarTitle:
			// The title toggles the calendar, and the arrow drawable is switched to match its new
			// state.
			if(calendarView.getVisibility() == View.VISIBLE) {
				calendarView.setVisibility(View.GONE);
				setTextViewTopDraRight();
			} else {
				calendarView.setVisibility(View.VISIBLE);
				setTextViewBotDraRight();
			}
			break;
		case R.id.calendarRight:
			calendarView.goNextDay();
			break;
		case R.id.act_his_iv_play:
			// isPlay is true from the first PlayRunnable step until reset or clearSelf, so this
			// one button both starts and pauses replay.
			if(mPlayRunnbale.isPlay) {
				pausePlayHis();
			} else {
				startPlayHis();
			}
			break;
		default:
			break;
		}
    }

	@Override
	public void onApiResult(boolean success, String msg, ApiEnum apiInt,
			ReturnBean<?> result, Object tag) {
		// The dialog shown in queryLocList is dismissed for every answer, success or failure.
		ProgressHUD.dismissProgress(this);
		if(success) {
			switch (apiInt) {
            case GET_HOLDER_POSITION:
                List<HolderPositionDto> holderLocList = (List<HolderPositionDto>) result
                        .getObject();
                LogUtils.e("位置点个数为：" + holderLocList.size());
                // An empty day clears the map, the list and the bottom text, and deduplication is
                // skipped.
                if (holderLocList.size() == 0) {
                    mMapView.clear();
    				mHisLocList.clear();
    				setBottomTextValue(null);
                    return;
                } else {
                    // Each point is stamped with the current holder's id before it is stored.
                    for (HolderPositionDto loc : holderLocList) {
                        loc.setHolderID(mHolderBean.getHolderId());
                    }
                }
                mHisLocList.clear();
                mHisLocList.addAll(holderLocList);
                // Deduplication runs in the background, so the bottom text shows the last raw
                // point now. mHisLocList is replaced by the reduced list only in onPostExecute.
                // The task reads the answer's own list, which a later answer does not clear.
                removeRepeatAndDisplayLocations(holderLocList);
                setBottomTextValue(mHisLocList.get(mHisLocList.size() - 1));
                break;
			}
		} else {
			switch (apiInt) {
			case GET_HOLDER_POSITION:
				// A failed request clears the screen only when the list is already empty, so
				// points loaded earlier stay on the map.
				if(mHisLocList != null && mHisLocList.size() == 0) {// 失败
					mMapView.clear();
					mHisLocList.clear();
					setBottomTextValue(null);
				}
				break;
			}
		}
	}
	
	private void removeRepeatAndDisplayLocations(List<HolderPositionDto> list) {
	    // Cancelling the old task and replacing the field lets a running older task see that it is
	    // no longer current, both in its loop and in onPostExecute.
	    if(mRemoveRepeatTask != null) {
	        mRemoveRepeatTask.cancel(true);
	        mRemoveRepeatTask = null;
	    }
	    mRemoveRepeatTask = new RemoveRepeatTask();
	    mRemoveRepeatTask.execute(list);
	}

	@Override
	public void onDayClick(int year, int month, int day, int weekDay) {
		LogUtils.e("year = " + year + ", month = " + month + ", day = " +day);
		// 数据更新
		calendarView.setVisibility(View.GONE);
		setTextViewTopDraRight();
		// weekDay from CustomCalendar is used as the week index without shifting, unlike onResume,
		// which subtracts one from DAY_OF_WEEK.
		String title = week[weekDay] + " " + month + "-" + day;
		calendarTitle.setText(title);
		Calendar calendar = GregorianCalendar.getInstance();
		// month arrives 1-based while Calendar months start at 0. The current time of day is kept
		// here, but queryLocList sets it to midnight.
		calendar.set(year, month - 1, day);
		Date date = calendar.getTime();
		// Stored so that a later onResume requests this same day again.
		mDate = date;
		resetMapLocations(date);
	}
	
	/**
	 * Replay step posted on mPlayLocBtn's handler, so every step runs on the UI thread; index is
	 * the next point to show.
	 */
	private class PlayRunnable implements Runnable {

		int index;
		boolean isPlay;
		
		@Override
		public void run() {
			isPlay = true;
			LogUtils.e("位置点个数 = " + mHisLocList.size());
			LogUtils.e("index = " + index);
            // With 3 points, the steps show indexes 0, 1 and 2 two seconds apart; the fourth step
            // finds index 3 and ends replay.
            if(index < mHisLocList.size()) {
                mMapView.setHistoryIndex(mHolderBean, index);
                setBottomTextValue(mHisLocList.get(index));
                // The map centres on each point only when App.getMapType returns 1.
                if(App.getMapType(HistoryLocActivity.this) == 1) {
                    mMapView.moveToCenter(mHisLocList.get(index).getLatitude(), mHisLocList.get(index).getLongitude());
                }
                index++;
                mPlayLocBtn.postDelayed(this, PLAY_LOC_DELAY);
            } else {
                resetPlayHis();
            }
		}

        /**
         * Besides stopping replay, reset calls resetMapLocations, which requests the day again and
         * sets index back to 0. So both a pause and the end of replay restart from the first
         * point.
         */
        public void reset() {
			mPlayLocBtn.removeCallbacks(this);
			isPlay = false;
			resetMapLocations(mDate);
		}
		
		/**
		 * Used by onPause: stops and rewinds replay without sending a new request.
		 */
		public void clearSelf() {
			mPlayLocBtn.removeCallbacks(this);
			isPlay = false;
			mPlayRunnbale.index = 0;
			mPlayRunnbale.isPlay = false;
			mPlayLocBtn.removeCallbacks(mPlayRunnbale);
			mPlayLocBtn.setImageResource(R.drawable.icon_history_play);
		}
		
	}

	/**
	 * 开始播放历史轨迹
	 */
	private void startPlayHis() {
        // With nothing loaded, a toast appears and replay does not start.
        if (mHisLocList == null || mHisLocList.size() == 0) {
            ToastUtil.show(HistoryLocActivity.this, R.string.settingNoLocation);
            mMapView.clear();
            return;
        }
        // The index can pass the end of the list when mHisLocList was replaced by a shorter
        // reduced list.
        if (mPlayRunnbale.index >= mHisLocList.size()) {
            mPlayRunnbale.index = 0;
        }
        // The first point is shown at once; the later ones follow through postDelayed.
        mPlayRunnbale.run();
        mPlayLocBtn.setImageResource(R.drawable.icon_history_pause);
	}
	
	/**
	 * 暂停播放历史轨迹
	 */
	private void pausePlayHis() {
	    mPlayRunnbale.reset();
		mPlayLocBtn.setImageResource(R.drawable.icon_history_play);
	}
	
	/**
	 * 播放结束
	 */
	private void resetPlayHis() {
	    mPlayRunnbale.reset();
	}
	
    /**
     * 获取轨迹模式，展开还是连线
     * @return
     */
    public boolean isHisLine() {
    	// Reads the line-or-points choice that onCheckedChanged saves.
    	return AppSetDB.isHisLine(this);
    }
    
    /**
     * 判断时间是否为今天
     * @param date
     * @return 0:时间为今天，1:时间在未来，负数:时间在过去，其绝对值为相差的天数
     */
    private int compareToday(Date date) {
    	// Returns 0 for today, 1 for any future day, and minus the number of days for a past day.
    	Calendar today = GregorianCalendar.getInstance();
    	Calendar dateCal = GregorianCalendar.getInstance();
    	dateCal.setTimeInMillis(date.getTime());
		int result = 0;
		if((today.get(Calendar.YEAR) != dateCal.get(Calendar.YEAR)) ||
				(today.get(Calendar.DAY_OF_YEAR) != dateCal.get(Calendar.DAY_OF_YEAR))) {
			if(today.get(Calendar.YEAR) < dateCal.get(Calendar.YEAR)
					|| ((today.get(Calendar.YEAR) == dateCal.get(Calendar.YEAR))
							&& (today.get(Calendar.DAY_OF_YEAR)) < dateCal.get(Calendar.DAY_OF_YEAR))) {
				result = 1;
			} else {
				// Both calendars are set to midnight so their difference is whole days. If today
				// is day 100 of the year and the date is day 97 of the same year, the difference
				// is 3 days and the result is -3.
				today.set(Calendar.HOUR_OF_DAY, 0);
				today.set(Calendar.MINUTE, 0);
				today.set(Calendar.SECOND, 0);
				today.set(Calendar.MILLISECOND, 0);
				dateCal.set(Calendar.HOUR_OF_DAY, 0);
				dateCal.set(Calendar.MINUTE, 0);
				dateCal.set(Calendar.SECOND, 0);
				dateCal.set(Calendar.MILLISECOND, 0);
				long ans = today.getTimeInMillis() - dateCal.getTimeInMillis();
				ans = ans / (1000L * 60L * 60L * 24L);
				result = -(int) ans;
			}
		}
		
		return result;
    }

    private void setBottomTextValue(HolderPositionDto positionDto) {
        // A null point shows the no-location text and blanks the second line.
        if(positionDto != null) {
            mTvAdress.setText(positionDto.getAddress());
        	if (positionDto.getLocationMode().equals("0")) {
        		
        	} else if(positionDto.getLocationMode().equals("1")) {

        	}
        	// 定位时间
        	CommonUtils.setTextView(mTvLocation, positionDto.getDate(), this);
        } else {
        	mTvAdress.setText(R.string.settingNoLocation);
            mTvLocation.setText("");
        }
    }

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The choice is saved even when there are no points, so the next drawing in onPostExecute
		// uses it.
		AppSetDB.setHisLine(this, isChecked);
		if(mHisLocList == null || mHisLocList.size() == 0) {
			return;
		}
		// Redraws the current points in the new mode at once.
		mMapView.setHistoryPositionsLine(mHisLocList, isChecked);
	}

	@Override
	public void onClickPos(HolderPositionDto pos) {
		// 底下信息的更新
		setBottomTextValue(pos);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		mPlayRunnbale.index = progress;
		mPlayRunnbale.reset();
		mPlayRunnbale.run();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
	
    /**
     * 设置 上拉汽泡 图标
     */
    private void setTextViewTopDraRight() {
    	// The drawable is loaded once and kept in the field, so each calendar toggle reuses it.
    	if(botDrawable == null) {
            botDrawable = getResources().getDrawable(
                    R.drawable.icon_home_title_arrow);
            // 调用setCompoundDrawables时，必须调用Drawable.setBounds()方法,否则图片不显示
            if (botDrawable != null) {
                botDrawable.setBounds(0, 0, botDrawable.getMinimumWidth(),
                        botDrawable.getMinimumHeight());
            }
    	}
    	calendarTitle.setCompoundDrawables(null, null, botDrawable, null);
    }

    /**
     * 设置 下拉汽泡 图标
     */
    private void setTextViewBotDraRight() {
    	if(topDrawable == null) {
            topDrawable = getResources().getDrawable(
                    R.drawable.icon_home_title_top);
            // 调用setCompoundDrawables时，必须调用Drawable.setBounds()方法,否则图片不显示
            if (topDrawable != null) {
                topDrawable.setBounds(0, 0, topDrawable.getMinimumWidth(),
                        topDrawable.getMinimumHeight());
            }
    	}
    	calendarTitle.setCompoundDrawables(null, null, topDrawable, null);
    }
    
    @Override
    protected void onPause() {
        // Stops pending replay steps while the screen is hidden; onResume then requests mDate
        // again from the server.
        mPlayRunnbale.clearSelf();
        mMapView.onMapPause();
        super.onPause();
    }
    
    @Override
    public void onBackPressed() {
    	// Back first closes an open calendar, and leaves the screen only when the calendar is
    	// hidden.
    	if(calendarView.getVisibility() == View.VISIBLE) {
    		calendarView.setVisibility(View.GONE);
			setTextViewTopDraRight();
    		
    	} else {
    		super.onBackPressed();
    	}
    }
    
    @Override
    protected void onDestroy() {
        // Nulling the field lets a running task's loop stop at its next point and lets its
        // onPostExecute skip drawing.
        if(mRemoveRepeatTask != null) {
            mRemoveRepeatTask.cancel(true);
            mRemoveRepeatTask = null;
        }
        mMapView.onMapDestroy();
    	super.onDestroy();
    }
	/**
	 * Reduces a day's points off the UI thread, then draws the result if the task is still the
	 * current one.
	 */
	private class RemoveRepeatTask extends AsyncTask<List<HolderPositionDto>, Integer, List<HolderPositionDto>> {

		@Override
		protected List<HolderPositionDto> doInBackground(List<HolderPositionDto>... params) {
			List<HolderPositionDto> orignList = params[0];
			List<HolderPositionDto> newList = new ArrayList<HolderPositionDto>();
			HolderPositionDto tmp = null;
			// A point is kept when it is the first one, when its location mode is "0", or when
			// DistanceUtil.getDistance puts it above 250 from the last kept point. If A is kept, B
			// at 100 from A is dropped, and C at 300 from A is kept even when C lies close to B.
			for(HolderPositionDto loc:orignList) {
			    // A null result marks a superseded run, and onPostExecute then draws nothing.
			    if(mRemoveRepeatTask != this) {// 判断该任务是否已经取消
			        newList = null;
			        break;
			    }
				if(tmp != null && !"0".equals(loc.getLocationMode())) {
					LatLng latLng1 = new LatLng(loc.getLatitude(), loc.getLongitude());
					LatLng latLng2 = new LatLng(tmp.getLatitude(), tmp.getLongitude());
					if(DistanceUtil.getDistance(latLng1, latLng2) > 250) {
						tmp = loc;
						newList.add(loc);
					}
					continue;
				}
				newList.add(loc);
				tmp = loc;
			}
			return newList;
		}
		
		@Override
		protected void onPostExecute(List<HolderPositionDto> holderPositionDtos) {
		    // A result that arrives while the activity is finishing is ignored.
		    if(isFinishing()) {// 该界面已经销毁
		        return;
		    }
		    if(mRemoveRepeatTask != this) {
		        return;
		    }
		    if(holderPositionDtos != null) {
		        // The reduced list replaces the raw list as a new object, and the activity is
		        // passed as the HistoryInterface that receives point taps.
		        mHisLocList = holderPositionDtos;
		        LogUtils.e("去掉重复点后的个数为：" + mHisLocList.size());
                mMapView.setHistoryPositions(mHolderBean, mHisLocList, isHisLine(), HistoryLocActivity.this);
		    }
		}
	}
}
