/*
 * Drives a full chat between a library-managed account and a plain Smack client, checking the
 * outcome through the ChatProvider rows the receiver writes. The Receiver prints connection
 * states, receipts and received packets, and passes receipts and packets on to SampleReceiver. The
 * test connects alice and waits until she is connected, then sends bob a message and waits until
 * bob's reply and a row with status 2 are both in alice's archive.
 */
package com.welvelix;

import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.junit.Test;

import android.content.Context;
import android.database.Cursor;

import com.welvelix.context.XmppContext;
import com.welvelix.sample.ChatProvider;
import com.welvelix.sample.SampleArchive;
import com.welvelix.sample.SampleReceiver;
import com.welvelix.service.XmppSetting;

/**
 * The README's example (bash stubs/prosody/start && mvn -B -Pxmpp-example test): a caller's
 * receiver, a connection that creates its account, a message to bob, who answers, and what comes
 * back, printed with "example:" before it.
 */
public class XmppExample extends XmppBase {

	/** The caller's receiver of the library's broadcasts. */
	static class Receiver extends SampleReceiver {
		/**
		 * Supplies the archive that the SampleReceiver handlers called through super use.
		 */
		@Override
		protected Archive getArchive() {
			return SampleArchive.getInstance();
		}

		@Override
		protected void receivedConnectionStateInfo(Context ctx, String user, int state, String msg, long delay) {
			System.out.println("example: " + user + " state " + state + (msg == null ? "" : " " + msg));
		}

		@Override
		protected void handlePacketSendStatus(Context ctx, String user, String packetId, boolean success) {
			super.handlePacketSendStatus(ctx, user, packetId, success); // marks it acknowledged
			System.out.println("example: receipt for " + packetId + ": " + success);
		}

		@Override
		protected void handleReceivedPacket(Context ctx, String user, Packet packet) {
			super.handleReceivedPacket(ctx, user, packet); // chat messages go to ChatProvider
			System.out.println("example: received " + packet.toXML());
		}

		/**
		 * Presence requests and push packets are ignored in this example.
		 */
		@Override
		protected void receivedPresenceRequest(Context ctx, String user, Presence presence) {
		}

		@Override
		protected void receivedPushPacket(Context ctx, String user, Packet packet) {
		}
	}

	@Test
	public void chat() throws Exception {
		// bob, on a plain Smack client, answers every message
		String bob = newUser("bob");
		XMPPTCPConnection peer = peer(bob);
		DeliveryReceiptManager.getInstanceFor(peer).enableAutoReceipts();
		// The filter passes every Message, including receipt-only ones with no body; the null-body
		// check stops bob from answering those.
		peer.addPacketListener(packet -> {
			Message message = (Message) packet;
			if (message.getBody() != null) {
				Message reply = new Message(message.getFrom(), Message.Type.chat);
				reply.setBody("Hi, this is bob");
				peer.sendPacket(reply);
			}
		}, new PacketTypeFilter(Message.class));

		// the caller, as in README.md
		String alice = newUser("alice");
		register(new Receiver());
		XmppContext xmpp = XmppContext.initService(app);
		XmppSetting setting = account(alice, "secret");
		xmpp.connect(setting, true);
		// waitUntil pumps the main looper and hands queued service starts to XMPPService, so the
		// connection can finish here.
		waitUntil(xmpp::isXmppConnected);
		SampleArchive.sendMessage(xmpp, alice, bob, 0, "Hello bob");
		// Each archive call runs a fresh query, so both checks see the current rows.
		waitUntil(() -> archive(alice).contains("Hi, this is bob") && archive(alice).contains("status 2"));
		System.out.println("example: the archive (ChatProvider)\n" + archive(alice));
		peer.disconnect();
	}

	/**
	 * Formats one line per ChatProvider row for the user, or returns an empty string if there are
	 * none; a row with from_me 1, message "Hello bob" and read 2 becomes "to <jid>: Hello bob
	 * (status 2)".
	 */
	private String archive(String user) {
		StringBuilder rows = new StringBuilder();
		try (Cursor c = app.getContentResolver().query(ChatProvider.CONTENT_URI,
				new String[] { "from_me", "jid", "message", "read" }, "user = ?", new String[] { user }, null)) {
			while (c.moveToNext()) {
				rows.append(String.format("example:   %s %s: %s (status %d)%n", c.getInt(0) == 1 ? "to" : "from",
						c.getString(1), c.getString(2), c.getInt(3)));
			}
		}
		return rows.toString();
	}
}
