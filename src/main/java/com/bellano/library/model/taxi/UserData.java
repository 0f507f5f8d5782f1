/*
 * A read-only holder of a taxi's fields as parsed from the server; with no setters and no
 * constructor arguments, only reflection-based parsing fills it. Distance is a String like the
 * coordinates, so numeric use needs parsing.
 */
package com.bellano.library.model.taxi;

import java.io.Serializable;
import java.util.Date;

/**
 * A taxi as the server reports it. Coordinates come as numeric strings.
 */
public class UserData implements Serializable {

	private String id;
	private String name;
	private String phone;
	private String plate;     //车牌号
	private String distance;
	private String lng;
	private String lat;
	private Date updateTime;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	public String getPlate() {
		return plate;
	}

	public String getDistance() {
		return distance;
	}

	public String getLng() {
		return lng;
	}

	public String getLat() {
		return lat;
	}

	public Date getUpdateTime() {
		return updateTime;
	}
}
