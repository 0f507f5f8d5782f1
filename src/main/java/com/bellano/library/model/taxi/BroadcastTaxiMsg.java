/*
 * An immutable message built in one constructor call: coordinates are strings, range and bonus
 * ints, share a flag. No getters are declared, so outside code reads the fields only by
 * reflection, as a JSON serializer does.
 */
package com.bellano.library.model.taxi;

import java.io.Serializable;

/**
 * Call to every taxi within range of the user's position.
 */
public class BroadcastTaxiMsg implements Serializable {

	private String msgid;  //消息编号
	private String uid;    //用户编号
	private String lng;
	private String lat;
	private int range;     //搜索范围
	private String dest;   //目的地
	private int bonus;
	private boolean share;

	public BroadcastTaxiMsg(String msgid, String uid, String lng, String lat, int range,
			String dest, int bonus, boolean share) {
		this.msgid = msgid;
		this.uid = uid;
		this.lng = lng;
		this.lat = lat;
		this.range = range;
		this.dest = dest;
		this.bonus = bonus;
		this.share = share;
	}
}
