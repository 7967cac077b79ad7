package com.brasavel.widget.wheel;

/**
 * Told when an item of a wheel is tapped; itemIndex is the adapter index of the tapped row.
 */
public interface OnWheelClickedListener {
	void onItemClicked(WheelView wheel, int itemIndex);
}
