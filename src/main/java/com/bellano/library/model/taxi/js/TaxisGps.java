/*
 * The three strings must list the same number of entries in the same order, or ids and coordinates
 * won't pair up.
 */
package com.bellano.library.model.taxi.js;

/**
 * Taxis for the map page as three parallel comma-separated lists: ids, longitudes, latitudes.
 */
public class TaxisGps {

	private String ids;
	private String gpsx;
	private String gpsy;

	public TaxisGps(String ids, String gpsx, String gpsy) {
		this.ids = ids;
		this.gpsx = gpsx;
		this.gpsy = gpsy;
	}
}
