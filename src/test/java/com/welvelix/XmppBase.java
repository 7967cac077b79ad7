package com.welvelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.welvelix.context.RoomContext;
import com.welvelix.context.XmppContext;
import com.welvelix.context.XmppDefine;
import com.welvelix.service.XMPPService;
import com.welvelix.service.XmppSetting;

/**
 * Runs the XMPP library under Robolectric against prosody on 127.0.0.1:5222 (started with
 * stubs/prosody/start when nothing answers there). XMPPService is created and handed to
 * XmppContext's and RoomContext's bind requests as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class XmppBase {
	/** The permission the library's broadcasts carry and the receivers ask for. */
	protected static final String PERMISSION = "com.brasavel.capsule.permission.XMPP";

	protected Application app;
	protected ServiceController<XMPPService> service;
	protected XmppContext xmpp;

	@BeforeClass
	public static void startProsody() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", 5222)) {
			return;
		} catch (IOException e) {
			assertEquals(0, new ProcessBuilder("bash", "stubs/prosody/start").inheritIO().start().waitFor());
		}
	}

	@Before
	public void bindService() {
		app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(XMPPService.class).create();
		ComponentName name = new ComponentName(app, XMPPService.class);
		for (Intent intent : new Intent[] { new Intent(app, XMPPService.class),
				new Intent(app, XMPPService.class).setAction(RoomContext.ACTION_BIND_ROOM) }) {
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.get().onBind(intent));
		}
		xmpp = XmppContext.initService(app);
	}

	@After
	public void releaseService() {
		XmppContext.release();
		service.destroy();
	}

	/** Registers a receiver for the library's broadcasts, as an app does. */
	protected void register(BroadcastReceiver receiver) {
		IntentFilter filter = new IntentFilter(XmppDefine.BC_XMPP_CONNECTION_INFO);
		filter.addAction(XmppDefine.BC_XMPP_OPERATION_INFO);
		filter.addAction(XmppDefine.BC_XMPP_PACKET_INFO);
		filter.addAction(XmppDefine.BC_XMPP_ROSTER_INFO);
		app.registerReceiver(receiver, filter, PERMISSION, null);
	}

	protected static String newUser(String prefix) {
		return prefix + UUID.randomUUID().toString().substring(0, 8);
	}

	protected static XmppSetting account(String user, String password) {
		XmppSetting setting = new XmppSetting();
		setting.setHostAddress("127.0.0.1");
		setting.setHostName("localhost");
		setting.setPort(5222);
		setting.setJid(user);
		setting.setPassword(password);
		setting.setPermission(PERMISSION);
		return setting;
	}

	/** The other side: a plain Smack client on a new account that accepts every subscription request. */
	protected static XMPPTCPConnection peer(String user) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "localhost");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPTCPConnection peer = new XMPPTCPConnection(config);
		peer.connect();
		AccountManager.getInstance(peer).createAccount(user, "secret");
		peer.login(user, "secret", "peer");
		peer.getRoster();
		return peer;
	}

	/**
	 * Lets the main looper and the connection's threads run, and hands each start of the service
	 * to it as Android would, until the condition holds.
	 */
	protected void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent start; (start = shadowOf(app).getNextStartedService()) != null;) {
				service.get().onStartCommand(start, 0, 1);
			}
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(20);
		}
	}
}
