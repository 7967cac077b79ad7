/*
 * Wraps one Agora signaling client and turns its callbacks into numbered events for any number of
 * registered listeners. The constructor builds the listener list, gets the signaling instance and
 * registers itself as that instance's only callback, so every SDK event passes through here.
 * Outgoing calls (login, join, invite, leave, query) return at once, and their results come back
 * later through the callback methods. Those methods log the event and, for the ones that matter to
 * calls, fan it out as onSignalEvent(code, args...). Many SDK callbacks are only logged or left
 * empty and reach no listener.
 */
package com.brasavel.capsule.ui.call;

import android.content.Context;
import android.util.Log;

import io.agora.AgoraAPIOnlySignal;
import io.agora.IAgoraAPI;

import java.util.ArrayList;

public class SignalManager implements IAgoraAPI.ICallBack {

    /**
     * Tag for every log line this class writes through log().
     */
    private String TAG = SignalManager.class.getSimpleName();

    private Context context;
    private AgoraAPIOnlySignal signal;
    /**
     * Listeners in registration order; each dispatch loop walks this list, and a listener stays
     * here until unRegisterSignalListener removes it.
     */
    private ArrayList<SignalCallback> callbacks;

    /**
     * Event codes sent by this class: 1 login, 2 channel join, 3 invite accepted, 4 invite
     * refused, 5 user joined, 6 user left, 7 invite ended, 8 user count result, 9 invite
     * delivered, 10 invite failed, 11 channel left; the varargs are positional and differ per
     * code.
     */
    public static interface SignalCallback {
        public void onSignalEvent(int eventType, Object... objects);
    }

    public SignalManager(Context context) {
        this.context = context;
        init();
    }

    private void init() {
        // The list is created before callbackSet so a dispatch loop never finds it null.
        callbacks = new ArrayList<>();
        signal = AgoraAPIOnlySignal.getInstance(context, "YOUR_AGORA_APP_ID");
        signal.callbackSet(this);
    }

    public void registerSignalListener(SignalCallback callback) {
        // A listener already in the list is not added again, so it gets each event once.
        if(!callbacks.contains(callback))
            callbacks.add(callback);
    }

    public void unRegisterSignalListener(SignalCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * The sim string is the login account; the outcome arrives as event 1 from onLoginSuccess or
     * onLoginFailed.
     */
    public void login(String sim) {
        signal.login("YOUR_AGORA_APP_ID", sim, null, 0, null);
    }

    public void logout() {
        if(signal != null) {
            signal.logout();
        }
    }

    public boolean isOnline() {
        // The SDK reports status as an int, and only the value 1 counts as online.
        return signal.isOnline() == 1;
    }

    /**
     * 作为主动叫人方加入Channel
     */
    public void joinChannelAsCreator(String channelId) {
        // Both join methods issue the same call; success or failure comes back as event 2.
        signal.channelJoin(channelId);
    }

    /**
     * 作为被叫人加入Channel
     */
    public void joinChannelAsInvitee(String channelId) {
        signal.channelJoin(channelId);
    }

    public void leaveChannel(String channelId, String sim2) {
        // Leaves first, then ends the invite to sim2 on the same channel; these lead to event 11
        // from onChannelLeaved and event 7 from onInviteEndByMyself.
        signal.channelLeave(channelId);
        signal.channelInviteEnd(channelId, sim2, 0);
    }

    public void inviteUser(String channelId, String sim2) {
        // Progress on the invite comes back as events 9 (delivered), 3 (accepted), 4 (refused) or
        // 10 (failed).
        signal.channelInviteUser(channelId, sim2, 0);
    }

    public void queryUserNum(String channel) {
        // The count arrives as event 8 with channelID, ecode and num.
        signal.channelQueryUserNum(channel);
    }

    @Override
    public void onReconnecting(int nretry) {

    }

    @Override
    public void onReconnected(int fd) {

    }

    @Override
    public void onLoginSuccess(int uid, int fd) {
        log("登陆成功：uid = " + uid + ", fd = " + fd);
        for(SignalCallback callback : callbacks) {
            // Success shape is (true, uid, fd), for example (true, 1001, 5); a listener reads arg
            // 0 first to know how many args follow.
            callback.onSignalEvent(1, true, uid, fd);
        }
    }

    @Override
    public void onLoginFailed(int ecode) {
        log("登录失败：ecode = " + ecode);
        for(SignalCallback callback : callbacks) {
            // Failure shape is (false, ecode), one arg shorter than success, so a listener must
            // not read arg 2 here.
            callback.onSignalEvent(1, false, ecode);
        }
    }

    @Override
    public void onLogout(int ecode) {
        log("登出：ecode = " + ecode);
    }

    @Override
    public void onLog(String txt) {

    }

    @Override
    public void onChannelJoined(String chanID) {
        log("加入频道成功：房间号 = " + chanID);
        for(SignalCallback callback : callbacks) {
            callback.onSignalEvent(2, true, chanID);
        }
    }

    @Override
    public void onChannelJoinFailed(String chanID, int ecode) {
        log("加入channel失败：channelID = " + chanID + ", ecode = " + ecode);
        for(SignalCallback callback : callbacks) {
            // Join failure adds ecode as a third arg, while success sends only (true, chanID).
            callback.onSignalEvent(2, false, chanID, ecode);
        }
    }

    @Override
    public void onInviteReceived(String channelID, String account, int uid) {
        log("收到邀请：channelID = " + channelID + ", account = " + account + ", uid = " + uid);
    }

    @Override
    public void onChannelUserJoined(String account, int uid) {
        log("频道内有用户加入：account = " + account + ", uid = " + uid);
        for(SignalCallback callback : callbacks) {
            callback.onSignalEvent(5, account, uid);
        }
    }

    @Override
    public void onChannelUserLeaved(String account, int uid) {
        log("频道内有用户离开：account = " + account + ", uid = " + uid);
        for(SignalCallback callback : callbacks) {
            callback.onSignalEvent(6, account, uid);
        }
    }

    @Override
    public void onChannelQueryUserNumResult(String channelID, int ecode, int num) {
        log("onChannelQueryUserNumResult：channelID = " + channelID + ", ecode = " + ecode + ", num = " + num);
        for(SignalCallback callback : callbacks) {
            callback.onSignalEvent(8, channelID, ecode, num);
        }
    }

    @Override
    public void onChannelAttrUpdated(String channelID, String name, String value, String action) {

    }

    @Override
    public void onInviteReceivedByPeer(String channelID, String account, int uid) {
        log("onInviteReceivedByPeer：Invitation received by " + account + "：" + uid);
        for(SignalCallback callback : callbacks) {
            callback.onSignalEvent(9, channelID, account, uid);
        }
    }

    @Override
    public void onInviteAcceptedByPeer(String channelID, String account, int uid) {
        log("onInviteAcceptedByPeer：channelID = " + channelID + ", account = " + account + ", uid = " + uid);
        for(SignalCallback callback : callbacks) {
            callback.onSignalEvent(3, channelID, account, uid);
        }
    }

    @Override
    public void onInviteRefusedByPeer(String channelID, String account, int uid) {
        log("onInviteRefusedByPeer：channelID = " + channelID + ", account = " + account + ", uid = " + uid);
        for(SignalCallback callback : callbacks) {
            callback.onSignalEvent(4, channelID, account, uid);
        }
    }

    @Override
    public void onInviteEndByPeer(String channelID, String account, int uid) {
        log("onInviteEndByPeer：channelID = " + channelID + ", account = " + account + ", uid = " + uid);
        for(SignalCallback callback : callbacks) {
            // The peer's end and our own end both send code 7 with the same args, so a listener
            // cannot tell which side ended the invite.
            callback.onSignalEvent(7, channelID, account, uid);
        }
    }

    @Override
    public void onInviteEndByMyself(String channelID, String account, int uid) {
        log("onInviteEndByMyself：channelID = " + channelID + ", account = " + account + ", uid = " + uid);
        for(SignalCallback callback : callbacks) {
            callback.onSignalEvent(7, channelID, account, uid);
        }
    }

    @Override
    public void onInviteFailed(String channelID, String account, int uid, int ecode) {
        log("onInviteFailed：channelID = " + channelID + ", account = " + account + ", uid = " + uid + ", ecode = " + ecode);
        for(SignalCallback callback : callbacks) {
            callback.onSignalEvent(10, channelID, account, uid, ecode);
        }
    }

    @Override
    public void onInviteMsg(String channelID, String account, int uid, String msgType, String msgData, String extra) {
    }

    @Override
    public void onChannelUserList(String[] accounts, int[] uids) {
        log("Channel user list：");
        // Pairs the arrays by index, walking the length of accounts and reading uids at the same
        // index.
        for(int i = 0; i < accounts.length; i ++) {
            log(accounts[i] + "：" + uids[i]);
        }
    }

    @Override
    public void onUserAttrResult(String account, String name, String value) {

    }

    @Override
    public void onUserAttrAllResult(String account, String value) {

    }

    @Override
    public void onMessageChannelReceive(String channelID, String account, int uid, String msg) {
        log("onMessageChannelReceive：channelID = " + channelID + ", account = "
                + account + ", uid = " + uid + ", msg = " + msg);
    }

    @Override
    public void onMessageInstantReceive(String account, int uid, String msg) {
        log("onMessageInstantReceive：account = " + account + ", uid = " + uid + ", msg = " + msg);
    }

    @Override
    public void onMessageSendError(String messageID, int ecode) {
        log("onMessageSendError：messageID = " + messageID + ", ecode = " + ecode);
    }

    @Override
    public void onMessageSendSuccess(String messageID) {
        log("onMessageSendSuccess：messageID = " + messageID);
    }

    @Override
    public void onMessageAppReceived(String msg) {
        log("onMessageAppReceived：msg = " + msg);
    }

    @Override
    public void onInvokeRet(String name, int ofu, String reason, String resp) {
        log("onInvokeRet：name = " + name + ", ofu = " + ofu + ", reason = " + reason + ", resp = " + resp);
    }

    @Override
    public void onError(String name, int ecode, String desc) {

    }

    @Override
    public void onMsg(String from, String t, String msg) {
        log("onMsg：from = " + from + ", t = " + t + ", msg = " + msg);
    }

    @Override
    public void onChannelLeaved(String channelID, int ecode) {
        log("onChannelLeaved：channelID = " + channelID + ", ecode = " + ecode);
        for(SignalCallback callback : callbacks) {
            callback.onSignalEvent(11, channelID, ecode);
        }
    }

    public AgoraAPIOnlySignal getSignal() {
        return signal;
    }

    //log
    private void log(String text) {
        // Every message, including plain status, is logged at error level.
        Log.e(TAG, text);
    }

}
