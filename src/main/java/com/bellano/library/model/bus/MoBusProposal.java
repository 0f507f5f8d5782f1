/*
 * Maps a proposal to an ORMLite table keyed by id, with the proponent and region as columns.
 * Unlike the complaint, it has setters for proponent, area, title and content, so a proposal can
 * be filled in field by field; id and updateTime have no setter. OBJECTLIST_TYPE lets Gson parse a
 * JSON array of proposals.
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
 * A user's proposal, cached in its own table. Fields are boxed so that an object built with the
 * user and region constructor matches on those two alone.
 */
@DatabaseTable
public class MoBusProposal implements Serializable {

	public static final Type OBJECTLIST_TYPE = new TypeToken<List<MoBusProposal>>(){}.getType();

	@DatabaseField(id = true)
	private String id;

	/** 提议人(用户id) */
	@DatabaseField
	private String proponent;

	@DatabaseField
	private Integer area;

	@DatabaseField
	private String title;

	@DatabaseField
	private String content;

	@DatabaseField
	private Date updateTime;

	/**
	 * ORMLite builds each loaded row through this no-argument constructor.
	 */
	public MoBusProposal() {
	}

	public MoBusProposal(String proponent, int area) {
		this.proponent = proponent;
		this.area = area;
	}

	public void setProponent(String proponent) {
		this.proponent = proponent;
	}

	/**
	 * Takes an Integer, so null may be passed to clear the region.
	 */
	public void setArea(Integer area) {
		this.area = area;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getUpdateTime() {
		return updateTime;
	}
}
