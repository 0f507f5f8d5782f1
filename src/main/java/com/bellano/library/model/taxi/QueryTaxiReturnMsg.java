/*
 * Serializable reply with a public integer type and a list of UserData results.
 */
package com.bellano.library.model.taxi;

import java.io.Serializable;
import java.util.List;

public class QueryTaxiReturnMsg implements Serializable {

	public Integer type;
	
	public List<UserData> results;
}
