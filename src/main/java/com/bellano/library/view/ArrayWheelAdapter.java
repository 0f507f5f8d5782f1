/*
 * Wraps the given list without copying it, so later changes to the list show in the adapter.
 */
package com.bellano.library.view;

import java.util.List;

/**
 * WheelAdapter over a List; items are shown with toString. maxLength is reported as the maximum
 * item length (-1 for none).
 */
public class ArrayWheelAdapter<T> implements WheelAdapter {
	private List<T> items;
	private int maxLength;

	public ArrayWheelAdapter(List<T> items, int maxLength) {
		this.items = items;
		this.maxLength = maxLength;
	}

	@Override
	public String getItem(int index) {
		// Indexes outside 0 to size minus 1 give null instead of throwing.
		if (index >= 0 && index < items.size()) {
			return items.get(index).toString();
		}
		return null;
	}

	@Override
	public int getItemsCount() {
		return items.size();
	}

	@Override
	public int getMaximumLength() {
		return maxLength;
	}
}
