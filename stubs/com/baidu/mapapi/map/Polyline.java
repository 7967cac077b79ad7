// Stand-in for the Baidu map SDK (native, not served by any registry): a line on the map.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public final class Polyline extends Overlay {

	private final List<LatLng> points;

	Polyline(BaiduMap map, PolylineOptions options) {
		super(map);
		this.points = options.points;
	}

	public List<LatLng> getPoints() {
		return points;
	}
}
