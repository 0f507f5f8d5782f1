/*
 * Carries one id string, set only through its constructor.
 */
package com.bellano.library.model.taxi;

public class QueryInfoMsg {
	
	private String id;
	
	
	public QueryInfoMsg(String id) {
		super();
		this.id = id;
	}
	
	

}
