// Stand-in for the Baidu map SDK (native, not served by any registry): the outline of a circle (not
// drawn, so not kept).
package com.baidu.mapapi.map;

public final class Stroke {

	public Stroke(int strokeWidth, int color) {
	}
}
