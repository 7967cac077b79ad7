// Stand-in for the Baidu map SDK (native, not served by any registry): what BaiduMap.addOverlay
// turns into an Overlay.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {

	/** The overlay these options describe, kept by the given map. */
	abstract Overlay newOverlay(BaiduMap map);
}
