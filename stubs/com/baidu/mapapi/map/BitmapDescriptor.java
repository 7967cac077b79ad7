// Stand-in for the Baidu map SDK (native, not served by any registry): a marker icon, given as a
// drawable resource id or a bitmap. The stand-in draws no icons, so it keeps neither.
package com.baidu.mapapi.map;

public final class BitmapDescriptor {

	BitmapDescriptor() {
	}

	/** Nothing to let go of: the stand-in holds no bitmap, and the caller's own is left to the caller. */
	public void recycle() {
	}
}
