// Stand-in for the Baidu map SDK (native, not served by any registry): a circle of a radius in
// metres around a point (its colours are not drawn, so not kept).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class CircleOptions extends OverlayOptions {

	LatLng center;
	int radius;

	public CircleOptions center(LatLng center) {
		this.center = center;
		return this;
	}

	public CircleOptions radius(int radius) {
		this.radius = radius;
		return this;
	}

	public CircleOptions fillColor(int fillColor) {
		return this;
	}

	public CircleOptions stroke(Stroke stroke) {
		return this;
	}

	@Override
	Overlay newOverlay(BaiduMap map) {
		return new Circle(map, this);
	}
}
