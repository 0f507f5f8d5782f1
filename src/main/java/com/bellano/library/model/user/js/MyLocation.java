/*
 * Floats hold the coordinates, so they keep about seven significant digits; the two-argument
 * constructor leaves accuracy at 0.
 */
package com.bellano.library.model.user.js;

/**
 * The current position sent to the map page. The third value is the fix accuracy on the bus maps
 * and the search range on the taxi map.
 */
public class MyLocation {

	private float lng;

	private float lat;

	private int accuracy;

	public MyLocation(float lng, float lat) {
		this.lng = lng;
		this.lat = lat;
	}

	public MyLocation(float lng, float lat, int accuracy) {
		this.lng = lng;
		this.lat = lat;
		this.accuracy = accuracy;
	}
}
