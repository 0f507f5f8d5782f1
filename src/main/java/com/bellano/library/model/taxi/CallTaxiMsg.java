/*
 * Holds a taxi call message: message, user and bid ids, a destination, a boxed bonus and a boxed
 * share flag, either of which may be null. All six values are set at once by the only constructor
 * and are changed afterwards through setters.
 */
package com.bellano.library.model.taxi;

public class CallTaxiMsg {
	
	private String msgid;  //消息编号
	private String uid ;  //用户编号
	private String bid;
	private String dest;    //目的地
	private Integer bonus;
	private Boolean share;
	
	
	
	public CallTaxiMsg(String msgid, String uid, String bid, String dest,
			Integer bonus, Boolean share) {
		super();
		this.msgid = msgid;
		this.uid = uid;
		this.bid = bid;
		this.dest = dest;
		this.bonus = bonus;
		this.share = share;
	}


	
	
	public String getMsgid() {
		return msgid;
	}




	public void setMsgid(String msgid) {
		this.msgid = msgid;
	}




	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getBid() {
		return bid;
	}

	public void setBid(String bid) {
		this.bid = bid;
	}

	public String getDest() {
		return dest;
	}

	public void setDest(String dest) {
		this.dest = dest;
	}

	public Integer getBonus() {
		return bonus;
	}

	public void setBonus(Integer bonus) {
		this.bonus = bonus;
	}

	public Boolean getShare() {
		return share;
	}

	public void setShare(Boolean share) {
		this.share = share;
	}
	

}
