// Stand-in for the Baidu map SDK (native, not served by any registry): a marker icon, given as a
// drawable resource id or a bitmap.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

	private final int resourceId;
	private Bitmap bitmap;

	BitmapDescriptor(int resourceId, Bitmap bitmap) {
		this.resourceId = resourceId;
		this.bitmap = bitmap;
	}

	/** Lets go of the bitmap; the caller's own bitmap is left for the caller to recycle. */
	public void recycle() {
		bitmap = null;
	}
}
