// Stand-in for the Agora RTC SDK (native, not served by any registry). No media flows: joining a
// channel succeeds at once (onJoinChannelSuccess) and, a moment later, the peer's first video
// frame is reported (onFirstRemoteVideoDecoded) as if the invited watch had answered, unless the
// signalling stand-in's peer does not accept (AgoraAPIOnlySignal.peerAnswer); leaving reports
// onLeaveChannel. Events are posted to the main thread. Video and audio settings are
// accepted and answer 0 (success).
package io.agora.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import io.agora.AgoraAPIOnlySignal;
import io.agora.rtc.video.VideoCanvas;

public class RtcEngine {

	/** How long after the join the peer's first frame arrives, in ms. */
	private static final long ANSWER_DELAY = 1000;

	private final IRtcEngineEventHandler handler;
	private final Handler main = new Handler(Looper.getMainLooper());
	private String channel;
	/** Raised on every join and leave, so a pending answer of an older join is dropped. */
	private int session;

	private RtcEngine(IRtcEngineEventHandler handler) {
		this.handler = handler;
	}

	public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
		return new RtcEngine(handler);
	}

	public static SurfaceView CreateRendererView(Context context) {
		return new SurfaceView(context);
	}

	public int setVideoProfile(int profile) {
		return 0;
	}

	public int monitorHeadsetEvent(boolean monitor) {
		return 0;
	}

	public int setupLocalVideo(VideoCanvas local) {
		return 0;
	}

	public int setupRemoteVideo(VideoCanvas remote) {
		return 0;
	}

	public int startPreview() {
		return 0;
	}

	public int setEnableSpeakerphone(boolean enabled) {
		return 0;
	}

	public int setSpeakerphoneVolume(int volume) {
		return 0;
	}

	/** A uid of 0 lets the engine pick one. */
	public synchronized int joinChannel(String token, final String channelName, String optionalInfo, int optionalUid) {
		channel = channelName;
		final int mySession = ++session;
		final int uid = optionalUid != 0 ? optionalUid : (channelName.hashCode() & 0x3fffffff) + 1;
		final int peerUid = uid + 1;
		main.post(new Runnable() {
			@Override
			public void run() {
				handler.onJoinChannelSuccess(channelName, uid, 0);
			}
		});
		main.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isSession(mySession) && AgoraAPIOnlySignal.peerAnswer == AgoraAPIOnlySignal.Answer.ACCEPT) {
					handler.onFirstRemoteVideoDecoded(peerUid, 640, 480, (int) ANSWER_DELAY);
				}
			}
		}, ANSWER_DELAY);
		return 0;
	}

	public synchronized int leaveChannel() {
		if (channel == null) {
			return 0;
		}
		channel = null;
		session++;
		main.post(new Runnable() {
			@Override
			public void run() {
				handler.onLeaveChannel();
			}
		});
		return 0;
	}

	private synchronized boolean isSession(int s) {
		return s == session;
	}
}
