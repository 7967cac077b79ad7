// Stand-in for the Baidu map SDK (native, not served by any registry): a plain FrameLayout that
// draws no map tiles and keeps its BaiduMap (overlays, status, listeners). The map counts as
// loaded once the view is first attached to a window.
package com.baidu.mapapi.map;

import android.content.Context;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

	private final BaiduMap map;

	public MapView(Context context) {
		super(context);
		map = new BaiduMap(this);
	}

	public BaiduMap getMap() {
		return map;
	}

	/** The stand-in map has no zoom buttons to show or hide. */
	public void showZoomControls(boolean show) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		map.clear();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		map.onLoaded();
	}
}
