/*
 * Filled only by parsing the reply; the class has no setter and no constructor arguments.
 */
package com.bellano.library.model.user;

/**
 * Reply to an avatar upload: the id under which the server keeps the new portrait.
 */
public class MoUserPortrait {

	private String id;

	public String getId() {
		return id;
	}
}
