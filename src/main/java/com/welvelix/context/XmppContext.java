/*
 * Keeps one process-wide connection to the XMPP service through the IXMPP interface and exposes
 * connection, roster, presence and packet operations on it. initService creates the singleton and
 * binds, and operations called before the bind completes are queued as Runnables and run in order
 * when onServiceConnected arrives. A RemoteException from any stub call here unbinds, which drops
 * pending tasks and recycles the RoomContext that shares this object's mContext and mRoomCtx
 * fields. release forgets the singleton, so the next initService starts over.
 */
package com.welvelix.context;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.welvelix.aidl.IXMPP;
import com.welvelix.aidl.ParcelWrapper;
import com.welvelix.service.XMPPService;
import com.welvelix.service.XmppSetting;
import com.welvelix.util.FileLogger;
import com.welvelix.util.XmppHelper;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

public class XmppContext {
	/**
	 * Application context, shared with RoomContext, which binds through it.
	 */
	Context mContext;
	static XmppContext mInstance;
	private ServiceConnection mServiceConnection;
	private IXMPP mXmppStub;
	private boolean isBinding;
	private ArrayList<Runnable> mTasks;
	RoomContext mRoomCtx;

	private String appName;
	private String serviceName;

	public static XmppContext initService(Context ctx) {
		return initService(ctx, null, null);
	}

	/**
	 * Only the first call's package and service names are used; later calls reuse the existing
	 * instance whatever they pass.
	 */
	public static XmppContext initService(Context ctx, String appPackage, String serviceName) {
		if (mInstance == null) {
			mInstance = new XmppContext(ctx, appPackage, serviceName);
		}

		if (mInstance.mXmppStub == null) {
			mInstance.bindService();
		} else {
			// When a stub exists, a remote call probes it; a RemoteException means the binder is
			// dead, so unbinding clears the stub and the next initService binds again.
			try {
				mInstance.mXmppStub.getConnectionState();
			} catch (RemoteException e) {
				//连接可能丢失
				e.printStackTrace();
				mInstance.unbindService();
			}
		}
		return mInstance;
	}

	/**
	 * 在App退出的时候调用服务释放方法
	 */
	public static void release() {
		if (mInstance != null) {
			mInstance.unbindService();
			mInstance = null;
		}
	}

	private XmppContext(Context ctx, String appName, String serviceName) {
		// Keeps the application context, since the singleton outlives any single Activity.
		this.mContext = ctx.getApplicationContext();
		this.mServiceConnection = new XmppServiceConnection();
		this.mTasks = new ArrayList<Runnable>();
		this.appName = appName;
		this.serviceName = serviceName;
	}

	private void runOrRegisterTask(Runnable task) {
		if (this.mXmppStub != null)
			task.run();
		else
			this.registerTask(task);
	}

	private void registerTask(Runnable task) {
		synchronized (this) {
			if (task != null)
				this.mTasks.add(task);
		}
	}

	/**
	 * Swaps in a fresh list under the lock; the caller gets every task queued so far, and new ones
	 * go to the new list.
	 */
	private ArrayList<Runnable> getTodoTasks() {
		synchronized (this) {
			ArrayList<Runnable> list = this.mTasks;
			this.mTasks = new ArrayList<Runnable>();
			return list;
		}
	}

	private class XmppServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mXmppStub = IXMPP.Stub.asInterface(service);
			isBinding = false;

			if (BuildConfig.DEBUG) {
				FileLogger.i("onServiceConnected");
			}
			ArrayList<Runnable> list = getTodoTasks();
			for (Runnable runnable : list) {
				runnable.run();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			if (BuildConfig.DEBUG) {
				FileLogger.i("onServiceDisconnected");
			}
			mXmppStub = null;
			isBinding = false;
		}

	}

	private void bindService() {
		if (!isBinding && mXmppStub == null) {
			isBinding = true;
			Intent intent;
			if (appName != null && serviceName != null) {
				intent = new Intent();
				ComponentName con = new ComponentName(appName, serviceName);
				intent.setComponent(con);
			} else {
				intent = new Intent(mContext, XMPPService.class);
			}
			mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private void unbindService() {
		// Pending tasks are discarded, so calls queued before an unbind never run, even after a
		// later rebind.
		getTodoTasks();
		// Unbinds only if a bind was requested or is live; exceptions from unbindService are
		// caught so the state below is reset in either case.
		if (isBinding || mXmppStub != null) {
			try {
				mContext.unbindService(mServiceConnection);
			} catch (Exception e) {
				e.printStackTrace();
			}
			isBinding = false;
			mXmppStub = null;
		}
		// Tearing down the XMPP binding also tears down the room binding.
		if (mRoomCtx != null) { 
			mRoomCtx.recycle();
			mRoomCtx = null;
		}
	}

	/**
	 * Created lazily and bound at once; the RoomContext constructor stores itself in mRoomCtx as
	 * well.
	 */
	public RoomContext getRoomContext() {
		if (mRoomCtx == null) {
			mRoomCtx = new RoomContext(this, appName, serviceName);
			mRoomCtx.bindService();
		}
		return mRoomCtx;
	}

	public Context getContext() {
		return mContext;
	}

	public boolean isServiceConnected() {
		return mXmppStub != null;
	}

	/**
	 * Goes through getConnectionState, so when unbound it starts a bind and answers from the
	 * cached broadcast state.
	 */
	public boolean isXmppConnected() {
		return getConnectionState() == XmppDefine.CONNECT_ONLINE;
	}

	/**
	 * Packs the arguments into an XmppSetting and connects without requesting account creation.
	 */
	public void connect(String host, String hostName, int port, String resource, String user, String pass,
			String permission, boolean isSSL) {
		XmppSetting setting = new XmppSetting();
		setting.setHostAddress(host);
		setting.setHostName(hostName);
		setting.setPort(port);
		setting.setJid(user);
		setting.setPassword(pass);
		setting.setResource(resource);
		setting.setSSL(isSSL);
		setting.setPermission(permission);
		connect(setting, false);
	}

	/**
	 * @param xmppSetting
	 *            ：服务器配置
	 * @param create
	 *            ：true：立即发起账号创建
	 */
	public void connect(final XmppSetting xmppSetting, final boolean create) {

		ParcelWrapper pw;
		// A null setting is passed on as a null wrapper; a non-null one must carry a permission,
		// checked before anything is queued, so the exception reaches the caller synchronously.
		if (xmppSetting == null) {
			pw = null;
		} else {
			if (XmppHelper.isEmpty(xmppSetting.getPermission())) {
				throw new IllegalArgumentException("You must set a permission in xmpp setting");
			}
			pw = new ParcelWrapper(ParcelWrapper.TYPE_Setting, xmppSetting);
		}
		final ParcelWrapper wrapper = pw;

		// On a remote failure the binding is dropped and a disconnected-state broadcast carrying
		// the error message is sent, restricted to holders of the setting's permission when a
		// setting was given.
		runOrRegisterTask(new Runnable() {
			public void run() {
				try {
					mXmppStub.connect(wrapper, create);
				} catch (RemoteException e) {
					e.printStackTrace();
					unbindService();
					Intent intent = new Intent(XmppDefine.BC_XMPP_CONNECTION_INFO);
					if (xmppSetting != null) {
						intent.putExtra(XmppDefine.BC_EXTRA_SHORT_JID, xmppSetting.getJid());
					}
					intent.putExtra(XmppDefine.BC_EXTRA_INTEGER, XmppDefine.CONNECT_DISCONNECTED);
					intent.putExtra(XmppDefine.BC_EXTRA_STRING, e.getMessage());
					if (xmppSetting != null) {
						mContext.sendBroadcast(intent, xmppSetting.getPermission());
					} else {
						mContext.sendBroadcast(intent);
					}
				}
			}

		});
	}

	/**
	 * 
	 * @param clearSetting
	 *            true: 清除所有设置 ;false:只关掉连接
	 */
	public void disconnect(final boolean clearSetting) {
		runOrRegisterTask(new Runnable() {
			public void run() {
				try {
					mXmppStub.disconnect(clearSetting);
				} catch (RemoteException e) {
					e.printStackTrace();
					unbindService();
				}
			}
		});
	}

	/**
	 * When unbound this starts a bind and returns XmppReceiver's last recorded state; after a
	 * remote failure it unbinds and returns that same cached state.
	 */
	public int getConnectionState() {
		if (mXmppStub != null) {
			try {
				return mXmppStub.getConnectionState();
			} catch (RemoteException e) {
				e.printStackTrace();
				unbindService();
			}
		} else {
			bindService();
		}
		return XmppReceiver.lastConnectionState;
	}

	public interface StateCallback {
		void onConnectionState(int state);
	}

	/**
	 * Runs the callback at once on the caller's thread when connected, otherwise later from
	 * onServiceConnected.
	 */
	public void getConnectionStateAsync(final StateCallback callback) {
		runOrRegisterTask(new Runnable() {
			public void run() {
				callback.onConnectionState(getConnectionState());
			}
		});
	}

	/**
	 * Roster and status calls share one pattern: queue until bound, forward to the stub, and
	 * unbind on a remote failure.
	 */
	public void addRosterItem(final String user, final String alias, final String group, final String msg) {
		runOrRegisterTask(new Runnable() {
			public void run() {
				try {
					mXmppStub.addRosterItem(user, alias, group, msg);
				} catch (RemoteException e) {
					e.printStackTrace();
					unbindService();
				}
			}
		});
	}

	public void addRosterGroup(final String group) {
		runOrRegisterTask(new Runnable() {
			public void run() {
				try {
					mXmppStub.addRosterGroup(group);
				} catch (RemoteException e) {
					e.printStackTrace();
					unbindService();
				}
			}
		});
	}

	public void renameRosterGroup(final String group, final String newGroup) {
		runOrRegisterTask(new Runnable() {
			public void run() {
				try {
					mXmppStub.renameRosterGroup(group, newGroup);
				} catch (RemoteException e) {
					e.printStackTrace();
					unbindService();
				}
			}
		});
	}

	public void removeRosterItem(final String user) {
		runOrRegisterTask(new Runnable() {
			public void run() {
				try {
					mXmppStub.removeRosterItem(user);
				} catch (RemoteException e) {
					e.printStackTrace();
					unbindService();
				}
			}
		});
	}

	public void renameRosterItem(final String user, final String newName) {
		runOrRegisterTask(new Runnable() {
			public void run() {
				try {
					mXmppStub.renameRosterItem(user, newName);
				} catch (RemoteException e) {
					e.printStackTrace();
					unbindService();
				}
			}
		});
	}

	public void moveRosterItemToGroup(final String user, final String group) {
		runOrRegisterTask(new Runnable() {
			public void run() {
				try {
					mXmppStub.moveRosterItemToGroup(user, group);
				} catch (RemoteException e) {
					e.printStackTrace();
					unbindService();
				}
			}
		});
	}

	public void setStatus(final int mode, final String msg, final int priority) {
		runOrRegisterTask(new Runnable() {
			public void run() {
				try {
					mXmppStub.setStatus(mode, msg, priority);
				} catch (RemoteException e) {
					e.printStackTrace();
					unbindService();
				}
			}
		});
	}

	/**
	 * The packet crosses the binder as its XML text plus a type code, so any packet that is not a
	 * Message is tagged PACKET_PRESENCE.
	 */
	public void sendPacket(final Packet packet) {
		runOrRegisterTask(new Runnable() {
			public void run() {
				try {
					// 1: Message, 2: other packets
					mXmppStub.sendPacket(packet instanceof Message ? XmppDefine.PACKET_MESSAGE : XmppDefine.PACKET_PRESENCE,
							packet.toXML().toString());
				} catch (RemoteException e) {
					e.printStackTrace();
					unbindService();
				}
			}
		});
	}

}
