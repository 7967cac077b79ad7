/*
 * Runs an outgoing video call from the phone to a watch described by a HolderBean, as a chain of
 * asynchronous callbacks. onCreate logs in to the signaling service if needed, then sends a server
 * video request; on success, the activity joins a signaling channel. Each join result in
 * onSignalEvent or onMediaEvent starts the next step: media join, local preview and invitation of
 * the watch, then the remote view on the first remote frame. Callbacks do their work on the UI
 * thread and act only on events for the channel id built in initVideoData. An unanswered call ends
 * at once; an answered one uploads its times and waits for both the server reply and a countdown.
 */
package com.brasavel.capsule.ui.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.ImageUtils;
import com.brasavel.widget.ProgressHUD;

import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class AgoraVideoActivity extends BaseActivity implements View.OnClickListener, MediaManager.MediaCallback,
        SignalManager.SignalCallback {

    /**
     * Milliseconds to wait after the server accepts the video request before joining the signaling
     * channel.
     */
    private static final int JOIN_DELAY = 3 * 1000;

    /**
     * Milliseconds between frames of the dialing dot animation.
     */
    private static final int ANIM_DELAY = 500;

    private String TAG = AgoraVideoActivity.class.getSimpleName();

    /**
     * Logged-in app user; its mobile number becomes the signaling login account and its id is sent
     * with every server request.
     */
    private User user;

    /**
     * Watch record loaded in onCreate; it may be null, in which case no channel or peer is built
     * and no video request is sent from onCreate.
     */
    private HolderBean holder;

    /**
     * Signaling login account, set from user.getMobile() in initVideoData; it stays null when
     * there is no user.
     */
    private String account;

    /**
     * Channel id for this call, shared by the signaling and media channels and compared against
     * every event by isSameChannel.
     */
    private String channel;

    /**
     * Signaling peer that receives the invitation, set to the watch IMEI.
     */
    private String peer;

    @ViewInject(R.id.video_dial_dot)
    private TextView dot;

    @ViewInject(R.id.video_user_name)
    private TextView babyName;

    @ViewInject(R.id.remote_view)
    private FrameLayout videoView;

    /**
     * Renderer for the watch video, created once on the first remote frame and reused afterwards.
     */
    private SurfaceView remoteView;

    /**
     * Renderer for the camera preview, created after the media channel join succeeds.
     */
    private SurfaceView localView;

    @ViewInject(R.id.video_time)
    private TextView time;

    @ViewInject(R.id.video_end_call)
    private LinearLayout endBtn;

    @ViewInject(R.id.log_text)
    private TextView logText;

    /**
     * Remote user id taken from the first remote frame event; it stays -1 until then.
     */
    private int peerUid = -1;

    /**
     * Headset plug receiver, registered in onCreate and unregistered in onDestroy.
     */
    private HeadSetReceiver receiver;

    // The tick interval in milliseconds
    private static final int tickTime = 1000;
    /**
     * Milliseconds between an error or end message and finishing the activity, so the user can
     * read the toast or log text.
     */
    private static final int EXIT_DELAY = 2 * 1000;

    // total milliseconds in the future
    private static final int countDownTime = 2 * 1000;
    /**
     * Seconds of talk time, incremented once per tick of the call timer on the UI thread.
     */
    private int timeCount = 0;
    /**
     * Talk time text shown in the time view, e.g. "01:15" or "1:02:05".
     */
    private String callTime;

    /**
     * Set on the first remote video frame; it decides whether ending the call uploads times or
     * just finishes.
     */
    private boolean isAnswer = false;
    /**
     * Set when the signaling service reports that the watch received the invitation.
     */
    private boolean isInvite = false;
    /**
     * Set when the call record upload has answered but the exit countdown is still running, so
     * onFinish must close the activity.
     */
    private boolean isFinish = false;
    /**
     * Set when the exit countdown finished before the upload answered, so onApiResult must close
     * the activity.
     */
    private boolean isTimeEnd = false;

    /**
     * Countdown that makes the answered-call exit wait at least countDownTime; it is built in
     * onCreate and started only in uploadVideoCallTime.
     */
    private ExitCountDown countDownTimer;

    /**
     * Call duration timer; it stays null until the first remote frame, which also keeps setupTime
     * from running twice.
     */
    private Timer timer;

    /**
     * Server result codes for a refused video request, compared with result.getCode() in
     * onApiResult.
     */
    private static final String ALERT = "40107";
    private static final String CLASS_MODE = "40405";
    private static final String OFFLINE = "40406";

    /**
     * When false, setLogText does nothing and the log view is hidden; log() writes to Logcat
     * either way.
     */
    private boolean isLogOn = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before ViewUtils.inject, which fills the @ViewInject fields from
        // it.
        setContentView(R.layout.act_video_agora);
        // Keeps the screen on for the whole call; onDestroy clears the flag.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ViewUtils.inject(this);
        user = App.getUser(this);
        // A missing "holderId" extra falls back to 0, and a holder not found in the database
        // leaves holder null.
        holder = DBAdapter.getHolderById(this, getIntent().getLongExtra("holderId", 0L));
        if (holder != null) {
            babyName.setText(holder.getName());
            // Shows the watch avatar in the remote view container while the call is dialing; the
            // remote renderer is added on top of it later.
            ImageUtils.displayImage(this, videoView, holder.getAvatar());
        } else {
            babyName.setText("");
        }
        // Must run before any setLogText call, because setLogText checks isLogOn.
        setLog(false);
        startDialAnimation();
        // Must run before the login below, which uses the account it sets, and before any event
        // arrives, since isSameChannel compares against the channel it builds.
        initVideoData();
        registerReceiver();

        // Two-second countdown with one-second ticks; onTick does nothing, only onFinish matters.
        countDownTimer = new ExitCountDown(countDownTime, tickTime);
        // 60秒内未接听则自动挂断
        hungUpHandler.postDelayed(hungUpRunnable, 60000L);

        // Listeners are registered before login so the login result and later events reach this
        // activity.
        App.getSignalManager().registerSignalListener(this);
        App.getMediaManager().registerMediaListener(this);
        // 1，判断声网是否登陆
        boolean isOnline = App.getSignalManager().isOnline();
        // 2,未登录的话，去登录,然后开始join
        if (!isOnline) {
            setLogText("APP正在登录声网...");
            // Login result arrives as signal event 1, which then sends the video request to the
            // server.
            App.getSignalManager().login(account);
        } else if (holder != null) {
            // Already logged in, so the login step is skipped; with a null holder nothing is sent
            // and only the 60-second hang-up ends the call.
            setLogText("APP已登录声网，跳过登陆，直接向手表发送视频通知");
            SWHttpApi.sendVideoRequest(this, holder.getHolderId(), user.getId());
        }
    }

    private void startDialAnimation() {
        String str = getResources().getString(R.string.callDialing);
        time.setText(str);
        // Starts the dot loop at once; dialAnimRunnable reposts itself every ANIM_DELAY.
        dialAnimHandler.post(dialAnimRunnable);
    }

    /**
     * Attempt counters start at 1 because the first try counts as attempt one; e.g. joinMediaCount
     * reaches 5 after four retries, and the fifth failure exits.
     */
    private int joinMediaCount = 1;
    private int loginCount = 1;
    private int joinSignalCount = 1;
    private int sendCount = 1;

    private void initVideoData() {
        if (user != null)
            account = user.getMobile();
        if (holder != null) {
            // The timestamp suffix makes each call's channel unique, so events from an earlier
            // call to the same watch fail isSameChannel.
            channel = holder.getImei() + "_" + System.currentTimeMillis();
            peer = holder.getImei();
        }

    }

    // 注册耳机插拔广播
    private void registerReceiver() {
        receiver = new HeadSetReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        // Sticky headset broadcasts are delivered on registration, so the receiver may set speaker
        // routing before the media channel is joined.
        registerReceiver(receiver, filter);
    }

    private void setLog(boolean isOn) {
        isLogOn = isOn;
        if (isLogOn) {
            logText.setVisibility(View.VISIBLE);
        } else {
            logText.setVisibility(View.GONE);
        }
    }

    /**
     * Ends an answered call: records the end time, starts the exit countdown and sends both
     * timestamps to the server. The activity closes when both the countdown and the
     * SEND_VIDEO_RECORD reply have arrived, whichever comes second.
     */
    private void uploadVideoCallTime() {
        eTimeStamp = System.currentTimeMillis();
        countDownTimer.start();
        if (holder != null && user != null) {
            SWHttpApi.sendVideoCallTime(this, holder.getHolderId(), user.getId(), sTimeStamp, eTimeStamp);
            // The progress indicator stays up until the countdown and the upload reply both
            // arrive, and one of them dismisses it.
            ProgressHUD.showProgress(this, R.string.callEnd);
        }
    }

    @OnClick(value = {R.id.video_end_call})
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.video_end_call:
                // An unanswered call leaves the channels and finishes at once; an answered one
                // leaves the channels first and lets the upload rendezvous finish the activity.
                if (!isAnswer) {
                    exitAll();
                    exitActivity();
                } else {
                    exitAll();
                    uploadVideoCallTime();
                }
                break;
        }
    }


    @Override
    public void onApiResult(boolean success, String msg, ApiEnum apiInt, ReturnBean<?> result, Object tag) {
        if (success) {
            switch (apiInt) {
                case SEND_VIDEO_REQUEST:
                    setLogText("ExampleCo服务器已响应，3秒后加入信令频道");
                    // The join is delayed by JOIN_DELAY after the server reply; its result arrives
                    // as signal event 2.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int profileResult = App.getMediaManager().getRtcEngine().setVideoProfile(22);
                            if (profileResult == 0) {
                                log("设置VideoProfile成功");
                            } else {
                                log("设置VideoProfile失败");
                            }
                            setLogText("APP开始加入信令频道...");
                            // Turns on headset event monitoring in the engine before the channel
                            // is joined.
                            App.getMediaManager().getRtcEngine().monitorHeadsetEvent(true);
                            App.getSignalManager().joinChannelAsCreator(channel);
                        }
                    }, JOIN_DELAY);

                    break;
                // Rendezvous with ExitCountDown.onFinish: if the countdown already ended, this
                // reply closes the activity; otherwise isFinish tells onFinish to close it.
                case SEND_VIDEO_RECORD:
                    if (isTimeEnd) {
                        ProgressHUD.dismissProgress(this);
                        exitAll();
                        exitActivity();
                    } else {
                        isFinish = true;
                    }
                    break;
            }
        } else {
            switch (apiInt) {
                case SEND_VIDEO_REQUEST:
                    if (result != null) {
                        String code = result.getCode();
                        switch (code) {
                            // The server message is shown as a long toast and the activity exits
                            // after EXIT_DELAY, so the message can be read.
                            case ALERT:
                                Toast.makeText(this, result.getMessage(), Toast.LENGTH_LONG).show();
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        exitAll();
                                        exitActivity();
                                    }
                                }, EXIT_DELAY);
                                break;
                            case CLASS_MODE:
                                Toast.makeText(this, R.string.callInClassMode, Toast.LENGTH_SHORT).show();
                                exitAll();
                                exitActivity();
                                break;
                            // Unlike the other failure branches, this one only drops the listeners
                            // and does not call leaveChannel before finishing.
                            case OFFLINE:
                                Toast.makeText(this, R.string.locationDeviceOffline, Toast.LENGTH_SHORT).show();
                                setLogText("对方不在线，即将退出");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        unregisterListener();
                                        exitActivity();
                                    }
                                }, EXIT_DELAY);
                                break;
                            default:
                                Toast.makeText(this, R.string.callSendRequestFail, Toast.LENGTH_SHORT).show();
                                exitAll();
                                exitActivity();
                                break;
                        }
                    } else {
                        Toast.makeText(this, R.string.callSendRequestFail, Toast.LENGTH_SHORT).show();
                        exitAll();
                        exitActivity();
                    }
                    break;
                // Same rendezvous as the success branch, but without exitAll, since the channels
                // were already left before the upload.
                case SEND_VIDEO_RECORD:
                    if (isTimeEnd) {
                        ProgressHUD.dismissProgress(this);
                        exitActivity();
                    } else {
                        isFinish = true;
                    }
                    break;
            }
        }
    }

    @Override
    public void onMediaEvent(final int event, final Object... data) {
        log("onMediaEvent：event = " + event + ", data = " + Arrays.toString(data));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (event) {
                    // Join result: data[0] is the success flag and data[1] the channel id; results
                    // for other channels are ignored.
                    case 1: // 加入媒体频道结果
                        String channel = (String) data[1];
                        if (isSameChannel(channel)) {
                            boolean success = (boolean) data[0];
                            if (success) {
                                String chanID = (String) data[1];
                                setLogText("加入媒体频道成功，开始邀请手表加入频道...");
                                // The invitation result comes back as signal events 9, 10, 4 or 3.
                                App.getSignalManager().inviteUser(chanID, peer); // peer is the watch's IMEI

                                FrameLayout localViewContainer = (FrameLayout) findViewById(R.id.local_view);
                                // The preview renderer is created only after a successful media
                                // join and is attached as a full-size child of the local_view
                                // container.
                                localView = RtcEngine.CreateRendererView(getApplicationContext());
                                localViewContainer.addView(localView, new FrameLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                App.getMediaManager().getRtcEngine().setupLocalVideo(new VideoCanvas(localView));
                                App.getMediaManager().getRtcEngine().startPreview();
                                // 判断插拔状态
                                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                                if (audioManager.isWiredHeadsetOn()) {
                                    App.getMediaManager().getRtcEngine().setEnableSpeakerphone(false);
                                } else {
                                    App.getMediaManager().getRtcEngine().setEnableSpeakerphone(true);
                                    App.getMediaManager().getRtcEngine().setSpeakerphoneVolume(255);
                                }

                            } else {  //加入失败，1秒后再次加入媒体频道
                                // Failed joins retry after one second, up to five attempts in
                                // total; the counter is incremented inside the delayed task, so
                                // the log text shows the number of the attempt being made.
                                if (joinMediaCount >= 5) {
                                    log("已尝试加入媒体频道5次，均失败。");
                                    setLogText("已尝试加入媒体频道5次，均失败。即将退出。");
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            unregisterListener();
                                            exitActivity();
                                        }
                                    }, EXIT_DELAY);
                                } else {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            joinMediaCount++;
                                            setLogText("加入媒体频道失败，尝试第" + joinMediaCount + "次加入媒体频道");
                                            App.getMediaManager().joinChannel(channel);
                                        }
                                    }, 1000L);
                                }
                            }
                        }
                        break;

                    // First remote frame: the watch has answered, so the duration timer starts,
                    // the dial animation stops and the watch video is bound to the remote
                    // renderer.
                    case 2: // 收到对方第一帧视频
                        isAnswer = true;
                        // Starting the timer and the start timestamp only once keeps a repeated
                        // first-frame event from resetting the talk time.
                        if (timer == null) {
                            setupTime();
                            sTimeStamp = System.currentTimeMillis();
                        }
                        dialAnimHandler.removeCallbacks(dialAnimRunnable);
                        dot.setVisibility(View.GONE);
                        if (remoteView == null) {
                            FrameLayout remoteViewContainer = (FrameLayout) findViewById(R.id.remote_view);
                            SurfaceView remoteView = RtcEngine.CreateRendererView(getApplicationContext());
                            remoteViewContainer.addView(remoteView, new FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            AgoraVideoActivity.this.remoteView = remoteView;
                        }
                        // data[0] carries the remote uid that the VideoCanvas below is bound to.
                        peerUid = (int) data[0];
                        int successCode = App.getMediaManager().getRtcEngine().setupRemoteVideo(new VideoCanvas(remoteView,
                                1, peerUid));
                        // A negative result triggers one more setupRemoteVideo attempt, posted
                        // with zero delay so it runs after this message finishes, followed by an
                        // invalidate of the remote renderer.
                        if (successCode < 0) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    App.getMediaManager().getRtcEngine().setupRemoteVideo(new VideoCanvas(remoteView,
                                            1, peerUid));
                                    remoteView.invalidate();
                                }
                            }, 0);
                        }
                        log("onFirstRemoteVideoDecoded " + Arrays.toString(data));
                        break;

                    case 5: // 连接状态变化，暂不处理
                        int connectState = (int) data[0];
                        if (connectState == 101) {
                        }
                        break;

                }
            }
        });
    }

    @Override
    public void onSignalEvent(final int event, final Object... data) {
        log("onSignalEvent：event = " + event + ", data = " + Arrays.toString(data));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (event) {
                    case 1: // 登录结果
                        boolean loginSuccess = (boolean) data[0];
                        if (loginSuccess) { // 如果登录成功，向手表发送视频通知
                            setLogText("登录声网成功，向手表发送视频通知");
                            if (holder != null)
                                SWHttpApi.sendVideoRequest(AgoraVideoActivity.this, holder.getHolderId(), user.getId());
                        } else {
                            log("登陆失败");
                            // Login is retried every three seconds, up to five attempts in total;
                            // the counter is reset to 1 before exiting.
                            if (loginCount >= 5) {
                                loginCount = 1;
                                log("已尝试登录5次，均失败。");
                                setLogText("已尝试登录5次，均失败。即将退出。");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        unregisterListener();
                                        exitActivity();
                                    }
                                }, EXIT_DELAY);
                            } else {
                                loginCount++;
                                setLogText("登录声网失败，尝试第" + loginCount + "次登录声网");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        App.getSignalManager().login(account);
                                    }
                                }, 3000L);
                            }
                        }
                        break;
                    case 2: // 加入信令频道结果
                        // Join result: data[0] is the success flag, data[1] the channel id, and on
                        // failure data[2] is an error code.
                        String chanID = (String) data[1];
                        if (isSameChannel(chanID)) {
                            boolean success = (boolean) data[0];
                            if (success) {
                                if (chanID != null) {
                                    LogUtils.e("peer = " + peer);
                                    setLogText("加入信令频道成功，开始加入媒体频道...");
                                    // The media channel reuses the signaling channel id, and its
                                    // result comes back as media event 1.
                                    App.getMediaManager().joinChannel(chanID);
                                } else {
                                    setLogText("加入信令频道成功，但频道ID为空，即将退出");
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            exitAll();
                                            exitActivity();
                                        }
                                    }, EXIT_DELAY);
                                }
                            } else {
                                int code = (int) data[2];
                                log("加入信令频道失败，ecode = " + code);
                                // Follows the same five-attempt, one-second retry rule as the
                                // media join.
                                if (joinSignalCount >= 5) {
                                    log("已尝试加入信令频道5次，均失败。");
                                    setLogText("已尝试加入信令频道5次，均失败。即将退出。");
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            unregisterListener();
                                            exitActivity();
                                        }
                                    }, EXIT_DELAY);
                                } else {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            joinSignalCount++;
                                            setLogText("加入信令频道失败，尝试第" + joinSignalCount + "次加入信令频道");
                                            App.getSignalManager().joinChannelAsCreator(channel);
                                        }
                                    }, 1000L);
                                }
                            }
                        }
                        break;
                    case 10: // 邀请失败
                        String failChannel = (String) data[0];
                        if (isSameChannel(failChannel)) {
                            // An invitation failure resends the server video request, which
                            // restarts the whole join sequence; the third failure ends the call.
                            if (sendCount < 3) {
                                sendCount++;
                                setLogText("邀请失败，尝试第" + sendCount + "次向手表发送视频通知");
                                SWHttpApi.sendVideoRequest(AgoraVideoActivity.this, holder.getHolderId(), user.getId());
                            } else {
                                log("已尝试邀请3次，均失败。");
                                setLogText("已尝试邀请3次，均失败。即将退出。");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        exitAll();
                                        exitActivity();
                                    }
                                }, EXIT_DELAY);
                            }
                        } else {
                            setLogText("INVITE_FAIL：忽略状态，继续进行下一步");
                        }
                        break;
                    case 9: // 对方已收到邀请
                        String receivedChannel = (String) data[0];
                        if (isSameChannel(receivedChannel)) {
                            // The watch received the invitation; the dialing animation keeps
                            // running until the first remote frame.
                            isInvite = true;
                            setLogText("视频电话已拨通！等待对方接听...");
                        } else {
                            setLogText("PEER_RECEIVED：忽略状态，继续进行下一步");
                        }
                        break;
                    case 4: // 对方拒绝
                        String rejectChannel = (String) data[0];
                        if (isSameChannel(rejectChannel)) {
                            setLogText("对方拒绝接听，即将退出。");
                            Toast.makeText(AgoraVideoActivity.this, R.string.callBusy, Toast.LENGTH_SHORT).show();
                            // Listeners are dropped at once so no further events arrive during the
                            // EXIT_DELAY before exitAll.
                            unregisterListener();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    exitAll();
                                    exitActivity();
                                }
                            }, EXIT_DELAY);
                        } else {
                            setLogText("PEER_REJECT：忽略状态，继续进行下一步");
                        }
                        break;
                    case 3: // 对方接听
                        String acceptChannel = (String) data[0];
                        if (isSameChannel(acceptChannel)) {
                            setLogText("对方已接听！");
                        } else {
                            setLogText("PEER_ACCEPT：忽略状态，继续进行下一步");
                        }
                        break;
                    case 11: // 离开频道
                        String leaveChannel = (String) data[0];
                        if (isSameChannel(leaveChannel)) {
                            // The same end-of-call branching as the end button: an answered call
                            // uploads its times, an unanswered one just finishes.
                            if (isAnswer) {
                                exitAll();
                                uploadVideoCallTime();
                            } else {
                                exitAll();
                                exitActivity();
                            }
                        } else {
                            setLogText("CHANNEL_LEAVE：忽略状态，继续进行下一步");
                        }
                        break;
                    case 8: // 查询频道人数结果
                        String memberChannel = (String) data[0];
                        if (isSameChannel(memberChannel)) {
                            // data[2] is the member count; an empty channel sends the video
                            // request, and any other count ends the call with the busy message.
                            int num = (int) data[2];
                            log("频道内人数为：" + num);
                            if (num == 0) {
                                SWHttpApi.sendVideoRequest(AgoraVideoActivity.this, holder.getHolderId(), user.getId());
                            } else {
                                Toast.makeText(AgoraVideoActivity.this, R.string.callBusy, Toast.LENGTH_SHORT).show();
                                unregisterListener();
                                exitActivity();
                            }
                        }
                        break;
                    case 7: // 邀请结束
                        String endChannel = (String) data[0];
                        if (isSameChannel(endChannel)) {
                            exitAll();
                            exitActivity();
                        } else {
                            setLogText("INVITE_END：忽略状态，继续进行下一步");
                        }
                        break;
                    case 6: // 对方离开频道
                        // Peer-left events are handled without a channel check, unlike the other
                        // signaling events.
                        if (isAnswer) {
                            exitAll();
                            uploadVideoCallTime();
                        } else {
                            exitAll();
                            exitActivity();
                        }
                        break;
                }
            }
        });
    }


    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Counts talk time once per second on the UI thread, starting one second after the first
     * frame. E.g. 75 seconds gives "01:15", and 3725 seconds gives 3725/3600 = 1 hour, 125/60 = 2
     * minutes and 5 seconds, so "1:02:05".
     */
    private void setupTime() {
        TimerTask task = new TimerTask() {
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        timeCount++;
                        if (timeCount >= 3600) {
                            callTime = String.format("%d:%02d:%02d", timeCount / 3600, (timeCount % 3600) / 60, (timeCount % 60));
                        } else {
                            callTime = String.format("%02d:%02d", (timeCount % 3600) / 60, (timeCount % 60));
                        }
                        time.setText(callTime);
                    }
                });
            }
        };
        timer = new Timer();
        // The Timer runs on its own thread, so the task only posts work to the UI thread, where
        // timeCount and the time view change.
        timer.schedule(task, 1000, 1000);
    }

    /**
     * Returns false for a null id, so events without a channel are treated as belonging to another
     * call.
     */
    private boolean isSameChannel(String chan) {
        log("应该的channel为：" + channel);
        log("实际的channel为：" + chan);
        return chan != null && chan.equals(channel);
    }

    /**
     * Leaves both channels, then drops the listeners, so events raised by leaving do not reach
     * this activity.
     */
    private void exitAll() {
        exitVideo();
        unregisterListener();
    }

    private void exitVideo() {
        App.getSignalManager().leaveChannel(channel, peer);
        App.getMediaManager().leaveChannel();
    }

    private void unregisterListener() {
        App.getSignalManager().unRegisterSignalListener(this);
        App.getMediaManager().unRegisterMediaListener(this);
    }

    /**
     * Several exit paths can fire for one call, such as the countdown and the upload reply, so
     * finish is called only if the activity is not already finishing.
     */
    private void exitActivity() {
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * Set on the first remote frame; both timestamps are sent in uploadVideoCallTime.
     */
    private long sTimeStamp = 0;

    private long eTimeStamp = 0;



    /**
     * The back key is swallowed, so the call ends only through the end button, the timeouts or
     * signaling events.
     */
    @Override
    public void onBackPressed() {
        // prevent from exiting the activity
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Matches the registration in onCreate; the pending hang-up and animation callbacks are
        // removed next so they do not touch views after destroy.
        unregisterReceiver(receiver);
        hungUpHandler.removeCallbacks(hungUpRunnable);
        dialAnimHandler.removeCallbacks(dialAnimRunnable);
        if (timer != null)
            timer.cancel();
    }

    /**
     * Runs once, 60 seconds after onCreate; if the call has not been answered by then, it leaves
     * the channels and finishes.
     */
    Handler hungUpHandler = new Handler();
    Runnable hungUpRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isAnswer) {
                exitAll();
                exitActivity();
            }
            hungUpHandler.removeCallbacks(hungUpRunnable);
        }
    };

    private void log(String text) {
        Log.e(TAG, text);
    }

    /**
     * Shows progress text only when the log panel is on; with the default isLogOn of false, every
     * call here does nothing.
     */
    private void setLogText(String text) {
        if (isLogOn) {
            logText.setText(text);
        }
    }

    private int index = 0;
    Handler dialAnimHandler = new Handler();
    /**
     * Cycles the dot text "", ".", "..", "..." every ANIM_DELAY (500 ms), a full cycle every 2 s.
     * It runs until the first remote frame or onDestroy removes it.
     */
    Runnable dialAnimRunnable = new Runnable() {
        @Override
        public void run() {
            switch (index) {
                case 0:
                    dot.setText("");
                    break;
                case 1:
                    dot.setText(".");
                    break;
                case 2:
                    dot.setText("..");
                    break;
                case 3:
                    dot.setText("...");
                    break;
            }
            // The index advances after the text is set, so the first run from startDialAnimation
            // shows the empty string.
            index++;
            if (index > 3) {
                index = 0;
            }
            dialAnimHandler.postDelayed(dialAnimRunnable, ANIM_DELAY);
        }
    };

    /**
     * Routes audio from the plug broadcast: state 1 turns the speakerphone off; state 0, any other
     * value or a missing extra turns it on at volume 255.
     */
    private class HeadSetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", 0);
                switch (state) {
                    case 0:   //扬声器
                        App.getMediaManager().getRtcEngine().setEnableSpeakerphone(true);
                        App.getMediaManager().getRtcEngine().setSpeakerphoneVolume(255);
                        break;
                    case 1:   //听筒
                        App.getMediaManager().getRtcEngine().setEnableSpeakerphone(false);
                        break;
                    default:  //其他
                        App.getMediaManager().getRtcEngine().setEnableSpeakerphone(true);
                        App.getMediaManager().getRtcEngine().setSpeakerphoneVolume(255);
                        break;
                }

            }
        }
    }

    /**
     * Waits countDownTime after an answered call ends. onFinish closes the activity if the upload
     * reply already set isFinish; otherwise it sets isTimeEnd so onApiResult closes it.
     */
    public class ExitCountDown extends CountDownTimer {


        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public ExitCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // Dismisses the upload progress only here or in onApiResult, whichever side of the
            // rendezvous finishes second.
            if (isFinish) {
                ProgressHUD.dismissProgress(AgoraVideoActivity.this);
                exitActivity();
            } else {
                isTimeEnd = true;
            }
        }
    }


}
