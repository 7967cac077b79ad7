/*
 * Stores and sends chat messages through the ChatProvider content provider and mirrors roster
 * changes into RosterProvider, both keyed by the local user. Outgoing text is saved with a
 * delivery status in the "read" column and sent at once when connected, otherwise saved as failed.
 * Media is saved as uploading and is sent later by ResultHandler once the MediaUploader reports
 * back. Incoming packets reach handleChatMessage, which unwraps carbons, picks a timestamp, stores
 * the row and notifies the MessageArchiveListener. The shared instance holds the two listeners;
 * until getInstance(listeners) sets them, all notifications are skipped.
 */
package com.welvelix.sample;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.welvelix.context.RoomContext;
import com.welvelix.context.XmppContext;
import com.welvelix.context.XmppDefine;
import com.welvelix.service.RosterListener;
import com.welvelix.util.FileLogger;
import com.welvelix.util.XmppHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.carbons.CarbonManager;
import org.jivesoftware.smackx.carbons.packet.CarbonExtension;
import org.jivesoftware.smackx.delay.packet.DelayInfo;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;

/**
 * Delivery status values kept in the "read" column:
 * 0 new / not yet sent, 1 sent, 2 acknowledged, 3 failed,
 * 4 media upload failed, 5 media uploading.
 */
public class SampleArchive implements SampleReceiver.Archive{
	
	/**
	 * Created eagerly; both getInstance overloads return this one object, so listeners set through
	 * one caller are seen by all.
	 */
	private static final SampleArchive instance= new SampleArchive();

	public static SampleArchive getInstance() {
		return instance;
	}
	
	/**
	 * Matches this user's own outgoing rows (from_me 1) still at status 0.
	 */
	private static final String SEND_OFFLINE_SELECTION = "from_me = 1 AND read = 0 AND user = ?";

	private static final String[] SEND_OFFLINE_PROJECTION = new String[] {
			"_id", "jid", "message",
			"msg_type", "date", "pid", "packet_type", "jid_type" };
	
	/**
	 * Collects every pending row before sending anything, closes the cursor, then marks each row
	 * sent (status 1) with its packet id and sends it. Iteration follows HashMap order, not cursor
	 * order.
	 */
	public static void autoSendMessages(XmppContext xmppCtx,String user){
		Cursor cursor= xmppCtx.getContext().getContentResolver().query(ChatProvider.CONTENT_URI, SEND_OFFLINE_PROJECTION,
				SEND_OFFLINE_SELECTION, new String[] { user }, null);
		final int _ID_COL = cursor.getColumnIndexOrThrow("_id");
		final int JID_COL = cursor.getColumnIndexOrThrow("jid");
		final int MSG_COL = cursor.getColumnIndexOrThrow("message");
		final int TS_COL = cursor.getColumnIndexOrThrow("date");
		final int PACKETID_COL = cursor.getColumnIndexOrThrow("pid");
		final int JID_TYPE = cursor.getColumnIndexOrThrow("jid_type");
		final int P_TYPE = cursor.getColumnIndexOrThrow("packet_type");
		final int MSG_TYPE = cursor.getColumnIndexOrThrow("msg_type");
		ContentValues mark_sent = new ContentValues();
		mark_sent.put("read", 1);
		HashMap<Uri,Message> map= new HashMap<Uri, Message>();
		while (cursor.moveToNext()) {
			int _id = cursor.getInt(_ID_COL);
			String toJID = cursor.getString(JID_COL);
			String message = cursor.getString(MSG_COL);
			String packetID = cursor.getString(PACKETID_COL);
			int packetType = cursor.getInt(P_TYPE);
			int type = cursor.getInt(MSG_TYPE);
			long ts = cursor.getLong(TS_COL);
			int jidType=cursor.getInt(JID_TYPE);
			// jid_type 1 marks a room, whose jid is stored in short form, so the suffix is added
			// back to address it.
			if(jidType==1){
				toJID=toJID+XmppDefine.ROOM_SUFFIX;
			}
			FileLogger.d("autoSendMessages: " + toJID + " > " + message);
			// packet_type holds a Message.Type ordinal; values()[packetType] restores it, and an
			// ordinal outside the enum throws ArrayIndexOutOfBoundsException.
			Message newMessage = new Message(toJID, Message.Type.values()[packetType]);
			newMessage.setBody(message);
			newMessage.addBody(XmppDefine.BODY_TYPE,type+"");
			
			// The stored date goes out as two delay extensions, DelayInfo wrapping the same
			// DelayInformation, so receivers see the original send time rather than the resend
			// time.
			DelayInformation delay = new DelayInformation(new Date(ts));
			newMessage.addExtension(delay);
			newMessage.addExtension(new DelayInfo(delay));

			// A stored packet id is reused so the resent message keeps its identity. Otherwise the
			// generated id is written back with the row's mark as sent.
			if (packetID != null && packetID.length() > 0) {
				newMessage.setPacketID(packetID);
			}
			// A per-row URI built from _id lets the later update touch only this row.
			Uri rowuri = Uri.parse("content://" + ChatProvider.AUTHORITY
					+ "/chats/" + _id);
			map.put(rowuri, newMessage);
		}
		cursor.close();
		
		for( Uri uri:map.keySet()){
			// pid is written with status 1, so a generated id is recorded before sending;
			// mark_sent is reused and its pid overwritten on each pass.
			mark_sent.put("pid", map.get(uri).getPacketID());
			xmppCtx.getContext().getContentResolver().update(uri, mark_sent, null, null);
			// The row is already marked sent before the packet is handed to sendPacket.
			xmppCtx.sendPacket(map.get(uri));
		}
	}
	
	/**
	 * The body type travels as an extra body under XmppDefine.BODY_TYPE, which handleChatMessage
	 * reads back with a default of 0. jidType 1 adds the room suffix, and a null threadId leaves
	 * the thread unset.
	 */
	private static Message createMessage(String to,int jidType,
			String body,int bodyType,int packetType,String threadId){
		if (jidType==1)
			to = to + XmppDefine.ROOM_SUFFIX;
		Message newMessage = new Message(to, Message.Type.values()[packetType]);
		newMessage.setBody(body);
		newMessage.addBody(XmppDefine.BODY_TYPE,String.valueOf( bodyType));
		if(threadId!=null)
			newMessage.setThread(threadId);
		return newMessage;
	}
	/**
	 * Saves an outgoing row (from_me 1) stamped with the current time. For rooms the sender's own
	 * user goes into extra, matching incoming room rows where extra holds the occupant part of the
	 * sender.
	 */
	private static void saveMessageToDB(Context ctx,String user,String to,int jidType,
			String body,int bodyType,int packetType,int status,String threadId,String packetId ){
		String extra=null;
		if (jidType==1){
			extra=user;
		}
		addChatMessageToDB(ctx, user, 1, to, jidType, body, status, System.currentTimeMillis(), packetId, packetType, bodyType, extra, threadId);
	}
	
	/**
	 * Rebuilds from the first row with this packet id; returns null when no row matches.
	 */
	private static Message createMessageFromDB(Context context,String packetId) {
		Cursor c = context.getContentResolver().query(ChatProvider.CONTENT_URI, null, "pid = ?",
				new String[] { packetId }, null);
		Message msg = null;
		if (c.moveToNext()) { 
			msg = createMessageFromCursor(c, packetId);
		}
		c.close();
		return msg;
	}

	/**
	 * Reads the row the cursor is already positioned on. The packet id is kept so acknowledgements
	 * and errors update this same row, and from is set to the stored user.
	 */
	private static Message createMessageFromCursor(Cursor c, String packetId) {
		String to = c.getString(c.getColumnIndexOrThrow("jid"));
		int jidType = c.getInt(c.getColumnIndexOrThrow("jid_type"));
		if (jidType == 1) {
			to = to + XmppDefine.ROOM_SUFFIX;
		}
		String user = c.getString(c.getColumnIndexOrThrow("user"));
		long time = c.getLong(c.getColumnIndexOrThrow("date"));
		int bodyType = c.getInt(c.getColumnIndexOrThrow("msg_type"));
		int packetType = c.getInt(c.getColumnIndexOrThrow("packet_type"));
		String body = c.getString(c.getColumnIndexOrThrow("message"));
		Message msg = new Message(to, Message.Type.values()[packetType]);
		msg.setFrom(user);
		msg.setBody(body);
		msg.addBody(XmppDefine.BODY_TYPE, String.valueOf(bodyType));

		DelayInformation delay = new DelayInformation(new Date(time));
		msg.addExtension(delay);
		msg.addExtension(new DelayInfo(delay));

		msg.setPacketID(packetId);
		return msg;
	}
	
	/**
	 * Rooms use groupchat, direct chats use normal; the ordinal is what gets stored in
	 * packet_type.
	 */
	private static int getMessagePacketType(int jidType){
		return jidType == 1 ? Message.Type.groupchat.ordinal()
				: Message.Type.normal.ordinal();
	}

	/**
	 * Text only: bodyType 0 takes the non-media branch, so no uploader is needed.
	 */
	public static void sendMessage(XmppContext ctx,String user,String toShortJid,int jidType, String message){
		sendMessageReal(ctx, user, toShortJid, jidType, message, 0, getMessagePacketType(jidType), null, null);
	}
	
	/**
	 * The local path is passed as the body until the upload replaces it with a URL. bodyType must
	 * be nonzero to reach the upload branch, otherwise the uploader is ignored.
	 */
	public static void sendMediaMessage(XmppContext ctx,String user,String toShortJid,int jidType, String path,int bodyType,
			MediaUploader uploader){
		sendMessageReal(ctx, user, toShortJid, jidType, path, bodyType, getMessagePacketType(jidType), null,uploader);
	}
	
	/**
	 * Acts only on the first row with this packet id, and only while connected. Status 4 rows are
	 * re-uploaded and need a non-null uploader. Rows at 0 or 3 are re-sent as text, and rows at 1,
	 * 2 or 5 are left untouched.
	 */
	public static void resendMessage(XmppContext xmppCtx,String packetId,MediaUploader uploader){
		Cursor c = xmppCtx.getContext().getContentResolver().query(ChatProvider.CONTENT_URI, null, "pid = ?",
				new String[] { packetId }, null);
		if (c.moveToNext()) { 
			int status=c.getInt(c.getColumnIndexOrThrow("read"));
			int bodyType = c.getInt(c.getColumnIndexOrThrow("msg_type"));
			String body = c.getString(c.getColumnIndexOrThrow("message"));
			
			if(status==4){
				if (xmppCtx.isXmppConnected()){
					//media message 
					changeMessageDeliveryStatus(xmppCtx.getContext(),packetId,5);
					uploader.uploadMedia(body, bodyType,new ResultHandler(packetId));
				}
			}else if(status==3||status==0){
				//normal message 
				if (xmppCtx.isXmppConnected()) {
					// The row is marked sent before the packet is rebuilt from the still-open
					// cursor and sent.
					changeMessageDeliveryStatus(xmppCtx.getContext(),packetId,1);
					Message msg = createMessageFromCursor(c, packetId);
					xmppCtx.sendPacket(msg);
				}
			}
		}
		c.close();
	}
	
	/**
	 * Sends to a single room occupant, so jidType 0 is passed and no room suffix is added, and the
	 * type is always normal. The media branch starts the upload without checking authentication
	 * and writes the row afterwards with status 5.
	 */
	public static void sendPrivateMessage(RoomContext ctx,String user,String roomJid,
			String occupant,String body,int bodyType,String threadId,
			MediaUploader uploader){
		Message msg=null;
		if(bodyType!=0){
			//media message
			msg=createMessage(occupant, 0,body, bodyType, Message.Type.normal.ordinal(), threadId);
			uploader.uploadMedia(body, bodyType,new ResultHandler(msg.getPacketID()));
			saveMessageToDB(ctx.getContext(), user, occupant, 0,body, bodyType, Message.Type.normal.ordinal(), 5, threadId, msg.getPacketID());
		}
		else{
			if(ctx.isAuthenticated()){
				//normal message
				msg=createMessage(occupant, 0,body, bodyType, Message.Type.normal.ordinal(), threadId);
				saveMessageToDB(ctx.getContext(), user, occupant, 0,body, bodyType, Message.Type.normal.ordinal(), 1, threadId, msg.getPacketID());
				// The packet is serialised with toString and handed to the RoomContext together
				// with the room jid and occupant.
				ctx.sendPacket(roomJid,occupant,1, msg.toString());
			}
			else{
				// When not authenticated the message is only stored, with status 3, so
				// resendMessage can pick it up later.
				msg=createMessage(occupant, 0,body, bodyType, Message.Type.normal.ordinal(), threadId);
				saveMessageToDB(ctx.getContext(), user, occupant, 0,body, bodyType, Message.Type.normal.ordinal(), 3, threadId, msg.getPacketID());	
			}
		}
	}
		
	/**
	 * Shared by sendMessage and sendMediaMessage. Media rows start at 5, text rows at 1 when
	 * connected and sent, and text rows at 3 when offline and only stored.
	 */
	private static void sendMessageReal(XmppContext ctx,String user,String toShortJid,int jidType, String body,int bodyType,int packetType,String threadId,
			MediaUploader uploader){
		Message msg=null;
		if(bodyType!=0){
			msg=createMessage(toShortJid,jidType, body, bodyType, packetType, threadId);
			uploader.uploadMedia(body, bodyType,new ResultHandler(msg.getPacketID()));
			saveMessageToDB(ctx.getContext(), user, toShortJid, jidType, body, bodyType, packetType, 5, threadId, msg.getPacketID());
		}else{
			if(ctx.isXmppConnected()){
				msg=createMessage(toShortJid, jidType,body, 0, packetType, threadId);
				saveMessageToDB(ctx.getContext(), user, toShortJid, jidType, body, bodyType, packetType, 1, threadId, msg.getPacketID());
				ctx.sendPacket(msg);
			}else{
				msg=createMessage(toShortJid, jidType,body, 0, packetType, threadId);
				saveMessageToDB(ctx.getContext(), user, toShortJid, jidType, body, bodyType, packetType, 3, threadId, msg.getPacketID());
			}
		}
	}
	
	/**
	 * Null until getInstance(listeners) runs; every callback below checks for null before use.
	 */
	private MessageArchiveListener mMessageListener;
	private RosterArchiveListener mRosterListener;
	
	/**
	 * Overwrites the listeners on the shared instance on every call; passing null turns that kind
	 * of notification off.
	 */
	public static SampleArchive getInstance(MessageArchiveListener messageListener,RosterArchiveListener rosterListener){
		instance.mMessageListener= messageListener;
		instance.mRosterListener= rosterListener;
		return instance;
	}
	
	@Override
	public boolean isPushPacket(Packet packet){
		// Any Jive property at all makes the packet count as a push packet.
		return JivePropertiesManager.getPropertiesNames(packet).size()!=0;
	}
	@Override
	public void handleAckedMessage(Context ctx,String user,String packetId, boolean suc) {
		// Success moves the row to 2 and failure to 3; an unknown packet id updates nothing.
		changeMessageDeliveryStatus(ctx, packetId, suc?2:3);		
	}
	
	@Override
	public void handleChatMessage(Context ctx,String user,Message msg) {
		FileLogger.i("handleMsg:" + msg);
		String fromJID = msg.getFrom();
		int direction = 0;

		// A carbon is only accepted when its outer sender is this user's own account; any other
		// carbon is dropped before anything is stored.
		CarbonExtension cc = CarbonManager.getCarbon(msg);
		if (cc != null && !isFromOwnAccount(msg.getFrom(), user)) {
			FileLogger.i("ignoring carbon from " + msg.getFrom());
			return;
		}
		// The timestamp falls back to now. It is taken from urn:xmpp:delay first, then
		// jabber:x:delay, and a carbon's forwarded delay replaces both.
		long ts = System.currentTimeMillis();
		DelayInfo timestamp = msg.getExtension(
				"delay", "urn:xmpp:delay");
		if (timestamp == null)
			timestamp = msg.getExtension("x",
					"jabber:x:delay");

		// NOTE: the carbon's delay info takes precedence over the message's own
		if (cc != null) {
			timestamp = cc.getForwarded().getDelayInfo();
		}

		if (timestamp != null) {
			ts = timestamp.getStamp().getTime();
		}

		if (cc != null) {
			// From here on the forwarded inner message is used. A sent carbon is this account's
			// own outgoing message from another client, so its "to" is the peer and direction
			// becomes 1.
			msg = (Message) cc.getForwarded()
					.getForwardedPacket();
			if (cc.getDirection() == CarbonExtension.Direction.sent) {
				fromJID = msg.getTo();
				direction = 1;
			} else {
				fromJID = msg.getFrom();
			}
		}

		String chatMessage = msg.getBody();
		// Messages with an empty body are not stored or reported.
		if (XmppHelper.isEmpty(chatMessage))
			return;

		if (msg.getType() == Message.Type.error) {
			// An error marks the matching outgoing row as failed (3), and the listener is told
			// only when such a row existed.
			if (changeMessageDeliveryStatus(ctx, msg.getPacketID(), 3)){
				receivedErrorMessage(ctx,user, msg);
			}
			return;
		}

		// Incoming direct messages start at status 0, and carbons are stored at 2.
		int is_new = (cc == null ? 0
				: 2);
		if (msg.getType() == Message.Type.error)
			is_new = 3;

		int msgType = XmppHelper.toInt(msg.getBody(XmppDefine.BODY_TYPE), 0);
		String threadId=msg.getThread();
		int packetType=msg.getType().ordinal();
		// A missing packet id is replaced with the current time in milliseconds, so the pid column
		// and the duplicate check always have a key.
		if(msg.getPacketID()==null){
			msg.setPacketID(System.currentTimeMillis()+"");
		}
		if (XmppHelper.isRoomJid(fromJID) ||  msg.getType()==Message.Type.groupchat ) {
			// A packet id already in the table is skipped, so the same room message delivered
			// twice adds no second row.
			if (!checkMsgExistInDB(ctx, msg.getPacketID())) {
				// The sender "room/nick" splits into the room jid and the nick. With no "/" part
				// fromUser stays null, and a nick equal to user marks the message as this user's
				// own (direction 1).
				String[] splits = msg.getFrom().split("/");
				String roomJid = splits[0];
				String fromUser = null;
				if (splits.length == 2) {
					fromUser = splits[1];
				}
				if (user.equalsIgnoreCase(fromUser))
					direction = 1;
				addChatMessageToDB(ctx, user, direction, roomJid, chatMessage,
						is_new, ts, msg.getPacketID(),packetType,msgType,fromUser,threadId);
				receivedRoomMessage(ctx,user,msg);
			}
		} else {
			// Direct messages are stored under the bare jid with no duplicate check.
			fromJID=XmppHelper.bareJID(fromJID);
			addChatMessageToDB(ctx, user, direction, fromJID, chatMessage,
					is_new, ts, msg.getPacketID(),packetType,msgType,null,threadId);	
			receivedNormalMessage(ctx,user,msg);
		} 
	}
	
	/**
	 * A null sender counts as own. A user containing '@' is compared with the sender's bare jid.
	 * Otherwise the user is compared with XmppHelper.getUser of the bare jid, and only when that
	 * bare jid contains '@'.
	 */
	private static boolean isFromOwnAccount(String from, String user) {
		if (from == null) {
			return true;
		}
		if (user == null) {
			return false;
		}
		String bare = XmppHelper.bareJID(from);
		if (user.indexOf('@') >= 0) {
			return bare.equalsIgnoreCase(XmppHelper.bareJID(user));
		}
		return bare.indexOf('@') >= 0 && user.equalsIgnoreCase(XmppHelper.getUser(bare));
	}

    protected void receivedErrorMessage(Context ctx,String user,Message msg){
    	if(mMessageListener!=null){
    		mMessageListener.receivedErrorMessage(ctx,user,msg);
    	}	
    }
    protected void receivedRoomMessage(Context ctx,String user,Message msg){
    	if(mMessageListener!=null){
    		mMessageListener.receivedRoomMessage(ctx,user,msg);
    	}	
    }
    protected void receivedNormalMessage(Context ctx,String user,Message msg){
    	if(mMessageListener!=null){
    		mMessageListener.receivedNormalMessage(ctx,user,msg);
    	}	
    }
    
	/**
	 * Returns true when at least one row with this packet id was updated.
	 */
	public static boolean changeMessageDeliveryStatus(Context ctx,String packetID, int new_status) {
		ContentValues cv = new ContentValues();
		cv.put("read", new_status);
		return ctx.getContentResolver().update(ChatProvider.CONTENT_URI, cv,
				"pid = ?", new String[] { packetID }) > 0;
	}

	/**
	 * Shifts every row of one user from oldStatus to newStatus. For example, 5 to 4 turns all rows
	 * still uploading into upload failed, which resendMessage can then retry.
	 */
	public static boolean resetMessageDeliveryStatus(Context ctx,String user,int oldStatus, int newStatus) {
		ContentValues cv = new ContentValues();
		cv.put("read", newStatus);
		return ctx.getContentResolver().update(ChatProvider.CONTENT_URI, cv,
				"user = ? AND read = ?", new String[] { user,String.valueOf(oldStatus) }) > 0;
	}

	/**
	 * A null packet id returns true, so callers treat it as already stored and skip the insert.
	 */
	public static boolean checkMsgExistInDB(Context ctx,String packetId) {
		if (packetId != null) {
			boolean b = false;
			Cursor c = ctx.getContentResolver().query(ChatProvider.CONTENT_URI,
					new String[] { "pid", },
					"pid = ?",
					new String[] { packetId }, null);
			b = c.moveToNext();
			c.close();
			return b;
		}
		return true;
	}
	
	public static void addChatMessageToDB(Context ctx,String user,int direction, String jid,
			String msgBody, int delivery_status, long ts, String packetID,int packetType
			, int msgType,String extra,String threadId) {
		// The jid type is derived from the jid itself, and only the XmppHelper.getUser form of the
		// jid is stored.
		int jidType=XmppHelper.isRoomJid(jid)? 1: 0;
		addChatMessageToDB(ctx,user, direction, XmppHelper.getUser(jid), 
				jidType, msgBody, delivery_status, ts, packetID,packetType,msgType,extra,threadId);
	}
	
	/**
	 * Writes one row; thread_id and extra are left out when null.
	 */
	public static void addChatMessageToDB(Context ctx,String user,int direction, String jid,
			int jidType,String msgBody, int delivery_status, long ts, String packetID,int packetType,
			int msgType,String extra,String threadId) {
		ContentValues values = new ContentValues();

		values.put("from_me", direction);
		values.put("jid", jid);
		values.put("jid_type", jidType);
		values.put("message", msgBody);
		values.put("msg_type", msgType);
		values.put("read", delivery_status);
		values.put("date", ts);
		values.put("pid", packetID);
		values.put("packet_type", packetType);
		values.put("user", user);
		if(threadId!=null){
			values.put("thread_id", threadId);
		}
		if(extra!=null){
			values.put("extra", extra);
		}
		
		// only the latest message of packet type 3 is kept per user and jid type
		if(packetType==3){
			ctx.getContentResolver().delete(
					ChatProvider.CONTENT_URI,
					"user = ? AND jid_type = ? AND packet_type = ?", 
					new String[] { user,String.valueOf(jidType),String.valueOf(packetType)});
		}
		
		ctx.getContentResolver().insert(ChatProvider.CONTENT_URI, values);
	}
	
	/**
	 * Maps one roster entry onto RosterProvider columns, with the owning account in "user".
	 */
	private static ContentValues getContentValuesForRosterEntry(
			RosterListener.RosterUser entry) {
		ContentValues values = new ContentValues();
		values.put("jid", entry.getJid());
		values.put("alias", entry.getAlias());
		values.put("status_mode", entry.getMode());
		values.put("status_message", entry.getModeMsg());
		values.put("roster_group", entry.getGroup());
		values.put("user", entry.getUser());
		values.put("type", entry.getType());
		return values;
	}
	@Override
	public void addRoster(Context ctx,String user,Collection<RosterListener.RosterUser> list,boolean clearOld) {
		if(mRosterListener!=null){
			mRosterListener.beforeRosterArchive(ctx,user,1);
		}
		FileLogger.e("List:" + list+",clearOld:"+clearOld);
		if(clearOld){
			int count = ctx.getContentResolver().delete(
					RosterProvider.CONTENT_URI, "user = ?",
					new String[] { user });
			FileLogger.i("clearOldCount:"+count);
		}
		
		List<ContentValues> cvl = new ArrayList<ContentValues>();
		Iterator<RosterListener.RosterUser> i = list.iterator();
		while (i.hasNext()) {
			RosterListener.RosterUser us = i.next();
			us.setJid(XmppHelper.getUser(us.getJid()));
			ContentValues cv = getContentValuesForRosterEntry(us);
			cvl.add(cv);
		}
		
		if (cvl.size() != 0) {
			// bulkInsert takes an array, so the list is copied in order.
			ContentValues[] cvs = new ContentValues[cvl.size()];
			int i2 = 0;
			Iterator<ContentValues> it = cvl.iterator();
			while (it.hasNext()) {
				ContentValues cv = it.next();
				cvs[i2++] = cv;
			}
			ctx.getContentResolver().bulkInsert(
					RosterProvider.CONTENT_URI, cvs);
		}
		if(mRosterListener!=null){
			mRosterListener.afterRosterArchive(ctx,user,1);
		}
	}

	@Override
	public void deleteRoster(Context ctx,String user,Collection<String> list) {
		if(mRosterListener!=null){
			mRosterListener.beforeRosterArchive(ctx,user,2);
		}
		FileLogger.e("List:" + list);
		Iterator<String> i = list.iterator();
		while (i.hasNext()) {
			String jabberID = i.next();
			jabberID = XmppHelper.getUser(jabberID);
			deleteRosterUser(ctx,user,jabberID);
		}
		if(mRosterListener!=null){
			mRosterListener.afterRosterArchive(ctx,user,2);
		}
	}

	@Override
	public void updateRoster(Context ctx,String user,Collection<RosterListener.RosterUser> list) {
		if(mRosterListener!=null){
			mRosterListener.beforeRosterArchive(ctx,user,3);
		}
		FileLogger.e("List:" + list);
		Iterator<RosterListener.RosterUser> i = list.iterator();
		while (i.hasNext()) {
			RosterListener.RosterUser entry = i.next();
			entry.setJid(XmppHelper.getUser(entry.getJid()));
			addRosterUser(ctx,user,entry);
		}
		
		if(mRosterListener!=null){
			mRosterListener.afterRosterArchive(ctx,user,3);
		}	
	}
	
	public void deleteRosterUser(Context ctx,String user,String jabberID) {
		ctx.getContentResolver().delete(RosterProvider.CONTENT_URI,
				"jid = ? and user = ?" , new String[]{jabberID,user});
	}

	/**
	 * Upserts by jid and user: it tries an update first and inserts only when no row changed.
	 */
	public void addRosterUser(Context ctx,String user,RosterListener.RosterUser entry) {
		ContentValues values = getContentValuesForRosterEntry(entry);
		
		int i = ctx.getContentResolver().update(
				RosterProvider.CONTENT_URI, values,
				"jid = ? and user = ?",
				new String[] { XmppHelper.getUser(entry.getJid()),user });
		if (i == 0) {
			ctx.getContentResolver().insert(RosterProvider.CONTENT_URI,
					values);
		}
	}
	
	/**
	 * Finishes a media message once its upload completes, found by packet id. On success the URL
	 * replaces the stored path in "message", so any later rebuild sends the URL.
	 */
	public static class ResultHandler{
		private String packetId;
		
		public ResultHandler(String packetId){
			this.packetId=packetId;
		}
		
		public String getPacketId(){
			return packetId;
		}
		/**
		 * Success while connected rebuilds the message, marks it 1 and sends it. Success while
		 * offline sets 3, so resendMessage later sends it as text. A failed upload sets 4, so
		 * resendMessage uploads again. If the row is gone, the rebuilt message is null and nothing
		 * is sent.
		 */
		public void handleResult(boolean suc,String url,XmppContext xmpp){
			if(suc){
				ContentValues cv = new ContentValues();
				cv.put("message", url);
				xmpp.getContext().getContentResolver().update(
						ChatProvider.CONTENT_URI, cv,
						"pid = ?", new String[] { packetId });
			}
			if(xmpp.isXmppConnected()&&suc){
				Message msg=createMessageFromDB(xmpp.getContext(),packetId);
				if(msg!=null){
					changeMessageDeliveryStatus(xmpp.getContext(), packetId, 1);
					xmpp.sendPacket(msg);
				}
			}else{
				if(suc){
					changeMessageDeliveryStatus(xmpp.getContext(), packetId, 3);
				}else{
					changeMessageDeliveryStatus(xmpp.getContext(), packetId, 4);
				}
			}
		}
	}
	
	/**
	 * Rows stay at status 5 until the implementation calls handleResult on the given handler.
	 */
	public static interface MediaUploader{
		public void uploadMedia(String path,int bodyType,ResultHandler handler);
	}
	
	/**
	 * Called after an incoming message has been stored, or after an error has matched an outgoing
	 * row.
	 */
	public interface MessageArchiveListener{
		void receivedErrorMessage(Context ctx,String user,Message msg);
		void receivedRoomMessage(Context ctx,String user,Message msg);
		void receivedNormalMessage(Context ctx,String user,Message msg);
	}
	
	/**
	 * Called around every roster write with reason 1 for add, 2 for delete and 3 for update.
	 */
	public interface RosterArchiveListener{
		void beforeRosterArchive(Context ctx,String user,int reason);
		void afterRosterArchive(Context ctx,String user,int reason);
	}
}
