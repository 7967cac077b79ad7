/*
 * Handles incoming Smack message packets. It checks the sender against the system JID, answers
 * delivery-receipt requests carried in received carbons, and forwards messages that have a body to
 * XMPPService as a PACKET_MESSAGE string. Non-Message packets are ignored. Receipts are sent over
 * SmackConnection's XMPP connection and skipped when that connection is null.
 */
package com.welvelix.service;

import com.welvelix.context.XmppDefine;
import com.welvelix.util.FileLogger;
import com.welvelix.util.XmppHelper;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.carbons.CarbonManager;
import org.jivesoftware.smackx.carbons.packet.CarbonExtension;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;

public class MessageListener implements PacketListener {

	private XMPPService mService;
	private SmackConnection mConnection;

	public MessageListener(XMPPService service, SmackConnection smack) {
		mService = service;
		mConnection = smack;
	}

	@Override
	public void processPacket(Packet packet) throws SmackException.NotConnectedException {
		if (packet instanceof Message) {
			XmppHelper.checkSystemJid(packet, mConnection.mXMPPConnection);
			CarbonExtension cc = CarbonManager.getCarbon((Message) packet);
			if (cc != null) {
				// Only a carbon copy of a received message that carries a receipt request triggers
				// a receipt; sent carbons and plain messages do not.
				Message msg = (Message) cc.getForwarded().getForwardedPacket();
				DeliveryReceiptRequest drr = msg.getExtension("request", "urn:xmpp:receipts");

				if (cc.getDirection() == CarbonExtension.Direction.received && drr != null) {
					// The receipt goes to the sender's bare JID and carries the forwarded
					// message's packet ID.
					sendReceipt(XmppHelper.bareJID(msg.getFrom()),
							msg.getPacketID());
				}

			}
			// Messages without a body, and carbons whose forwarded message has none, are not passed
			// on. The whole packet, including any carbon wrapper, is passed as a string with code 1.
			if (((Message) packet).getBody() != null
					|| cc != null && ((Message) cc.getForwarded().getForwardedPacket()).getBody() != null) {
				mService.handleReceivedPacket(XmppDefine.PACKET_MESSAGE,
						packet.toString());
			}

		}
	}

	public void sendReceipt(String toJID, String id) {
		FileLogger.i("sending XEP-0184 ack to " + toJID + " id=" + id);
		Message ack = new Message(toJID, Message.Type.normal);
		ack.addExtension(new DeliveryReceipt(id));

		try {
			if (mConnection.mXMPPConnection != null) {
				mConnection.mXMPPConnection.sendPacket(ack);
			}
		} catch (SmackException.NotConnectedException e) 
		{
				FileLogger.e("SendReceipt", e);
		}
	}

}
