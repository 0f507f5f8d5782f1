/*
 * Serializable acknowledgement with a public ack id and destination string.
 */
package com.bellano.library.model.taxi;

import java.io.Serializable;

public class AckMsg implements Serializable {
	public Integer ackid;
	public String dst;
	
	public AckMsg(){
		
	}
	
	public AckMsg(Integer ackid, String dst) {
		super();
		this.ackid = ackid;
		this.dst = dst;
	}
}
