// Stand-in for the Agora RTC SDK (native, not served by any registry): the engine events the app
// listens to; override the ones needed.
package io.agora.rtc;

public abstract class IRtcEngineEventHandler {

	public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
	}

	public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
	}

	public void onUserOffline(int uid, int reason) {
	}

	public void onConnectionStateChanged(int state, int reason) {
	}

	public void onLeaveChannel() {
	}
}
