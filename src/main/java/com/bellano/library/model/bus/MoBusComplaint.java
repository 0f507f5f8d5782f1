/*
 * Maps a complaint to an ORMLite table keyed by id, with the complainant and region as columns.
 * OBJECTLIST_TYPE lets Gson parse a JSON array into a typed List of complaints.
 */
package com.bellano.library.model.bus;

import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

/**
 * A user's complaint, cached in its own table. Fields are boxed so that an object built with the
 * user and region constructor matches on those two alone.
 */
@DatabaseTable
public class MoBusComplaint implements Serializable {

	public static final Type OBJECTLIST_TYPE = new TypeToken<List<MoBusComplaint>>(){}.getType();

	@DatabaseField(id = true)
	private String id;

	/** 投诉人(用户id) */
	@DatabaseField
	private String complainant;

	@DatabaseField
	private Integer area;

	@DatabaseField
	private String title;

	@DatabaseField
	private String content;

	@DatabaseField
	private Date updateTime;

	/**
	 * ORMLite builds each loaded row through this constructor before filling its fields.
	 */
	public MoBusComplaint() {
	}

	/**
	 * The int area is boxed into the Integer field; id, title, content and updateTime stay null.
	 */
	public MoBusComplaint(String complainant, int area) {
		this.complainant = complainant;
		this.area = area;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public Date getUpdateTime() {
		return updateTime;
	}
}
