/*
 * Serializable holder for a list of LocPoint values and an int zoom; zoom stays 0 unless passed to
 * the two-argument constructor or to setZoom.
 */
package com.bellano.library.model.bus.js;

import java.io.Serializable;
import java.util.List;

public class LocationDisplay implements Serializable{
	
	private List<LocPoint> points;
	
	private int zoom = 0;

	public LocationDisplay() {

	}

	public LocationDisplay(List<LocPoint> points) {
		this.points = points;
	}

	public LocationDisplay(List<LocPoint> points, int zoom) {
		this.points = points;
		this.zoom = zoom;
	}

	public List<LocPoint> getPoints() {
		return points;
	}

	public void setPoints(List<LocPoint> points) {
		this.points = points;
	}

	public int getZoom() {
		return zoom;
	}

	public void setZoom(int zoom) {
		this.zoom = zoom;
	}
}
