/*
 * Keeps badge flags in the app's shared preferences and announces each change. Plain flags use the
 * key "tab"+type; per-holder flags use "tab"+holderId+type, so holder 42 with TYPE_CHAT is stored
 * as "tab422". Every write commits synchronously and then sends ACTION_NEW_CHAT_MESSAGE, so
 * listeners that re-read the flag get the new value. Readers return false when no preferences are
 * available.
 */
package com.brasavel.capsule.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.brasavel.capsule.base.App;

public class NotificationCenter {

	public static final String ACTION_NEW_CHAT_MESSAGE = "new_chat_message";

	public static final int TYPE_MAIN = 0;
	public static final int TYPE_MSG = 1;
	public static final int TYPE_CHAT = 2;
	public static final int TYPE_SETTING = 3;
	public static final int TYPE_DISCOVER = 4;

	public static boolean isTabNew(Context context, int type) {
		SharedPreferences sp = App.getSharedPrefs(context);
		if (sp != null) {
			return sp.getBoolean("tab" + type, false);
		} else {
			return false;
		}
	}

	/**
	 * Writers call getSharedPrefs without a null check, unlike the readers.
	 */
	public static void setTabNew(Context context, int type, boolean newTab) {
		App.getSharedPrefs(context).edit().putBoolean("tab" + type, newTab).commit();
		context.sendBroadcast(new Intent(ACTION_NEW_CHAT_MESSAGE));
	}

	/**
	 * 根据类型holderID得到是否要显示气泡
	 * 
	 * @param context
	 * @param type
	 *            TYPE_CHAT 的时候用
	 * @param holderId
	 * @return
	 */
	public static boolean isTabNew(Context context, int type, long holderId) {
		SharedPreferences sp = App.getSharedPrefs(context);
		if (sp != null) {
			return sp.getBoolean("tab" + holderId + type, false);
		} else {
			return false;
		}
	}

	/**
	 * 根据类型存holderID是否显示气泡
	 * 
	 * @param context
	 * @param type
	 *            TYPE_CHAT 的时候用
	 * @param holderId
	 */
	public static void setTabNew(Context context, int type, boolean newTab, long holderId) {
		// The broadcast does not carry holderId, so receivers must query each holder they show.
		App.getSharedPrefs(context).edit().putBoolean("tab" + holderId + type, newTab).commit();
		context.sendBroadcast(new Intent(ACTION_NEW_CHAT_MESSAGE));
	}
}
