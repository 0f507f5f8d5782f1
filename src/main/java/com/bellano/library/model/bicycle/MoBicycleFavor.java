/*
 * Database row, mapped by ORMLite, for one user's favourite bicycle station, grouped by a tag and
 * an area and linked to the full MoBicycle row through a foreign key. The public constants give
 * Gson a list type and give query builders the column names for user, tag and area filters. The
 * convenience constructor leaves id and bikeStation unset. Both must be set before the row is
 * created, because id is the primary key and bikeStation may not be null.
 */
package com.bellano.library.model.bicycle;

import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

/**
 * Favorite bicycle station in the database
 */
@DatabaseTable
public class MoBicycleFavor {

    /**
     * The anonymous TypeToken subclass keeps the generic element type, which Gson needs to build a
     * List<MoBicycleFavor> rather than a list of maps.
     */
    public static final Type OBJECTLIST_TYPE = new TypeToken<List<MoBicycleFavor>>() {
    }.getType();

    /**
     * Each constant equals its field's name, which ORMLite uses as the column name by default, so
     * renaming a field means changing its constant.
     */
    public static final String USEERID_FIELD_NAME = "userId";
    public static final String FAVORITE_TAG_FIELD_NAME = "favoriteTag";
    public static final String AREA_FIELD_NAME = "area";

    @DatabaseField(id = true)
    private String id;

    /** 分组标签  */
    @DatabaseField
    private String favoriteTag;

    @DatabaseField(canBeNull = false)
    private String userId;

    /** 自行车站点Id */
    @DatabaseField(canBeNull = false)
    private String bikeStationId;

    /** 站点编号 */
    @DatabaseField(canBeNull = false)
    private String stationNumber;

    @DatabaseField(canBeNull = false)
    private Integer area;

    @DatabaseField
    private Date updateTime;

    /** 状态  */
    @DatabaseField
    private String state;

    /**
     * No-argument constructor lets ORMLite create instances when it reads rows.
     */
    public MoBicycleFavor() {
    }

    public MoBicycleFavor(String favoriteTag, String userId, String bikeStationId, String stationNumber, Integer area) {
        this.favoriteTag = favoriteTag;
        this.userId = userId;
        this.bikeStationId = bikeStationId;
        this.stationNumber = stationNumber;
        this.area = area;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFavoriteTag() {
        return favoriteTag;
    }

    public void setFavoriteTag(String favoriteTag) {
        this.favoriteTag = favoriteTag;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getBikeStationId() {
        return bikeStationId;
    }

    public void setBikeStationId(String bikeStationId) {
        this.bikeStationId = bikeStationId;
    }

    public String getStationNumber() {
        return stationNumber;
    }

    public void setStationNumber(String stationNumber) {
        this.stationNumber = stationNumber;
    }

    public Integer getArea() {
        return area;
    }

    public void setArea(Integer area) {
        this.area = area;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * Stored as the MoBicycle's id column; foreignAutoRefresh makes each query on this table also
     * load the linked MoBicycle.
     */
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true)
    private MoBicycle bikeStation;

    public MoBicycle getBikeStation() {
        return bikeStation;
    }

    public void setBikeStation(MoBicycle bikeStation) {
        this.bikeStation = bikeStation;
    }
}
