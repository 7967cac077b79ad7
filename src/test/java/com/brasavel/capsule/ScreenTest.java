package com.brasavel.capsule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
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

import com.brasavel.capsule.base.App;
import com.brasavel.capsule.ui.launch.LoginActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull("no view to click", view);
		view.performClick();
	}

	/** Logs the seed account in through the login screen; the home screen is the next one started. */
	protected void login() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_edit_username, MOBILE);
		type(login, R.id.login_edit_password, PASSWORD);
		click(login, R.id.act_login_btn_login);
		waitUntil(() -> App.getUser(login) != null);
	}

	/**
	 * Sends path?params to the server stand-in, as the logged-in member if there is one, and
	 * answers the envelope's object (the request must succeed).
	 */
	protected JsonElement api(String path, String... params) throws Exception {
		StringBuilder url = new StringBuilder("http://localhost:8080/").append(path);
		for (int i = 0; i < params.length; i += 2) {
			url.append(i == 0 ? '?' : '&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(url.toString()).openConnection();
		if (App.getAuthorization() != null) {
			c.setRequestProperty("Authorization", App.getAuthorization());
		}
		try (InputStream in = c.getInputStream()) {
			JsonObject answer = JsonParser.parseString(new String(in.readAllBytes(), "UTF-8")).getAsJsonObject();
			assertEquals(answer.toString(), "1", answer.get("code").getAsString());
			return answer.get("object");
		}
	}
}
