package com.welvelix.sample;

import android.net.Uri;

import com.welvelix.context.XmppDefine;

/**
 * The chat messages SampleArchive stores. "read" holds the delivery status (see SampleArchive),
 * "from_me" 1 for outgoing rows, "jid_type" 1 for rooms (jid is then the room's local part).
 */
public class ChatProvider extends SqliteTableProvider {
	public static final String AUTHORITY = XmppDefine.DEFAULT_AUTHORITY_CHAT;
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/chats");

	public ChatProvider() {
		super(AUTHORITY, "chats", "user TEXT, jid TEXT, jid_type INTEGER, from_me INTEGER, message TEXT, "
				+ "msg_type INTEGER, read INTEGER, date INTEGER, pid TEXT, packet_type INTEGER, thread_id TEXT, "
				+ "extra TEXT", "date ASC");
	}
}
