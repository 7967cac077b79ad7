/*
 * Stand-in for the Umeng analytics SDK. The served jar (com.umeng.umsdk:common:9.3.8) has the class, but its
 * bytecode fails the JVM's verifier (no stack map frames), so the app's two calls land here: page views are
 * only logged.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

	public static void onResume(Context context) {
		Log.d("MobclickAgent", "resume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.d("MobclickAgent", "pause " + context.getClass().getSimpleName());
	}
}
