package com.brasavel.capsule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.brasavel.capsule.base.App;
import com.brasavel.capsule.ui.MainActivity;
import com.brasavel.capsule.ui.chat.AmrManager;
import com.brasavel.capsule.ui.chat.ChatDbFactory;
import com.brasavel.capsule.ui.launch.LoginActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.shadows.ShadowDialog;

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
		// each test is a fresh start of the app: no singleton of an earlier test's app lives on
		ReflectionHelpers.setStaticField(AmrManager.class, "sManager", null);
		((Map<?, ?>) ReflectionHelpers.getStaticField(ChatDbFactory.class, "sDatabases")).clear();
		server = StubServer.start(8080, 8083);
		server.load("stubs/server/seed.json");
	}

	@After
	public void stopServer() {
		// the push client outlives the test's app: it must not take the next test's pushes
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

	/** Logs the seed account in through the login screen; returns the home screen once it has the watches. */
	protected MainActivity login() throws Exception {
		return login(MOBILE);
	}

	protected MainActivity login(String mobile) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_edit_username, mobile);
		type(login, R.id.login_edit_password, PASSWORD);
		click(login, R.id.act_login_btn_login);
		waitUntil(() -> App.getUser(login) != null);
		MainActivity main = next(MainActivity.class);
		waitUntil(() -> App.getHolder(main) != null);
		return main;
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull("no view to click", view);
		view.performClick();
	}

	/** Sends a request to the server stand-in, e.g. "stub/code?to=..", and returns the object of its answer. */
	protected static JsonElement stub(String request) throws Exception {
		try (InputStream in = new URL("http://localhost:8080/" + request).openStream()) {
			String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			return JsonParser.parseString(answer).getAsJsonObject().get("object");
		}
	}

	/** The texts of the dialog shown last (a HUD, an alert), one a line. */
	protected static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		StringBuilder out = new StringBuilder();
		if (dialog != null) {
			texts(dialog.getWindow().getDecorView(), out);
		}
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		if (view instanceof TextView) {
			out.append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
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
