/*
 * An immutable pair of ids set by the constructor; the getters let the receiving side tell which
 * user and which taxi the cancellation concerns.
 */
package com.bellano.library.model.taxi;

import java.io.Serializable;

/**
 * Cancels a call between user uid and taxi bid; sent by the user, or received when the taxi
 * cancels.
 */
public class UserCancelMsg implements Serializable {

	private String uid;
	private String bid;

	public UserCancelMsg(String uid, String bid) {
		this.uid = uid;
		this.bid = bid;
	}

	public String getUid() {
		return uid;
	}

	public String getBid() {
		return bid;
	}
}
