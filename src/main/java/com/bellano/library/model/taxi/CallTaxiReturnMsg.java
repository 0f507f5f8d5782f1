package com.bellano.library.model.taxi;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A taxi's answer to a call, carrying the taxi's data under "userinfo" as QueryInfoReturnMsg does.
 */
public class CallTaxiReturnMsg implements Serializable {

	@SerializedName("userinfo")
	private UserData info;

	public UserData getInfo() {
		return info;
	}
}
