/*
 * Runs one XMPP connection in an Android service, issues async connect and disconnect requests
 * through a lazily created SmackConnection, schedules reconnect alarms with a doubling backoff,
 * and reports connection, packet, roster and operation events as broadcasts, restricted to the
 * permission named in the stored setting when one is set. Commands arrive as start intents
 * (disconnect, reconnect, ping, hourly check, shutdown) and are handled in onStartCommand under a
 * partial wake lock. Clients bind to one of two AIDL binders, chosen by the bind action: one for
 * connection, roster, status and raw packets, one for multi-user rooms and private chats. Most
 * binder calls post their work to a Handler created in onCreate. Settings are read back from
 * stored XmppSetting on each use rather than cached.
 */
package com.welvelix.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;

import com.welvelix.aidl.IROOM;
import com.welvelix.aidl.IXMPP;
import com.welvelix.aidl.ParcelWrapper;
import com.welvelix.context.RoomContext;
import com.welvelix.context.XmppDefine;
import com.welvelix.util.FileLogger;
import com.welvelix.util.XmppHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

public class XMPPService extends Service {

    public static final String ACTION_DISCONNECT = "com.welvelix.service.disconnect";
    public static final String ACTION_RECONNECT = "com.welvelix.service.reconnect";
    public static final String ACTION_SHUTDOWN = "com.welvelix.service.shutdown";
    public static final String ACTION_PING = "com.welvelix.service.ping";

    /**
     * Used both as the broadcast action armed by updateCheckAlarm and as a service command handled
     * in onStartCommand.
     */
    static final String ACTION_CHECK_ALARM = "android.xmpp.service.check";
    /**
     * One key with three meanings: on ACTION_RECONNECT whether to reset the backoff (default
     * true), on a send-status broadcast the success flag, on a roster broadcast the first-update
     * flag.
     */
    private static final String EXTRA_BOOLEAN = "boolean";
    private static final int FOREGROUND_CODE = -1213;
    /**
     * Distinct request codes keep the reconnect and check PendingIntents from replacing each
     * other.
     */
    private static final int ALARM_CODE = 124;
    private static final int ALARM_CHECK = 125;

    protected static final int RECONNECT_MAXIMUM = 10 * 60;     //最大十分钟
    protected static final int RECONNECT_AFTER = 5;             //开始重连的时间为5秒
    protected static final int PACKET_TIMEOUT = 1000 * 90;      //一个包传送的时间

    /**
     * Held only while onStartCommand handles an intent; every path that acquires it releases it
     * once before returning.
     */
    private PowerManager.WakeLock mWakeLock;
    private SmackAndroid mSmackAndroid;
    private SmackConnection mSmackConnection;
    private XmppBinder mXmppBinder;
    private RoomBinder mRoomBinder;
    /**
     * Non-null exactly while the screen-on receiver is registered, so register and unregister can
     * be called repeatedly.
     */
    private BroadcastReceiver mReceiver;

    /**
     * Delay in seconds before the next reconnect alarm; doubled after each scheduled retry, capped
     * at RECONNECT_MAXIMUM, reset to RECONNECT_AFTER when online or when ACTION_RECONNECT asks for
     * a reset.
     */
    private int mReconnectTimeout = RECONNECT_AFTER;
    /**
     * An entry lives until the first status for that ID arrives or the PACKET_TIMEOUT runnable
     * fires, whichever comes first.
     */
    private HashMap<String, Integer> mSendingPacketMap; // PacketID : packet type
    /**
     * Created in onCreate, so it runs posted work on the main looper; binder calls post here and
     * the packet timeouts are posted here too.
     */
    private Handler mHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        // Below API 18 the service runs in the foreground with an empty notification; onDestroy
        // undoes this under the same version test.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            startForeground(FOREGROUND_CODE, new Notification());
        }
        mSmackAndroid = SmackAndroid.init(this);
        mSendingPacketMap = new HashMap<String, Integer>();
        mHandler = new Handler();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getSimpleName());
        BootReceiver.initNetworkStatus(getApplicationContext());
        // Makes the service started as well as bound, so it keeps running when clients unbind;
        // this start intent has no action and takes the connect branch of onStartCommand.
        startSelf();

    }

    @Override
    public void onDestroy() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            stopForeground(true);
        }
        // Cleanup order: async disconnect, connection receivers, screen-on receiver, pending
        // reconnect alarm, Smack teardown, then the wake lock.
        disconnectSmack(false);
        if (mSmackConnection != null) {
            mSmackConnection.unregisterReceivers();
        }
        unregisterScreenOn();
        updateReconnectAlarm(false);
        mSmackAndroid.onDestroy();
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        super.onDestroy();
        // Ends the whole process after cleanup.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With auto-connect off the intent is ignored and no wake lock is taken; NOT_STICKY stops
        // the system from restarting the service.
        if (!isAutoConnect()) {
            return START_NOT_STICKY;
        }
        mWakeLock.acquire();

        // A null intent comes from a sticky restart, and an action-less one from startSelf; both
        // connect with the stored setting unless already online.
        if (intent == null || intent.getAction() == null) {
            if (!isConnected()) {
                XmppSetting xmppSetting = XmppSetting.readSetting(this);
                connectSmack(xmppSetting, false);
            }
        } else {
            // 网络断开的时候
            if (ACTION_DISCONNECT.equals(intent.getAction())) {
                handleConnectionState(XmppDefine.CONNECT_DISCONNECTED, XmppDefine.MSG_NOT_NET);
            } else if (ACTION_RECONNECT.equals(intent.getAction())) {
                // Alarm and screen-on intents pass false so the backoff keeps growing; an intent
                // without the extra resets it to RECONNECT_AFTER.
                boolean reset = intent.getBooleanExtra(EXTRA_BOOLEAN, true);
                if (reset) {
                    FileLogger.i("Reset " + "mReconnectTimeout");
                    mReconnectTimeout = RECONNECT_AFTER;
                }
                if (isAutoConnect() && !isConnected() && XmppHelper.isNetworkConnected(XMPPService.this)) {
                    FileLogger.i("Reconnect");
                    connectSmack(null, false);
                } else if (isConnected()) {
                    // Already online, so only presence is reapplied from the stored setting.
                    mSmackConnection.setStatusFromConfig();
                }
            } else if (ACTION_PING.equals(intent.getAction())) {
                if (isConnected()) {
                    //心跳包
                    mSmackConnection.setStatusFromConfig();
                    // A failed ping is only printed, so the wake lock below is still released.
                    try {
                        mSmackConnection.sendServerPing();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (ACTION_CHECK_ALARM.equals(intent.getAction())) {
                // Re-arms the check alarm for the next hour before anything else.
                updateCheckAlarm();
                if (isConnected())
                    mSmackConnection.setStatusFromConfig();
            } else if (ACTION_SHUTDOWN.equals(intent.getAction())) {
                // Releases the wake lock itself and returns NOT_STICKY, so the service is not
                // restarted after stopSelf.
                disconnectSmack(false);
                stopSelf();
                mWakeLock.release();
                return Service.START_NOT_STICKY;
            }

        }
        mWakeLock.release();
        // STICKY makes the system restart the service with a null intent, which takes the
        // reconnect branch above.
        return Service.START_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Binding also starts the service so it outlives its clients.
        startSelf();
        IBinder iBinder;
        String action = intent.getAction();
        // Each binder is created on first bind and reused for every later bind with the same kind
        // of action.
        if (RoomContext.ACTION_BIND_ROOM.equalsIgnoreCase(action)) {
            if (mRoomBinder == null)
                mRoomBinder = new RoomBinder();
            iBinder = mRoomBinder;
        } else {
            if (mXmppBinder == null)
                mXmppBinder = new XmppBinder();
            iBinder = mXmppBinder;
        }
        return iBinder;
    }

    @Override
    public final void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        FileLogger.i("onUnbind" + ":" + intent);
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    /**
     * Starts this service
     */
    public void startSelf() {
        startService(new Intent(this, getClass()));
    }

    /**
     * Records the packet's type under its ID and posts a failure report after PACKET_TIMEOUT
     * (90000 ms); packets without an ID are not tracked.
     */
    void registerPacketSending(Packet packet) {
        if (packet.getPacketID() == null) return;
        final String packetId = packet.getPacketID();
        mSendingPacketMap.put(packetId, XmppHelper.getPacketClassType(packet));
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If a status already arrived, the entry is gone and this call does nothing.
                handlePacketStatus(packetId, false);
            }
        }, PACKET_TIMEOUT);
    }

    /**
     * Reports at most once per tracked ID: the entry is removed on the first call, so later calls
     * for the same ID, including the timeout, are ignored.
     */
    void handlePacketStatus(String packetId, boolean suc) {
        if (mSendingPacketMap.containsKey(packetId)) {
            Integer packetType = mSendingPacketMap.remove(packetId);
            if (XmppDefine.PACKET_MESSAGE == packetType) {
                // For ID "m1" and success this yields "m1:1", failure "m1:0", broadcast as a
                // normal packet event.
                String key = String.format(Locale.getDefault(), "%s:%d", packetId, suc ? 1 : 0);
                handleReceivedPacket(XmppDefine.PACKET_NORMAL, key);
            }
            // Every tracked type, message or not, gets an operation-info broadcast with the ID and
            // the success flag.
            sendPacketSendStatus(packetId, suc);
        }
    }

    /**
     * Called when a operation failed
     */
    public void handleOperationFailed(int opt, Exception e, Object... params) {
        // For send failures params[0] must be the packet ID string; the status goes through the
        // tracking map instead of a generic error broadcast.
        if (opt == XmppDefine.ERROR_OP_SEND_PACKET) {
            handlePacketStatus((String) params[0], false);
        } else {
            // Return broadcast
            Intent intent = new Intent(XmppDefine.BC_XMPP_OPERATION_INFO);
            intent.putExtra(XmppDefine.BC_EXTRA_SHORT_JID, getSettingJid());
            intent.putExtra(XmppDefine.BC_EXTRA_INTEGER, opt);
            // Each param is turned into a string, so params (7, "room") become the list ["7",
            // "room"].
            if (params != null && params.length != 0) {
                ArrayList<String> list = new ArrayList<String>();
                int size = params.length;
                for (int i = 0; i < size; i++) {
                    list.add(String.valueOf(params[i]));
                }
                intent.putStringArrayListExtra(XmppDefine.BC_EXTRA_STRING_LIST, list);
            }
            // e must be non-null; the text is the exception's simple class name, a dash, then the
            // cause from XmppHelper.
            intent.putExtra(XmppDefine.BC_EXTRA_STRING, e.getClass().getSimpleName() + "-"
                    + XmppHelper.getErrorCause(e));
            sendPermissionBroadcast(intent);
        }
    }

    /**
     * Called when the XMPP connection state changes
     */
    public void handleConnectionState(int connState, String msg) {
        // The returned delay (seconds, -1 or 0) travels with the state so receivers can show when
        // the next retry happens.
        long reconnectTimeout = handleConnectionStateInternal(connState, msg);
        Intent intent = new Intent(XmppDefine.BC_XMPP_CONNECTION_INFO);

        intent.putExtra(XmppDefine.BC_EXTRA_SHORT_JID, getSettingJid());
        intent.putExtra(XmppDefine.BC_EXTRA_INTEGER, connState);
        intent.putExtra(XmppDefine.BC_EXTRA_STRING, msg);
        intent.putExtra(XmppDefine.BC_EXTRA_LONG, reconnectTimeout);

        sendPermissionBroadcast(intent);
    }

    /**
     * 此处需要重机得失败信息，以保证可以得知何时需要停止重试。
     */
    protected long handleConnectionStateInternal(int connState, String msg) {
        // 当连接失败的时候尝试重新连接
        int reTimeout = 0;
        boolean needRecon = isNeedReconnect(msg);
        // A fatal message turns auto-connect off, so later start commands return early until it is
        // turned on again.
        if (connState == XmppDefine.CONNECT_DISCONNECTED && !needRecon) {
            XmppSetting.setAutoConnect(this, false);
        } else if (connState == XmppDefine.CONNECT_DISCONNECTED && isAutoConnect()) {
            // Without network the pending alarm is cancelled and no retry is scheduled; a later
            // ACTION_RECONNECT restarts the attempt.
            if (!XmppHelper.isNetworkConnected(XMPPService.this) && mSmackConnection != null) {
                FileLogger.i("当前无网络连接，待网络恢复时重新连接。");
                updateReconnectAlarm(false);
                reTimeout = -1;
            } else if (mSmackConnection != null && needRecon) {
                FileLogger.i("连接失败，将会在" + mReconnectTimeout + "s后重新连接");
                reTimeout = mReconnectTimeout;
                updateReconnectAlarm(true);
                // Next retry in X seconds
                mReconnectTimeout *= 2;
                if (mReconnectTimeout > RECONNECT_MAXIMUM)
                    mReconnectTimeout = RECONNECT_MAXIMUM;
            } else if (needRecon) {
                Intent service = new Intent(this, getClass());
                service.setAction(ACTION_RECONNECT);
                startService(service);
                FileLogger.i("网络正常，连接已关闭,发送重连命令");
            }
        } else if (connState == XmppDefine.CONNECT_ONLINE) {
            // A successful login restarts the backoff from RECONNECT_AFTER.
            mReconnectTimeout = RECONNECT_AFTER;
        }
        return reTimeout;
    }

    /**
     * Broadcasts a received packet's XML with its type and the account's JID.
     */
    public void handleReceivedPacket(int type, String xml) {
        Intent intent = new Intent(XmppDefine.BC_XMPP_PACKET_INFO);
        intent.putExtra(XmppDefine.BC_EXTRA_SHORT_JID, getSettingJid());
        intent.putExtra(XmppDefine.BC_EXTRA_STRING, xml);
        intent.putExtra(XmppDefine.BC_EXTRA_INTEGER, type);
        sendPermissionBroadcast(intent);
    }

    /**
     * The list, the status code and the first-update flag go out unchanged in one roster
     * broadcast.
     */
    public void handleRosterChanged(ArrayList<String> entries, int status, boolean isFirstUpdate) {
        Intent intent = new Intent(XmppDefine.BC_XMPP_ROSTER_INFO);
        intent.putExtra(XmppDefine.BC_EXTRA_SHORT_JID, getSettingJid());
        intent.putStringArrayListExtra(XmppDefine.BC_EXTRA_STRING_LIST, entries);
        intent.putExtra(XmppDefine.BC_EXTRA_INTEGER, status);
        intent.putExtra(EXTRA_BOOLEAN, isFirstUpdate);
        sendPermissionBroadcast(intent);
    }

    /**
     * When the stored setting names a permission, only receivers holding it get the broadcast.
     */
    private void sendPermissionBroadcast(Intent intent) {
        XmppSetting xmppSetting = getSetting();
        if (xmppSetting == null || xmppSetting.getPermission() == null)
            sendBroadcast(intent);
        else
            sendBroadcast(intent, xmppSetting.getPermission());
    }

    /**
     * When already online with no new setting or with the same user, only re-announces the online
     * state; otherwise saves any new setting and starts an async connect with the stored one.
     */
    private void connectSmack(XmppSetting xmppSetting, boolean create) {
        if (xmppSetting == null && isConnected()) {
            handleConnectionState(XmppDefine.CONNECT_ONLINE, null);
        } else if (xmppSetting != null && xmppSetting.isSameUser(getSetting()) && isConnected()) {
            handleConnectionState(XmppDefine.CONNECT_ONLINE, null);

        } else {
            // Saving first makes getSetting below return the new values.
            if (xmppSetting != null) XmppSetting.saveSetting(this, xmppSetting);
            final XmppSetting setting = getSetting();
            // The screen-on receiver follows the setting on every connect, being added or removed
            // as needed.
            if (setting.isListenScreenOn()) {
                registerScreenOn();
            } else {
                unregisterScreenOn();
            }
            // One connection object is created once and reused for every later connect.
            if (mSmackConnection == null) {
                mSmackConnection = new SmackConnection(this, mHandler);
            }
            mSmackConnection.connectAsync(setting, create);
        }
    }

    private void disconnectSmack(boolean clearSettings) {
        if (mSmackConnection != null) {
            mSmackConnection.disconnectAsync();
        }
        // Settings are cleared right after the async disconnect is started.
        if (clearSettings) {
            XmppSetting.clear(this);
        }
    }

    private void registerScreenOn() {
        if (mReceiver == null) {
            mReceiver = new ScreenOnReceiver();
            registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        }
    }

    private void unregisterScreenOn() {
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    /**
     * Reads storage on every call; callers see changes saved by other code at once.
     */
    public XmppSetting getSetting() {
        return XmppSetting.readSetting(this);
    }

    private boolean isAutoConnect() {
        return XmppSetting.isAutoConnect(this);
    }

    /**
     * Only the online state counts; any other state reports not connected.
     */
    private boolean isConnected() {
        return mSmackConnection != null &&
                mSmackConnection.getConnectionState() == XmppDefine.CONNECT_ONLINE;
    }

    /**
     * Uses the same action and operation code as send failures, with the success flag in
     * EXTRA_BOOLEAN.
     */
    private void sendPacketSendStatus(String packetID, boolean success) {
        Intent intent = new Intent(XmppDefine.BC_XMPP_OPERATION_INFO);
        intent.putExtra(XmppDefine.BC_EXTRA_SHORT_JID, getSettingJid());
        intent.putExtra(XmppDefine.BC_EXTRA_INTEGER, XmppDefine.ERROR_OP_SEND_PACKET);
        intent.putExtra(XmppDefine.BC_EXTRA_STRING, packetID);
        intent.putExtra(EXTRA_BOOLEAN, success);
        sendPermissionBroadcast(intent);
    }


    /**
     * Arms or cancels a one-shot ACTION_RECONNECT start of this service; cancel matches the armed
     * alarm because request code, component and action are the same, and extras play no part in
     * matching.
     */
    private void updateReconnectAlarm(boolean add) {
        Intent intent = new Intent(this, getClass());
        intent.setAction(ACTION_RECONNECT);
        // The alarm's reconnect must not reset the backoff.
        intent.putExtra(EXTRA_BOOLEAN, false);
        AlarmManager alm = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
        if (add) {
            PendingIntent pi = PendingIntent.getService(getApplicationContext(), ALARM_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Seconds to milliseconds: a delay of 5 becomes 5000 ms, the cap of 600 becomes 600000
            // ms.
            long time = mReconnectTimeout * 1000;
            FileLogger.i("alarm delay time:" + time);
            alm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, pi);
        } else {
            PendingIntent pi = PendingIntent.getService(getApplicationContext(), ALARM_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            alm.cancel(pi);
        }
    }

    /**
     * A one-shot broadcast one hour from now; it repeats only because handling ACTION_CHECK_ALARM
     * arms it again.
     */
    private void updateCheckAlarm() {
        Intent intent = new Intent(ACTION_CHECK_ALARM);
        AlarmManager alm = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), ALARM_CHECK, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // 60 minutes.
        long time = AlarmManager.INTERVAL_HOUR;
        alm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, pi);
    }

    private String getSettingJid() {
        return getSetting().getJid();
    }

    /**
     * On each screen-on event sends a reconnect command that keeps the current backoff.
     */
    private class ScreenOnReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Intent service = new Intent(context, XMPPService.class);
            service.setAction(ACTION_RECONNECT);
            service.putExtra(EXTRA_BOOLEAN, false);
            context.startService(service);
        }

    }

    /**
     * The IXMPP calls arrive on binder threads; all except getConnectionState are posted to
     * mHandler and return before the work runs.
     */
    private class XmppBinder extends IXMPP.Stub {

        XmppBinder() {
        }

        public void connect(final ParcelWrapper wrapper, final boolean create) throws RemoteException {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // A null wrapper reconnects with the stored setting; wrappers of any type
                    // other than a setting are ignored.
                    if (wrapper == null) {
                        connectSmack(null, false);
                    } else if (wrapper.getType() == ParcelWrapper.TYPE_Setting) {
                        XmppSetting setting = (XmppSetting) wrapper.getParcel();
                        connectSmack(setting, create);
                    }
                }
            });


        }

        public void disconnect(final boolean clearSettings) throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    disconnectSmack(clearSettings);
                }
            });


        }

        /**
         * Answers synchronously on the binder thread, reporting offline when no connection object
         * exists yet.
         */
        public int getConnectionState() throws RemoteException {
            return mSmackConnection != null ?
                    mSmackConnection.getConnectionState() : XmppDefine.CONNECT_OFFLINE;
        }

        public void addRosterItem(final String entryUser, final String entryNickName, final String entryGroups, final String msg) throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Roster calls made before the first connect are dropped without any report.
                    if (mSmackConnection != null) {
                        mSmackConnection.addRosterItem(entryUser, entryNickName, entryGroups, msg);
                    }
                }
            });


        }

        public void addRosterGroup(final String group) throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mSmackConnection != null) {
                        mSmackConnection.addRosterGroup(group);
                    }
                }
            });
        }

        public void renameRosterGroup(final String group, final String newGroup) throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mSmackConnection != null) {
                        mSmackConnection.renameRosterGroup(group, newGroup);
                    }
                }
            });


        }

        public void removeRosterItem(final String user) throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mSmackConnection != null) {
                        mSmackConnection.removeRosterItem(user);
                    }
                }
            });

        }

        public void renameRosterItem(final String entryUser, final String newName) throws RemoteException {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (mSmackConnection != null) {
                        mSmackConnection.renameRosterItem(entryUser, newName);
                    }
                }
            });


        }

        public void moveRosterItemToGroup(final String entryUser, final String entryGroup) throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mSmackConnection != null) {
                        mSmackConnection.moveRosterItemToGroup(entryUser, entryGroup);
                    }
                }
            });


        }

        public void setStatus(final int statusMode, final String statusMessage, final int priority) throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mSmackConnection != null) {
                        mSmackConnection.setStatus(statusMode, statusMessage, priority);
                    }
                    // 同步 statusMode 到配置文件
                    XmppSetting setting = getSetting();
                    if (setting != null) {
                        setting.setStatusMode(statusMode);
                        setting.setStatusMessage(statusMessage);
                        setting.setPriorty(priority);
                        XmppSetting.saveSetting(getBaseContext(), setting);
                    }
                }
            });


        }

        public void sendPacket(final int type, final String packet) throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Note the argument order swap: the service method takes the packet first,
                    // then the type.
                    XMPPService.this.sendPacket(packet, type);
                }
            });

        }
    }

    /**
     * Parses the XML by type and sends it when online; unparseable or unsupported packets are
     * dropped without a report.
     */
    private void sendPacket(String packet, int type) {
        Packet p = parsePacket(packet, type);
        if (p == null) return;
        if (isConnected()) {
            mSmackConnection.sendPacket(p);
        } else {
            // Registering before failing makes handlePacketStatus find the entry and broadcast the
            // failure at once; the posted timeout later finds nothing.
            registerPacketSending(p);
            handleOperationFailed(XmppDefine.ERROR_OP_SEND_PACKET, new SmackException.NotConnectedException(), p.getPacketID());
        }
    }

    /**
     * Only message and presence types parse; any other type gives null.
     */
    private Packet parsePacket(String packet, int type) {
        Packet p = null;
        // Parse the packet according to its type
        if (type == XmppDefine.PACKET_MESSAGE) {
            p = XmppHelper.parseMessage(packet);
        } else if (type == XmppDefine.PACKET_PRESENCE) {
            p = XmppHelper.parsePresence(packet);
        }
        return p;
    }

    /**
     * Delegates on every call to the connection object; null when there is none.
     */
    private MucManager createMuc() {
        return mSmackConnection != null ? mSmackConnection.createMuc() : null;
    }

    /**
     * Messages containing "conflict" or "not-authorized" stop retries; null or any other message
     * allows them, e.g. "timeout" returns true.
     */
    private boolean isNeedReconnect(String msg) {
        boolean isFatal = false;
        if (msg != null) {
            isFatal = msg.contains("conflict") || msg.contains("not-authorized");
        }
        return !isFatal;
    }

    /**
     * The IROOM calls arrive on binder threads; room commands are posted to mHandler and checked
     * against the online state before use, while createPrivateChat and isPrivateChatAble run on
     * the calling thread.
     */
    private class RoomBinder extends IROOM.Stub implements org.jivesoftware.smack.MessageListener {

        /**
         * Private chats keyed "room-occupant"; synchronized because it is read and written from
         * binder threads and from the handler.
         */
        private Map<String, Chat> mChatMap;

        RoomBinder() {
            mChatMap = Collections.synchronizedMap(new HashMap<String, Chat>());
        }

        private Chat getChat(String key) {
            return mChatMap.get(key);
        }

        public void joinRoom(final String roomJid) throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Room commands made while offline or before a connection exists are dropped
                    // without a report.
                    MucManager muc = createMuc();
                    if (!isConnected() || muc == null) return;
                    muc.joinRoom(roomJid);
                }
            });
        }

        public void leaveRoom(final String roomJid) throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    MucManager muc = createMuc();
                    if (!isConnected() || muc == null) return;
                    muc.leaveRoom(roomJid);
                }
            });

        }


        public void changeRoomSubject(final String roomJid, final String subject) throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    MucManager muc = createMuc();
                    if (!isConnected() || muc == null) return;
                    muc.changeRoomSubject(roomJid, subject);

                }
            });

        }

        public void changeNickInRoom(final String roomJid, final String nickName) throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    MucManager muc = createMuc();
                    if (!isConnected() || muc == null) return;
                    muc.changeNickInRoom(roomJid, nickName);
                }
            });

        }

        public void createRoom(final String jid, final String roomName) throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    MucManager muc = createMuc();
                    if (!isConnected() || muc == null) return;
                    muc.createRoom(jid, roomName);

                }
            });

        }

        public void kickUserFromRoom(final String nick, final String roomJid, final String msg) throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    MucManager muc = createMuc();
                    if (!isConnected() || muc == null) return;
                    muc.kickUserFromRoom(nick, roomJid, msg);
                }
            });

        }

        public void inviteUserToJionRoom(final String userJid, final String roomJid, final String msg) throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    MucManager muc = createMuc();
                    if (!isConnected() || muc == null) return;
                    muc.inviteUserToJionRoom(userJid, roomJid, msg);

                }
            });

        }

        public void banUserFromRoom(final String userJid, final String roomJid, final String msg) throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    MucManager muc = createMuc();
                    if (!isConnected() || muc == null) return;
                    muc.banUserFromRoom(userJid, roomJid, msg);

                }
            });
        }


        public void getRoomMembersAsync(final String roomJid) throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    MucManager muc = createMuc();
                    if (!isConnected() || muc == null) return;
                    muc.getRoomMembers(roomJid);
                }
            });

        }

        @Override
        public boolean isAuthenticated() throws RemoteException {
            // Same test as isConnected: only the online state counts as authenticated.
            return mSmackConnection != null && mSmackConnection.getConnectionState() == XmppDefine.CONNECT_ONLINE;
        }


        public void getRoomOccouptsAsync(final String roomJid) throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    MucManager muc = createMuc();
                    if (!isConnected() || muc == null) return;
                    muc.getRoomOccoupts(roomJid);
                }
            });
        }

        /**
         * Sends only through a chat already made by createPrivateChat; the type must parse to a
         * Message for the cast to hold.
         */
        public void sendPacket(final String key, final String occupant, final int type, final String xml) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // For key "lobby@conf" and occupant "bob" the lookup key is "lobby@conf-bob".
                    String entryKey = String.format(Locale.ENGLISH, "%s-%s", key, occupant);
                    Chat chat = getChat(entryKey);
                    if (chat == null) return;
                    Message p = (Message) parsePacket(xml, type);
                    if (p == null || !isConnected()) return;
                    try {
                        chat.sendMessage(p);
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Looks up the key exactly as given, while createPrivateChat stores composite
         * "key-occupant" keys.
         */
        public boolean isPrivateChatAble(String key) {
            Chat chat = getChat(key);
            return chat != null;
        }

        /**
         * Runs on the calling binder thread and returns the chat's thread ID, reusing an existing
         * chat for the same pair or null when no chat can be made.
         */
        public String createPrivateChat(String key, String occupant) {
            String entryKey = String.format(Locale.ENGLISH, "%s-%s", key, occupant);
            Chat chat = getChat(entryKey);
            if (chat != null) {
                return chat.getThreadID();
            } else {
                MucManager muc = createMuc();
                if (muc == null) return null;
                // A bare nick name becomes the full occupant jid "room/nick"
                if (!occupant.contains("/")) {
                    occupant = key + "/" + occupant;
                }
                chat = muc.createPrivateChat(key, occupant, this);
                if (chat == null) return null; // the room is not joined
                // Stored under the key built from the occupant as passed, so "bob" and
                // "lobby@conf/bob" map to different entries.
                mChatMap.put(entryKey, chat);
                return chat.getThreadID();

            }
        }


        @Override
        public void releasePrivateChat(String key, String occupant) throws RemoteException {
            // The key is built on the calling thread from the same "key-occupant" form
            // createPrivateChat uses.
            final String entryKey = String.format(Locale.ENGLISH, "%s-%s", key, occupant);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Chat chat = getChat(entryKey);
                    if (chat != null) {
                        chat.removeMessageListener(RoomBinder.this);
                        chat.close();
                    }
                }
            });
        }

        @Override
        public void queryRoomsAsync() throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    MucManager muc = createMuc();
                    // Unlike the other room commands this does not check the online state, only
                    // that a connection object exists.
                    if (muc != null) muc.refreshRooms();
                }
            });
        }

        /**
         * Messages from private chats are only logged here.
         */
        public void processMessage(Chat chat, Message msg) {
            FileLogger.e("msg:" + String.valueOf(msg.toXML()));
        }
    }

}
