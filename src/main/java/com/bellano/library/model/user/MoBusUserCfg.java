/*
 * Stores a per-user bus line configuration as an ORMLite row and moves it as JSON through Gson. It
 * holds the line id and detail, on and off station ids and indexes, notification settings, a tag,
 * a state, an update time and an activity count. SerializedName renames several JSON keys, and
 * equals and hashCode rest on id alone. compareTo orders by activeTimes, so a sorted list puts the
 * highest counts first.
 */
package com.bellano.library.model.user;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.bellano.library.model.bus.MoBusLineInfo;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

@DatabaseTable
public class MoBusUserCfg implements Serializable,Comparable<MoBusUserCfg> {
	
	/**
	 * Field name strings; the ones for id, userId, areaCode, activeTimes and updateTime equal the
	 * names of fields declared below.
	 */
	public static final String ID_FIELD_NAME = "id"; 
	public static final String USEERID_FIELD_NAME = "userId";
	public static final String AREACODE_FIELD_NAME = "areaCode";
	public static final String ACTIVE_FIELD_NAME = "activeTimes";
	public static final String UPDATETIME_FIELD_NAME = "updateTime";
	public static final String GETONSTATIONID_FIELD_NAME = "getOnStationId";
	public static final String GETONSTATIONINX_FIELD_NAME = "getOnStationInx";
	public static final String GETOFFSTATIONID_FIELD_NAME = "getOffStationId";
	public static final String GETOFFSTATIONINX_FIELD_NAME = "getOffStationInx";
	
	/**
	 * List<MoBusUserCfg> type for Gson, so a JSON array reads into typed configs.
	 */
	public static final Type OBJECTLIST_TYPE = new TypeToken<List<MoBusUserCfg>>(){}.getType();
	

	/**
	 * Distinct int codes 0 to 3, with DEFAULT_NOTIFY_VALUE equal to NO_NOTIFY.
	 */
	public static final int NO_NOTIFY = 0;
	public static final int BY_DIST = 1;
	public static final int BY_TIME = 2;
	public static final int BY_STATION = 3;
	public static final int DEFAULT_NOTIFY_VALUE = 0;
	
	/**
	 * Primary key of the table and the only field that equals and hashCode compare.
	 */
	@DatabaseField(id = true)
	private java.lang.String id;
	
	@DatabaseField
	private java.lang.String favoriteTag;
	
	/**
	 * Must be non-null on insert. In JSON it uses the key getOnStationId, and offStationId below
	 * likewise uses getOffStationId.
	 */
	@SerializedName("getOnStationId")
	@DatabaseField(canBeNull=false)
	private java.lang.String onStationId;
	
	/**
	 * Primitive, so an unset index reads as 0 and cannot be told apart from a real index of 0.
	 */
	@DatabaseField
	private int onStationInx;
	
	@SerializedName("getOffStationId")
	@DatabaseField(canBeNull=false)
	private java.lang.String offStationId;
	
	@DatabaseField
	private int offStationInx;
	
	/**
	 * Boxed settings, so each may be null when not configured.
	 */
	@DatabaseField
	private java.lang.Integer notifyDistanceCfg;
	@DatabaseField
	private java.lang.Integer notifyStationCfg;
	@DatabaseField
	private java.lang.Integer notifyTimeCfg;
	
	@DatabaseField
	private java.lang.Integer notifyType;
	
	@DatabaseField
	private java.lang.String state;
	
	@DatabaseField(canBeNull=false)
	private java.lang.String userId;
	
	@SerializedName("area")
	@DatabaseField(canBeNull=false)
	private java.lang.Integer areaCode;
	
	@SerializedName("buslineId")
	@DatabaseField(canBeNull=false)
	private java.lang.String busLineId;
	
	/**
	 * Foreign reference: ORMLite stores only the referenced MoBusLineInfo id in this table, so a
	 * queried config holds an object with just that id filled unless it is refreshed.
	 */
	@DatabaseField(foreign = true, canBeNull = false)
	private MoBusLineInfo busLineDetail;
	
	/**
	 * Has no DatabaseField, so this name and the two station names below live only in JSON and
	 * come back null from the database.
	 */
	@SerializedName("buslineName")
	private String busLineName;
	
	@SerializedName("getOnStationName")
	private String upStationName;
	
	@SerializedName("getOffStationName")
	private String downStationName;
	
	@DatabaseField
	private Date updateTime;
	
	/**
	 * The column default is 0, but the boxed field can still be null in memory, and compareTo
	 * handles that case.
	 */
	@DatabaseField(defaultValue="0")
	private Integer activeTimes;
	

	public MoBusUserCfg(){
		
	}

	
	/**
	 * Sets two of the required columns; onStationId, offStationId, busLineId and busLineDetail are
	 * also declared non-null and need values before an insert.
	 */
	public MoBusUserCfg(String userId, Integer areaCode) {
		super();

		this.areaCode = areaCode;
		this.userId = userId;
	}

	public java.lang.String getBusLineId() {
		return busLineId;
	}

	public void setBusLineId(java.lang.String buslineId) {
		this.busLineId = buslineId;
	}

	public java.lang.String getFavoriteTag() {
		return favoriteTag;
	}

	public void setFavoriteTag(java.lang.String favoriteTag) {
		this.favoriteTag = favoriteTag;
	}


	public java.lang.String getOffStationId() {
		return offStationId;
	}

	public void setOffStationId(java.lang.String offStationId) {
		this.offStationId = offStationId;
	}

	public java.lang.String getOnStationId() {
		return onStationId;
	}

	public void setOnStationId(java.lang.String onStationId) {
		this.onStationId = onStationId;
	}

	public java.lang.String getId() {
		return id;
	}

	public void setId(java.lang.String id) {
		this.id = id;
	}

	public java.lang.Integer getNotifyDistanceCfg() {
		return notifyDistanceCfg;
	}

	public void setNotifyDistanceCfg(java.lang.Integer notifyDistanceCfg) {
		this.notifyDistanceCfg = notifyDistanceCfg;
	}

	public java.lang.Integer getNotifyStationCfg() {
		return notifyStationCfg;
	}

	public void setNotifyStationCfg(java.lang.Integer notifyStationCfg) {
		this.notifyStationCfg = notifyStationCfg;
	}

	public java.lang.Integer getNotifyTimeCfg() {
		return notifyTimeCfg;
	}

	public void setNotifyTimeCfg(java.lang.Integer notifyTimeCfg) {
		this.notifyTimeCfg = notifyTimeCfg;
	}

	public java.lang.Integer getNotifyType() {
		return notifyType;
	}

	public void setNotifyType(java.lang.Integer notifyType) {
		this.notifyType = notifyType;
	}

	public java.lang.String getState() {
		return state;
	}

	public void setState(java.lang.String state) {
		this.state = state;
	}


	public java.lang.String getUserId() {
		return userId;
	}

	public void setUserId(java.lang.String userId) {
		this.userId = userId;
	}


	public MoBusLineInfo getBusLineDetail() {
		return busLineDetail;
	}

	public void setBusLineDetail(MoBusLineInfo busLineDetail) {
		this.busLineDetail = busLineDetail;
	}


	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}


	public Integer getActiveTimes() {
		return activeTimes;
	}

	public void setActiveTimes(Integer activeTimes) {
		this.activeTimes = activeTimes;
	}
	
	
	public Integer getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(Integer areaCode) {
		this.areaCode = areaCode;
	}

	public static final String POSITION = "position";

	public int getOnStationInx() {
		return onStationInx;
	}

	public void setOnStationInx(int onStationInx) {
		this.onStationInx = onStationInx;
	}

	public int getOffStationInx() {
		return offStationInx;
	}

	public void setOffStationInx(int offStationInx) {
		this.offStationInx = offStationInx;
	}
	
	
	public String getBusLineName() {
		return busLineName;
	}
	public void setBusLineName(String busLineName) {
		this.busLineName = busLineName;
	}


	public String getUpStationName() {
		return upStationName;
	}


	public void setUpStationName(String upStationName) {
		this.upStationName = upStationName;
	}


	public String getDownStationName() {
		return downStationName;
	}


	public void setDownStationName(String downStationName) {
		this.downStationName = downStationName;
	}
	

	/**
	 * Two configs with the same id are equal however their other fields differ, and two null ids
	 * count as equal. Objects of different classes, subclasses included, are never equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj){
			return true;
		}else if (obj == null){
			return false;
		}else if (getClass() != obj.getClass()){
			return false;
		}
			
		MoBusUserCfg other = (MoBusUserCfg) obj;
		if (id == null) {
			if (other.id != null){
				return false;
			}
		} else if (!id.equals(other.id)){
			return false;
		}
		return true;
	}

	/**
	 * Hashes the same id that equals compares, with 0 for a null id, so equal configs share a
	 * hash.
	 */
	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}


	// Sorts by activeTimes descending; null values go last.
	@Override
	public int compareTo(MoBusUserCfg another) {
		// Looks only at activeTimes, so configs with different ids but equal counts return 0 even
		// though equals is false; another must not be null.
		int returnVal = 0;
		if (this.activeTimes == null){
			// A null count sorts after any non-null one by returning 1.
			returnVal = another.activeTimes == null ? 0 : 1;
		}else{
			if (another.activeTimes == null) {
				returnVal = -1;
			}else{
				if (this.activeTimes.equals(another.activeTimes)){
					returnVal = 0;
				}else{
					// A larger count sorts first: 5 against 3 returns -1, and 3 against 5 returns
					// 1.
					returnVal = this.activeTimes < another.activeTimes ? 1 : -1;
				}
			}
		}
		return returnVal;
	}

	
}
