// Stand-in for the Baidu map SDK (native, not served by any registry): a circle on the map, a
// radius in metres around a point.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Circle extends Overlay {

	private final LatLng center;
	private final int radius;

	Circle(BaiduMap map, CircleOptions options) {
		super(map);
		this.center = options.center;
		this.radius = options.radius;
	}

	public LatLng getCenter() {
		return center;
	}

	public int getRadius() {
		return radius;
	}
}
