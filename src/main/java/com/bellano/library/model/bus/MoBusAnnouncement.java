/*
 * Maps an announcement to an ORMLite table keyed by id, with the region stored in area. The region
 * constructor fills area only, leaving id, title, publisher, content and updateTime null.
 */
package com.bellano.library.model.bus;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

/**
 * A region's bus announcement, cached in its own table. Fields are boxed so that an object built
 * with the region constructor matches on the region alone.
 */
@DatabaseTable
public class MoBusAnnouncement implements Serializable {

	@DatabaseField(id = true)
	private String id;

	@DatabaseField
	private String title;

	@DatabaseField
	private String publisher;

	@DatabaseField
	private String content;

	@DatabaseField
	private Date updateTime;

	@DatabaseField
	private Integer area;

	/**
	 * ORMLite creates every row it loads through this no-argument constructor.
	 */
	public MoBusAnnouncement() {
	}

	public MoBusAnnouncement(int area) {
		this.area = area;
	}

	public String getTitle() {
		return title;
	}

	public String getPublisher() {
		return publisher;
	}

	public String getContent() {
		return content;
	}

	public Date getUpdateTime() {
		return updateTime;
	}
}
