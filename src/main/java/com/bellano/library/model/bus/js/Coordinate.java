/*
 * Boxed Double fields let a missing coordinate stay null instead of reading as 0.0; no getters are
 * declared.
 */
package com.bellano.library.model.bus.js;

/**
 * A longitude/latitude pair exchanged with the map page.
 */
public class Coordinate {

	private Double lng;

	private Double lat;

	public Coordinate() {
	}

	public Coordinate(Double lng, Double lat) {
		this.lng = lng;
		this.lat = lat;
	}

	public void setLng(Double lng) {
		this.lng = lng;
	}

	public void setLat(Double lat) {
		this.lat = lat;
	}
}
