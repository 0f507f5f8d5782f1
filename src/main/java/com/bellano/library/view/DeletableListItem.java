/*
 * Lets an adapter switch a row between normal and delete display.
 */
package com.bellano.library.view;

/**
 * A list row that can show a delete control; DeletableListAdapter switches it.
 */
public interface DeletableListItem {
	void setDeleteMode(boolean deleting);
}
