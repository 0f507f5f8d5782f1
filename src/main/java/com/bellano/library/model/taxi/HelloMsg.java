/*
 * An immutable message set entirely by its constructor: the sender's type, id, string coordinates,
 * IP, user name and phone. With no getters, its fields leave the object only through reflection
 * such as JSON serialization.
 */
package com.bellano.library.model.taxi;

import java.io.Serializable;

/**
 * Periodic hello that tells the server who and where the sender is.
 */
public class HelloMsg implements Serializable {

	private int type;      //用户类型
	private String uid;
	private String lng;
	private String lat;
	private String ip;
	private String userName;
	private String cellphone;

	public HelloMsg(int type, String uid, String lng, String lat, String ip, String userName,
			String cellphone) {
		this.type = type;
		this.uid = uid;
		this.lng = lng;
		this.lat = lat;
		this.ip = ip;
		this.userName = userName;
		this.cellphone = cellphone;
	}
}
