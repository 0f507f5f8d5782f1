/*
 * Holds a point's id, name, longitude and latitude, set only through the constructor, with no
 * getters.
 */
package com.bellano.library.model;

/**
 * A named point sent to the map page. The name may be null.
 */
public class GeoPoint {

	private String id;

	private String name;

	private double lng;

	private double lat;

	public GeoPoint(String id, String name, double lng, double lat) {
		this.id = id;
		this.name = name;
		this.lng = lng;
		this.lat = lat;
	}
}
