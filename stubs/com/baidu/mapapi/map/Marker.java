// Stand-in for the Baidu map SDK (native, not served by any registry): a marker on the map; its
// icon, stacking order and extra info can change after it was added.
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {

	private final LatLng position;
	private BitmapDescriptor icon;
	private int zIndex;
	private Bundle extraInfo;

	Marker(BaiduMap map, MarkerOptions options) {
		super(map);
		this.position = options.position;
		this.icon = options.icon;
		this.zIndex = options.zIndex;
		this.extraInfo = options.extraInfo;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public void setZIndex(int zIndex) {
		this.zIndex = zIndex;
	}

	public Bundle getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(Bundle extraInfo) {
		this.extraInfo = extraInfo;
	}
}
