package com.welvelix.aidl;

import com.welvelix.aidl.ParcelWrapper;

interface IXMPP {
	void connect(in ParcelWrapper wrapper, boolean create);
	void disconnect(boolean clearSettings);
	int getConnectionState();
	void addRosterItem(String user, String nick, String groups, String msg);
	void addRosterGroup(String group);
	void renameRosterGroup(String group, String newGroup);
	void removeRosterItem(String user);
	void renameRosterItem(String user, String newName);
	void moveRosterItemToGroup(String user, String group);
	void setStatus(int mode, String msg, int priority);
	void sendPacket(int type, String xml);
}
