/*
 * An immutable query set in one constructor call, with string coordinates and int range and num;
 * like the other taxi messages it declares no getters.
 */
package com.bellano.library.model.taxi;

import java.io.Serializable;

/**
 * Asks for at most num users of the given type within range of a position.
 */
public class QueryTaxiMsg implements Serializable {

	private int type;      //查询的用户类型
	private String uid;
	private String lng;
	private String lat;
	private int range;
	private int num;

	public QueryTaxiMsg(int type, String uid, String lng, String lat, int range, int num) {
		this.type = type;
		this.uid = uid;
		this.lng = lng;
		this.lat = lat;
		this.range = range;
		this.num = num;
	}
}
