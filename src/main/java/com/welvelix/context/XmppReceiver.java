/*
 * Abstract broadcast receiver that turns XMPP broadcasts into typed callbacks. onReceive reads the
 * short JID extra and picks a path by intent action; subclasses override the empty hooks they
 * need. Packet broadcasts are parsed from XML into a Message or Presence, or read as a send-status
 * string. After the roster hook runs, the receiver broadcasts BC_XMPP_ROSTER_CHANGED. The static
 * block registers Smack providers at class load, before any XML parsing.
 */
package com.welvelix.context;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welvelix.service.ExtXmppConnection;
import com.welvelix.util.XmppHelper;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

public abstract class XmppReceiver extends BroadcastReceiver {

	/**
	 * Static, so it is shared by every receiver instance in the process and holds the state from
	 * the latest connection broadcast.
	 */
	static int lastConnectionState = XmppDefine.CONNECT_OFFLINE;

	// Register SmackProviders
	static {
		// Runs once, when the class is first loaded, so the providers exist before XmppHelper
		// parses any packet XML.
		ExtXmppConnection.registerSmackProviders();
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		String user = intent.getStringExtra(XmppDefine.BC_EXTRA_SHORT_JID);

		if (XmppDefine.BC_XMPP_CONNECTION_INFO.equals(action)) {

			String msg = intent.getStringExtra(XmppDefine.BC_EXTRA_STRING);
			int state = intent.getIntExtra(XmppDefine.BC_EXTRA_INTEGER, 0);
			long reconnectDelay = intent.getLongExtra(XmppDefine.BC_EXTRA_LONG, 0);

			// Stored before the hook is called, so subclass code that reads lastConnectionState
			// inside the hook sees the new state.
			lastConnectionState = state;
			receivedConnectionStateInfo(context, user, state, msg, reconnectDelay);

		} else if (XmppDefine.BC_XMPP_OPERATION_INFO.equals(action)) {

			int error = intent.getIntExtra(XmppDefine.BC_EXTRA_INTEGER, 0);
			String errorInfo = intent.getStringExtra(XmppDefine.BC_EXTRA_STRING);
			ArrayList<String> opParams = intent.getStringArrayListExtra(XmppDefine.BC_EXTRA_STRING_LIST);

			receivedOperationInfo(context, user, error, errorInfo, opParams);

		} else if (XmppDefine.BC_XMPP_PACKET_INFO.equals(action)) {

			receivedPacketAction(context, intent, user);

		} else if (XmppDefine.BC_XMPP_ROSTER_INFO.equals(action)) {

			receivedRosterAction(context, intent, user);
			// Send broadcast roster has changed
			context.sendBroadcast(new Intent(XmppDefine.BC_XMPP_ROSTER_CHANGED));
		}
	}

	protected void receivedConnectionStateInfo(Context ctx, String user, int state, String msg, long reconnectDelay) {
		// To be override
	}

	protected void receivedOperationInfo(Context ctx, String user, int error, String errorInfo,
			ArrayList<String> params) {
		// To be override
	}

	/**
	 * Final, so subclasses receive packets only through handleReceivedPacket and
	 * handlePacketSendStatus.
	 */
	protected final void receivedPacketAction(Context ctx, Intent intent, String user) {

		int type = intent.getIntExtra(XmppDefine.BC_EXTRA_INTEGER, 0);
		String xml = intent.getStringExtra(XmppDefine.BC_EXTRA_STRING);

		switch (type) {
		case XmppDefine.PACKET_MESSAGE:
			Message msg = XmppHelper.parseMessage(xml);
			// A parse result of null drops the packet without calling any hook.
			if (msg != null) {
				handleReceivedPacket(ctx, user, msg);
			}
			break;
		case XmppDefine.PACKET_NORMAL:
			// Send status: "<packetId>:<1 if success>"
			if (xml == null) {
				break;
			}
			// For "abc:1" this gives ["abc","1"] and success is true; "abc:0" gives false; "abc"
			// has one element and is skipped.
			String[] array = xml.split(":");
			if (array.length < 2) {
				break;
			}
			boolean success = array[1].equals("1");
			handlePacketSendStatus(ctx, user, array[0], success);
			break;
		case XmppDefine.PACKET_PRESENCE:
			Presence p = XmppHelper.parsePresence(xml);
			if (p != null) {
				handleReceivedPacket(ctx, user, p);
			}
			break;
		// Unknown packet types are ignored.
		default:
			break;
		}
	}

	protected void handleReceivedPacket(Context ctx, String user, Packet packet) {
		// To be override
	}

	protected void receivedRosterAction(Context ctx, Intent intent, String user) {
		// To be override
	}

	protected void handlePacketSendStatus(Context ctx, String user, String packetId, boolean success) {
		// To be override
	}
}
