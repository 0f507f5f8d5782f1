/*
 * Holds a station for ORMLite, Gson and Java serialization alike. Id, name and coordinates are
 * columns, while busLineList and busLineNames live only in memory and in serialized bytes. Since
 * MoBusLineInfo stores whole station lists through Java serialization, the fixed serialVersionUID
 * lets those stored bytes still be read after the class is recompiled with compatible changes.
 */
package com.bellano.library.model.bus;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

/**
 * A bus station. A line's stations are kept Java-serialized in MoBusLineInfo.stationSerial; a
 * station search result also carries the lines that stop there.
 */
@DatabaseTable
public class MoBusStationInfo implements Serializable {

	/**
	 * Changing this value makes every stationSerial blob already stored unreadable, and
	 * byteToObject then returns null for it.
	 */
	private static final long serialVersionUID = 1L;

	@DatabaseField(id = true)
	private String id;

	@DatabaseField
	private String stationName;

	@DatabaseField
	private double lon;

	@DatabaseField
	private double lat;

	private List<MoBusLineInfo> busLineList;

	/** 经过该站的线路名称, built by the client */
	private List<String> busLineNames;

	public MoBusStationInfo() {
	}

	/**
	 * Creates a point with no name and no lines; both stay null until set.
	 */
	public MoBusStationInfo(String id, double lon, double lat) {
		this.id = id;
		this.lon = lon;
		this.lat = lat;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getStationName() {
		return stationName;
	}

	public void setStationName(String stationName) {
		this.stationName = stationName;
	}

	/**
	 * Same field as setStationName, so the map page reads it under "stationName" too.
	 */
	public void setName(String name) {
		this.stationName = name;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public List<MoBusLineInfo> getBusLineList() {
		return busLineList;
	}

	public void setBusLineList(List<MoBusLineInfo> busLineList) {
		this.busLineList = busLineList;
	}

	public List<String> getBusLineNames() {
		return busLineNames;
	}

	public void setBusLineNames(List<String> busLineNames) {
		this.busLineNames = busLineNames;
	}
}
