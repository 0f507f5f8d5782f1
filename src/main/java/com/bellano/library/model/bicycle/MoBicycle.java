/*
 * Maps a station to an ORMLite table keyed by id. Only fields marked @DatabaseField are columns,
 * so a row read back has last 0, free 0 and rtUpdateTime null until the setters fill them.
 * OBJECTLIST_TYPE gives Gson the generic list type for parsing a JSON array of stations.
 */
package com.bellano.library.model.bicycle;

import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;

/**
 * A bicycle station. Favourite stations are stored in this table; the live counts (last, free and
 * their update time) are not stored and are filled in by the client after each query.
 */
@DatabaseTable
public class MoBicycle implements Serializable {

	/**
	 * Captured through an anonymous TypeToken subclass, since ArrayList.class alone loses the
	 * element type and Gson would then build untyped maps instead of stations.
	 */
	public static final Type OBJECTLIST_TYPE = new TypeToken<ArrayList<MoBicycle>>(){}.getType();

	/**
	 * Primary key, so the table can hold only one station per id.
	 */
	@DatabaseField(id = true)
	private String id;

	/** 站点编号 */
	@DatabaseField
	private String gid;

	@DatabaseField
	private String name;

	@DatabaseField
	private double lon;

	@DatabaseField
	private double lat;

	/** 车位总数 */
	@DatabaseField
	private int capacity;

	/** 服务时间 */
	@DatabaseField
	private String serviceTime;

	/** 联系方式, "-" for none */
	@DatabaseField
	private String contact;

	/** 地址描述 */
	@DatabaseField
	private String description;

	/** 可借车辆数 */
	private int last;

	/** 可还车位数, capacity - last */
	private int free;

	private Date rtUpdateTime;

	public String getId() {
		return id;
	}

	public String getGid() {
		return gid;
	}

	public String getName() {
		return name;
	}

	public double getLon() {
		return lon;
	}

	public double getLat() {
		return lat;
	}

	public int getCapacity() {
		return capacity;
	}

	public String getServiceTime() {
		return serviceTime;
	}

	public String getContact() {
		return contact;
	}

	public String getDescription() {
		return description;
	}

	public int getLast() {
		return last;
	}

	public void setLast(int last) {
		this.last = last;
	}

	public int getFree() {
		return free;
	}

	public void setFree(int free) {
		this.free = free;
	}

	public Date getRtUpdateTime() {
		return rtUpdateTime;
	}

	public void setRtUpdateTime(Date rtUpdateTime) {
		this.rtUpdateTime = rtUpdateTime;
	}
}
