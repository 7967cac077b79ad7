// Stand-in for the Baidu map SDK (native, not served by any registry): the centre and zoom level
// of a map.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatus {

	public final LatLng target;
	public final float zoom;

	MapStatus(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	public static final class Builder {
		private LatLng target;
		private float zoom = -1;

		public Builder zoom(float zoom) {
			this.zoom = zoom;
			return this;
		}

		public Builder target(LatLng target) {
			this.target = target;
			return this;
		}

		/** A part left unset (null target, zoom -1) keeps the map's current value when applied. */
		public MapStatus build() {
			return new MapStatus(target, zoom);
		}
	}
}
