package com.brasavel.capsule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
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
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.ui.MainActivity;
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

	/** Logs in with the seed account on the login screen and opens home once it has stored the watches. */
	protected MainActivity login() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_edit_username, MOBILE);
		type(login, R.id.login_edit_password, PASSWORD);
		click(login, R.id.act_login_btn_login);
		waitUntil(() -> App.getUser(login) != null);
		MainActivity main = next(MainActivity.class);
		// the database object outlives a test (a static of App), so wait for home to show this test's list
		TextView title = main.findViewById(R.id.act_abs_tv_title);
		waitUntil(() -> !DBAdapter.getHolders(main).isEmpty()
				&& title.getText().toString().equals(DBAdapter.getHolders(main).get(0).getName()));
		return main;
	}

	/**
	 * GET on the server stand-in (query in the path): stub/ paths as they are, others as the seed
	 * account. Answers the envelope's object; any other code than "1" fails.
	 */
	protected JsonElement api(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8080/" + path).openConnection();
		if (!path.startsWith("stub/") && !path.startsWith("oauth2/")) {
			String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(PASSWORD.getBytes())));
			c.setRequestProperty("Authorization", "Bearer " + api("oauth2/accessToken?username=" + MOBILE + "&password=" + md5)
					.getAsJsonObject().get("access_token").getAsString());
		}
		try (InputStream in = c.getInputStream()) {
			JsonObject o = JsonParser.parseString(new String(in.readAllBytes(), "UTF-8")).getAsJsonObject();
			assertEquals(o.get("message").toString(), "1", o.get("code").getAsString());
			return o.get("object");
		}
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
