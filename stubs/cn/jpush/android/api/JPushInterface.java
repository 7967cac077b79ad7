// Stand-in for the JPush client SDK (native, not served by any registry). Once an alias is set (it is
// kept on the device, and init resumes it at the app's start) it polls the push queue of the server
// stand-in every 3 s on a background thread, GET <JPUSH_HOST>stub/push/poll?alias=<alias> (JPUSH_HOST:
// the application's meta-data), and broadcasts each message to the app on the main thread as JPush
// does: action MESSAGE_RECEIVED, package = the app, extras TITLE, MESSAGE, MSG_ID, ALERT and EXTRA
// (JSON text).
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class JPushInterface {

	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String EXTRA_NOTIFICATION_TITLE = "cn.jpush.android.NOTIFICATION_CONTENT_TITLE";
	public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
	private static final String EXTRA_TITLE = "cn.jpush.android.TITLE";
	private static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	private static final String EXTRA_MSG_ID = "cn.jpush.android.MSG_ID";

	private static final String TAG = "JPushInterface";
	private static final long POLL_PERIOD_SECONDS = 3;
	private static final String PREFS = "jpush";

	private static Context appContext;
	private static String alias;
	private static ScheduledExecutorService poller;

	private JPushInterface() {
	}

	/** Keeps the context and resumes fetching for the alias last set on this device, if any. */
	public static synchronized void init(Context context) {
		appContext = context.getApplicationContext();
		alias = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("alias", null);
		if (alias != null) {
			startPolling();
		}
	}

	/** Page statistics are not kept. */
	public static void onResume(Context context) {
	}

	/** Page statistics are not kept. */
	public static void onPause(Context context) {
	}

	/** True while no messages are being fetched (before an alias is set). */
	public static synchronized boolean isPushStopped(Context context) {
		return poller == null;
	}

	/** Stops fetching messages until resumePush. */
	public static synchronized void stopPush(Context context) {
		if (poller != null) {
			poller.shutdownNow();
			poller = null;
		}
	}

	/** Starts fetching again if an alias is known. */
	public static synchronized void resumePush(Context context) {
		appContext = context.getApplicationContext();
		if (alias != null) {
			startPolling();
		}
	}

	/** Keeps the alias (tags are not used), starts fetching its messages and answers code 0. */
	public static void setAliasAndTags(Context context, final String alias, final Set<String> tags,
			final TagAliasCallback callback) {
		synchronized (JPushInterface.class) {
			appContext = context.getApplicationContext();
			JPushInterface.alias = alias;
			appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("alias", alias).apply();
			startPolling();
		}
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.gotResult(0, alias, tags);
				}
			});
		}
	}

	private static void startPolling() {
		if (poller != null) {
			return;
		}
		poller = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "JPushPoll");
				t.setDaemon(true);
				return t;
			}
		});
		poller.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				poll();
			}
		}, 0, POLL_PERIOD_SECONDS, TimeUnit.SECONDS);
	}

	private static void poll() {
		final Context context;
		String currentAlias;
		synchronized (JPushInterface.class) {
			context = appContext;
			currentAlias = alias;
		}
		if (currentAlias == null) {
			return;
		}
		try {
			Bundle meta = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			String host = meta == null ? null : meta.getString("JPUSH_HOST");
			if (host == null) {
				Log.w(TAG, "no JPUSH_HOST meta-data; no messages fetched");
				return;
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(
					host + "stub/push/poll?alias=" + URLEncoder.encode(currentAlias, "UTF-8")).openConnection();
			String body;
			try {
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(5000);
				body = read(conn.getInputStream());
			} finally {
				conn.disconnect();
			}
			JSONArray messages = new JSONObject(body).optJSONArray("object");
			for (int i = 0; messages != null && i < messages.length(); i++) {
				final Intent intent = toIntent(context, messages.getJSONObject(i));
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						context.sendBroadcast(intent);
					}
				});
			}
		} catch (IOException e) {
			Log.w(TAG, "push poll failed: " + e);
		} catch (JSONException e) {
			Log.w(TAG, "push poll answer unreadable: " + e);
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, "push poll: " + e);
		}
	}

	private static Intent toIntent(Context context, JSONObject message) {
		Intent intent = new Intent(ACTION_MESSAGE_RECEIVED);
		intent.setPackage(context.getPackageName());
		Bundle extras = new Bundle();
		putIfPresent(extras, EXTRA_TITLE, message, "title");
		putIfPresent(extras, EXTRA_MESSAGE, message, "message");
		putIfPresent(extras, EXTRA_MSG_ID, message, "msgId");
		putIfPresent(extras, EXTRA_ALERT, message, "alert");
		putIfPresent(extras, EXTRA_EXTRA, message, "extra");
		intent.putExtras(extras);
		return intent;
	}

	private static void putIfPresent(Bundle extras, String key, JSONObject message, String field) {
		Object value = message.opt(field);
		if (value != null && value != JSONObject.NULL) {
			extras.putString(key, value.toString());
		}
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
