/*
 * A setter-only holder for one bus on the map: identity, position, a numeric status and three
 * flags. All start at their defaults (null, 0.0, 0, false) until set, and no getters are declared.
 */
package com.bellano.library.model.bus.js;

/**
 * A bus position sent to the map page in the "buslocation" list.
 */
public class BusLocation {

	private String busid;

	private String busname;

	private double lng;

	private double lat;

	private int status;

	/** 是否为跟踪的车辆 */
	private boolean target;

	private boolean manage;

	private boolean sit;

	public void setBusid(String busid) {
		this.busid = busid;
	}

	public void setBusname(String busname) {
		this.busname = busname;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setTarget(boolean target) {
		this.target = target;
	}

	public void setManage(boolean manage) {
		this.manage = manage;
	}

	public void setSit(boolean sit) {
		this.sit = sit;
	}
}
