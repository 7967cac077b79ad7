// Stand-in for the Baidu map SDK (native, not served by any registry): only the click listener of
// an info window is used; the stand-in map shows no info windows.
package com.baidu.mapapi.map;

public class InfoWindow {

	private InfoWindow() {
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick();
	}
}
