package com.bellano.library.api;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Settings for one WBApi request, built by WBApi.getPar. wbWhat holds the HTTP method going in,
 * and WBApi.quest overwrites it with the result or error code.
 */
public class ApiParam {
	/**
	 * request url
	 */
	public String wbUrl;

	/**
	 * request method
	 */
	public int wbWhat;

	/**
	 * handler of response result
	 * 
	 * @see WBNetHandler
	 */
	public WBNetHandler nHandler;

	/**
	 * request parameters
	 */
	public Map<String, String> mPar;

	/**
	 * class type of response data
	 */
	public Type resultType;

	/**
	 * contentType of request
	 */
	public int contentType;

	/**
	 * Body for POST or PUT: serialized with Gson for REST content, cast to File otherwise.
	 */
	public Object postParam;

}
