package com.brasavel.widget.wheel;

/**
 * Data source of a WheelView.
 */
public interface WheelAdapter {
	/** Number of items on the wheel. */
	int getItemsCount();

	/** Text of the item at index, or null when the index is out of range. */
	String getItem(int index);

	/** Length of the longest item text, or -1 when unknown. */
	int getMaximumLength();
}
