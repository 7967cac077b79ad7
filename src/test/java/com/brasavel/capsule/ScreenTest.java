package com.brasavel.capsule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.brasavel.capsule.base.App;
import com.brasavel.capsule.ui.MainActivity;
import com.brasavel.capsule.ui.launch.LoginActivity;

import server.StubServer;

/**
 * Runs the real screens under Robolectric against the server stand-in (seeded from
 * stubs/server/seed.json) on the ports that the app's settings name.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
	protected static final String MOBILE = "13800000000";
	protected static final String PASSWORD = "123456";

	protected StubServer server;

	@Before
	public void startServer() {
		server = StubServer.start(8080, 8083);
		server.load("stubs/server/seed.json");
	}

	@After
	public void stopServer() {
		// the push client outlives the test's application; it must not fetch the next test's pushes
		JPushInterface.stopPush(RuntimeEnvironment.getApplication());
		server.stop();
	}

	/** Lets the main looper and the background requests run until the condition holds. */
	protected void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** Starts the screen that the app last asked for, as Android would. */
	protected <T extends Activity> T next(Class<T> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no screen started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Logs the seed account in through the login screen and opens the home screen that it starts. */
	protected MainActivity login() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_edit_username, MOBILE);
		type(login, R.id.login_edit_password, PASSWORD);
		click(login, R.id.act_login_btn_login);
		waitUntil(() -> App.getUser(login) != null);
		return next(MainActivity.class);
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull("no view to click", view);
		view.performClick();
	}
}
