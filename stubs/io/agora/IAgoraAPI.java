// Stand-in for the Agora signalling SDK (native, not served by any registry): the calls the app
// makes and the 32 callbacks an ICallBack receives.
package io.agora;

public interface IAgoraAPI {

	void callbackSet(ICallBack callback);

	void login(String appId, String account, String token, int uid, String deviceID);

	void logout();

	/** 1 while logged in, else 0. */
	int isOnline();

	void channelJoin(String channelID);

	void channelLeave(String channelID);

	void channelInviteUser(String channelID, String account, int uid);

	void channelInviteEnd(String channelID, String account, int uid);

	void channelQueryUserNum(String channelID);

	interface ICallBack {
		void onReconnecting(int nretry);

		void onReconnected(int fd);

		void onLoginSuccess(int uid, int fd);

		void onLogout(int ecode);

		void onLoginFailed(int ecode);

		void onChannelJoined(String channelID);

		void onChannelJoinFailed(String channelID, int ecode);

		void onChannelLeaved(String channelID, int ecode);

		void onChannelUserJoined(String account, int uid);

		void onChannelUserLeaved(String account, int uid);

		void onChannelUserList(String[] accounts, int[] uids);

		void onChannelQueryUserNumResult(String channelID, int ecode, int num);

		void onChannelAttrUpdated(String channelID, String name, String value, String type);

		void onInviteReceived(String channelID, String account, int uid);

		void onInviteReceivedByPeer(String channelID, String account, int uid);

		void onInviteAcceptedByPeer(String channelID, String account, int uid);

		void onInviteRefusedByPeer(String channelID, String account, int uid);

		void onInviteFailed(String channelID, String account, int uid, int ecode);

		void onInviteEndByPeer(String channelID, String account, int uid);

		void onInviteEndByMyself(String channelID, String account, int uid);

		void onInviteMsg(String channelID, String account, int uid, String msgType, String msgData, String extra);

		void onMessageSendError(String messageID, int ecode);

		void onMessageSendSuccess(String messageID);

		void onMessageAppReceived(String msg);

		void onMessageInstantReceive(String account, int uid, String msg);

		void onMessageChannelReceive(String channelID, String account, int uid, String msg);

		void onLog(String txt);

		void onInvokeRet(String name, int ofu, String reason, String resp);

		void onMsg(String from, String t, String msg);

		void onUserAttrResult(String account, String name, String value);

		void onUserAttrAllResult(String account, String value);

		void onError(String name, int ecode, String desc);
	}
}
