/*
 * Maps an ORMLite table whose only column is the id primary key; the class holds no other data.
 */
package com.bellano.library.model.bus;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Reply table registered by WBDatabaseHelper; nothing else in the app uses it yet.
 */
@DatabaseTable
public class MoBusComplaintReply {

	@DatabaseField(id = true)
	private String id;
}
