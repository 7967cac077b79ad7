/*
 * Manages the multi-user chat rooms this client joins over one XMPP connection. joinRoom creates a
 * MultiUserChat and joins it with the user's JID as nickname. It then stores the room in mRoomMaps
 * under the room JID and attaches a MucListener. The subject, nickname, kick, ban, invite, member,
 * occupant and private-chat calls all look the room up in that map and return false or null when
 * it is absent, so joinRoom must run first. leaveRoom is the only call that removes an entry,
 * while createRoom and refreshRooms talk to the server's conference service without touching the
 * map.
 */
package com.welvelix.service;

import android.content.ContentResolver;
import android.util.Log;

import com.welvelix.util.FileLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketInterceptor;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.SmackException.NoResponseException;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.InvitationRejectionListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jivesoftware.smackx.muc.SubjectUpdatedListener;
import org.jivesoftware.smackx.muc.UserStatusListener;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;

public class MucManager implements InvitationListener
{
	/**
	 * Rooms this client is in, keyed by the exact roomJid string given to joinRoom; a lookup with
	 * any other spelling of the same room misses, and the caller gets false or null.
	 */
	private HashMap<String, MultiUserChat> mRoomMaps = null;
	private XMPPConnection mXMPPConnection = null;

	private XMPPService mContext = null;
	
	/**
	 * Starts false and is changed only through setRecordRoomStatus; insertRoomStatusMsgIntoChatDB
	 * checks it first.
	 */
	private boolean recordRoomStatus;
	
	public MucManager(XMPPConnection con, XMPPService context)
	{
		mXMPPConnection = con;
		mContext = context;
		mRoomMaps = new HashMap<String, MultiUserChat>();
		
		// Registers this manager so that room invitations arriving on this connection reach
		// invitationReceived.
		MultiUserChat.addInvitationListener(mXMPPConnection, this);
	}

	private ContentResolver getContentResolver()
	{
		return mContext.getContentResolver();
	}

	private void insertRoomStatusMsgIntoChatDB(String roomJid, String msg)
	{
		if (!recordRoomStatus)
			return;
	}

	/**
	 * Returns the part after a single slash of an occupant JID: "room@service/alice" gives
	 * "alice". With no slash, or with more than one because the nickname contains "/", split does
	 * not give two parts and the whole string comes back unchanged.
	 */
	private String getParticipantNick(String participant)
	{
		String[] array = participant.split("/");
		if (array.length == 2)
			return array[1];
		return participant;
	}

	/**
	 * One instance per joined room, registered by joinRoom for every room event type it
	 * implements. It keeps the room JID so each status line it builds is filed under that room.
	 * Each callback that carries a participant builds a readable line from the nickname, logs it
	 * and passes it to insertRoomStatusMsgIntoChatDB.
	 */
	class MucListener implements InvitationRejectionListener, PacketListener, PacketInterceptor,
			SubjectUpdatedListener, ParticipantStatusListener, UserStatusListener
	{
		private String TAG = "MyParticipantStatusListener";
		private String roomJid;

		public MucListener(String roomJid)
		{
			this.roomJid = roomJid;
		}

		@Override
		public void adminGranted(String participant)
		{
			String msg = getParticipantNick(participant) + "被授予授予管理员权限";
			Log.i(TAG, msg);
			insertRoomStatusMsgIntoChatDB(roomJid, msg);
		}

		@Override
		public void adminRevoked(String participant)
		{
			String msg = getParticipantNick(participant) + "被移除管理员权限";
			Log.i(TAG, msg);
			insertRoomStatusMsgIntoChatDB(roomJid, msg);
		}

		@Override
		public void banned(String participant, String actor, String reason)
		{
			String msg = getParticipantNick(participant) + "设置禁止 " + actor + "加入房间，原因：" + reason;
			Log.i(TAG, msg);
			insertRoomStatusMsgIntoChatDB(roomJid, msg);
		}

		@Override
		public void membershipGranted(String participant)
		{
			String msg = getParticipantNick(participant) + " 被授予成员权限";
			Log.i(TAG, msg);
			insertRoomStatusMsgIntoChatDB(roomJid, msg);
		}

		@Override
		public void membershipRevoked(String participant)
		{
			String msg = getParticipantNick(participant) + " 被移出成员权限";
			Log.i(TAG, msg);
			insertRoomStatusMsgIntoChatDB(roomJid, msg);
		}

		@Override
		public void moderatorGranted(String participant)
		{
			String msg = getParticipantNick(participant) + " 被授予主持人权限";
			Log.i(TAG, msg);
			insertRoomStatusMsgIntoChatDB(roomJid, msg);
		}

		@Override
		public void moderatorRevoked(String participant)
		{
			String msg = getParticipantNick(participant) + " 被移出主持人权限";
			Log.i(TAG, msg);
			insertRoomStatusMsgIntoChatDB(roomJid, msg);
		}

		/**
		 * participant is the occupant JID under the old nickname, so the line names the old nick
		 * first and then the new one.
		 */
		@Override
		public void nicknameChanged(String participant, String nickName)
		{
			String msg = getParticipantNick(participant) + "改变了他的昵称：" + nickName;
			Log.i(TAG, msg);
			insertRoomStatusMsgIntoChatDB(roomJid, msg);
		}

		@Override
		public void ownershipGranted(String participant)
		{
			String msg = getParticipantNick(participant) + " 被授予所有者权限";
			Log.i(TAG, msg);
			insertRoomStatusMsgIntoChatDB(roomJid, msg);
		}

		@Override
		public void ownershipRevoked(String participant)
		{
			String msg = getParticipantNick(participant) + " 被移除所有者权限";
			Log.i(TAG, msg);
			insertRoomStatusMsgIntoChatDB(roomJid, msg);
		}

		@Override
		public void voiceGranted(String participant)
		{
			String msg = getParticipantNick(participant) + " 被授权发言";
			Log.i(TAG, msg);
			insertRoomStatusMsgIntoChatDB(roomJid, msg);
		}

		@Override
		public void voiceRevoked(String participant)
		{
			String msg = getParticipantNick(participant) + " 被禁止发言";
			Log.i(TAG, msg);
			insertRoomStatusMsgIntoChatDB(roomJid, msg);
		}

		@Override
		public void adminGranted()
		{

		}

		@Override
		public void adminRevoked()
		{

		}

		@Override
		public void banned(String participant, String actor)
		{

		}

		@Override
		public void kicked(String participant, String actor)
		{

		}

		@Override
		public void membershipGranted()
		{

		}

		@Override
		public void membershipRevoked()
		{

		}

		@Override
		public void moderatorGranted()
		{

		}

		@Override
		public void moderatorRevoked()
		{

		}

		@Override
		public void ownershipGranted()
		{

		}

		@Override
		public void ownershipRevoked()
		{

		}

		@Override
		public void voiceGranted()
		{

		}

		@Override
		public void voiceRevoked()
		{

		}

		@Override
		public void subjectUpdated(String subject, String from)
		{
			// from is passed through getParticipantNick, so a full occupant JID shows as just the
			// nickname.
			String msg = "房间 主题被 " + getParticipantNick(from) + " 更改为 " + subject;
			Log.i(TAG, msg);
			insertRoomStatusMsgIntoChatDB(roomJid, msg);
		}

		@Override
		public void interceptPacket(Packet packet)
		{

		}

		@Override
		public void processPacket(Packet packet)
		{

		}

		@Override
		public void joined(String participant)
		{
			String msg = getParticipantNick(participant) + "加入了房间";
			Log.i(TAG, msg);
			insertRoomStatusMsgIntoChatDB(roomJid, msg);
		}

		@Override
		public void kicked(String participant, String actor, String reason)
		{
			String msg = getParticipantNick(participant) + " 被 " + actor + " 踢出房间";
			Log.i(TAG, msg);
			insertRoomStatusMsgIntoChatDB(roomJid, msg);
		}

		@Override
		public void left(String participant)
		{
			String msg = getParticipantNick(participant) + " 离开了房间";
			Log.i(TAG, msg);
			insertRoomStatusMsgIntoChatDB(roomJid, msg);
		}

		@Override
		public void invitationDeclined(String invitee, String reason)
		{

		}

	}

	public boolean joinRoom(String roomJid)
	{
		try
		{
			// The room object is stored only after join returns, so a failed join leaves mRoomMaps
			// unchanged and the method returns false.
			MultiUserChat room = new MultiUserChat(mXMPPConnection, roomJid);
			// Uses the user's own JID from the settings as the nickname in the room.
			room.join(mContext.getSetting().getJid());

			// Joining the same roomJid again replaces the stored room object.
			mRoomMaps.put(roomJid, room);

			// A single listener object serves invitation rejections, participant presence,
			// participant status, outgoing presence, subject changes and the user's own status.
			MucListener mucListener = new MucListener(roomJid);
			room.addInvitationRejectionListener(mucListener);
			room.addParticipantListener(mucListener);
			room.addParticipantStatusListener(mucListener);
			room.addPresenceInterceptor(mucListener);
			room.addSubjectUpdatedListener(mucListener);
			room.addUserStatusListener(mucListener);

			return true;
		} catch (XMPPException e)
		{
			FileLogger.e("加入房间:" + roomJid + "发生错误", e);
		} catch (NoResponseException e)
		{
			e.printStackTrace();
		} catch (NotConnectedException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	public boolean changeRoomSubject(String roomJid, String roomSubject)
	{
		// Works only for a room joined through joinRoom; for any other JID it returns false
		// without contacting the server.
		MultiUserChat room = mRoomMaps.get(roomJid);

		if (room != null)
		{
			try
			{
				room.changeSubject(roomSubject);
				return true;
			} catch (XMPPException e)
			{
				FileLogger.e("改变房间:" + roomJid + "的主题发生错误", e);
			} catch (NoResponseException e)
			{
				e.printStackTrace();
			} catch (NotConnectedException e)
			{
				e.printStackTrace();
			}
		}

		return false;
	}

	public boolean changeNickInRoom(String roomJid, String nickName)
	{
		MultiUserChat room = mRoomMaps.get(roomJid);

		if (room != null)
		{
			try
			{
				room.changeNickname(nickName);
				return true;
			} catch (XMPPException e)
			{
				FileLogger.e("改变在房间:" + roomJid + "的昵称发生错误", e);
			} catch (NoResponseException e)
			{
				e.printStackTrace();
			} catch (NotConnectedException e)
			{
				e.printStackTrace();
			}
		}

		return false;
	}

	public void refreshRooms()
	{
		try
		{
			// Asks for the rooms hosted at the "conference." subdomain of the service name and the
			// rooms the logged-in user has joined, then only logs them; neither list is kept.
			Collection<HostedRoom> hostedRooms = MultiUserChat.getHostedRooms(mXMPPConnection, "conference." + mXMPPConnection.getServiceName());
			List<String> joinedRooms = MultiUserChat.getJoinedRooms(mXMPPConnection, mXMPPConnection.getUser());
			if (hostedRooms != null)
			{
				FileLogger.i("RoomSize:" + hostedRooms.size() + ",Joined:" + joinedRooms.size());
				for (HostedRoom r : hostedRooms)
				{
					// A hosted room is shown as joined only when its JID appears exactly in the
					// joined list.
					FileLogger.v("Room name:" + r.getName() + ",Jid:" + r.getJid() + ",joined:" + joinedRooms.contains(r.getJid()));
				}
			}
		} catch (XMPPException e)
		{
			e.printStackTrace();
		} catch (NoResponseException e)
		{
			e.printStackTrace();
		} catch (NotConnectedException e)
		{
			e.printStackTrace();
		}
	}

	public boolean createRoom(String roomJid, String roomName)
	{
		boolean success = true;

		try
		{
			// roomJid arrives as a bare room name and becomes a full room JID: "team" turns into
			// "team@conference." followed by the service name. The new room is not put in
			// mRoomMaps, so joinRoom must be called with the full JID before the per-room calls
			// work on it.
			roomJid = roomJid + "@" + "conference." + mXMPPConnection.getServiceName();

			// 创建房间
			MultiUserChat muc = new MultiUserChat(mXMPPConnection, roomJid);

			// roomName is passed as this user's nickname in the new room; in MUC a newly created
			// room stays locked until the configuration form below is sent.
			muc.create(roomName);

			// 设置房间属性
			// 第二步：获得一个FORM的配置类型
			Form form = muc.getConfigurationForm();
			// 第三步：根据原始表单创建一个要提交的新表单。
			Form submitForm = form.createAnswerForm();
			// 第四步：向要提交的表单添加默认答复
			for (FormField field : form.getFields())
			{
				// Hidden fields and fields without a variable are left out of the answer form.
				// Every other field gets its current value as the default answer, so settings not
				// set below keep the server's defaults.
				if (!"hidden".equals(field.getType()) && field.getVariable() != null)
				{
					// 设置默认值作为答复
					submitForm.setDefaultAnswer(field.getVariable());
				}
			}
			// 第六步：设置聊天室是持久聊天室，即将要被保存下来
			answer(submitForm, "muc#roomconfig_persistentroom", true);
			// 房间仅对成员开放
			answer(submitForm, "muc#roomconfig_membersonly", false);
			// 允许占有者邀请其他人
			answer(submitForm, "muc#roomconfig_allowinvites", true);
			// 记录房间对话
			answer(submitForm, "muc#roomconfig_enablelogging", true);
			// 仅允许注册的昵称登录
			answer(submitForm, "x-muc#roomconfig_reservednick", true);
			// 允许使用者修改昵称
			answer(submitForm, "x-muc#roomconfig_canchangenick", false);
			// 允许用户注册房间
			answer(submitForm, "x-muc#roomconfig_registration", false);
			// 发送已完成的表单（有默认值）到服务器来配置聊天室
			muc.sendConfigurationForm(submitForm);
		} catch (XMPPException e)
		{
			FileLogger.e("CreateRoomError", e);
			success = false;
		} catch (NoResponseException e)
		{
			e.printStackTrace();
			success = false;
		} catch (SmackException e)
		{
			// Catches every other SmackException, including NotConnectedException.
			// NoResponseException is caught above because a subclass clause placed after its
			// superclass would not compile.
			e.printStackTrace();
			success = false;
		}

		// success starts true and only a caught exception clears it.
		return success;
	}

	/**
	 * Servers offer different room settings (the x-muc# ones are one server's own): a setting is
	 * answered only when the server's form has it.
	 */
	private static void answer(Form form, String variable, boolean value)
	{
		// setAnswer rejects a variable the form does not contain with a runtime exception, which
		// none of createRoom's catch clauses would stop.
		if (form.getField(variable) != null)
		{
			form.setAnswer(variable, value);
		}
	}

	public boolean kickUserFromRoom(String user, String roomJid, String reason)
	{
		try
		{
			MultiUserChat room = mRoomMaps.get(roomJid);
			if (room != null)
			{
				// kickParticipant takes the occupant's nickname in the room, so user must be a
				// nick, not a JID.
				room.kickParticipant(user, reason);
				return true;
			}
		} catch (XMPPException e)
		{
			e.printStackTrace();
		} catch (NoResponseException e)
		{
			e.printStackTrace();
		} catch (NotConnectedException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	public boolean inviteUserToJionRoom(String user, String roomJid, String reason)
	{
		MultiUserChat room = mRoomMaps.get(roomJid);
		if (room != null)
		{
			// 发送加入房间邀请给好友
			try
			{
				room.invite(user, reason);
			} catch (NotConnectedException e)
			{
				e.printStackTrace();
			}
			return true;
		}

		return false;
	}

	public boolean leaveRoom(String roomJid)
	{
		MultiUserChat room = mRoomMaps.get(roomJid);
		if (room != null)
		{
			try
			{
				// The entry is removed even when leave throws NotConnectedException, so later
				// calls for this roomJid return false or null until joinRoom runs again.
				room.leave();
			} catch (NotConnectedException e)
			{
				e.printStackTrace();
			}

			mRoomMaps.remove(roomJid);

			return true;
		}

		return false;
	}

	public boolean banUserFromRoom(String jid, String roomJid, String reason)
	{
		MultiUserChat room = mRoomMaps.get(roomJid);
		if (room != null)
		{
			try
			{
				// banUser takes the user's JID, unlike kickUserFromRoom, which passes a nickname.
				room.banUser(jid, reason);
				return true;
			} catch (XMPPException e)
			{
				e.printStackTrace();
			} catch (NoResponseException e)
			{
				e.printStackTrace();
			} catch (NotConnectedException e)
			{
				e.printStackTrace();
			}
		}

		return false;
	}

	public List<String> getRoomMembers(String roomJid)
	{
		// Returns null when the room is not joined or the members request fails. It returns an
		// empty list when the server gives no member collection, so callers must tell these two
		// cases apart.
		MultiUserChat room = mRoomMaps.get(roomJid);
		if (room != null)
		{
			try
			{
				Collection<Affiliate> members = room.getMembers();
				List<String> results = new ArrayList<String>();
				if (members == null)
					return results;
				for (Affiliate member : members)
				{
					// Each member contributes its JID, not a room nickname.
					results.add(member.getJid());
				}

				return results;
			} catch (XMPPException e)
			{
				e.printStackTrace();
			} catch (NoResponseException e)
			{
				e.printStackTrace();
			} catch (NotConnectedException e)
			{
				e.printStackTrace();
			}
		}

		return null;
	}

	public List<String> getRoomOccoupts(String roomJid)
	{
		MultiUserChat room = mRoomMaps.get(roomJid);
		if (room != null)
		{
			// Returns the room's occupant list directly, or null when the room is not joined.
			return room.getOccupants();
		}

		return null;
	}
	
	public void setRecordRoomStatus(boolean recordRoomStatus)
	{
		this.recordRoomStatus = recordRoomStatus;
	}
	
	public Chat createPrivateChat(String roomJid, String participant, MessageListener listener)
	{
		MultiUserChat room = mRoomMaps.get(roomJid);
		if (room != null)
		{
			// participant is an occupant JID in room/nick form; messages in that private chat are
			// delivered to listener.
			return room.createPrivateChat(participant, listener);
		}

		return null;
	}
	
	@Override
	public void invitationReceived(XMPPConnection conn, String room, String inviter, String reason,
			String password, Message message)
	{
	}
}
