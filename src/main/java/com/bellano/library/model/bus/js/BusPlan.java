/*
 * Holds one transfer plan as Gson parses it; lineid, desc, duration and distance are strings,
 * while buslines and transfer are set through their setters. OBJECTLIST_TYPE gives Gson the List
 * type for parsing an array of plans.
 */
package com.bellano.library.model.bus.js;

import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * A transfer plan from the map page's search. The rides and steps are parsed from desc by the
 * client.
 */
public class BusPlan implements Serializable {

	public static final Type OBJECTLIST_TYPE = new TypeToken<List<BusPlan>>(){}.getType();

	private String lineid;

	private String desc;

	private String duration;

	private String distance;

	private ArrayList<TransBusLine> buslines;

	private ArrayList<TransItem> transfer;

	public String getLineid() {
		return lineid;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getDuration() {
		return duration;
	}

	public String getDistance() {
		return distance;
	}

	public ArrayList<TransBusLine> getBuslines() {
		return buslines;
	}

	/**
	 * Kept as an ArrayList, so the list can be put into a Bundle.
	 */
	public void setBuslines(List<TransBusLine> buslines) {
		// Copies the given list, so later changes to the caller's list don't reach the plan; a
		// null argument throws NullPointerException.
		this.buslines = new ArrayList<TransBusLine>(buslines);
	}

	public ArrayList<TransItem> getTransfer() {
		return transfer;
	}

	public void setTransfer(ArrayList<TransItem> transfer) {
		this.transfer = transfer;
	}
}
