// Stand-in for Smack's SmackAndroid (in no Smack artifact served by a registry). On Android it set
// up DNS lookup and watched connectivity; the served Smack 4.0 jars need neither on this JVM, so
// init and onDestroy have nothing to do.
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid {

	private SmackAndroid() {
	}

	public static SmackAndroid init(Context context) {
		return new SmackAndroid();
	}

	public void onDestroy() {
	}
}
