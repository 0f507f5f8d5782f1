/*
 * Holds a point's title, position, type and address. The constructor sets only the first three;
 * type and address have no setter, so only reflection-based parsing such as Gson's can fill them.
 */
package com.bellano.library.model.bus.js;

import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;

/**
 * A place picked on the map or found by the map page's search. Type "1" marks a bus stop.
 */
public class LocPoint implements Serializable {

	public static final Type OBJECTLIST_TYPE = new TypeToken<List<LocPoint>>(){}.getType();

	private String title;

	private Double lng;

	private Double lat;

	private String type;

	private String address;

	/**
	 * The double arguments are boxed into the Double fields, so points built here never have null
	 * coordinates.
	 */
	public LocPoint(String title, double lng, double lat) {
		this.title = title;
		this.lng = lng;
		this.lat = lat;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Double getLng() {
		return lng;
	}

	public Double getLat() {
		return lat;
	}

	public String getType() {
		return type;
	}

	public String getAddress() {
		return address;
	}
}
