/*
 * Turns roster, send-status and incoming-packet callbacks from the XmppReceiver base into calls on
 * an Archive that the subclass supplies through getArchive. Roster broadcasts carry a status code
 * and a list of serialized entries. Added and updated entries are parsed into RosterUser objects,
 * while deleted ones are passed on as raw strings. Chat messages and send acknowledgements are
 * stored first and then announced with a chat-changed broadcast. Push packets and presences go to
 * the subclass's abstract handlers.
 */
package com.welvelix.sample;

import android.content.Context;
import android.content.Intent;

import com.welvelix.context.XmppDefine;
import com.welvelix.context.XmppReceiver;
import com.welvelix.service.RosterListener;

import java.util.ArrayList;
import java.util.Collection;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

public abstract class SampleReceiver extends XmppReceiver {

	public interface Archive {

		void addRoster(Context context, String accountJid,
				Collection<RosterListener.RosterUser> users, boolean isFirstUpdate);

		boolean isPushPacket(Packet packet);

		void handleChatMessage(Context context, String accountJid,
				Message message);

		void handleAckedMessage(final Context context,
				final String accountJid, final String msgID, final boolean acked);

		void deleteRoster(Context context, String accountJid, Collection<String> users);

		void updateRoster(Context context, String accountJid,
                          Collection<RosterListener.RosterUser> users);
	}

	@Override
	protected void receivedRosterAction(Context context, Intent intent, String accountJid) {
		// Missing extras default to status 0 and isFirstUpdate false. A status that matches none
		// of the three cases falls through the switch, and without an entry list nothing happens,
		// deletions included.
		int status = intent.getIntExtra(XmppDefine.BC_EXTRA_INTEGER, 0);
		boolean isFirstUpdate = intent.getBooleanExtra(XmppDefine.BC_EXTRA_BOOLEAN, false);
		ArrayList<String> entries = intent.getStringArrayListExtra(XmppDefine.BC_EXTRA_STRING_LIST);
		if (entries != null) {
			switch (status) {
			case XmppDefine.ROSTER_ENTRY_ADDED:
			case XmppDefine.ROSTER_ENTRY_UPDATED: {
				ArrayList<RosterListener.RosterUser> users = new ArrayList<RosterListener.RosterUser> ();
				for (String data : entries) {
					// Entries that fromString cannot parse come back null and are dropped, so the
					// archive may get fewer users than were listed, or an empty list.
					RosterListener.RosterUser user = RosterListener.fromString(data);
					if (user != null) {
						users.add(user);
					}
				}
				if (status == XmppDefine.ROSTER_ENTRY_ADDED) {
					getArchive().addRoster(context, accountJid, users, isFirstUpdate);
				} else {
					getArchive().updateRoster(context, accountJid, users);
				}
				break;
			}
			case XmppDefine.ROSTER_ENTRY_DELETED: {
				// Deleted entries are handed over unparsed, as the raw strings from the intent.
				getArchive().deleteRoster(context, accountJid, entries);
				break;
			}
			}
		}
	}

	@Override
	protected void handlePacketSendStatus(Context context, String accountJid, String packetId, boolean success) {
		getArchive().handleAckedMessage(context, accountJid, packetId, success);
		// The broadcast follows the archive call so listeners see the stored status; it goes out
		// whether success is true or false.
		context.sendBroadcast(new Intent(XmppDefine.BC_XMPP_CHAT_CHANGED));
	}

	@Override
	protected void handleReceivedPacket(Context ctx, String accountJid, Packet packet) {
		// The push test runs first, so a push packet that is also a Message or Presence never
		// reaches the chat or presence path; other packet types are ignored.
		if (getArchive().isPushPacket(packet)) {
			receivedPushPacket(ctx, accountJid, packet);
		} else if (packet instanceof Message) {
			getArchive().handleChatMessage(ctx, accountJid, (Message) packet);
			ctx.sendBroadcast(new Intent(XmppDefine.BC_XMPP_CHAT_CHANGED));
		} else if (packet instanceof Presence) {
			receivedPresenceRequest(ctx, accountJid, (Presence) packet);
		}
	}

	protected abstract Archive getArchive();

	protected abstract void receivedPresenceRequest(Context context, String accountJid, Presence presence);

	protected abstract void receivedPushPacket(Context ctx, String accountJid, Packet packet);

}
