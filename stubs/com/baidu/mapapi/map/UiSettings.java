// Stand-in for the Baidu map SDK (native, not served by any registry): the map's gesture switches.
package com.baidu.mapapi.map;

public final class UiSettings {

	UiSettings() {
	}

	/** The stand-in map takes no gestures. */
	public void setScrollGesturesEnabled(boolean enabled) {
	}
}
