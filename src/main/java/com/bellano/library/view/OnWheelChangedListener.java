/*
 * Callback from WheelView, fired only when its current index actually changes.
 */
package com.bellano.library.view;

/**
 * Told when a WheelView's current item changes.
 */
public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
