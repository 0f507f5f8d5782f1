/*
 * An immutable head, fixed by the constructor; the three values are only read through getters, so
 * a head cannot change after it is built.
 */
package com.bellano.library.model;

import java.io.Serializable;

/**
 * Head of a taxi UDP message: the message type that TaxiStateMachine switches on, the sequence
 * number the client gives each message and whether the peer must acknowledge it.
 */
public class UdpHead implements Serializable {

	private int type;

	private int msgId;

	private boolean needAck;

	public UdpHead(int type, int msgId, boolean needAck) {
		this.type = type;
		this.msgId = msgId;
		this.needAck = needAck;
	}

	public int getType() {
		return type;
	}

	public int getMsgId() {
		return msgId;
	}

	public boolean isNeedAck() {
		return needAck;
	}
}
