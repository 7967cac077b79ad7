package com.brasavel.widget.wheel;

/**
 * Told when a wheel starts moving (drag, fling or animated move) and when it has come to rest.
 */
public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
