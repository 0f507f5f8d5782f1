/*
 * Declares the resolver contract WBApi uses: testing a status object for success, parsing response
 * JSON into a type, and encoding post data.
 */
package com.bellano.library.api;

import java.lang.reflect.Type;

public abstract class BaseResolver  {
	private int DEFAULT_TIME_OUT = 8000;

	public abstract boolean isSuccess(Object rawData) throws Exception;

	public abstract Object parseData(String json, Type restResultTyep)
			throws Exception;

	public abstract Object decodeData(Object postData, Type postParamTyep)
			throws Exception;
}
