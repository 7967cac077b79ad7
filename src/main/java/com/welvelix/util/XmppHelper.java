/*
 * Static helpers for an XMPP client built on Smack and Android: JID string handling (bare JIDs,
 * user parts, appending a host, room detection), mapping Presence type and mode to XmppDefine
 * status integers, and parsing stanza XML strings back into Smack Message or Presence objects.
 * Network, toast, property-file and logging utilities sit alongside. The class holds no fields, so
 * calls can come in any order. Many failures are caught and turned into null or a default value,
 * so callers must check results. checkSystemJid builds on getUser and getUserAtHost to rewrite
 * packet senders.
 */
package com.welvelix.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Xml;
import android.widget.Toast;

import com.welvelix.context.XmppDefine;

import java.io.InputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Properties;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmppHelper {
	/**
	 * Falls back from the roster nickname to the user part of the JID, then to the full JID when
	 * that part is empty; an entry with no name and user "bob@host" yields "bob".
	 */
	public static String getEntryName(RosterEntry re) {
		String ent = re.getName();
		if (ent == null || ent.length() <= 0) {
			ent = StringUtils.parseName(re.getUser());
			ent = ent.length() > 0 ? ent : re.getUser();
		}

		return ent;
	}

	/**
	 * Any parse failure, including null or "12a", yields defVal; "42" yields 42.
	 */
	public static int toInt(String s, int defVal) {
		int i = defVal;
		try {
			i = Integer.parseInt(s);
		} catch (Exception e) {
		}

		return i;
	}

	public static String capitalizeString(String s) {
		if (s.length() == 0)
			return s;
		return s.substring(0, 1).toUpperCase(Locale.CHINA) + s.substring(1);
	}

	/**
	 * Rejects a null user, a user made only of spaces (including the empty string, since " *"
	 * matches zero spaces), and a password shorter than six characters.
	 */
	public static boolean verifyUserAndPW(String user, String password) {
		if ((user == null) || (user.matches(" *")) || (password.length() < 6))
			return false;

		return true;
	}

	/**
	 * Keeps the text before the first slash and lowercases it, so "Bob@Host/phone" becomes
	 * "bob@host"; a string without a slash is only lowercased.
	 */
	public static String bareJID(String from) {
		return from.split("/")[0].toLowerCase(Locale.CHINESE);
	}

	/**
	 * Appends the service name only when no "@" is present: "alice" becomes "alice@host", while
	 * "alice@other" is returned unchanged.
	 */
	public static String getUserAtHost(String account, XMPPConnection conn) {
		if (!account.contains("@"))
			account += "@" + conn.getServiceName();

		return account;
	}

	public static String getUserAtHost(String account, String host) {
		if (!account.contains("@"))
			account += "@" + host;

		return account;
	}

	public static String getServerName(XMPPConnection conn) {
		return conn.getServiceName();
	}

	/**
	 * Returns the text before the first "@", or the whole string when there is none.
	 */
	public static String getUser(String account) {
		int pos = account.indexOf("@");

		if (pos != -1)
			return account.substring(0, pos);

		return account;
	}

	public static final void toastShort(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static final void toastShort(Context context, int msgId) {
		Toast.makeText(context, msgId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Both address lookups return null instead of throwing when the name cannot be resolved.
	 */
	public static InetAddress getMyIP() {
		InetAddress myIPaddress = null;
		try {
			myIPaddress = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
		}
		return myIPaddress;
	}

	public static InetAddress getServerIP(String host) {
		InetAddress myServer = null;
		try {
			myServer = InetAddress.getByName(host);
		} catch (UnknownHostException e) {

		}
		return myServer;
	}

	/**
	 * Returns false for null; otherwise true when ROOM_SUFFIX appears anywhere in the JID.
	 */
	public static boolean isRoomJid(String jid) {
		if ((jid != null) && jid.contains(XmppDefine.ROOM_SUFFIX)) {
			return true;
		}
		return false;
	}

	/**
	 * Only a string with exactly one slash yields the part after it: "room@conf/nick" gives
	 * "nick", while "a/b/c" or a string without a slash is returned whole.
	 */
	public static String getParticipantNick(String participant) {
		String[] arr = participant.split("/");

		if (arr.length == 2) {
			return arr[1];
		}

		return participant;
	}

	/*
	 * chat, away, xa, dnd, available(default), unavailable
	 */
	public static int getStatus(Presence.Mode mode) {
		// Each listed Smack mode maps to its own XmppDefine constant; a mode outside these cases
		// falls through to STATUS_OFFLINE.
		switch (mode) {
		case dnd:
			return XmppDefine.STATUS_DND;
		case xa:
			return XmppDefine.STATUS_XA;
		case away:
			return XmppDefine.STATUS_AWAY;
		case available:
			return XmppDefine.STATUS_AVAILABLE;
		case chat:
			return XmppDefine.STATUS_CHAT;
		}
		return XmppDefine.STATUS_OFFLINE;
	}

	public static int getStatusInt(Presence presence) {
		// Subscribe requests map to STATUS_SUBSCRIBE. Available presence goes through getStatus,
		// or maps to STATUS_AVAILABLE when it carries no mode. Every other type, such as
		// unavailable, maps to STATUS_OFFLINE.
		return presence.getType() == Presence.Type.subscribe ? XmppDefine.STATUS_SUBSCRIBE
				: presence.getType() == Presence.Type.available ? (presence.getMode() != null ? getStatus(presence
						.getMode()) : XmppDefine.STATUS_AVAILABLE) : XmppDefine.STATUS_OFFLINE;
	}

	/**
	 * 修正xmpp的型別值在區間內。小於-127修正為-127及大於127修正為127。
	 * 
	 * @param jabPriority
	 * @return
	 */
	public static int validatePriority(int jabPriority) {
		if (jabPriority > 127) {
			jabPriority = 127;
		} else if (jabPriority < -127) {
			jabPriority = -127;
		}
		return jabPriority;
	}

	/**
	 * 判斷Strring是否有文字內容
	 * 
	 * @param input
	 * @return
	 */
	public static boolean isEmpty(String input) {
		if ((input == null) || (input.matches(" *")))
			return true;

		// The loop runs only when the regex fails, and it also treats tab, CR and LF as blank, so
		// "\t\n" returns true while " a" returns false.
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			if ((c != ' ') && (c != '\t') && (c != '\r') && (c != '\n')) {
				return false;
			}
		}
		return true;
	}

	public static Message parseMessage(String xml) {
		XmlPullParser xmlPullParser = null;
		try {
			xmlPullParser = Xml.newPullParser();
			// Namespace processing is turned on, and next() moves the parser from the document
			// start onto the root element before it is handed to PacketParserUtils.
			xmlPullParser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", true);
			xmlPullParser.setInput(new StringReader(xml));
			xmlPullParser.next();
			return PacketParserUtils.parseMessage(xmlPullParser);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any parse error is printed and null is returned.
		return null;
	}

	public static Presence parsePresence(String xml) {
		Presence parsePresence = null;
		XmlPullParser xmlPullParser = null;
		try {
			xmlPullParser = Xml.newPullParser();
			xmlPullParser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", true);
			xmlPullParser.setInput(new StringReader(xml));
			xmlPullParser.next();
			parsePresence = PacketParserUtils.parsePresence(xmlPullParser);
		} catch (Exception e) {
			// On failure the raw XML is logged through FileLogger and null is returned.
			FileLogger.e("xml:" + xml);
			e.printStackTrace();
		}
		return parsePresence;
	}

	/**
	 * 抓取Throwable內的getLocalizedMessage
	 * 
	 * @param err
	 * @return
	 */
	public static String getErrorCause(Throwable err) {
		// Logs err to FileLogger under a tag built from the stack frame at index 4. It then
		// follows getCause to the innermost throwable and returns that throwable's localized
		// message, which may itself be null.
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		StackTraceElement stackTraceElement = stack[4];
		FileLogger.e(FileLogger.generateTag(stackTraceElement), err);
		while (err.getCause() != null) {
			err = err.getCause();
		}
		return err.getLocalizedMessage();
	}

	/**
	 * 確認封包傳送者是否為系統，若是強制為系統管理員來發送。
	 * 
	 * @param packet
	 * @param con
	 */
	public static void checkSystemJid(Packet packet, XMPPConnection con) {
		// The sender is rewritten when it is null, equals the service name, or has SYSTEM_JID as
		// its user part. With a connection, SYSTEM_JID is first passed through getUserAtHost using
		// the service name.
		String fromJID = packet.getFrom();
		if ((fromJID == null) || ((con != null) && fromJID.equals(con.getServiceName()))
				|| (XmppHelper.getUser(fromJID).equals(XmppDefine.SYSTEM_JID))) {
			if (con == null) {
				packet.setFrom(XmppDefine.SYSTEM_JID);
			} else {
				packet.setFrom(XmppHelper.getUserAtHost(XmppDefine.SYSTEM_JID, con.getServiceName()));
			}
		}
	}

	/**
	 * 判斷網路有連線時回傳true，反之回傳false。
	 * 
	 * @param ctx
	 *            Context
	 * @return boolean
	 */
	public static boolean isNetworkConnected(Context ctx) {
		// Returns false when there is no active network or when the active network is not
		// connected.
		ConnectivityManager connMgr = (ConnectivityManager) ctx.getApplicationContext().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected());
	}

	/**
	 * 從配置檔內讀取參數值
	 * 
	 * @param clazz
	 *            呼叫者類別。
	 * @param cfg
	 *            要找尋的參數
	 * @return 回傳值
	 */
	public static String readProperty(Class clazz, String cfg, String propfileName) {
		String value = null;
		try {
			// Resolves propfileName relative to clazz. It returns null when the resource or key is
			// missing or loading fails, and the stream is closed even if load throws.
			Properties prop = new Properties();
			InputStream inp = clazz.getResourceAsStream(propfileName);

			if (inp != null) {
				try {
					prop.load(inp);
				} finally {
					inp.close();
				}

				value = prop.getProperty(cfg);
			}
		} catch (Exception e) {
			e.printStackTrace();

		}

		return value;
	}

	public static int getPacketClassType(Packet p) {
	
		// A null packet fails both instanceof checks and therefore yields PACKET_NORMAL, as any
		// other packet class does.
		if(p instanceof Message) return XmppDefine.PACKET_MESSAGE;
		else if(p instanceof Presence) return XmppDefine.PACKET_PRESENCE;
	
	
	return XmppDefine.PACKET_NORMAL;
	}

	/**
	 * Builds a presence of the given type addressed to jid, for example a subscribe request; it is
	 * not sent here.
	 */
	public static Presence createPresence(String jid, Presence.Type type) {
		Presence p = new Presence(type);
		p.setTo(jid);
		return p;
	}
}
