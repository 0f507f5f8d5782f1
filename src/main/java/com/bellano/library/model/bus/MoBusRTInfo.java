/*
 * Real-time record of one bus on a line. The raw position, speed and station-sequence fields are
 * filled from JSON through Gson. The fields defaulting to -1 hold distances, times and station
 * counts relative to the user's chosen boarding (Up) and alighting (Down) stations, and stay -1
 * until a setter fills them. seqState puts each bus in one of three groups, and compareTo combines
 * that group with the matching count and distance to order buses. seqState must therefore be set
 * on both sides before sorting.
 */
package com.bellano.library.model.bus;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;

public class MoBusRTInfo implements Comparable<MoBusRTInfo>{

    /**
     * Gson type for reading a list of these into a CopyOnWriteArrayList, whose iterators work on a
     * snapshot, so the list can be walked while another thread adds or replaces entries.
     */
    public static final Type OBJECTLIST_TYPE = new TypeToken<CopyOnWriteArrayList<MoBusRTInfo>>() {
    }.getType();

    /**
     * Grouping that compareTo ranks in declaration order: every ON_STATION bus sorts before every
     * OFF_STATION bus, and both before CAN_NOT_TAKE. Anything not ON_STATION or OFF_STATION falls
     * into the last branch of compareTo.
     */
    public enum StationSeqState {
        ON_STATION,
        OFF_STATION,
        CAN_NOT_TAKE,
    }

    private String busId;

    /**
     * The JSON key spells the line id as buslineId, differing in case from this field, so
     * SerializedName is needed for Gson to fill it.
     */
    @SerializedName("buslineId")
    private String busLineId;

    private String busname;

    private double lng;

    private double lat;

    private double velocity;

    private String isArrvLft;

    private short stationSeqNum;

    private String status;

    private Date actTime;

    private String cardId;

    private String orgName;

    private Double averageVelocity;

    private Double dualSerialNum;

    /**
     * Nullable so an absent value can be held; getIsArriveDest turns null into false.
     */
    private Boolean isArriveDest;

    /**
     * Position of the bus in its list; stays -1 until set, and compareTo uses it only to order
     * CAN_NOT_TAKE buses among themselves.
     */
    private int index = -1;

    /** 车辆当前所在站 */
    private String curStation;

    /** 所选上车站到达该站的距离 */
    private int distanceToUp = -1;

    /** 所选上车站到达该站的时间 */
    private int timeToUp = -1;

    /** 所选上车站到达该站的站数 */
    private int stationsToUp = -1;

    /** 所选下车站到达该站的距离 */
    private int distanceToDown = -1;

    /** 所选下车站到达该站的时间 */
    private int timeToDown = -1;

    /** 所选下车站到达该站的站数 */
    private int stationsToDown = -1;

    /** 车辆目标站 */
    private int target = -1;

    /** 车辆当前目标站 */
    private String curTarget;

    /** 车辆到达目标站的距离 */
    private int leftDistance = -1;

    /** 车辆到达目标站的时间 */
    private int leftTime = -1;

    /** 车辆到达目标站的站数 */
    private int leftStation = -1;

    /** 车辆在路线图上的位置 */
    private float graphPosition;

    /** 是否跟踪当前公交车 */
    private boolean isTrack;

    /** 用户站点当前状态 */
    private StationSeqState seqState;

    private boolean sit;

    public String getBusId() {
        return busId;
    }

    public void setBusId(String busId) {
        this.busId = busId;
    }

    public String getBusLineId() {
        return busLineId;
    }

    public void setBusLineId(String busLineId) {
        this.busLineId = busLineId;
    }

    public String getBusname() {
        return busname;
    }

    public void setBusname(String busname) {
        this.busname = busname;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getVelocity() {
        return velocity;
    }

    public void setVelocity(double velocity) {
        this.velocity = velocity;
    }

    public String getIsArrvLft() {
        return isArrvLft;
    }

    public void setIsArrvLft(String isArrvLft) {
        this.isArrvLft = isArrvLft;
    }

    public short getStationSeqNum() {
        return stationSeqNum;
    }

    public void setStationSeqNum(short stationSeqNum) {
        this.stationSeqNum = stationSeqNum;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getActTime() {
        return actTime;
    }

    public void setActTime(Date actTime) {
        this.actTime = actTime;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public Double getAverageVelocity() {
        return averageVelocity;
    }

    public void setAverageVelocity(Double averageVelocity) {
        this.averageVelocity = averageVelocity;
    }

    public Double getDualSerialNum() {
        return dualSerialNum;
    }

    public void setDualSerialNum(Double dualSerialNum) {
        this.dualSerialNum = dualSerialNum;
    }

    /**
     * An absent value reads as false, so callers can unbox the result without a null check.
     */
    public Boolean getIsArriveDest() {
        return isArriveDest == null ? false : isArriveDest;
    }

    public void setIsArriveDest(Boolean isArriveDest) {
        this.isArriveDest = isArriveDest;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getCurStation() {
        return curStation;
    }

    public void setCurStation(String curStation) {
        this.curStation = curStation;
    }

    public int getDistanceToUp() {
        return distanceToUp;
    }

    public void setDistanceToUp(int distanceToUp) {
        this.distanceToUp = distanceToUp;
    }

    public int getTimeToUp() {
        return timeToUp;
    }

    public void setTimeToUp(int timeToUp) {
        this.timeToUp = timeToUp;
    }

    public int getStationsToUp() {
        return stationsToUp;
    }

    public void setStationsToUp(int stationsToUp) {
        this.stationsToUp = stationsToUp;
    }

    public int getDistanceToDown() {
        return distanceToDown;
    }

    public void setDistanceToDown(int distanceToDown) {
        this.distanceToDown = distanceToDown;
    }

    public int getTimeToDown() {
        return timeToDown;
    }

    public void setTimeToDown(int timeToDown) {
        this.timeToDown = timeToDown;
    }

    public int getStationsToDown() {
        return stationsToDown;
    }

    public void setStationsToDown(int stationsToDown) {
        this.stationsToDown = stationsToDown;
    }

    public int getTarget() {
        return target;
    }

    public void setTarget(int target) {
        this.target = target;
    }

    public String getCurTarget() {
        return curTarget;
    }

    public void setCurTarget(String curTarget) {
        this.curTarget = curTarget;
    }

    public int getLeftDistance() {
        return leftDistance;
    }

    public void setLeftDistance(int leftDistance) {
        this.leftDistance = leftDistance;
    }

    public int getLeftTime() {
        return leftTime;
    }

    public void setLeftTime(int leftTime) {
        this.leftTime = leftTime;
    }

    public int getLeftStation() {
        return leftStation;
    }

    public void setLeftStation(int leftStation) {
        this.leftStation = leftStation;
    }

    public boolean isSit() {
        return sit;
    }

    public void setSit(boolean sit) {
        this.sit = sit;
    }

    public boolean isTrack() {
        return isTrack;
    }

    public void setTrack(boolean isTrack) {
        this.isTrack = isTrack;
    }

    public StationSeqState getSeqState() {
        return seqState;
    }

    public void setSeqState(StationSeqState seqState) {
        this.seqState = seqState;
    }

    public float getGraphPosition() {
        return graphPosition;
    }

    public void setGraphPosition(float graphPosition) {
        this.graphPosition = graphPosition;
    }

    /**
     * Orders by seqState group, then within ON_STATION by stationsToUp and then distanceToUp.
     * Within OFF_STATION it uses stationsToDown and then distanceToDown, and within CAN_NOT_TAKE
     * it uses index, all ascending. Both objects need a non-null seqState, otherwise the equals
     * calls throw NullPointerException.
     */
    @Override
    public int compareTo(MoBusRTInfo another) {
        // This starting value is overwritten on every branch below.
        int compareResult = -1;

        if (this.getSeqState().equals(StationSeqState.ON_STATION)) {
            if (another.getSeqState().equals(StationSeqState.ON_STATION)) {
                // Example: buses two and three stops from the boarding station give 2 < 3, so the
                // first sorts ahead. At 2 and 2 the tie goes to distanceToUp, with 300 before 500.
                // A count left at -1 sorts ahead of any computed one.
                if (stationsToUp < another.stationsToUp) {
                    compareResult = -1;
                } else if (stationsToUp > another.stationsToUp) {
                    compareResult = 1;
                } else {
                    if (distanceToUp < another.distanceToUp) {
                        compareResult = -1;
                    } else if (distanceToUp > another.distanceToUp) {
                        compareResult = 1;
                    } else {
                        compareResult = 0;
                    }
                }
            } else {
                // An ON_STATION bus precedes any OFF_STATION or CAN_NOT_TAKE bus, matching the 1
                // returned for the reverse pair in the other branches.
                compareResult = -1;
            }
        } else if (this.getSeqState().equals(StationSeqState.OFF_STATION)) {
            // OFF_STATION sits between the other groups: after ON_STATION, before CAN_NOT_TAKE.
            if (another.getSeqState().equals(StationSeqState.ON_STATION)) {
                compareResult = 1;
            } else if (another.getSeqState().equals(StationSeqState.CAN_NOT_TAKE)) {
                compareResult = -1;
            } else {
                // Both buses are OFF_STATION here, so they are compared by stops and then distance
                // to the alighting station, as the ON_STATION case does with the boarding values.
                if (stationsToDown < another.stationsToDown) {
                    compareResult = -1;
                } else if (stationsToDown > another.stationsToDown) {
                    compareResult = 1;
                } else {
                    if (distanceToDown < another.distanceToDown) {
                        compareResult = -1;
                    } else if (distanceToDown > another.distanceToDown) {
                        compareResult = 1;
                    } else {
                        compareResult = 0;
                    }
                }
            }
        } else {
            // Reached only for CAN_NOT_TAKE, the one remaining constant; two such buses keep the
            // order of their index values, e.g. index 1 before index 4.
            if (another.getSeqState().equals(StationSeqState.CAN_NOT_TAKE)) {
                if (index < another.index) {
                    compareResult = -1;
                } else if (index > another.index) {
                    compareResult = 1;
                } else {
                    compareResult = 0;
                }
            } else {
                // A CAN_NOT_TAKE bus sorts after both other groups.
                compareResult = 1;
            }
        }
        return compareResult;
    }
}
