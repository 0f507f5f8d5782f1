/*
 * Holds one step's text and, for a riding step, hasLine true with line pointing at the ride. The
 * flag and the line are set separately, so nothing ties them together; the text constructor leaves
 * hasLine false and line null.
 */
package com.bellano.library.model.bus.js;

import java.io.Serializable;

/**
 * One step of a transfer plan as shown in the detail list (HTML text); a riding step also holds
 * its line.
 */
public class TransItem implements Serializable {

	private String text;

	private boolean hasLine;

	private TransBusLine line;

	public TransItem() {
	}

	public TransItem(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean isHasLine() {
		return hasLine;
	}

	public void setHasLine(boolean hasLine) {
		this.hasLine = hasLine;
	}

	public TransBusLine getLine() {
		return line;
	}

	public void setLine(TransBusLine line) {
		this.line = line;
	}
}
