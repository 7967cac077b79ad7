/*
 * Runs one chat conversation screen. It resolves the chat holder from the launching intent, lists
 * that holder's stored messages through ChatListAdapter, and sends text, small-face tokens,
 * animated image codes and AMR voice clips through the AmrManager singleton. The list shows the
 * newest LOAD_SIZE rows of the per-user, per-holder chat database; paging, send and receive
 * callbacks grow that count, the adapter's update callback shrinks it, and each change re-queries.
 * Voice recording is driven by touch events on the hold-to-talk button, with this activity as the
 * one-second Runnable that counts clip length. mState, mVoiceLength and mCurrentFilePath are
 * shared by the touch handler, the timer tick and onPause, and each of them resets all three
 * together to Idle, -1 and null.
 */
package com.brasavel.capsule.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.push.NotificationCenter;
import com.brasavel.capsule.ui.chat.ChatDatabase.ChatConstants;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.listview2.PullToRefreshLayout;
import com.brasavel.widget.listview2.PullableListView;
import com.welvelix.util.FileLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChatActivity extends BaseActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, View.OnTouchListener, AmrRecorder.RecordListener, Runnable,
		AmrManager.SendMessageListener, PullToRefreshLayout.OnRefreshListener,
		ChatListAdapter.UpdateListListener {

	/**
	 * Text input shared by typed messages and small-face tokens; it is disabled after an image
	 * token is appended and re-enabled after a send, after deleting back to empty, or when the
	 * text/voice mode changes.
	 */
	@ViewInject(R.id.text_edit_content)
	private EditText mInputEdt;
	private InputMethodManager mInputMethodManager;

	private WindowManager.LayoutParams mLayoutParams;
	/**
	 * Checked means text mode (input field shown), unchecked means voice mode (hold-to-talk button
	 * shown); onCheckedChanged swaps the two views.
	 */
	@ViewInject(R.id.cb_text_voice)
	private CheckBox mTextVoiceCB;
	/**
	 * Bound to the same view id as msgList, which initListView looks up again as a
	 * PullableListView; both references get this activity as touch listener.
	 */
	@ViewInject(R.id.msg_list)
	ListView chatListView;
	@ViewInject(R.id.tv_chat_voice)
	private TextView mVoiceBtn;
	// 录音
	@ViewInject(R.id.chat_layout_record)
	private View mRecordRootView;
	@ViewInject(R.id.AudioRecord_Text)
	private TextView mRecordTv;
	@ViewInject(R.id.AudioRecord_Text_Bg)
	private View mTextBg;
	@ViewInject(R.id.AudioRecord_AudioLevel)
	private ImageView mLevelImg;
	@ViewInject(R.id.AudioRecord_Cancel)
	private View mCancelImg;

	@ViewInject(R.id.cb_express)
	private Button mExpressCB;

	@ViewInject(R.id.rl_express)
	private View faceView;

	@ViewInject(R.id.vp_chat_face_icons)
	private ViewPager mViewPager;
	/** 小圆点 */
	@ViewInject(R.id.chat_point_1)
	private View mPoint1;
	@ViewInject(R.id.chat_point_2)
	private View mPoint2;
	@ViewInject(R.id.chat_point_3)
	private View mPoint3;
	/**
	 * Three face pages built in initViewPager: the small-face grid with the send button, then two
	 * grids of animated images.
	 */
	private List<View> mGridViewList;
	/**
	 * Drawable ids small_express1..18 in order; index i matches token i in expre_small_text_list.
	 */
	private List<Integer> expre_small_list;
	private List<Integer> expression_list;
	/**
	 * Tokens "[101]" to "[118]", built as "[1" plus the two-digit index, so index 0 gives "[101]".
	 */
	private List<String> expre_small_text_list;
	/**
	 * Index of the selected face page, kept in step with the pager's dots by onPageSelected.
	 */
	private int pageNumber;

	/**
	 * Set by the face button before it forces text mode, so onCheckedChanged leaves the face panel
	 * and input alone; a touch on the mode checkbox clears it.
	 */
	private boolean clickFromExpress;

	/**
	 * 气泡数据
	 */
	private ChatListAdapter mChatAdapter;

	/**
	 * Recording UI phases: Idle means no recording, Record means finger inside the button, Cancel
	 * means finger dragged outside so release discards the clip.
	 */
	enum State {
		Idle, Record, Cancel
	}

	/**
	 * Read by the ACTION_UP and ACTION_MOVE branches to ignore events once recording has ended,
	 * for example after the 60-second auto-send or onPause.
	 */
	private State mState;
	private User mUser;
	private String mUserId;
	private HolderBean mHolder;
	private long currentTime;
	/** 当前音频录音采用的临时文件 */
	private String mCurrentFilePath;
	/**
	 * Positive values come from the intent and select the holder from the database; 0 means the
	 * holder was passed as a serialized extra.
	 */
	private long holderId;

	private AmrRecorder mRecorder;
	/**
	 * Seconds recorded so far; -1 means no recording in progress, 0 is set on ACTION_DOWN and
	 * run() adds 1 per tick.
	 */
	private int mVoiceLength = -1;

	/**
	 * 当前容器的气泡数量
	 */
	public int LOAD_SIZE = 10;
	/**
	 * Rows added to the query limit per pull-to-refresh, so LOAD_SIZE goes 10, 20, 30 as the user
	 * pages back.
	 */
	public int PER_SIZE = 10;

	/**
	 * Mirrors whether faceView is visible so the face button can toggle it.
	 */
	private boolean isFaceShow;

	/**
	 * Posts the delayed scroll-to-bottom; the recording timer uses mRecordRootView's message queue
	 * instead.
	 */
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_chat, R.string.chatForChat);

		ViewUtils.inject(this);
		// initData may call finish() when no holder can be found, so initView is skipped, because
		// it dereferences mHolder.
		initData();
		if (isFinishing()) {
			return;
		}
		initView();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		long id = intent.getLongExtra("holderId", 0);
		// Switches only to a different, positive holder id that exists in the database, and keeps
		// that intent for a re-creation of the screen. Otherwise the current chat stays.
		if (holderId != id && id > 0) {
			HolderBean temp = DBAdapter.getHolderById(this, id);
			if (temp != null) {
				setIntent(intent);
				holderId = id;
				mHolder = temp;
				updateHolderChatList();
			}
		}
	}

	/**
	 * Switches the open chat to mHolder: marks it as the current chat in App, drops the adapter's
	 * old state, loads the newest 10 rows for the new holder and scrolls to the last one.
	 */
	private void updateHolderChatList() {
		App.setChatHolderId(holderId);
		mChatAdapter.release();
		mChatAdapter.refreshHolder(mHolder);
		mChatAdapter.refreshList(getCursor(10));
		mChatAdapter.notifyDataSetChanged();
		msgList.setSelection(msgList.getCount() - 1);
	}

	/**
	 * Reads the holder from the database by id when the intent carries a positive id, otherwise
	 * from the serialized extra; a null result ends the activity.
	 */
	private void initData() {
		holderId = getIntent().getLongExtra("holderId", 0);

		if (holderId > 0) {
			// 找到数据库数据
			mHolder = DBAdapter.getHolderById(this, holderId);
		} else {
			mHolder = (HolderBean) getIntent().getSerializableExtra("holderBean");
		}

		if (mHolder == null) {
			finish();
		}

		// mUserId is the string form of the user id and is passed as the sender in every upload
		// call.
		mUser = App.getUser(this);
		mUserId = String.valueOf(mUser.getId());
		mHandler = new Handler();
	}

	/**
	 * UI控件初始化
	 */
	private void initView() {
		// Starts in text mode: checkbox checked, input visible and enabled, hold-to-talk button
		// hidden, and this activity handles touches on all four views.
		mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mLayoutParams = getWindow().getAttributes();

		mTextVoiceCB.setChecked(true);
		mInputEdt.setEnabled(true);
		mVoiceBtn.setVisibility(View.GONE);
		mInputEdt.setVisibility(View.VISIBLE);
		mTextVoiceCB.setOnCheckedChangeListener(this);
		mInputEdt.setOnTouchListener(this);
		chatListView.setOnTouchListener(this);
		mTextVoiceCB.setOnTouchListener(this);
		mVoiceBtn.setOnTouchListener(this);

		initViewPager();

		initListView();
	}

	/**
	 * The adapter gets the first query of LOAD_SIZE rows; this activity also becomes AmrManager's
	 * send listener, so onSendMessage re-queries after each send.
	 */
	private void initListView() {

		msgList = (PullableListView) findViewById(R.id.msg_list);
		mChatAdapter = new ChatListAdapter(this, String.valueOf(mUser.getId()), String.valueOf(mHolder.getHolderId()), mUser.getMobile(), getCursor(LOAD_SIZE), mHolder);
		mChatAdapter.setUpdateListListener(this);
		AmrManager.getManager(this).setSendMessageListener(this);
		msgList.setOnTouchListener(this);
		msgList.setAdapter(mChatAdapter);
		// 下拉刷新
		pullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		pullToRefreshLayout.setOnRefreshListener(this);

	}

	private PullToRefreshLayout pullToRefreshLayout;
	private PullableListView msgList;
	/**
	 * Scrolls to the last message; always posted with a 100 ms delay so it runs after the keyboard
	 * or panel visibility change made just before.
	 */
	private Runnable showKeyBoardRunnable = new Runnable() {

		@Override
		public void run() {
			msgList.setSelection(msgList.getCount() - 1);
		}
	};

	@OnClick({ R.id.cb_express, R.id.tv_chat_send })
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Forces text mode with clickFromExpress set, so onCheckedChanged does not close the
		// panel; then toggles the face panel, swaps the button icon to match and hides the
		// keyboard.
		case R.id.cb_express:
			clickFromExpress = true;
			mTextVoiceCB.setChecked(true);
			mInputEdt.setText("");
			faceView.setVisibility(isFaceShow ? View.GONE : View.VISIBLE);
			isFaceShow = !isFaceShow;
			mExpressCB.setBackgroundResource(isFaceShow ? R.drawable.icon_face_press : R.drawable.icon_express);
			mInputMethodManager.hideSoftInputFromWindow(mInputEdt.getWindowToken(), 0); // 强制隐藏键盘
			mHandler.postDelayed(showKeyBoardRunnable, 100);
			break;
		// Sends the input text as a small-face message, skipping empty input, then clears it and
		// re-enables typing that an appended image token had disabled.
		case R.id.tv_chat_send:
			long time = System.currentTimeMillis();
			String msgText = mInputEdt.getText().toString();
			if (!StringUtil.isEmpty(msgText)) {

				AmrManager.getManager(this).uploadExpre(mUserId, String.valueOf(mHolder.getHolderId()), time, msgText, ChatConstants.MSG_TYPE_SMALL_FACE, false);
				mInputEdt.setText("");
				mInputEdt.setEnabled(true);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Sets panel visibility, the isFaceShow flag and the button icon together so they cannot
	 * disagree.
	 */
	private void setFaceViewState(boolean show) {
		if (show) {
			faceView.setVisibility(View.VISIBLE);
			isFaceShow = true;
			mExpressCB.setBackgroundResource(R.drawable.icon_face_press);
		} else {
			faceView.setVisibility(View.GONE);
			isFaceShow = false;
			mExpressCB.setBackgroundResource(R.drawable.icon_express);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		// Swaps input field and voice button for the new mode; unless the change came from the
		// face button, it also closes the face panel and clears and re-enables the input.
		case R.id.cb_text_voice:
			if (isChecked) {
				mVoiceBtn.setVisibility(View.GONE);
				mInputEdt.setVisibility(View.VISIBLE);
				mHandler.postDelayed(showKeyBoardRunnable, 100);
			} else {
				mVoiceBtn.setVisibility(View.VISIBLE);
				mInputEdt.setVisibility(View.GONE);
			}
			if (!clickFromExpress) {
				setFaceViewState(false);
				mInputEdt.setEnabled(true);
				mInputEdt.setText("");
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 语音录制
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean ret = false;
		switch (v.getId()) {
		// A touch on the message list hides the keyboard; returning false lets the list still
		// scroll.
		case R.id.msg_list:
			mInputMethodManager.hideSoftInputFromWindow(mInputEdt.getWindowToken(), 0); // 强制隐藏键盘
			break;
		case R.id.text_edit_content:
			mInputMethodManager.showSoftInput(mInputEdt, 0);
			mHandler.postDelayed(showKeyBoardRunnable, 100);
			setFaceViewState(false);
			break;
		// Touching the mode checkbox happens before its click changes the checked state, so this
		// marks the coming change as user-made.
		case R.id.cb_text_voice:
			clickFromExpress = false;

			break;
		// Hold-to-talk: playback stops first and the recorder is created lazily; if the recorder
		// cannot be created, the event is not consumed.
		case R.id.tv_chat_voice:
			// 语音播放与後台录音不可同时进行
			stopPlayer();
			initRecorder();
			if (mRecorder == null) {
				return false;
			}
			// Press starts recording and the one-second tick that calls run().
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mState = State.Record;
				mRecorder.reset();
				mRecorder.startRecord();
				mVoiceLength = 0;
				mRecordRootView.postDelayed(this, 1000);
				mVoiceBtn.setText(R.string.chatSend);
				mVoiceBtn.setBackgroundResource(R.drawable.btn_voice_enter);
				mVoiceBtn.setPadding(0, 0, 0, 0);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (mState == State.Idle) {
					break;
				}
				updateVoiceViews();
				if (mVoiceLength < 1) {
					deleteVoice(mCurrentFilePath);
					ToastUtil.show(ChatActivity.this, getResources().getString(R.string.chatTimeShort));
				} else if (mCurrentFilePath != null) {
					// Bounds test in the view's own coordinates: for a 200 x 80 button, x = -5 or
					// y = 90 counts as outside and cancels.
					if (event.getX() < 0 || event.getX() > v.getWidth() || event.getY() < 0 || event.getY() > v.getHeight()) {
						Log.i("test", mCurrentFilePath);
						deleteVoice(mCurrentFilePath);
						ToastUtil.show(ChatActivity.this, getResources().getString(R.string.chatRelease));
					} else {
						uploadAmr(mCurrentFilePath);
						msgList.setSelection(msgList.getCount() - 1);
					}
				}
				mCurrentFilePath = null;
				mVoiceLength = -1;
				mState = State.Idle;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (mState == State.Idle) {
					break;
				}
				if (event.getX() < 0 || event.getX() > v.getWidth() || event.getY() < 0 || event.getY() > v.getHeight()) {
					setRecordViewState(State.Cancel);
				} else {
					setRecordViewState(State.Record);
				}
			}
			// Consumes every event for the voice button so the following move and up events keep
			// arriving here.
			ret = true;
			break;

		default:
			break;
		}
		return ret;
	}

	/**
	 * Captures the recording path before stopping the recorder, restores the idle button look and
	 * cancels any pending tick of run().
	 */
	private void updateVoiceViews() {
		mCurrentFilePath = mRecorder.getRecordPath();
		mVoiceBtn.setText(R.string.chatPress);
		mVoiceBtn.setBackgroundResource(R.drawable.bg_text_login);
		mVoiceBtn.setPadding(0, 0, 0, 0);
		mRecorder.stopRecord();
		mRecordRootView.removeCallbacks(this);
	}

	private void stopPlayer() {
		if (mChatAdapter != null) {
			mChatAdapter.stopPlayVoice();
		}
	}

	/**
	 * Deletes the file at the path if it exists; null or empty paths are ignored.
	 */
	public static void deleteVoice(String currentFilePath) {
		if (!TextUtils.isEmpty(currentFilePath)) {
			File voiceFile = new File(currentFilePath);
			if (voiceFile.exists()) {
				voiceFile.delete();
			}
		}
	}

	/**
	 * Creates the recorder once per activity, with a path from ChatDbFactory keyed by user and
	 * holder, and this activity as its listener.
	 */
	private void initRecorder() {
		if (mRecorder != null || mUser == null || mHolder == null) {
			return;
		}
		String recorderPath = ChatDbFactory.generateFilePath(mUserId, String.valueOf(mHolder.getHolderId()));
		mRecorder = new AmrRecorder(recorderPath, this);
	}

	/**
	 * Names the upload "<mobile>_<yyMMddHHmmss>.amr" from the send time and passes the clip length
	 * in seconds.
	 */
	private void uploadAmr(String voicePath) {
		if (mUser != null && mHolder != null) {
			currentTime = System.currentTimeMillis();
			String msg = mUser.getMobile() + "_" + CommonUtils.time2Date(currentTime, "yyMMddHHmmss") + ".amr";
			Log.i("test", "voice_length," + mVoiceLength);
			AmrManager.getManager(this).uploadAmr(mUserId, String.valueOf(mHolder.getHolderId()), voicePath, currentTime, msg, mVoiceLength, false);
		} else {
			FileLogger.e("user:" + mUser + ",holder:" + mHolder);
		}
	}

	/**
	 * Shows the recording overlay: Record shows the level image with black text, Cancel shows the
	 * cancel image with white text on a background, Idle hides it all; mState is updated to match.
	 */
	private void setRecordViewState(State state) {
		switch (state) {
		case Idle:
			mRecordRootView.setVisibility(View.GONE);
			break;
		case Record:
			mRecordRootView.setVisibility(View.VISIBLE);
			mLevelImg.setVisibility(View.VISIBLE);
			mCancelImg.setVisibility(View.INVISIBLE);
			mRecordTv.setText(R.string.chatSend);
			mRecordTv.setTextColor(getResources().getColor(R.color.black));
			mTextBg.setVisibility(View.GONE);
			break;
		case Cancel:
			mRecordRootView.setVisibility(View.VISIBLE);
			mLevelImg.setVisibility(View.INVISIBLE);
			mCancelImg.setVisibility(View.VISIBLE);
			mRecordTv.setText(R.string.chatRelease);
			mRecordTv.setTextColor(getResources().getColor(R.color.white));
			mTextBg.setVisibility(View.VISIBLE);
			break;
		}
		mState = state;
	}

	private Cursor getCursor(int limit) {
		ChatDatabase dbWrapper = ChatDbFactory.createDbWrapper(this, String.valueOf(mUser.getId()), String.valueOf(mHolder.getHolderId()));
		// Returns the newest `limit` rows, ordered by _id descending. For example, limit 20 gives
		// the 20 latest messages. Null if no database wrapper exists.
		return null == dbWrapper ? null : dbWrapper.query(null, null, null, "_id DESC", String.valueOf(limit));
	}

	/**
	 * 刷新加载复用数据
	 */
	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {

		LOAD_SIZE = LOAD_SIZE + PER_SIZE;
		mChatAdapter.refreshList(getCursor(LOAD_SIZE));
		closeRefreshView();
	}

	public void closeRefreshView() {
		pullToRefreshLayout.refreshFinish(0);
	}

	@Override
	public void onUpdateList() {
		if (LOAD_SIZE > 0) {
			LOAD_SIZE -= 1;
		}
		if (mChatAdapter != null) {
			mChatAdapter.refreshList(getCursor(LOAD_SIZE));
		}
	}

	@Override
	public void onSendMessage() {
		LOAD_SIZE += 1;
		if (mChatAdapter != null) {
			mChatAdapter.refreshList(getCursor(LOAD_SIZE));
			msgList.setSelection(msgList.getCount() - 1);
		}
	}

	@Override
	public void onGetMessage() {
		LOAD_SIZE += 1;
		if (mChatAdapter != null) {
			mChatAdapter.refreshList(getCursor(LOAD_SIZE));
			msgList.setSelection(msgList.getCount() - 1);
		}
	}

	@Override
	public void onPause() {
		mVoiceBtn.setText(R.string.chatPress);
		mVoiceBtn.setBackgroundResource(R.drawable.bg_text_login);
		mVoiceBtn.setPadding(0, 0, 0, 0);
		// Leaving the screen ends any recording UI and playback state, and drops a recording in
		// progress unsent. A later ACTION_UP then sees Idle and is ignored.
		if (mVoiceLength >= 0) {
			updateVoiceViews();
			deleteVoice(mCurrentFilePath);
			mCurrentFilePath = null;
			mVoiceLength = -1;
		}
		mState = State.Idle;
		setRecordViewState(mState);
		// Releases the adapter and clears App's chat holder id; onResume sets both back for the
		// current holder.
		if (mChatAdapter != null) {
			mChatAdapter.release();
		}
		App.setChatHolderId(0);
		super.onPause();
	}

	@Override
	public void run() {
		mVoiceLength++;
		if (mVoiceLength >= 60) {
			updateVoiceViews();
			uploadAmr(mCurrentFilePath);
			mCurrentFilePath = null;
			mVoiceLength = -1;
			mState = State.Idle;
		} else {
			mRecordRootView.postDelayed(this, 1000);
		}
	}

	@Override
	public void onRecordStateChanged(int oldState, int newState) {
		// Keeps the overlay in step with the recorder: its recording state shows Record, any other
		// state hides the overlay.
		if (newState == AmrRecorder.STATE_RECORDING) {
			setRecordViewState(State.Record);
		} else {
			setRecordViewState(State.Idle);
		}
	}

	@Override
	public void onRecordMicStatusUpdate(int db) {
		// Maps the level in steps of 5 to five images: 0-4 gives vol_1, 12 gives vol_3, 20-24 and
		// anything from 25 give vol_5; -3 divides to 0 and gives vol_1, while -5 divides to -1 and
		// falls to the default, vol_5.
		switch (db / 5) {
		case 0:
			mLevelImg.setImageResource(R.drawable.icon_vol_1);
			break;
		case 1:
			mLevelImg.setImageResource(R.drawable.icon_vol_2);
			break;
		case 2:
			mLevelImg.setImageResource(R.drawable.icon_vol_3);
			break;
		case 3:
			mLevelImg.setImageResource(R.drawable.icon_vol_4);
			break;
		case 4:
			mLevelImg.setImageResource(R.drawable.icon_vol_5);
			break;
		default:
			mLevelImg.setImageResource(R.drawable.icon_vol_5);
			break;
		}
	}

	/**
	 * Pages over mGridViewList and also moves the three dots under the pager when a page is
	 * selected.
	 */
	class MyPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

		@Override
		public int getCount() {
			return mGridViewList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// With getCount equal to the list size, the modulo leaves the position unchanged, so
			// page n is view n.
			position = position % mGridViewList.size();
			View gv = mGridViewList.get(position);
			mViewPager.addView(gv);
			return gv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			position = position % mGridViewList.size();
			View gv = mGridViewList.get(position);
			mViewPager.removeView(gv);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// Highlights the dot whose index equals the page and resets the other two.
			pageNumber = position % mGridViewList.size();
			Log.i("test", pageNumber + "-----------" + position);
			mPoint1.setBackgroundDrawable(getResources().getDrawable(pageNumber == 0 ? R.drawable.point_selected : R.drawable.point_normal));
			mPoint2.setBackgroundDrawable(getResources().getDrawable(pageNumber == 1 ? R.drawable.point_selected : R.drawable.point_normal));
			mPoint3.setBackgroundDrawable(getResources().getDrawable(pageNumber == 2 ? R.drawable.point_selected : R.drawable.point_normal));
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

	}

	private void initViewPager() {
		mGridViewList = new ArrayList<View>();
		expression_list = new ArrayList<Integer>();
		expre_small_list = new ArrayList<Integer>();
		expre_small_text_list = new ArrayList<String>();

		// Resolves drawables by name: chat_expression1..16 for the animated pages and
		// small_express1..18 for page 0; the tokens are built in the same loop so ids and tokens
		// share indices.
		for (int i = 1; i <= 16; i++) {
			expression_list.add(getResources().getIdentifier(String.format("chat_expression%d", i), "drawable", getPackageName()));
		}
		for (int i = 1; i <= 18; i++) {
			expre_small_list.add(getResources().getIdentifier(String.format("small_express%d", i), "drawable", getPackageName()));
			expre_small_text_list.add("[1" + String.format("%02d", i) + "]");
		}
		// Page 0 is an inflated layout that holds both the send button and a 7-column grid of 18
		// faces plus one delete cell.
		View view = View.inflate(this, R.layout.chat_button_item, null);
		view.findViewById(R.id.tv_chat_send).setOnClickListener(this);
		MyGridView mGridPage0 = (MyGridView) view.findViewById(R.id.gv_chat_small_face);
		mGridPage0.setNumColumns(7);
		MyGridAdapter smallAdapter = new MyGridAdapter(0);
		mGridPage0.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mGridPage0.setAdapter(smallAdapter);
		mGridPage0.setOnItemClickListener(smallAdapter);
		mGridViewList.add(view);

		// Pages 1 and 2 are 4-column grids of 8 images each.
		MyGridView mGridPage1 = new MyGridView(this);
		mGridPage1.setNumColumns(4);
		MyGridAdapter mGridAdapter1 = new MyGridAdapter(1);
		mGridPage1.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mGridPage1.setAdapter(mGridAdapter1);
		mGridPage1.setOnItemClickListener(mGridAdapter1);
		mGridViewList.add(mGridPage1);

		MyGridView mGridPage2 = new MyGridView(this);
		mGridPage2.setNumColumns(4);
		MyGridAdapter mGridAdapter2 = new MyGridAdapter(2);
		mGridPage2.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mGridPage2.setAdapter(mGridAdapter2);
		mGridPage2.setOnItemClickListener(mGridAdapter2);
		mGridViewList.add(mGridPage2);

		MyPagerAdapter mPagerAdapter = new MyPagerAdapter();
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(mPagerAdapter);
	}

	/**
	 * Serves one face page; page 0 has 19 cells (18 faces and a delete cell at position 18), other
	 * pages have 8 cells taken from expression_list starting at (pageNumber - 1) * 8.
	 */
	class MyGridAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		int pageNumber;

		public MyGridAdapter(int pageNumber) {
			this.pageNumber = pageNumber;

		}

		@Override
		public int getCount() {
			// With 16 animated images this gives 8 per animated page.
			return pageNumber == 0 ? 18 + 1 : expression_list.size() - 8;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (pageNumber == 0) {
				if (position < 18) {
					view = LayoutInflater.from(ChatActivity.this).inflate(R.layout.chat_face_item, null);
					ImageView faceIv = (ImageView) view.findViewById(R.id.face_iv);
					faceIv.setLayoutParams(new AbsListView.LayoutParams(CommonUtils.dip2px(ChatActivity.this, 50), CommonUtils.dip2px(ChatActivity.this, 50)));
					faceIv.setImageResource(expre_small_list.get(position));

				} else {
					view = LayoutInflater.from(ChatActivity.this).inflate(R.layout.chat_face_item, null);
					ImageView faceIv = (ImageView) view.findViewById(R.id.face_iv);
					faceIv.setLayoutParams(new AbsListView.LayoutParams(CommonUtils.dip2px(ChatActivity.this, 50), CommonUtils.dip2px(ChatActivity.this, 50)));
					faceIv.setImageResource(R.drawable.btn_chat_delete);
				}
			} else {
				view = LayoutInflater.from(ChatActivity.this).inflate(R.layout.chat_face_item, null);
				ImageView faceIv = (ImageView) view.findViewById(R.id.face_iv);
				// Page 1 shows expression_list[0..7], page 2 shows expression_list[8..15]; for
				// example page 2, position 3 shows index 11.
				faceIv.setImageResource(expression_list.get((pageNumber - 1) * 8 + position));
			}
			return view;
		}

		@Override
		public void onItemClick(AdapterView<?> instance, View view, int position, long id) {
			Log.i("test", "pageNumber---" + pageNumber);
			if (pageNumber == 0) {
				// Delete cell: when the character just before the cursor is the last character of
				// the text and is "]", it removes everything from the last "[" up to the cursor,
				// so "ab[103]" becomes "ab"; otherwise it removes one character, and at cursor 0
				// it does nothing.
				if (position == 18) {
					int index = mInputEdt.getSelectionStart(); // 得到光标的当前位置
					String string = mInputEdt.getText().toString();
					if (index > 0) {
						String str = string.substring(index - 1);
						if ("]".equals(str) && string.lastIndexOf("[") >= 0) {
							int tempint = string.lastIndexOf("[");
							mInputEdt.getText().delete(tempint, index);
							if (StringUtil.isEmpty(mInputEdt.getText().toString())) {
								mInputEdt.setEnabled(true);
							}
							return;
						} else {
							mInputEdt.getText().delete(index - 1, index);
						}
					}
				} else {
					// Appends the face token with an image span over the whole token, scaled to 25
					// dp square, then disables the input so further text goes through faces or the
					// send button.
					Bitmap bitmap = BitmapFactory.decodeResource(getResources(), expre_small_list.get(position));
					if (null != bitmap) {
						int rawHeigh = bitmap.getHeight();
						int rawWidth = bitmap.getWidth();
						int newHeight = CommonUtils.dip2px(ChatActivity.this, 25);
						int newWidth = CommonUtils.dip2px(ChatActivity.this, 25);
						// 计算缩放因子
						float heightScale = ((float) newHeight) / rawHeigh;
						float widthScale = ((float) newWidth) / rawWidth;
						// 新建立矩阵
						Matrix matrix = new Matrix();
						matrix.postScale(widthScale, heightScale);
						Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, rawWidth, rawHeigh, matrix, true);
						ImageSpan imgSpan = new ImageSpan(ChatActivity.this, newBitmap);
						String emojiStr = expre_small_text_list.get(position);
						SpannableString spannableString = new SpannableString(emojiStr);
						spannableString.setSpan(imgSpan, emojiStr.indexOf('['), emojiStr.indexOf(']') + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						mInputEdt.append(spannableString);
						mInputEdt.setEnabled(false);
					} else {
						// 在光标所在位置插入文字
						String ori = mInputEdt.getText().toString();
						int index = mInputEdt.getSelectionStart();
						StringBuilder stringBuilder = new StringBuilder(ori);
						stringBuilder.insert(index, expre_small_text_list.get(position));
						mInputEdt.setText(stringBuilder.toString());
						mInputEdt.setSelection(index + expre_small_text_list.get(position).length());
					}
				}
			} else {
				// Animated image cells send a three-digit code: choosePosition runs 1 to 16, and
				// values up to 9 get prefix "20" while larger ones get "2", so 1 gives "201" and
				// 12 gives "212".
				long time = System.currentTimeMillis();
				int choosePosition = (pageNumber - 1) * 8 + 1 + position;
				String msgText = (choosePosition > 9 ? "2" : "20") + choosePosition;
				Log.i("test", "msgText---" + msgText);
				AmrManager.getManager(ChatActivity.this).uploadExpre(mUserId, String.valueOf(mHolder.getHolderId()), time, msgText, ChatConstants.MSG_TYPE_ANIMAL_IMAGE, false);
			}
			Log.i("test", "点击了第" + pageNumber + "页,第" + (position + 1) + "个条目");
			// Every face click, including delete, scrolls the list to the last row.
			msgList.setSelection(msgList.getCount() - 1);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears the chat badge for this holder and records it as App's current chat holder;
		// onPause sets the holder id back to 0.
		NotificationCenter.setTabNew(ChatActivity.this, NotificationCenter.TYPE_CHAT, false, mHolder.getHolderId());
		App.setChatHolderId(mHolder.getHolderId());

		msgList.setSelection(msgList.getCount() - 1);
		// The keyboard action sends the input as a text message; text containing a character that
		// containsEmoji flags is refused with a toast and kept in the field.
		mInputEdt.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				currentTime = System.currentTimeMillis();
				String msg = mInputEdt.getText().toString();
				if (!StringUtil.isEmpty(msg)) {
					if (containsEmoji(msg)) {
						ToastUtil.show(ChatActivity.this, R.string.chatContainsEmoji);
					} else {
						AmrManager.getManager(ChatActivity.this).uploadExpre(mUserId, String.valueOf(mHolder.getHolderId()), currentTime, msg, ChatConstants.MSG_TYPE_TEXT, false);
						mInputEdt.setText("");
					}
				}
				return true;
			}
		});

	}

	@Override
	protected void onDestroy() {
		// Detaches the root view and clears the adapter and refresh listeners only when both a
		// parent and an adapter exist; recorder and adapter are released separately.
		ViewGroup vg = (ViewGroup) mRootView.getParent();
		if (vg != null && mChatAdapter != null) {
			vg.removeView(mRootView);
			mChatAdapter.setUpdateListListener(null);
			pullToRefreshLayout.setOnRefreshListener(null);
		}
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
		if (mChatAdapter != null) {
			mChatAdapter.release();
			mChatAdapter = null;
		}
		super.onDestroy();
	}

	/**
	 * 检测是否有emoji表情
	 */
	public static boolean containsEmoji(String source) {
		// Returns true at the first character that isEmojiCharacter rejects; for example "hi"
		// gives false, while any character outside the 16-bit range is stored as surrogate halves,
		// which are rejected, so it gives true.
		int len = source.length();
		for (int i = 0; i < len; i++) {
			char codePoint = source.charAt(i);
			if (!isEmojiCharacter(codePoint)) {
				// 如果不能匹配,则该字符是Emoji表情
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true for tab, line feed, carriage return, zero and the ranges 0x20-0xD7FF and
	 * 0xE000-0xFFFD; any other control character, a surrogate half, 0xFFFE or 0xFFFF gives false.
	 * Since a char never exceeds 0xFFFF, the last range never matches.
	 */
	private static boolean isEmojiCharacter(char codePoint) {
		// 如果不能匹配,则该字符是Emoji表情
		return (codePoint == 0x0) || (codePoint == 0x9) || (codePoint == 0xA) || (codePoint == 0xD) || ((codePoint >= 0x20) && (codePoint <= 0xD7FF)) || ((codePoint >= 0xE000) && (codePoint <= 0xFFFD))
				|| ((codePoint >= 0x10000) && (codePoint <= 0x10FFFF));

	}
}
