// Stand-in for the Baidu map SDK (native, not served by any registry): a point of interest the user
// tapped; the stand-in map has none, so it only appears in listener signatures.
package com.baidu.mapapi.map;

public final class MapPoi {

	private MapPoi() {
	}
}
