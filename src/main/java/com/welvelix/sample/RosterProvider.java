package com.welvelix.sample;

import android.net.Uri;

import com.welvelix.context.XmppDefine;

/**
 * The roster entries SampleArchive stores, one row per account ("user") and contact ("jid").
 */
public class RosterProvider extends SqliteTableProvider {
	public static final String AUTHORITY = XmppDefine.DEFAULT_AUTHORITY_ROSTER;
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/rosters");

	public RosterProvider() {
		super(AUTHORITY, "rosters", "user TEXT, jid TEXT, alias TEXT, status_mode INTEGER, status_message TEXT, "
				+ "roster_group TEXT, type INTEGER", "alias ASC");
	}
}
