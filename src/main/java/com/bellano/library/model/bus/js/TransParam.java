/*
 * The policy field is a plain String, not a TransPolicy, so a TransPolicy constant has to be
 * turned into text, for instance with name(), before setPolicy. Start and end begin as null.
 */
package com.bellano.library.model.bus.js;

/**
 * A transfer search sent to the map page: the ranking policy and the two end points.
 */
public class TransParam {

	/** 换乘方案排序: 少换乘, 少步行, 时间短 */
	public enum TransPolicy {
		transfer,
		walking,
		time,
	}

	private String policy;

	private Coordinate start;

	private Coordinate end;

	public void setPolicy(String policy) {
		this.policy = policy;
	}

	public Coordinate getStart() {
		return start;
	}

	public void setStart(Coordinate start) {
		this.start = start;
	}

	public Coordinate getEnd() {
		return end;
	}

	public void setEnd(Coordinate end) {
		this.end = end;
	}
}
