/*
 * Drives the XMPP client end to end against an XMPP server. Each test connects through the shared
 * xmpp handle and acts either through the library or through a second Smack connection, peer,
 * playing another user. It then waits for the outcome in broadcasts, scheduled alarms or the chat
 * and roster providers. The inner Receiver records every broadcast it gets, and the helpers at the
 * bottom read that record: states() lists connection states in arrival order, and last() gives the
 * newest intent of an action. The peer connection, if a test opened one, is closed after every
 * test.
 */
package com.welvelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.welvelix.context.RoomContext;
import com.welvelix.context.XmppContext;
import com.welvelix.context.XmppDefine;
import com.welvelix.sample.ChatProvider;
import com.welvelix.sample.RosterProvider;
import com.welvelix.sample.SampleArchive;
import com.welvelix.sample.SampleReceiver;
import com.welvelix.service.XMPPService;
import com.welvelix.service.XmppSetting;

/** The jobs of the XMPP library (J77-J83) against prosody, one test a job, then its error paths. */
public class XmppTest extends XmppBase {

	/** A caller's receiver: archives through SampleArchive and keeps what reaches it. */
	class Receiver extends SampleReceiver {
		/**
		 * Every intent the receiver gets, in arrival order. Copy-on-write lists let the test
		 * thread iterate a snapshot while broadcasts are still being added, with no
		 * ConcurrentModificationException.
		 */
		final List<Intent> got = new CopyOnWriteArrayList<>();
		/**
		 * Packets handed to receivedPushPacket. A chat message carrying Jive properties lands here
		 * instead of the chat table.
		 */
		final List<Packet> pushes = new CopyOnWriteArrayList<>();
		/**
		 * Presences handed to receivedPresenceRequest, such as the peer's subscribe request.
		 */
		final List<Presence> requests = new CopyOnWriteArrayList<>();

		@Override
		public void onReceive(Context context, Intent intent) {
			// Recorded before the base class handles the intent, so states() and last() see every
			// broadcast.
			got.add(intent);
			super.onReceive(context, intent);
		}

		@Override
		protected Archive getArchive() {
			return SampleArchive.getInstance();
		}

		@Override
		protected void receivedPresenceRequest(Context context, String accountJid, Presence presence) {
			requests.add(presence);
		}

		@Override
		protected void receivedPushPacket(Context ctx, String accountJid, Packet packet) {
			pushes.add(packet);
		}
	}

	/**
	 * JUnit makes a new test instance for each test, so the recorded lists start empty every time.
	 */
	final Receiver receiver = new Receiver();
	final String user = newUser("a");
	String bob = newUser("b");
	XMPPTCPConnection peer;

	@Before
	public void registerReceiver() {
		// Registered before any test code runs, so the first state broadcasts of a connect are
		// recorded; the first test expects exactly [1, 2].
		register(receiver);
	}

	@After
	public void closePeer() throws Exception {
		// Only tests that opened a peer connection set this field. A second connection, such as
		// phone, is closed by its own test.
		if (peer != null) {
			peer.disconnect();
		}
	}

	@Test
	public void connectsCreatingTheAccountAndBroadcastsItsState() throws Exception {
		assertFalse(xmpp.isServiceConnected()); // connect waits for the binding
		connect();
		// A fresh connect gives exactly two state broadcasts: 1, then 2.
		assertEquals(Arrays.asList(1, 2), states());
		assertEquals(user, last(XmppDefine.BC_XMPP_CONNECTION_INFO).getStringExtra("short_jid"));
		assertTrue(XmppSetting.isAutoConnect(app));
		// the same account again is online at once
		xmpp.connect(account(user, "secret"), false);
		// Connecting an account that is already online adds a single broadcast, already state 2,
		// so the list grows from two entries to three.
		waitUntil(() -> states().size() == 3);
		assertEquals(2, state());
		// With true, disconnect also turns auto-connect off, as the assertion below checks. The
		// network test passes false and still reconnects on later events.
		xmpp.disconnect(true);
		waitUntil(() -> state() == 0 && !xmpp.isXmppConnected());
		assertFalse(XmppSetting.isAutoConnect(app));
	}

	@Test
	public void reconnectsOnNetworkAndBootEvents() throws Exception {
		connect();
		xmpp.disconnect(false);
		waitUntil(() -> state() == 0 && !xmpp.isXmppConnected());
		// the network goes: wait for it
		network(null);
		// No active network gives state 4 with MSG_NOT_NET and a long extra of -1. In the pong
		// timeout case, that extra is the reconnect delay instead.
		waitUntil(() -> state() == 4);
		assertEquals(XmppDefine.MSG_NOT_NET, last(XmppDefine.BC_XMPP_CONNECTION_INFO).getStringExtra("str"));
		assertEquals(-1, last(XmppDefine.BC_XMPP_CONNECTION_INFO).getLongExtra("long", 0));
		// another network comes: reconnect
		network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED));
		// A connected Wi-Fi network plus the connectivity broadcast is enough for the service to
		// reconnect by itself.
		waitUntil(() -> xmpp.isXmppConnected() && state() == 2);
		app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		waitUntil(() -> !xmpp.isXmppConnected() && state() == 0);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld()); // though still bound
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		waitUntil(() -> xmpp.isXmppConnected() && state() == 2);
	}

	@Test
	public void reconnectsOnScreenOnWithASettingFromAnotherProcess() throws Exception {
		// the service's binder as another process reaches it: every call is parcelled
		IBinder local = service.get().onBind(new Intent(app, XMPPService.class));
		// Dropping the in-process context makes initService below bind again, now through the
		// shadow mapping that returns the wrapper binder.
		XmppContext.release();
		// The wrapper forwards each transact to the real binder, so every call crosses as a
		// Parcel, as it would from another process.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, XMPPService.class),
				new ComponentName(app, XMPPService.class), new Binder() {
					@Override
					protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
						return local.transact(code, data, reply, flags);
					}
				});
		xmpp = XmppContext.initService(app);
		XmppSetting setting = account(user, "secret");
		setting.setListenScreenOn(true);
		// The screen-on reconnect below depends on the listen-screen-on flag set above, which
		// reaches the service only through this parcelled connect call.
		xmpp.connect(setting, true);
		waitUntil(() -> xmpp.isXmppConnected() && state() == 2);
		xmpp.disconnect(false);
		waitUntil(() -> state() == 0 && !xmpp.isXmppConnected());
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		waitUntil(() -> xmpp.isXmppConnected() && state() == 2);
	}

	@Test
	public void releaseUnbindsABindStillPending() {
		// Starts a second bind, for the room service, on top of the one initService began; neither
		// is answered in this test.
		xmpp.getRoomContext();
		XmppContext.release(); // neither initService's bind nor the room's is answered yet
		// No bound connection may be left, so release must also unbind the binds that were never
		// answered.
		assertEquals(Collections.emptyList(), shadowOf(app).getBoundServiceConnections());
	}

	@Test
	public void pingsTheServerAndBacksOffWhenNoPongComes() throws Exception {
		connect();
		// the connection thread sets the ping alarm just after it reports the connection
		waitUntil(() -> alarm("android.xmpp.context.PING_ALARM") != null);
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm ping = alarm("android.xmpp.context.PING_ALARM");
		assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, ping.interval);
		alarms.fireAlarm(ping);
		// Firing only queues the alarm's broadcast; idling the main looper delivers it, so the
		// ping goes out.
		shadowOf(Looper.getMainLooper()).idle();
		// the server answers the stream management request: the pong timeout is called off
		waitUntil(() -> alarm("android.xmpp.context.PONG_TIMEOUT_ALARM") == null);
		// no pong in time: reported lost, with a reconnect in 5 s, then in 10 s
		for (long delay : new long[] { 5, 10 }) {
			// The size is taken before each timeout broadcast, so the wait is for a new state
			// entry. Across the two rounds, the reported reconnect delay goes from 5 s to 10 s.
			int before = states().size();
			app.sendBroadcast(new Intent("android.xmpp.context.PONG_TIMEOUT_ALARM"));
			waitUntil(() -> states().size() > before);
			Intent state = last(XmppDefine.BC_XMPP_CONNECTION_INFO);
			assertEquals(4, state.getIntExtra("integer", 0));
			assertEquals(XmppDefine.MSG_TIMEOUT, state.getStringExtra("str"));
			assertEquals(delay, state.getLongExtra("long", 0));
		}
		// After the two timeouts, a reconnect alarm is left scheduled.
		assertNotNull(alarm("com.welvelix.service.reconnect"));
	}

	@Test
	public void reconnectsWhenThePingAlarmFindsTheConnectionLost() throws Exception {
		connect();
		waitUntil(() -> alarm("android.xmpp.context.PING_ALARM") != null);
		// a message past the server's stanza size limit: it closes the stream
		Message big = new Message(bob + "@localhost", Message.Type.chat);
		// The body is 300 * 1024 = 307200 characters, sent straight through sendPacket rather than
		// through the archive.
		big.setBody("x".repeat(300 * 1024));
		xmpp.sendPacket(big);
		// The closed stream shows as state 4; firing the ping alarm is what brings state 2 back.
		waitUntil(() -> state() == 4);
		shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm("android.xmpp.context.PING_ALARM"));
		waitUntil(() -> xmpp.isXmppConnected() && state() == 2);
	}

	@Test
	public void sendsAMessageAndGetsItsReceipt() throws Exception {
		peer = peer(bob);
		// Collects every Message the peer receives. pollResult gives null until one arrives, so
		// the waits below poll it.
		PacketCollector inbox = peer.createPacketCollector(new PacketTypeFilter(Message.class));
		// With auto receipts on, the peer answers each receipt request, which moves the row's read
		// column from 1 to 2.
		DeliveryReceiptManager.getInstanceFor(peer).enableAutoReceipts();
		connect();
		SampleArchive.sendMessage(xmpp, user, bob, 0, "hello");
		waitUntil(() -> inbox.pollResult() instanceof Message);
		// The row is found by its body, and its pid is then used to follow that same row.
		String hello = chat("pid", "message = ?", "hello");
		waitUntil(() -> "2".equals(chat("read", "pid = ?", hello))); // acknowledged
		assertTrue(last(XmppDefine.BC_XMPP_OPERATION_INFO).getBooleanExtra("boolean", false));
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> XmppDefine.BC_XMPP_CHAT_CHANGED.equals(i.getAction())));
		// without a receipt it fails after 90 s
		DeliveryReceiptManager.getInstanceFor(peer).disableAutoReceipts();
		// With receipts off, the message still arrives, but its row stays at read 1 until the
		// receipt wait runs out.
		SampleArchive.sendMessage(xmpp, user, bob, 0, "anyone?");
		waitUntil(() -> inbox.pollResult() instanceof Message);
		String anyone = chat("pid", "message = ?", "anyone?");
		assertEquals("1", chat("read", "pid = ?", anyone));
		// Advances the Robolectric clock by 90 s. This runs the delayed main-looper work that sets
		// read 3 and broadcasts a failed operation.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
		assertEquals("3", chat("read", "pid = ?", anyone));
		assertFalse(last(XmppDefine.BC_XMPP_OPERATION_INFO).getBooleanExtra("boolean", true));
		// offline it is kept as failed
		xmpp.disconnect(false);
		waitUntil(() -> !xmpp.isXmppConnected());
		SampleArchive.sendMessage(xmpp, user, bob, 0, "later");
		// Offline, the row is written as read 3 at once, with no wait.
		assertEquals("3", chat("read", "message = ?", "later"));
		// a packet sent past the archive while offline is reported failed
		Message lost = new Message(bob, Message.Type.chat);
		lost.setBody("lost");
		xmpp.sendPacket(lost);
		// The failure is matched to this packet by the packet id carried in the str extra.
		waitUntil(() -> lost.getPacketID().equals(last(XmppDefine.BC_XMPP_OPERATION_INFO).getStringExtra("str")));
		assertFalse(last(XmppDefine.BC_XMPP_OPERATION_INFO).getBooleanExtra("boolean", true));
	}

	@Test
	public void sendsQueuedMessagesUnderTheirOwnIds() throws Exception {
		peer = peer(bob);
		DeliveryReceiptManager.getInstanceFor(peer).enableAutoReceipts();
		connect();
		long now = System.currentTimeMillis();
		// Two queued rows: one with its own pid, queued-1, and one with a null pid.
		SampleArchive.addChatMessageToDB(app, user, 1, bob, 0, "first", 0, now, "queued-1", 0, 0, null, null);
		SampleArchive.addChatMessageToDB(app, user, 1, bob, 0, "second", 0, now, null, 0, 0, null, null);
		SampleArchive.autoSendMessages(xmpp, user);
		// autoSendMessages keeps a pid the row already has rather than making a new one.
		assertEquals("queued-1", chat("pid", "message = ?", "first"));
		// bob's receipts match both rows
		waitUntil(() -> "2".equals(chat("read", "message = ?", "first")) && "2".equals(chat("read", "message = ?", "second")));
	}

	@Test
	public void receivesAndArchivesMessages() throws Exception {
		peer = peer(bob);
		List<String> receipts = new CopyOnWriteArrayList<>();
		// Collects the ids of receipts the peer gets. A receipt for hi shows the service answered
		// the request that the message carries.
		DeliveryReceiptManager.getInstanceFor(peer).addReceiptReceivedListener((from, to, id) -> receipts.add(id));
		connect();
		Message hi = new Message(user + "@localhost", Message.Type.chat);
		hi.setBody("hi");
		hi.addExtension(new DeliveryReceiptRequest());
		peer.sendPacket(hi);
		// The received message is archived with the account as user, the sender as jid, and
		// from_me 0.
		waitUntil(() -> "hi".equals(chat("message", "user = ? AND jid = ? AND from_me = 0", user, bob)));
		waitUntil(() -> receipts.contains(hi.getPacketID()));
		// a message with properties is a push for the receiver, not a chat
		Message push = new Message(user + "@localhost", Message.Type.chat);
		push.setBody("push");
		// One Jive property is enough to make the message a push: it reaches receiver.pushes and
		// leaves no chat row.
		JivePropertiesManager.addProperty(push, "kind", "alert");
		peer.sendPacket(push);
		waitUntil(() -> receiver.pushes.size() == 1);
		assertNull(chat("message", "message = ?", "push"));
	}

	@Test
	public void acknowledgesAndArchivesTheCarbonOfAReceivedMessage() throws Exception {
		XMPPTCPConnection phone = peer(user); // the same account on another device
		// Collects stanzas sent from the service's own full JID, resource xmpp_context, as the
		// account's other device sees them.
		PacketCollector fromService = phone.createPacketCollector(FromMatchesFilter.createFull(user + "@localhost/xmpp_context"));
		peer = peer(bob);
		List<String> receipts = new CopyOnWriteArrayList<>();
		DeliveryReceiptManager.getInstanceFor(peer).addReceiptReceivedListener((from, to, id) -> receipts.add(id));
		XmppSetting carbons = account(user, "secret");
		// Sync message is on here, and connect is given false, where the connect() helper passes
		// true.
		carbons.setSyncMessage(true);
		xmpp.connect(carbons, false);
		waitUntil(() -> fromService.pollResult() != null); // the presence sent after carbons are asked for
		// Addressed to a resource of the account other than xmpp_context, yet the service must
		// still send the receipt and archive the message.
		Message hi = new Message(user + "@localhost/peer", Message.Type.chat);
		hi.setBody("hi");
		hi.addExtension(new DeliveryReceiptRequest());
		peer.sendPacket(hi);
		waitUntil(() -> receipts.contains(hi.getPacketID()));
		waitUntil(() -> "hi".equals(chat("message", "user = ? AND jid = ? AND from_me = 0", user, bob))); // archived
		// Closed here because closePeer only closes the peer field.
		phone.disconnect();
	}

	@Test
	public void keepsTheRosterAndPresenceInRosterProvider() throws Exception {
		peer = peer(bob); // accepts every subscription request
		connect();
		xmpp.addRosterItem(bob, "Bob", "family", "hello");
		// The roster row takes the alias and group given; status_mode becomes 1 once the peer
		// answers the subscription.
		waitUntil(() -> "Bob".equals(roster("alias")) && "1".equals(roster("status_mode")));
		assertEquals("family", roster("roster_group"));
		xmpp.renameRosterItem(bob, "Robert");
		waitUntil(() -> "Robert".equals(roster("alias")));
		xmpp.moveRosterItemToGroup(bob, "friends");
		waitUntil(() -> "friends".equals(roster("roster_group")));
		Presence ask = new Presence(Presence.Type.subscribe);
		ask.setTo(user + "@localhost");
		// A subscribe from the peer goes to receivedPresenceRequest and is recorded in
		// receiver.requests.
		peer.sendPacket(ask);
		waitUntil(() -> receiver.requests.stream()
				.anyMatch(p -> p.getType() == Presence.Type.subscribe && p.getFrom().startsWith(bob + "@")));
		xmpp.removeRosterItem(bob);
		// Removing the contact deletes its roster row, so the query finds nothing and gives null.
		waitUntil(() -> roster("jid") == null);
		xmpp.renameRosterGroup("nobody", "friends"); // no such group: nothing to rename
		// a failed roster operation comes back with its code
		xmpp.moveRosterItemToGroup("nobody", "friends");
		waitUntil(() -> last(XmppDefine.BC_XMPP_OPERATION_INFO) != null);
		Intent op = last(XmppDefine.BC_XMPP_OPERATION_INFO);
		assertEquals(XmppDefine.ERROR_OP_MOVE_JID, op.getIntExtra("integer", 0));
		// The failure carries the jid completed with the server domain (nobody becomes
		// nobody@localhost), then the target group.
		assertEquals(Arrays.asList("nobody@localhost", "friends"), op.getStringArrayListExtra("string_list"));
	}

	@Test
	public void createsAndRunsARoom() throws Exception {
		peer = peer(bob);
		List<String> invitations = new CopyOnWriteArrayList<>();
		MultiUserChat.addInvitationListener(peer, (conn, room, inviter, reason, password, message) -> invitations.add(room));
		connect();
		RoomContext rooms = xmpp.getRoomContext();
		String name = newUser("room");
		// Rooms live on the conference.localhost service, while createRoom takes only the local
		// name.
		String room = name + "@conference.localhost";
		rooms.createRoom(name, user);
		// roomInfo turns the error for a room that does not exist yet into false, so this waits
		// until the room is created.
		waitUntil(() -> roomInfo(room));
		assertTrue(MultiUserChat.getRoomInfo(peer, room).isPersistent());
		rooms.joinRoom(room);
		rooms.inviteUserToJionRoom(bob + "@localhost", room, "come in");
		waitUntil(() -> invitations.contains(room));
		MultiUserChat chat = new MultiUserChat(peer, room);
		// The peer joins under the nickname bob, which kickUserFromRoom then uses.
		chat.join(bob);
		rooms.changeRoomSubject(room, "Plans");
		waitUntil(() -> "Plans".equals(chat.getSubject()));
		rooms.kickUserFromRoom(bob, room, "bye");
		waitUntil(() -> !chat.isJoined());
		assertNull(rooms.createPrivateChat(name + "x@conference.localhost", bob)); // a room not joined
		// after a switch of account, rooms go through the new account's connection
		String carol = newUser("c");
		// Switches to another account; the same RoomContext object must now create rooms for that
		// account.
		xmpp.connect(account(carol, "secret"), true);
		// Both short_jid and state are checked, since a state 2 from the old account may already
		// be the last entry.
		waitUntil(() -> carol.equals(last(XmppDefine.BC_XMPP_CONNECTION_INFO).getStringExtra("short_jid")) && state() == 2);
		rooms.createRoom(name + "c", carol);
		waitUntil(() -> roomInfo(name + "c@conference.localhost"));
	}

	@Test
	public void wrongPasswordStopsTheAutoConnectAndAPermissionIsNeeded() throws Exception {
		connect();
		xmpp.disconnect(false);
		waitUntil(() -> state() == 0);
		// A wrong password ends in state 4 with a not-authorized text, and it clears auto-connect.
		xmpp.connect(account(user, "wrong"), false);
		waitUntil(() -> state() == 4);
		assertTrue(last(XmppDefine.BC_XMPP_CONNECTION_INFO).getStringExtra("str").contains("not-authorized"));
		assertFalse(XmppSetting.isAutoConnect(app));
		// no server
		XmppSetting nowhere = account(user, "secret");
		// Port 5299 reaches no server here, so the connect fails with ConnectionException in the
		// str extra.
		nowhere.setPort(5299);
		xmpp.connect(nowhere, false);
		waitUntil(() -> "ConnectionException".equals(last(XmppDefine.BC_XMPP_CONNECTION_INFO).getStringExtra("str")));
		XmppSetting noPermission = account(user, "secret");
		// An empty permission is refused by connect itself, which throws at once instead of
		// broadcasting a state.
		noPermission.setPermission("");
		try {
			xmpp.connect(noPermission, false);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("You must set a permission in xmpp setting", e.getMessage());
		}
	}

	/**
	 * Connects the test's account with true and returns only once it is connected and the last
	 * state broadcast is 2.
	 */
	void connect() throws Exception {
		xmpp.connect(account(user, "secret"), true);
		waitUntil(() -> xmpp.isXmppConnected() && state() == 2);
	}

	/**
	 * Connection states in arrival order, taken from the integer extra of each connection-info
	 * broadcast; a missing extra gives -1.
	 */
	List<Integer> states() {
		List<Integer> states = new ArrayList<>();
		for (Intent i : receiver.got) {
			if (XmppDefine.BC_XMPP_CONNECTION_INFO.equals(i.getAction())) {
				states.add(i.getIntExtra("integer", -1));
			}
		}
		return states;
	}

	int state() {
		List<Integer> states = states();
		// Returns -1 when no state has come yet, so a wait for a real state keeps waiting.
		return states.isEmpty() ? -1 : states.get(states.size() - 1);
	}

	/**
	 * The newest recorded intent with the action, or null if none came; callers reading extras
	 * first wait for one.
	 */
	Intent last(String action) {
		Intent last = null;
		for (Intent i : receiver.got) {
			if (action.equals(i.getAction())) {
				last = i;
			}
		}
		return last;
	}

	void network(NetworkInfo info) {
		// Sets what the shadow ConnectivityManager reports as the active network (null for none),
		// then broadcasts the change so the service reads it.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * The first scheduled alarm whose PendingIntent holds an intent with this action, or null.
	 * Tests poll it to wait for an alarm to be set or called off.
	 */
	ShadowAlarmManager.ScheduledAlarm alarm(String action) {
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
				return a;
			}
		}
		return null;
	}

	String chat(String column, String where, String... args) {
		return query(ChatProvider.CONTENT_URI, column, where, args);
	}

	String roster(String column) {
		// The roster row of the test's account for bob only.
		return query(RosterProvider.CONTENT_URI, column, "user = ? AND jid = ?", user, bob);
	}

	String query(Uri uri, String column, String where, String... args) {
		// Only the first row's column is read; no match gives null, and try-with-resources closes
		// the cursor.
		try (Cursor c = app.getContentResolver().query(uri, new String[] { column }, where, args, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/**
	 * Any exception, such as the error for a room that does not exist yet, counts as false so
	 * waitUntil can poll this.
	 */
	boolean roomInfo(String room) {
		try {
			return MultiUserChat.getRoomInfo(peer, room) != null;
		} catch (Exception e) {
			return false;
		}
	}
}
