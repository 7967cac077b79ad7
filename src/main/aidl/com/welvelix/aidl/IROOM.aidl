package com.welvelix.aidl;

interface IROOM {
	void joinRoom(String roomJid);
	void leaveRoom(String roomJid);
	void changeRoomSubject(String roomJid, String subject);
	void changeNickInRoom(String roomJid, String nickName);
	void createRoom(String jid, String roomName);
	void kickUserFromRoom(String nick, String roomJid, String msg);
	void inviteUserToJionRoom(String userJid, String roomJid, String msg);
	void banUserFromRoom(String userJid, String roomJid, String msg);
	void getRoomMembersAsync(String roomJid);
	void getRoomOccouptsAsync(String roomJid);
	boolean isAuthenticated();
	void queryRoomsAsync();
	boolean isPrivateChatAble(String roomJid);
	String createPrivateChat(String roomJid, String occupant);
	void sendPacket(String key, String occupant, int type, String xml);
	void releasePrivateChat(String roomJid, String occupant);
}
