// Stand-in for the Baidu map SDK (native, not served by any registry): a change of the map's
// centre and zoom, built by MapStatusUpdateFactory.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdate {

	private final MapStatus status;
	private final LatLngBounds bounds;

	MapStatusUpdate(MapStatus status, LatLngBounds bounds) {
		this.status = status;
		this.bounds = bounds;
	}

	/** The status after this update; bounds move the centre to their middle and keep the zoom. */
	MapStatus applyTo(MapStatus current) {
		LatLng target = current.target;
		float zoom = current.zoom;
		if (status != null) {
			if (status.target != null) {
				target = status.target;
			}
			if (status.zoom >= 0) {
				zoom = status.zoom;
			}
		}
		if (bounds != null) {
			target = bounds.getCenter();
		}
		return new MapStatus(target, zoom);
	}
}
