/*
 * A plain Serializable holder of three strings with getters and setters, so a ride can travel
 * inside a BusPlan through Java serialization; all three start as null.
 */
package com.bellano.library.model.bus.js;

import java.io.Serializable;

/**
 * One ride of a transfer plan: the line name and the stations to get on and off.
 */
public class TransBusLine implements Serializable {

	private String linename;

	private String up;

	private String down;

	public String getLinename() {
		return linename;
	}

	public void setLinename(String linename) {
		this.linename = linename;
	}

	public String getUp() {
		return up;
	}

	public void setUp(String up) {
		this.up = up;
	}

	public String getDown() {
		return down;
	}

	public void setDown(String down) {
		this.down = down;
	}
}
