/*
 * Turns Smack roster callbacks into lists of strings and hands each batch to
 * XMPPService.handleRosterChanged with a change code: 1 for added, 2 for deleted and 3 for
 * updated. Added and updated entries, and presence changes, are looked up in mConnection's current
 * roster and converted to a RosterUser, which is serialized to JSON by its reflective toString.
 * Deletions pass the raw JIDs instead. reset must be given the new connection whenever it changes,
 * because every lookup goes through mConnection. reset also marks the next added batch as the
 * first one.
 */
package com.welvelix.service;

import com.welvelix.util.FileLogger;
import com.welvelix.util.XmppHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.json.JSONObject;

public class RosterListener implements org.jivesoftware.smack.RosterListener
{
	private static final int STATUS_ADDED = 1;
	private static final int STATUS_DELETED = 2;
	private static final int STATUS_UPDATED = 3;

	private XMPPService mService;
	private ExtXmppConnection mConnection;

	/**
	 * True until the first entriesAdded call after construction or reset hands on its batch; that
	 * call passes true and later ones pass false.
	 */
	private boolean first_roster = true;

	public RosterListener(XMPPService service, ExtXmppConnection connection)
	{
		mService = service;
		mConnection = connection;
	}
	
	public void reset(ExtXmppConnection connection)
	{
		first_roster = true;
		mConnection = connection;
	}
	
	/**
	 * Contact snapshot whose declared field names are also its JSON keys, so renaming, adding or
	 * retyping a field changes the format that toString writes and fromString reads.
	 */
	public static class RosterUser
	{
		String jid;
		String user;
		String alias;
		String modeMsg;
		String group;
		int mode;
		int type;

		public String getJid()
		{
			return jid;
		}

		public String getAlias()
		{
			return alias;
		}

		public int getMode()
		{
			return mode;
		}

		public String getModeMsg()
		{
			return modeMsg;
		}

		/**
		 * Never returns null; a missing group is stored as "" on first read.
		 */
		public String getGroup()
		{
			if (group == null)
				group = "";

			return group;
		}

		public int getType()
		{
			return type;
		}

		public String getUser()
		{
			return user;
		}

		public void setJid(String jid)
		{
			this.jid = jid;
		}

		public void setAlias(String alias)
		{
			this.alias = alias;
		}

		public void setMode(int mode)
		{
			this.mode = mode;
		}

		public void setModeMsg(String modeMsg)
		{
			this.modeMsg = modeMsg;
		}

		public void setGroup(String group)
		{
			this.group = group;
		}

		public void setType(int type)
		{
			this.type = type;
		}

		public void setUser(String user)
		{
			this.user = user;
		}

		@Override
		public String toString()
		{
			JSONObject values = new JSONObject();
			// Reads every declared field by reflection and skips null ones, so absent strings are
			// left out of the JSON, while mode and type, being ints, are always written.
			Field[] fields = getClass().getDeclaredFields();
			for (Field f : fields)
			{
				try
				{
					f.setAccessible(true);
					Object o = f.get(this);
					if (o != null)
						values.put(f.getName(), o);
				} catch (Exception e)
				{

				}
			}
			return values.toString();
		}

	}

	/**
	 * A contact may be in several groups; only the first non-empty name in the collection's order
	 * is kept, and "" stands for no group.
	 */
	private static String getGroup(Collection<RosterGroup> rosterGroup)
	{
		for (RosterGroup group : rosterGroup)
		{
			String name = group.getName();
			if (!XmppHelper.isEmpty(name))
				return name;
		}

		return "";
	}

	public static RosterUser fromRosterEntry(RosterEntry entry, Presence p, String user)
	{
		if (entry == null)
			return null;

		RosterUser item = new RosterUser();
		item.setJid(entry.getUser());
		item.setAlias(XmppHelper.getEntryName(entry));
		item.setMode(XmppHelper.getStatusInt(p));
		// p must not be null, since its status text is read directly.
		item.setModeMsg(p.getStatus());
		// type is stored as the ItemType ordinal, so the number depends on that enum's declaration
		// order.
		item.setType(entry.getType().ordinal());
		item.setGroup(getGroup(entry.getGroups()));
		item.setUser(user);

		return item;
	}

	public static RosterUser fromString(String str)
	{
		try
		{
			// Text that is not a JSON object makes the whole call return null.
			JSONObject jsonObj = new JSONObject(str);
			RosterUser item = new RosterUser();
			Field[] fields = RosterUser.class.getDeclaredFields();
			for (Field f : fields)
			{
				try
				{
					f.setAccessible(true);
					// A missing key makes get throw. That is caught per field, so the field keeps
					// its default (null or 0), and a value whose type cannot be set on the field
					// is skipped the same way.
					Object o = jsonObj.get(f.getName());
					if (o != null)
						f.set(item, o);
				} catch (Exception e)
				{

				}
			}

			return item;
		} catch (Exception e)
		{

		}
		return null;
	}

	@Override
	public void entriesAdded(Collection<String> entries)
	{
		FileLogger.i("entriesAdded(" + entries + "),first:" + first_roster);
		ArrayList<String> add = new ArrayList<String>();
		for (String e : entries)
		{
			RosterEntry r = mConnection.getRoster().getEntry(e);
			// Entries the roster does not know, or whose type is none, are dropped. The batch is
			// still passed on even if that leaves it empty.
			if (r != null && r.getType() != RosterPacket.ItemType.none)
			{
				RosterUser u = fromRosterEntry(r,
						mConnection.getRoster().getPresence(r.getUser()), mService.getSetting().getJid());
				if (u != null)
					add.add(u.toString());
			}
			FileLogger.i("entry:" + e + ",roster:" + r);
		}
		// The first batch after construction or reset is flagged as such, and the flag is cleared
		// only after handleRosterChanged returns.
		mService.handleRosterChanged(add, STATUS_ADDED, first_roster);
		if (first_roster)
			first_roster = false;
	}

	@Override
	public void entriesDeleted(Collection<String> entries)
	{
		FileLogger.i("entriesDeleted(" + entries + ")");
		// Deleted entries are passed as plain JIDs, not RosterUser JSON, and never with the
		// first-batch flag.
		ArrayList<String> del = new ArrayList<String>(entries);
		mService.handleRosterChanged(del, STATUS_DELETED, false);
	}

	@Override
	public void entriesUpdated(Collection<String> entries)
	{
		FileLogger.i("entriesUpdated(" + entries + ")");
		ArrayList<String> update = new ArrayList<String>();
		for (String e : entries)
		{
			RosterEntry r = mConnection.getRoster().getEntry(e);
			if (r != null && r.getType() != RosterPacket.ItemType.none)
			{
				RosterUser u = fromRosterEntry(r,
						mConnection.getRoster().getPresence(r.getUser()), mService.getSetting().getJid());
				if (u != null)
					update.add(u.toString());
			}
		}

		// Unlike entriesAdded, an empty batch is not passed on.
		if (update.size() != 0)
		{
			mService.handleRosterChanged(update, STATUS_UPDATED, false);
		}
	}

	@Override
	public void presenceChanged(Presence presence)
	{
		FileLogger.i("presenceChanged(" + presence.getFrom() + "): " + presence);
		// Only available and unavailable presences update a contact; subscription and other
		// presence types are ignored.
		if (presence.getType() == Presence.Type.available || presence.getType() == Presence.Type.unavailable)
		{
			// The resource is stripped so the lookup matches the roster's bare JIDs:
			// "user@host/phone" becomes "user@host".
			String jid = XmppHelper.bareJID(presence.getFrom());
			RosterEntry r = mConnection.getRoster().getEntry(jid);
			if (r != null && r.getType() != RosterPacket.ItemType.none)
			{
				// The incoming presence is used rather than the roster's stored one, so the
				// snapshot carries the status of the presence that just arrived.
				RosterUser u = fromRosterEntry(r, presence, mService.getSetting().getJid());

				if (u != null)
				{
					ArrayList<String> update = new ArrayList<String>();
					update.add(u.toString());
					mService.handleRosterChanged(update, STATUS_UPDATED, false);
				}
			}
		}
	}

}
