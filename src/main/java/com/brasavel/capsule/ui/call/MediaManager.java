package com.brasavel.capsule.ui.call;

import android.content.Context;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Media half of the video call: owns the Agora RtcEngine and turns its callbacks into
 * onMediaEvent codes: 1 channel join result (Boolean success, String channel), 2 first remote
 * video frame (Integer uid), 3 remote user offline (Integer uid, Integer reason), 4 channel left,
 * 5 connection state changed (Integer state, Integer reason).
 */
public class MediaManager extends IRtcEngineEventHandler {

    /**
     * Must stay equal to the app ID literal in SignalManager.
     */
    private static final String APP_ID = "YOUR_AGORA_APP_ID";

    private RtcEngine rtcEngine;
    private CopyOnWriteArrayList<MediaCallback> callbacks = new CopyOnWriteArrayList<>();

    public static interface MediaCallback {
        public void onMediaEvent(int event, Object... args);
    }

    public MediaManager(Context context) {
        rtcEngine = RtcEngine.create(context, APP_ID, this);
    }

    public RtcEngine getRtcEngine() {
        return rtcEngine;
    }

    public void registerMediaListener(MediaCallback callback) {
        callbacks.addIfAbsent(callback);
    }

    public void unRegisterMediaListener(MediaCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Joins with no token and uid 0 (the engine picks one). A refused call is reported as a
     * failed join, as a later join callback would be.
     */
    public void joinChannel(String channel) {
        int result = rtcEngine.joinChannel(null, channel, "", 0);
        if (result < 0) {
            dispatch(1, false, channel);
        }
    }

    public void leaveChannel() {
        rtcEngine.leaveChannel();
    }

    private void dispatch(int event, Object... args) {
        for (MediaCallback callback : callbacks) {
            callback.onMediaEvent(event, args);
        }
    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        dispatch(1, true, channel);
    }

    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        dispatch(2, uid);
    }

    @Override
    public void onUserOffline(int uid, int reason) {
        dispatch(3, uid, reason);
    }

    @Override
    public void onLeaveChannel() {
        dispatch(4);
    }

    @Override
    public void onConnectionStateChanged(int state, int reason) {
        dispatch(5, state, reason);
    }
}
