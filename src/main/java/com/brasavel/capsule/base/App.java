/*
 * Keeps process-wide state in static fields that onCreate sets up. This state covers the server
 * hosts from the api_host string, the cipher for the stored user, a DbUtils store opened on first
 * use, the list of live activities and call managers built on first use. The user record goes
 * through setUser and getUser as AES-encrypted JSON in the package-named preferences file, while
 * the current holder is handed to DBAdapter. Activities must report themselves through
 * onActivityCreate and onActivityDestroy, because startMain and exitToLogin close screens by
 * walking that list. getUser, setUser and the manager getters rely on aes and instance, which only
 * onCreate sets.
 */
package com.brasavel.capsule.base;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.lidroid.xutils.DbUtils;
import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.ui.MainActivity;
import com.brasavel.capsule.ui.WebViewActivity;
import com.brasavel.capsule.ui.call.MediaManager;
import com.brasavel.capsule.ui.call.SignalManager;
import com.brasavel.capsule.ui.launch.LoginActivity;
import com.brasavel.utils.AES;
import com.brasavel.utils.ImageUtils;
import com.brasavel.utils.JsonUtil;
import com.welvelix.util.FileLogger;

import cn.jpush.android.api.JPushInterface;

/**
 * The application: global session state (user, selected watch, HTTP headers), the one DbUtils
 * store, the activity stack and the Agora managers. The server hosts come from the api_host
 * setting.
 */
public class App extends Application {

	/**
	 * All three hosts are set in onCreate to the same api_host string; the file and image hosts
	 * are copies of the API host.
	 */
	public static String REAL_API_HOST;
	public static String REAL_FILE_HOST;
	public static String REAL_IMAGE_HOST;

	/**
	 * Header values set together by setHttpData; each stays null until that call.
	 */
	public static String Authorization, lang, timezone, version;
	/** "0", or the download URL of a newer version. */
	public static String isHasVersion = "0";
	/** An APK download is running. */
	public static boolean isDownload;

	private static final String PREFS_USER = "user_data";
	private static final String PREFS_TYPE = "account_type";
	private static final String DB_NAME = "capsule.db";

	/**
	 * Set in onCreate; getSignalManager and getMediaManager pass it to initAgoraVideo, so they
	 * need onCreate to have run.
	 */
	private static App instance;
	/** The cipher of the stored user record; its key is the same for the whole run. */
	private static AES aes;
	/**
	 * Null until the first getDataBase call opens capsule.db.
	 */
	private static DbUtils dataBase;
	/**
	 * Holder id of the chat in use; 0, the value onCreate resets it to, means none is set.
	 */
	private static long chatHolderId;
	private static SignalManager signalManager;
	private static MediaManager mediaManager;
	/**
	 * Activities that called onActivityCreate and not yet onActivityDestroy, in creation order;
	 * remove drops only the first match if one was added twice.
	 */
	private static final List<Activity> activities = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		aes = new AES(this);
		// The statics are reset here so objects built on first use are made again against this
		// Application.
		dataBase = null;
		chatHolderId = 0;
		signalManager = null;
		mediaManager = null;
		activities.clear();
		REAL_API_HOST = getString(R.string.api_host);
		REAL_FILE_HOST = REAL_API_HOST;
		REAL_IMAGE_HOST = REAL_API_HOST;
		FileLogger.init(this, Log.VERBOSE, Log.ASSERT);
		BaseApi.init(this);
		// Images are cached under the app cache dir in "images", and the default user drawable is
		// passed for both resource arguments.
		ImageUtils.init(this, new File(getCacheDir(), "images").getPath(),
				R.drawable.icon_user_image_default, R.drawable.icon_user_image_default);
		DBAdapter.convertOldDbToDbUtils(this);
		JPushInterface.init(this);
	}

	public static SharedPreferences getSharedPrefs(Context ctx) {
		return ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
	}

	/**
	 * synchronized so that two threads calling at once open only one store, and the application
	 * context keeps the store from holding an activity.
	 */
	public static synchronized DbUtils getDataBase(Context ctx) {
		if (dataBase == null) {
			dataBase = DbUtils.create(ctx.getApplicationContext(), DB_NAME);
		}
		return dataBase;
	}

	/**
	 * Returns null when nothing is stored or the stored string is empty; otherwise it decrypts
	 * with aes and parses the JSON into a User.
	 */
	public static User getUser(Context ctx) {
		String data = getSharedPrefs(ctx).getString(PREFS_USER, null);
		if (data == null || data.length() == 0) {
			return null;
		}
		return JsonUtil.toBean(aes.decrypt(data), User.class);
	}

	/**
	 * A null user removes the record, which exitToLogin relies on. commit writes to disk before
	 * returning.
	 */
	public static void setUser(Context ctx, User u) {
		SharedPreferences.Editor editor = getSharedPrefs(ctx).edit();
		if (u == null) {
			editor.remove(PREFS_USER);
		} else {
			editor.putString(PREFS_USER, aes.encrypt(JsonUtil.toJson(u)));
		}
		editor.commit();
	}

	public static HolderBean getHolder(Context ctx) {
		return DBAdapter.getCurrentHolder(ctx);
	}

	public static void setHolder(Context ctx, HolderBean holder) {
		DBAdapter.setCurrentHolder(ctx, holder);
	}

	/** Opens the home screen and closes the screens before it. */
	public static void startMain(Context ctx) {
		// For example, if the list holds Login and Settings and ctx is Settings, Main is started
		// with CLEAR_TOP and SINGLE_TOP, the loop finishes both, and any MainActivity in the list
		// is kept.
		Intent intent = new Intent(ctx, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (!(ctx instanceof Activity)) {
			// Starting an activity from a context that is not an Activity needs NEW_TASK.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		ctx.startActivity(intent);
		// The loop walks a copy, so the list can change while activities are being finished.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			if (!(activity instanceof MainActivity)) {
				activity.finish();
			}
		}
		// ctx is finished here as well, since it may never have been registered in activities.
		if (ctx instanceof Activity && !(ctx instanceof MainActivity)) {
			((Activity) ctx).finish();
		}
	}

	/** Ends the session and goes back to the login screen. */
	public static void exitToLogin(Context ctx) {
		// Clears the stored user and the access_token preference before login is shown.
		setUser(ctx, null);
		getSharedPrefs(ctx).edit().remove("access_token").commit();
		Intent intent = new Intent(ctx, LoginActivity.class);
		// NEW_TASK together with CLEAR_TASK makes login the only screen of its task; the loop
		// below then finishes every registered activity too.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		ctx.startActivity(intent);
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
	}

	/**
	 * Opens WebViewActivity with the URL in the extra "web_url", adding NEW_TASK only when ctx is
	 * not an Activity.
	 */
	public static void startUrl(Context ctx, String url) {
		Intent intent = new Intent(ctx, WebViewActivity.class);
		intent.putExtra("web_url", url);
		if (!(ctx instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		ctx.startActivity(intent);
	}

	public static void onActivityCreate(Activity activity) {
		activities.add(activity);
	}

	public static void onActivityDestroy(Activity activity) {
		activities.remove(activity);
	}

	public static void setHttpData(String version, String authorization, String lang, String timezone) {
		App.version = version;
		App.Authorization = authorization;
		App.lang = lang;
		App.timezone = timezone;
	}

	public static String getVersion() {
		return version;
	}

	public static String getAuthorization() {
		return Authorization;
	}

	public static String getLang() {
		return lang;
	}

	public static String getTimezone() {
		return timezone;
	}

	/** Account type: 1 mobile number, 2 e-mail. */
	public static void updateType(Context ctx, int type, boolean commit) {
		// With commit true the write happens before returning; with false it is queued through
		// apply.
		SharedPreferences.Editor editor = getSharedPrefs(ctx).edit().putInt(PREFS_TYPE, type);
		if (commit) {
			editor.commit();
		} else {
			editor.apply();
		}
	}

	/** The guide-less brand build; this build shows the guide. */
	public static boolean isWherecomApp(Context ctx) {
		return false;
	}

	/** 1: the map re-centres on each point while a track plays. */
	public static int getMapType(Context ctx) {
		return 1;
	}

	public static boolean isChineseLocale(Context ctx) {
		// Only the language part of the locale is compared, so any "zh" region matches.
		return "zh".equals(ctx.getResources().getConfiguration().locale.getLanguage());
	}

	public static String getSdCardPath(Context ctx) {
		// getExternalFilesDir returns null when external storage is unavailable, so the internal
		// files dir is used instead. mkdirs makes sure the folder exists, and its result is not
		// checked.
		File dir = ctx.getExternalFilesDir(null);
		if (dir == null) {
			dir = ctx.getFilesDir();
		}
		dir.mkdirs();
		return dir.getPath();
	}

	public static long getChatHolderId() {
		return chatHolderId;
	}

	public static void setChatHolderId(long holderId) {
		chatHolderId = holderId;
	}

	public static void initAgoraVideo(Context ctx) {
		// Each manager is built only once, on the application context, and later calls reuse it.
		if (signalManager == null) {
			signalManager = new SignalManager(ctx.getApplicationContext());
		}
		if (mediaManager == null) {
			mediaManager = new MediaManager(ctx.getApplicationContext());
		}
	}

	public static SignalManager getSignalManager() {
		// Builds the managers on first use, so callers need not call initAgoraVideo first.
		initAgoraVideo(instance);
		return signalManager;
	}

	public static MediaManager getMediaManager() {
		initAgoraVideo(instance);
		return mediaManager;
	}
}
