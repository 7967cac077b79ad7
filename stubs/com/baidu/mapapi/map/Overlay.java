// Stand-in for the Baidu map SDK (native, not served by any registry): something drawn on the map
// (marker, circle, line), kept in its BaiduMap's list until removed.
package com.baidu.mapapi.map;

public class Overlay {

	private final BaiduMap map;

	Overlay(BaiduMap map) {
		this.map = map;
	}

	public void remove() {
		map.remove(this);
	}
}
