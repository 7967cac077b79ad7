/*
 * Shared constants for the XMPP layer: integer codes for connection states, operation errors,
 * roster changes, packet kinds and statuses, plus the action names and extra keys used to pass
 * them in broadcast intents. XmppReceiver reads these actions and extras in onReceive and
 * dispatches on them.
 */
package com.welvelix.context;

public class XmppDefine {

	//
	// CONNECTION STATE
	//
	public static final int CONNECT_OFFLINE = 0;
	/**
	 * Connection states run from 0 to 4; XmppReceiver falls back to 0, CONNECT_OFFLINE, when a
	 * connection broadcast lacks the integer extra.
	 */
	public static final int CONNECT_CONNECTING = 1;
	public static final int CONNECT_ONLINE = 2;
	public static final int CONNECT_DISCONNECTING = 3;
	public static final int CONNECT_DISCONNECTED = 4;

	//
	// USER DEFINE
	//
	public static final String SYSTEM_JID = "admin";

	//
	// STATIC CONFIG
	//
	public static final boolean SMACK_DEBUG = true;
	public static final String DEFAULT_AUTHORITY_CHAT = "com.welvelix.context.chats";
	public static final String DEFAULT_AUTHORITY_ROSTER = "com.welvelix.context.rosters";
	public static final String ROOM_SUFFIX = "@conference.";

	//
	// BROADCAST INFO/ACTION
	//
	public static final String BC_EXTRA_STRING = "str";
	/**
	 * Extra keys are shared across actions, so BC_EXTRA_INTEGER holds the connection state, the
	 * operation error code or the packet type depending on the broadcast action.
	 */
	public static final String BC_EXTRA_INTEGER = "integer";
	public static final String BC_EXTRA_BOOLEAN = "boolean";
	public static final String BC_EXTRA_LONG = "long";
	public static final String BC_EXTRA_SHORT_JID = "short_jid";
	public static final String BC_EXTRA_STRING_LIST = "string_list";

	/**
	 * XmppReceiver handles the connection, operation, packet and roster info actions; after
	 * handling BC_XMPP_ROSTER_INFO it sends BC_XMPP_ROSTER_CHANGED itself.
	 */
	public static final String BC_XMPP_CHAT_CHANGED = "com.welvelix.broadcast.chat_changed";
	public static final String BC_XMPP_CONNECTION_INFO = "com.welvelix.broadcast.connection";
	public static final String BC_XMPP_OPERATION_INFO = "com.welvelix.broadcast.operation";
	public static final String BC_XMPP_PACKET_INFO = "com.welvelix.broadcast.packet";
	public static final String BC_XMPP_ROSTER_CHANGED = "com.welvelix.broadcast.roster_changed";
	public static final String BC_XMPP_ROSTER_INFO = "com.welvelix.broadcast.roster";

	//
	// CONFIG PROPERTIES
	//
	public static final String PROP_AUTHORITY_CHAT = "com.welvelix.authority.chat";
	public static final String PROP_AUTHORITY_ROSTER = "com.welvelix.authority.roster";
	public static final String FILE_PROP = "xmpp.properties";

	// Msg property key for the body type
	public static final String BODY_TYPE = "msg_type";

	//
	// ERROR CODE
	//
	public static final int ERROR_OP_ADD_JID = 101;
	/**
	 * Error codes arrive as BC_EXTRA_INTEGER with BC_XMPP_OPERATION_INFO; none of them is 0, which
	 * is the value the receiver reads when the extra is absent.
	 */
	public static final int ERROR_OP_ADD_GROUP = 102;
	public static final int ERROR_OP_RENAME_GROUP = 103;
	public static final int ERROR_OP_RENAME_JID = 104;
	public static final int ERROR_OP_DEL_JID = 105;
	public static final int ERROR_OP_MOVE_JID = 106;
	public static final int ERROR_OP_SET_STATUS = 107;
	public static final int ERROR_OP_SEND_PACKET = 108;

	//
	// ROSTER ENTRY
	//
	public static final int ROSTER_ENTRY_ADDED = 1;
	public static final int ROSTER_ENTRY_DELETED = 2;
	public static final int ROSTER_ENTRY_UPDATED = 3;

	//
	// SEND/RECEIVE PACKET TYPE
	//
	public static final int PACKET_NORMAL = 0;
	/**
	 * PACKET_NORMAL is 0, the receiver's default type, so a packet broadcast without a type is
	 * parsed as a send-status string of the form "<packetId>:<1 if success>".
	 */
	public static final int PACKET_MESSAGE = 1;
	public static final int PACKET_PRESENCE = 2;

	// SUB TYPE
	public static final int PACKET_OTHER = 0;
	public static final int PACKET_CHAT = 1;
	public static final int PACKET_GROUP_CHAT = 2;
	public static final int PACKET_HEADLINE = 3;
	public static final int PACKET_ERROR = 4;

	//
	// Message String
	//
	public static final String MSG_TIMEOUT = "timeout";
	public static final String MSG_NOT_NET = "no_network";

	//
	// STATUS TYPE
	//
	public static final int STATUS_AVAILABLE = 1;
	public static final int STATUS_AWAY = 2;
	public static final int STATUS_XA = 3;
	public static final int STATUS_DND = 4;
	public static final int STATUS_OFFLINE = 5;

	/**
	 * STATUS_CHAT and STATUS_SUBSCRIBE lie outside the 1 to 5 range of the main presence statuses.
	 */
	public static final int STATUS_CHAT = 0;
	public static final int STATUS_SUBSCRIBE = 6;
}
