/*
 * Gives callers group-chat operations by binding to a service through the IROOM interface and
 * forwarding each call to the resulting stub. Calls made before the bind completes are wrapped in
 * Runnables and queued, and onServiceConnected swaps the queue out and runs them in the order they
 * were added. Instances come from XmppContext.getRoomContext, which binds at once, and each writes
 * itself into that XmppContext's mRoomCtx so unbinding the XMPP side recycles it too. Remote
 * failures here are only printed; unlike XmppContext, nothing unbinds on them.
 */
package com.welvelix.context;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.welvelix.aidl.IROOM;
import com.welvelix.service.XMPPService;

import java.util.ArrayList;

public class RoomContext {

	public static final String ACTION_BIND_ROOM = "com.welvelix.service.room_binder";
	private IROOM mStub;
	private RoomConnection mServiceConnection;
	private boolean isBinding;
	private ArrayList<Runnable> mTasks;
	private XmppContext mXmppCtx;

	private String appName;
	private String serviceName;

	/**
	 * Package-private, so instances come from code in this package such as
	 * XmppContext.getRoomContext; the back-reference set here is cleared again by recycle.
	 */
	RoomContext(XmppContext xctx, String appName, String serviceName) {
		mXmppCtx = xctx;
		mXmppCtx.mRoomCtx = this;
		mServiceConnection = new RoomConnection();
		mTasks = new ArrayList<Runnable>();
		this.appName = appName;
		this.serviceName = serviceName;

	}

	/**
	 * When connected, the task runs at once on the caller's thread; otherwise it waits in mTasks
	 * for onServiceConnected.
	 */
	private void runOrRegisterTask(Runnable task) {
		if (mStub != null) {
			task.run();
		} else {
			registerTask(task);
		}
	}

	private void registerTask(Runnable task) {
		synchronized (this) {
			if (task != null)
				mTasks.add(task);
		}
	}

	/**
	 * Swaps in a fresh list under the lock, so the returned tasks run outside it and tasks
	 * registered meanwhile go to the new list. Example: with three queued calls this returns those
	 * three and leaves mTasks empty.
	 */
	private ArrayList<Runnable> getTodoTasks() {
		synchronized (this) {
			ArrayList<Runnable> list = mTasks;
			mTasks = new ArrayList<Runnable>();
			return list;
		}
	}

	private class RoomConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The stub is set before draining, so the queued tasks see a non-null mStub and any
			// call made from inside them runs directly instead of re-queueing.
			mStub = IROOM.Stub.asInterface(service);
			isBinding = false;
			ArrayList<Runnable> list = getTodoTasks();
			for (Runnable runnable : list) {
				runnable.run();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// With the stub gone, later calls queue again and run only after onServiceConnected
			// fires anew.
			mStub = null;
			isBinding = false;
		}

	}

	public Context getContext() {
		return mXmppCtx != null ? mXmppCtx.getContext() : null;
	}

	public XmppContext getXmppContext() {
		return mXmppCtx;
	}

	public void bindService() {
		// isBinding blocks a second bind while one is pending, and a live stub makes the call a
		// no-op.
		if (!isBinding && mStub == null) {
			isBinding = true;
			Intent intent;
			// Both names are needed for an explicit component in another package; otherwise the
			// XMPPService in this app is bound.
			if (appName != null && serviceName != null) {
				intent = new Intent();
				ComponentName con = new ComponentName(appName, serviceName);
				intent.setComponent(con);
			} else {
				intent = new Intent(mXmppCtx.mContext, XMPPService.class);
			}
			// The same action is set on both intent forms, marking this binding as the room
			// binder.
			intent.setAction(ACTION_BIND_ROOM);
			mXmppCtx.mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	public void unbindService() {
		// Clearing mServiceConnection below makes only the first call unbind; later calls skip.
		if (mServiceConnection != null) {
			isBinding = true;
			mXmppCtx.mContext.unbindService(mServiceConnection);
			mServiceConnection = null;
		}
	}

	/**
	 * Unbinds unless already unbound, whether the bind is pending, connected or disconnected, and
	 * always detaches from XmppContext, so its next getRoomContext builds a new instance.
	 */
	public void recycle() {
		unbindService();
		mXmppCtx.mRoomCtx = null;
		mXmppCtx = null;
	}

	public boolean isAuthenticated() {
		if (mStub != null) {
			try {
				return mStub.isAuthenticated();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		// When not connected or the remote call fails, this starts a bind and answers from the
		// last state XmppReceiver recorded, treating online as authenticated.
		bindService();
		return XmppReceiver.lastConnectionState == XmppDefine.CONNECT_ONLINE;
	}

	public void joinRoom(final String roomJid) {
		runOrRegisterTask(new Runnable() {
			public void run() {
				try {
					mStub.joinRoom(roomJid);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void leaveRoom(final String roomJid) {
		runOrRegisterTask(new Runnable() {
			public void run() {
				try {
					mStub.leaveRoom(roomJid);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void changeRoomSubject(final String roomJid, final String subject) {
		runOrRegisterTask(new Runnable() {
			public void run() {
				try {
					mStub.changeRoomSubject(roomJid, subject);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void changeNickInRoom(final String roomJid, final String nickName) {
		runOrRegisterTask(new Runnable() {
			public void run() {
				try {
					mStub.changeNickInRoom(roomJid, nickName);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void createRoom(final String shortJid, final String roomName) {
		runOrRegisterTask(new Runnable() {
			public void run() {
				try {
					mStub.createRoom(shortJid, roomName);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void kickUserFromRoom(final String nickName, final String roomJid, final String msg) {
		runOrRegisterTask(new Runnable() {
			public void run() {
				try {
					mStub.kickUserFromRoom(nickName, roomJid, msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void inviteUserToJionRoom(final String userJid, final String roomJid, final String msg) {
		runOrRegisterTask(new Runnable() {
			public void run() {
				try {
					mStub.inviteUserToJionRoom(userJid, roomJid, msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void banUserFromRoom(final String userJid, final String roomJid, final String reason) {
		runOrRegisterTask(new Runnable() {
			public void run() {
				try {
					mStub.banUserFromRoom(userJid, roomJid, reason);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void getRoomMembersAsync(final String roomJid) {
		runOrRegisterTask(new Runnable() {
			public void run() {
				try {
					mStub.getRoomMembersAsync(roomJid);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void getRoomOccoupts(final String roomJid) {
		runOrRegisterTask(new Runnable() {
			public void run() {
				try {
					mStub.getRoomOccouptsAsync(roomJid);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void queryRoomsAsync() {
		runOrRegisterTask(new Runnable() {
			public void run() {
				try {
					mStub.queryRoomsAsync();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Answers false when unbound or on failure and, unlike isAuthenticated, does not start a bind.
	 */
	public boolean isPrivateChatAble(String key) {
		try {
			if (mStub != null) {
				return mStub.isPrivateChatAble(key);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	public String createPrivateChat(String roomJid, String occupant) {
		if (mStub != null) {
			try {
				return mStub.createPrivateChat(roomJid, occupant);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		// Returns null until bound; the bind started here lets a later call succeed.
		bindService();
		return null;
	}

	/**
	 * Queued like the other operations; type and packet are passed to the stub unchanged.
	 */
	public void sendPacket(final String roomJid, final String occupant, final int type, final String packet) {
		runOrRegisterTask(new Runnable() {
			@Override
			public void run() {
				try {
					mStub.sendPacket(roomJid, occupant, type, packet);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void releasePrivateChat(final String roomJid, final String occupant) {
		runOrRegisterTask(new Runnable() {
			@Override
			public void run() {
				try {
					mStub.releasePrivateChat(roomJid, occupant);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

}
