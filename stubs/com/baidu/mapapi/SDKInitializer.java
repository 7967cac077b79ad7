// Stand-in for the Baidu map SDK (native, not served by any registry). No native library or key is
// needed; it only keeps the application context for the stand-in geocoder.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	private static Context appContext;

	private SDKInitializer() {
	}

	public static void initialize(Context context) {
		appContext = context.getApplicationContext();
	}

	/** The context given to initialize, or null before it ran. */
	public static Context getContext() {
		return appContext;
	}
}
