/*
 * A setter-only holder: each field starts at its default (null or 0) and is set on its own; no
 * getters are declared.
 */
package com.bellano.library.model;

/**
 * Start parameters of the map page: city name, image level by screen density and search radius
 * (0 when not set).
 */
public class MapJsParam {

	private String city;

	private int image;

	private int radius;

	public void setCity(String city) {
		this.city = city;
	}

	public void setImage(int image) {
		this.image = image;
	}

	public void setRadius(int radius) {
		this.radius = radius;
	}
}
