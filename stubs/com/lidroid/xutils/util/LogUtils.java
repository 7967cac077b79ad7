// Stand-in for xUtils 2 LogUtils (not served by any registry): writes to android.util.Log with the
// calling class's simple name as the tag.
package com.lidroid.xutils.util;

import android.util.Log;

public class LogUtils {

	private LogUtils() {
	}

	private static String tag() {
		// [0] is tag(), [1] the LogUtils method, [2] its caller.
		StackTraceElement caller = new Throwable().getStackTrace()[2];
		String name = caller.getClassName();
		return name.substring(name.lastIndexOf('.') + 1);
	}

	public static void d(String content) {
		Log.d(tag(), content);
	}

	public static void i(String content) {
		Log.i(tag(), content);
	}

	public static void e(String content) {
		Log.e(tag(), content);
	}

	public static void e(String content, Throwable tr) {
		Log.e(tag(), content, tr);
	}
}
