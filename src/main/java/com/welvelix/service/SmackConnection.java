/*
 * Runs one XMPP client session for an Android service: logging in on a background thread, tearing
 * it down, roster and presence edits, sending packets with delivery receipts, and a keepalive
 * ping. connectAsync and disconnectAsync serialize on a static mutex, and a LoginThread builds,
 * connects and logs in a connection while a Handler-posted timeout aborts attempts that run too
 * long. Once onXmppAuthenticated runs, it sends presence, registers packet listeners and starts a
 * repeating ping alarm. Each ping arms a pong-timeout alarm, which any incoming IQ or
 * stream-management ack cancels. Every state change is stored in mState and reported to the
 * service on the handler's thread.
 */
package com.welvelix.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.welvelix.context.XmppDefine;
import com.welvelix.util.FileLogger;
import com.welvelix.util.PRNGFixes;
import com.welvelix.util.SSLTrustManager;
import com.welvelix.util.XmppHelper;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import javax.net.ssl.SSLContext;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.carbons.CarbonManager;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;

public class SmackConnection implements SSLTrustManager.OnTrustListener, ReceiptReceivedListener {
	/**
	 * Broadcast actions fired by the two alarms; registerReceivers builds its IntentFilters from
	 * these exact strings.
	 */
	private static final String PING_ALARM = "android.xmpp.context.PING_ALARM";
	private static final String PONG_TIMEOUT_ALARM = "android.xmpp.context.PONG_TIMEOUT_ALARM";
	/**
	 * Static, so connect and disconnect requests from every instance in the process serialize on
	 * this one lock.
	 */
	private static final Object mConnectingThreadMutex = new Object();
	private XmppSetting mSetting;
	/**
	 * Last state set by this class; getConnectionState may rewrite it from the live connection.
	 */
	private int mState = XmppDefine.CONNECT_OFFLINE; // 标识状态
	private Handler mHandler; // 主线程Handler
	private Runnable mTimeoutCallback; // 连接超时回调
	private PacketListener mPresenceListener; // 好友状态监听
	private RosterListener mRosterListener; // 好友监听
	private MessageListener mMessageListener; // 消息监听器
	private XMPPService mService; // 服务
	private Intent mPingAlarmIntent = new Intent(PING_ALARM); // 发PING 指令的Intent
	private PendingIntent mPingAlarmPendIntent; // 发PING 指令的PendingIntent
	private Intent mPongTimeoutAlarmIntent = new Intent(PONG_TIMEOUT_ALARM); // 发PING超时广播的Intent
	private PendingIntent mPongTimeoutAlarmPendIntent; // 发PING超时的广播PendingIntent
	private PacketListener mPongListener; // 监听服务器返回的PONG数据包
	private ConnectionListener mConnectionListener; // XMPP连接过程监听器
	private LoginThread mConnectingThread; // 用于连接XMPP的线程
	private MucManager mMucManager;
	/**
	 * Replaced by initXMPPConnection whenever a login thread needs a fresh connection.
	 */
	ExtXmppConnection mXMPPConnection; // XMPPconnection
	/**
	 * Non-null while a ping awaits its answer: sendServerPing skips new pings while it is set, and
	 * gotServerPong clears it.
	 */
	private String mPingID; // 标识ping的返回ID，其实是服务器返回的PONG的包ID
	private long mPingTimestamp; // 每次发送ping日志(PING服务器的时间)
	private PongTimeoutAlarmReceiver mPongTimeoutAlarmReceiver = new PongTimeoutAlarmReceiver(); // 发送ping超时广播接收器
	private BroadcastReceiver mPingAlarmReceiver = new PingAlarmReceiver(); // 发送异步ping监听

	/**
	 * Receivers are registered here at construction, so unregisterReceivers pairs with the end of
	 * this object's use.
	 */
	public SmackConnection(XMPPService service, Handler handler) {
		mService = service;
		mHandler = handler;
		mTimeoutCallback = new TimeoutCallback();
		mConnectionListener = new ConnectionListener(service, this);
		// A JVM-wide property, so it applies to every Smack connection in the process, not just
		// this one.
		System.setProperty("smack.debugEnabled", "true");
		registerReceivers();
	}

	/**
	 * changeSetting is true when there was no previous setting or isSameUser reports a different
	 * user. With no login thread running it connects at once; with one running and a new user it
	 * disconnects first and reconnects afterwards; with one running for the same user the request
	 * is dropped and the running attempt goes on.
	 */
	public void connectAsync(XmppSetting xmppSetting, boolean createAccount) {
		FileLogger.e("Connecting:" + (mConnectingThread != null) + ",isConnected:" + isAuthenticated());
		synchronized (mConnectingThreadMutex) {
			final boolean changeSetting = mSetting == null || !mSetting.isSameUser(xmppSetting);
			if (mConnectingThread == null) {
				connectInternal(xmppSetting, createAccount, changeSetting);
			} else if (changeSetting) {
				// The restart runs inline when no connection exists, otherwise later via mHandler
				// after shutdown, when the mutex is no longer held.
				disconnectInternal(new Runnable() {
					@Override
					public void run() {
						connectInternal(xmppSetting, createAccount, changeSetting);
					}
				});
			}
		}
	}

	public void disconnectAsync() {
		synchronized (mConnectingThreadMutex) {
			disconnectInternal(null);
			FileLogger.e("DisconnectAfter isConnected:" + isAuthenticated());
			// OFFLINE is reported right away, while the connection may still be shutting down on
			// the background thread started by disconnectInternal.
			updateConnectionState(XmppDefine.CONNECT_OFFLINE, null);
		}
	}

	/**
	 * A null setting keeps the previous mSetting, so mSetting must already be set in that case
	 * because the timeout reads it. The timeout is armed before the thread starts so it covers the
	 * whole attempt, and changeSetting becomes the thread's isNeedInitCon, forcing a new
	 * connection.
	 */
	private void connectInternal(XmppSetting xmppSetting, boolean createAccount, boolean changeSetting) {
		mState = XmppDefine.CONNECT_CONNECTING;
		FileLogger.e("Setting:" + xmppSetting + "," + changeSetting);
		if (xmppSetting != null) {
			mSetting = xmppSetting;
		}
		registerConnectTimeoutCallback();
		mConnectingThread = new LoginThread(changeSetting, createAccount);
		mConnectingThread.start();
	}

	/**
	 * Order matters: the timeout is cancelled and the connection listener detached first, so the
	 * coming shutdown is not reported as a failure; then listeners and alarms go, the login thread
	 * is stopped, and the connection is shut down last.
	 */
	private void disconnectInternal(final Runnable runnable) {

		unregisterConnectTimeoutCallback();
		if (mXMPPConnection != null && mConnectionListener != null) {
			mXMPPConnection.removeConnectionListener(mConnectionListener);
		}
		unregisterListeners();
		if (mConnectingThread != null) {
			// Clearing isUse makes LoginThread.run skip its remaining steps even if the interrupt
			// does not break a blocking call.
			mConnectingThread.isUse = false;
			try {
				mConnectingThread.interrupt();
				// join blocks the caller, which still holds the mutex, until the login thread
				// returns.
				mConnectingThread.join();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (mXMPPConnection != null) {
			// quickShutdown always runs off the caller's thread; the full shutdown and the posted
			// runnable follow only when a reconnect is queued.
			new Thread() {
				@Override
				public void run() {
					if (mXMPPConnection != null) {
						mXMPPConnection.quickShutdown();
					}
					if (runnable != null) {
						if (mXMPPConnection != null) {
							mXMPPConnection.shutdown();
						}
						mHandler.post(runnable);
					}
				}
			}.start();
		} else if (runnable != null) {
			// With no connection there is nothing to shut down, so the reconnect runs at once on
			// the current thread.
			runnable.run();
		}
	}

	/**
	 * Derived from the live connection: authenticated gives ONLINE; a stored ONLINE that is no
	 * longer authenticated becomes DISCONNECTED; any other stored state, such as CONNECTING, is
	 * returned unchanged.
	 */
	public int getConnectionState() {
		if (isAuthenticated()) {
			mState = XmppDefine.CONNECT_ONLINE;
		} else if (mState == XmppDefine.CONNECT_ONLINE) {
			mState = XmppDefine.CONNECT_DISCONNECTED;
		}
		return mState;
	}

	/**
	 * The user is expanded to a full jid through XmppHelper and placed in exactly one group; any
	 * failure is handed to the service with the original arguments.
	 */
	public void addRosterItem(final String user, final String alias, final String group, final String msg) {
		String jid = XmppHelper.getUserAtHost(user, mXMPPConnection);
		try {
			mXMPPConnection.createEntry(jid, alias, new String[] { group }, msg);
		} catch (Exception e) {
			mService.handleOperationFailed(XmppDefine.ERROR_OP_ADD_JID, e, jid, alias, group, msg);
		}

	}

	public void addRosterGroup(String group) {
		// Checks the connection before use and reports a NotConnectedException to the service
		// instead of throwing.
		if (mXMPPConnection == null || !mXMPPConnection.isAuthenticated()) {
			mService.handleOperationFailed(XmppDefine.ERROR_OP_ADD_GROUP, new SmackException.NotConnectedException(), group);
		} else {
			Roster roster = mXMPPConnection.getRoster();
			roster.createGroup(group);
		}

	}

	public void renameRosterGroup(String group, String newGroup) {
		RosterGroup groupToRename = mXMPPConnection.getRoster().getGroup(group);
		// Renaming a group that does not exist is silently ignored.
		if (groupToRename == null) {
			return; // no such group
		}
		try {
			groupToRename.setName(newGroup);
		} catch (SmackException.NotConnectedException e) {
			mService.handleOperationFailed(XmppDefine.ERROR_OP_RENAME_GROUP, e, group);
		}
	}

	public void removeRosterItem(final String user) {
		String jid = XmppHelper.getUserAtHost(user, mXMPPConnection);
		Roster roster = mXMPPConnection.getRoster();
		RosterEntry rosterEntry = roster.getEntry(jid);
		// An unknown jid does nothing. The unsubscribed presence is sent before removal, so if
		// sending throws, the entry stays in the roster.
		if (rosterEntry != null) {
			Presence unsub = new Presence(Presence.Type.unsubscribed);
			unsub.setTo(rosterEntry.getUser());
			try {
				mXMPPConnection.sendPacket(unsub);
				roster.removeEntry(rosterEntry);
			} catch (Exception e) {
				mService.handleOperationFailed(XmppDefine.ERROR_OP_DEL_JID, e, jid);
			}
		}
	}

	public void renameRosterItem(final String user, final String newName) {
		String jid = XmppHelper.getUserAtHost(user, mXMPPConnection);
		Roster roster = mXMPPConnection.getRoster();
		RosterEntry rosterEntry = roster.getEntry(jid);
		// An empty new name or an unknown jid leaves the entry untouched.
		if (newName.length() > 0 && rosterEntry != null) {
			try {
				mXMPPConnection.updateEntry(rosterEntry, newName, null);
			} catch (SmackException.NotConnectedException e) {
				mService.handleOperationFailed(XmppDefine.ERROR_OP_RENAME_JID, e, jid, newName);
			}
		}
	}

	/**
	 * getRosterGroup creates the target group if it is missing. The entry is then taken out of
	 * every current group and, unless the target name is empty, put into the target by
	 * updateEntry. An unknown jid leaves rosterEntry null, and the resulting exception is reported
	 * as a move failure.
	 */
	public void moveRosterItemToGroup(final String user, final String group) {
		String jid = XmppHelper.getUserAtHost(user, mXMPPConnection);
		RosterGroup rosterGroup = getRosterGroup(group);
		Roster roster = mXMPPConnection.getRoster();
		RosterEntry rosterEntry = roster.getEntry(jid);
		try {
			Collection<RosterGroup> oldGroups = rosterEntry.getGroups();
			for (RosterGroup g : oldGroups) {
				g.removeEntry(rosterEntry);
			}
			if (group.length() != 0) { // empty means no group
				mXMPPConnection.updateEntry(rosterEntry, rosterEntry.getName(), group);
			}
		} catch (Exception e) {
			mService.handleOperationFailed(XmppDefine.ERROR_OP_MOVE_JID, e, jid, group);
		}
	}

	/**
	 * 更改登录者的在线状态等信息
	 * 
	 * @param mode
	 *            0:聊天中,1:空闲,2:离开,3:闲置,4:忙碌,5:离线
	 * @param msg
	 * @param priority
	 */
	public void setStatus(int mode, String msg, int priority) {
		// Does nothing when not logged in, so statuses set before login only take effect through
		// setStatusFromConfig afterwards.
		if (mXMPPConnection == null || !mXMPPConnection.isAuthenticated()) {
			return;
		}
		try {
			// Message carbons are switched on or off with every status update, following the
			// current setting.
			CarbonManager.getInstanceFor(mXMPPConnection).sendCarbonsEnabled(mSetting.isSyncMessage());
			Presence packet = new Presence(Presence.Type.available); // 默认为available
			// STATUS_OFFLINE sends an unavailable presence. Other modes index Presence.Mode in
			// declaration order, so mode 2 picks its third constant, and a mode past the end falls
			// back to available. A negative mode throws inside the try and is reported as a
			// failure.
			if (mode == XmppDefine.STATUS_OFFLINE) {
				packet.setType(Presence.Type.unavailable);
			} else if (mode < Presence.Mode.values().length) {
				packet.setMode(Presence.Mode.values()[mode]);
			} else {
				packet.setMode(Presence.Mode.available);
			}
			packet.setStatus(msg);
			packet.setPriority(priority);
			mXMPPConnection.sendPacket(packet);
		} catch (Exception e) {
			mService.handleOperationFailed(XmppDefine.ERROR_OP_SET_STATUS, e);
		}
	}

	public void setStatusFromConfig() {
		if (mSetting != null) {
			setStatus(mSetting.getStatusMode(), mSetting.getStatusMessage(), mSetting.getPriorty());
		}
	}

	/**
	 * 发包, 内部在线调用 设置包到那里和自己的显示名称
	 * 
	 * @param pres
	 */
	public void sendPacket(Packet pres) {
		// Packets without a recipient are dropped silently. A recipient ending in ROOM_SUFFIX gets
		// the server's service name appended; any other is expanded to user@host.
		if (pres.getTo() != null) {
			if (pres.getTo().endsWith(XmppDefine.ROOM_SUFFIX)) {
				pres.setTo(pres.getTo() + mXMPPConnection.getServiceName());
			} else {
				pres.setTo(XmppHelper.getUserAtHost(pres.getTo(), mXMPPConnection));
			}
			// Every sent packet asks for a delivery receipt and carries the logged-in user as
			// sender, and it is registered with the service before sending, so its id is already
			// known when onReceiptReceived reports it.
			pres.addExtension(new DeliveryReceiptRequest());
			pres.setFrom(mXMPPConnection.getUser());
			try {
				mService.registerPacketSending(pres);
				mXMPPConnection.sendPacket(pres);
				FileLogger.i("sendPacket:" + pres);
			} catch (SmackException.NotConnectedException e) {
				mService.handleOperationFailed(XmppDefine.ERROR_OP_SEND_PACKET, e, pres.getPacketID());
			}
		}
	}

	/**
	 * Built lazily and cached for the current connection; initXMPPConnection drops the cached one.
	 */
	public MucManager createMuc() {
		if (mMucManager == null) {
			mMucManager = new MucManager(mXMPPConnection, mService);
		}
		return mMucManager;
	}

	public boolean isAuthenticated() {
		return mXMPPConnection != null && mXMPPConnection.isConnected() && mXMPPConnection.isAuthenticated();
	}

	public void registerReceivers() {
		mService.registerReceiver(mPingAlarmReceiver, new IntentFilter(PING_ALARM));
		mService.registerReceiver(mPongTimeoutAlarmReceiver, new IntentFilter(PONG_TIMEOUT_ALARM));
	}

	public void unregisterReceivers() {
		mService.unregisterReceiver(mPingAlarmReceiver);
		mService.unregisterReceiver(mPongTimeoutAlarmReceiver);
	}

	/**
	 * With stream management, the requested ack number serves as the ping id, and the ack listener
	 * calls back with the handled count. Otherwise an IQ ping goes to the host address and its
	 * packet id is kept. Either way a pong-timeout alarm is armed.
	 */
	public void sendServerPing() {
		if (mXMPPConnection != null && mXMPPConnection.isAuthenticated()) {
			if (mPingID != null) {
				FileLogger.i("Ping: requested, but still waiting for " + mPingID);
				return; // a ping is still on its way
			}
			mPingTimestamp = System.currentTimeMillis();
			if (mXMPPConnection.isSmEnabled()) {
				FileLogger.i("Ping: sending SM request");
				mPingID = "" + mXMPPConnection.requestAck();
			} else {
				Ping ping = new Ping();
				ping.setType(IQ.Type.GET);
				ping.setTo(mSetting.getHostAddress());
				mPingID = ping.getPacketID();
				FileLogger.i("Ping: sending ping " + mPingID);
				try {
					mXMPPConnection.sendPacket(ping);
				} catch (SmackException.NotConnectedException e) {
					FileLogger.e("SendServerPing failed because failed");

				}
			}
			((AlarmManager) mService.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis() + 30000 + 3000, mPongTimeoutAlarmPendIntent);
		} else {
			FileLogger.i("Ping: requested, but not connected to server.");
			// autoConnect is cleared when a connection is built and set again on authentication,
			// so a ping reconnects only if the last attempt reached login.
			if (!isAuthenticated() && mSetting.isAutoConnect()) {
				connectAsync(mSetting, false);
			}
		}
	}

	@Override
	public SSLTrustManager.Decision onTrustDecision(String chainMessage, String authType) {
		// Every certificate chain the trust manager asks about is answered with NEVER.
		return SSLTrustManager.Decision.NEVER;
	}

	/**
	 * Sets auto-connect so later pings may reconnect, cancels the connect timeout, reports ONLINE,
	 * sends the configured presence (the connection is built with automatic presence off), then
	 * registers listeners and the ping alarm.
	 */
	void onXmppAuthenticated() {
		mSetting.setAutoConnect(true);
		unregisterConnectTimeoutCallback();
		updateConnectionState(XmppDefine.CONNECT_ONLINE, null);
		setStatusFromConfig();
		registerListeners();
	}

	/**
	 * mState changes at once, but the service hears about it later on the handler's thread.
	 */
	void updateConnectionState(final int state, final String msg) {
		mState = state;
		mHandler.post(new Runnable() {
			public void run() {
				mService.handleConnectionState(state, msg);
			}
		});
	}

	/**
	 * The message comes from the innermost cause; if that is empty, the outer exception's simple
	 * class name is used instead, so a SmackException wrapping a cause without a message reports
	 * "SmackException".
	 */
	void handleConnectException(Throwable e) {
		Throwable root = e;
		while (root.getCause() != null) {
			root = root.getCause();
		}
		String msg = root.getLocalizedMessage();
		if (XmppHelper.isEmpty(msg)) {
			msg = e.getClass().getSimpleName();
		}

		updateConnectionState(XmppDefine.CONNECT_DISCONNECTED, msg);
	}

	private synchronized void initXMPPConnection() {
		FileLogger.i("IP:" + mSetting.getHostAddress() + ",Port:" + mSetting.getPort() + ",Name:" + mSetting.getHostName());
		ConnectionConfiguration config;
		// A non-empty host address means connecting to that address and port while using the host
		// name as service name; otherwise only the host name is given and the library resolves it.
		if (mSetting.getHostAddress().length() > 0) {
			config = new ConnectionConfiguration(mSetting.getHostAddress(), mSetting.getPort(), mSetting.getHostName());
		} else {
			config = new ConnectionConfiguration(mSetting.getHostName());
		}
		// Smack's own reconnection and initial presence are off: reconnects go through
		// sendServerPing, and presence is sent by setStatusFromConfig after login.
		config.setReconnectionAllowed(false);
		config.setSendPresence(false);
		config.setCompressionEnabled(false);
		config.setDebuggerEnabled(true);

		if (mService.getSetting().isSSL()) {
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		}
		try {
			// Applied before the SecureRandom used to initialize the SSL context is created.
			PRNGFixes.apply();
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, SSLTrustManager.getInstanceList(mService, this), new SecureRandom());
			config.setCustomSSLContext(sc);
		} catch (GeneralSecurityException e) {
			FileLogger.e("initialize MemorizingTrustManager: ", e);
		}
		mXMPPConnection = new ExtXmppConnection(config);
		mMucManager = null; // createMuc builds the next one on this connection
		// Stream-management acks are routed to gotServerPong with the handled count as id,
		// matching the number returned by requestAck in sendServerPing.
		mXMPPConnection.addAckReceivedListener(new ExtXmppConnection.AckReceivedListener() {
			@Override
			public void ackReceived(long handled, long total) {

				gotServerPong(handled + "");
			}
		});
		mSetting.setAutoConnect(false);
		mXMPPConnection.initServiceDiscovery(mService, SmackConnection.this);
	}

	/**
	 * Any pending timeout is removed first, so only one is ever queued; the setting is in seconds,
	 * so 20 becomes 20000 ms.
	 */
	private void registerConnectTimeoutCallback() {
		unregisterConnectTimeoutCallback();
		mHandler.postDelayed(mTimeoutCallback, mSetting.getConnectTimeout() * 1000);
	}

	private void unregisterConnectTimeoutCallback() {
		mHandler.removeCallbacks(mTimeoutCallback);
	}

	private RosterGroup getRosterGroup(String groupName) {
		RosterGroup rosterGroup = mXMPPConnection.getRoster().getGroup(groupName);
		// An empty name never creates a group and returns whatever getGroup gives for it.
		if (groupName.length() > 0 && rosterGroup == null) {
			rosterGroup = mXMPPConnection.getRoster().createGroup(groupName);
		}
		return rosterGroup;
	}

	private void registerRosterListener() {
		Roster roster = mXMPPConnection.getRoster();
		// Manual mode keeps subscription requests from being answered automatically; they reach
		// the presence listener instead.
		roster.setSubscriptionMode(Roster.SubscriptionMode.manual);

		// One listener object is kept across connections: it is detached and reset to the new
		// connection instead of being recreated.
		if (mRosterListener != null) {
			roster.removeRosterListener(mRosterListener);
			mRosterListener.reset(mXMPPConnection);
		} else {
			mRosterListener = new RosterListener(mService, mXMPPConnection);
		}
		roster.addRosterListener(mRosterListener);

	}

	/**
	 * Latency is measured from the last ping, e.g. a ping at 1000 ms and an IQ at 1450 ms give
	 * 0.450s. Only a matching id is logged as exact, since any IQ reaches this method. Every call
	 * clears the pending ping and cancels the timeout alarm.
	 */
	private void gotServerPong(String pongID) {
		long latency = System.currentTimeMillis() - mPingTimestamp;
		if (pongID != null && pongID.equals(mPingID)) {
			FileLogger.i(String.format(Locale.CHINESE, "Ping: server latency %1.3fs", latency / 1000.));
		} else {
			FileLogger.i(String.format(Locale.CHINESE, "Ping: server latency %1.3fs (estimated)", latency / 1000.));
		}
		mPingID = null;
		((AlarmManager) mService.getSystemService(Context.ALARM_SERVICE)).cancel(mPongTimeoutAlarmPendIntent);
	}

	/**
	 * Each listener is removed before it is added again, so repeated logins never register
	 * duplicates.
	 */
	private void registerListeners() {
		if (mMessageListener != null) {
			mXMPPConnection.removePacketListener(mMessageListener);
		} else {
			mMessageListener = new MessageListener(mService, SmackConnection.this);
		}
		PacketTypeFilter filter = new PacketTypeFilter(Message.class);
		mXMPPConnection.addPacketListener(mMessageListener, filter);

		if (mPresenceListener != null) {
			mXMPPConnection.removePacketListener(mPresenceListener);
		} else {
			mPresenceListener = new PacketListener() {
				@Override
				public void processPacket(Packet packet) {
					if (packet instanceof Presence) {
						Presence p = (Presence) packet;
						// Available and unavailable presences are skipped here; only
						// subscription-type presences are passed on.
						if (p.getType() == Presence.Type.available || p.getType() == Presence.Type.unavailable) {
							return;
						}
						XmppHelper.checkSystemJid(packet, mXMPPConnection);
						// 当其他客户端取消订阅该用户时
						if (p.getType() == Presence.Type.unsubscribe) {
							ArrayList<String> list = new ArrayList<String>();
							list.add(packet.getFrom());
							mService.handleRosterChanged(list, XmppDefine.ROSTER_ENTRY_DELETED, false);
						}
						mService.handleReceivedPacket(XmppDefine.PACKET_PRESENCE, packet.toXML().toString());
					}
				}
			};
		}

		mXMPPConnection.addPacketListener(mPresenceListener, new PacketTypeFilter(Presence.class));

		// Clears a ping id left from an earlier session, which would otherwise block every later
		// ping.
		mPingID = null;
		if (mPongListener != null) {
			mXMPPConnection.removePacketListener(mPongListener);
		}
		mPongListener = new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				if (packet != null) {
					gotServerPong(packet.getPacketID());
				}
			}
		};
		mXMPPConnection.addPacketListener(mPongListener, new PacketTypeFilter(IQ.class));
		// Request code 0 with the same Intent yields the same PendingIntent each time, so cancel
		// in unregisterListeners and gotServerPong matches the alarms set here.
		mPingAlarmPendIntent = PendingIntent.getBroadcast(mService.getApplicationContext(), 0, mPingAlarmIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mPongTimeoutAlarmPendIntent = PendingIntent.getBroadcast(mService.getApplicationContext(), 0, mPongTimeoutAlarmIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		((AlarmManager) mService.getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
				+ AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, mPingAlarmPendIntent);

	}

	/**
	 * Roster, message and presence listener removal is wrapped in a try whose exceptions are only
	 * printed; alarms are cancelled whether or not a connection exists.
	 */
	private void unregisterListeners() {
		if (mXMPPConnection != null) {
			try {
				if (mRosterListener != null) {
					mXMPPConnection.getRoster().removeRosterListener(mRosterListener);
				}
				if (mMessageListener != null) {
					mXMPPConnection.removePacketListener(mMessageListener);
				}
				if (mPresenceListener != null) {
					mXMPPConnection.removePacketListener(mPresenceListener);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		if (mXMPPConnection != null && mPongListener != null) {
			mXMPPConnection.removePacketListener(mPongListener);
		}
		AlarmManager am = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
		if (mPingAlarmPendIntent != null) {
			am.cancel(mPingAlarmPendIntent);
		}
		if (mPongTimeoutAlarmPendIntent != null) {
			am.cancel(mPongTimeoutAlarmPendIntent);
		}

	}

	/**
	 * isNeedInitCon forces a fresh connection; isUse is volatile because other threads clear it to
	 * stop the thread between steps.
	 */
	private class LoginThread extends Thread {
		private boolean isNeedInitCon;
		public volatile boolean isUse;
		private boolean createAccount;

		private LoginThread(boolean isNeedInitCon, boolean createAccount) {
			isUse = true;
			this.isNeedInitCon = isNeedInitCon;
			this.createAccount = createAccount;
		}

		@Override
		public void run() {
			updateConnectionState(XmppDefine.CONNECT_CONNECTING, null);
			FileLogger.i("startLoginThread");
			// The old connection is detached and quick-shut before initXMPPConnection replaces it.
			if (mXMPPConnection != null && isNeedInitCon) {
				mXMPPConnection.removeConnectionListener(mConnectionListener);
				mXMPPConnection.quickShutdown();
				FileLogger.i("close old connection");
			}
			// A new connection is built on the first run or after a user change; otherwise the
			// existing one is reused.
			if (mXMPPConnection == null || isNeedInitCon) {
				FileLogger.i("init new connection");
				initXMPPConnection();
				registerRosterListener();
			}
			if (isUse) {
				FileLogger.i("connect");
				mXMPPConnection.addConnectionListener(mConnectionListener);
				try {
					mXMPPConnection.connect();
				} catch (Exception e) {
					handleConnectException(e);
					endLogin();
					return;
				}
			}
			if (isUse) {
				FileLogger.i("after connect:" + mXMPPConnection.isAuthenticated());
				// An already authenticated connection skips account creation and login.
				if (!mXMPPConnection.isAuthenticated()) {
					if (createAccount) {
						FileLogger.i("creating new server account...");
						try {
							// The account is created with the credentials from
							// mService.getSetting(), while the login below uses mSetting.
							AccountManager.getInstance(mXMPPConnection).createAccount(mService.getSetting().getJid(),
									mService.getSetting().getPassword());
						} catch (Exception e) {
							handleConnectException(e);
							endLogin();
							return;
						}
					}

					FileLogger.i("login account...");
					try {
						mXMPPConnection.login(mSetting.getJid(), mSetting.getPassword(), mSetting.getResource());
					} catch (Exception e) {
						handleConnectException(e);
						endLogin();
						return;
					}
				}
			}
			// Success does not report ONLINE here; that comes from onXmppAuthenticated.
			endLogin();
		}

		/**
		 * Clearing mConnectingThread lets the next connectAsync start a new attempt.
		 */
		private void endLogin() {
			unregisterConnectTimeoutCallback();
			mConnectingThread = null;
			isUse = false;
		}
	}

	/**
	 * Posted on mHandler by registerConnectTimeoutCallback and runs once the connect timeout
	 * expires without being cancelled. It detaches the listener, turns off reconnection and
	 * removes listeners and alarms, then stops the login thread, shuts down the connection and
	 * reports DISCONNECTED with MSG_TIMEOUT.
	 */
	private class TimeoutCallback implements Runnable {
		@Override
		public void run() {
			FileLogger.i("Timeout shutdown!");
			mXMPPConnection.removeConnectionListener(mConnectionListener);
			mXMPPConnection.getConfig().setReconnectionAllowed(false);
			unregisterListeners();
			// the login thread may be stuck in a socket call: it is waited for off the main thread
			new Thread() {
				@Override
				public void run() {
					if (mConnectingThread != null) {
						mConnectingThread.isUse = false;
						try {
							mConnectingThread.interrupt();
							mConnectingThread.join();
						} catch (Exception e) {
							e.printStackTrace();
						}
						mConnectingThread = null;
					}
					mXMPPConnection.shutdown();
					updateConnectionState(XmppDefine.CONNECT_DISCONNECTED, XmppDefine.MSG_TIMEOUT);
				}
			}.start();
		}
	}

	/**
	 * Each repeating alarm sends a ping and resends the configured presence.
	 */
	private class PingAlarmReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			sendServerPing();
			setStatusFromConfig(); // 保持状态
		}
	}

	/**
	 * Reports DISCONNECTED without shutting the connection down. mPingID stays set, so
	 * sendServerPing keeps skipping until an IQ or ack reaches gotServerPong.
	 */
	private class PongTimeoutAlarmReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			FileLogger.i("Ping: timeout for " + mPingID);
			updateConnectionState(XmppDefine.CONNECT_DISCONNECTED, XmppDefine.MSG_TIMEOUT);
		}
	}

	@Override
	public void onReceiptReceived(String fromJid, String toJid, String receiptId) {
		FileLogger.i("got delivery receipt for " + receiptId);
		mService.handlePacketStatus(receiptId, true);
	}

}
