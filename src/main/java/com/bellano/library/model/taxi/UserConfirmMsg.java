/*
 * An immutable answer set by its constructor; only bid has a getter, so uid and confirm are
 * readable only by reflection.
 */
package com.bellano.library.model.taxi;

import java.io.Serializable;

/**
 * The user's answer to the taxi bid that accepted the call.
 */
public class UserConfirmMsg implements Serializable {

	private String uid;
	private String bid;
	private boolean confirm;

	public UserConfirmMsg(String uid, String bid, boolean confirm) {
		this.uid = uid;
		this.bid = bid;
		this.confirm = confirm;
	}

	public String getBid() {
		return bid;
	}
}
