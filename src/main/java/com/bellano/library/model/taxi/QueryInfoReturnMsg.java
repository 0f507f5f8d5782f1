/*
 * Serializable reply whose single UserData field Gson reads from and writes to the JSON key
 * userinfo.
 */
package com.bellano.library.model.taxi;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class QueryInfoReturnMsg implements Serializable {
	
	@SerializedName("userinfo")
	private UserData info;

	public UserData getInfo() {
		return info;
	}

	public void setInfo(UserData info) {
		this.info = info;
	}
	
	
}
