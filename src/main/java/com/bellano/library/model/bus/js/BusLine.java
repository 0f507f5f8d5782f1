/*
 * Turns a stored MoBusLineInfo into a JSON-ready bus line. fromMoBusLine copies the id, builds a
 * numbered station list from the serialized stations, and parses the packed point string into
 * Coordinate objects. When it is given two indexes, it also fills the on and off stations. Each
 * instance field maps to a short JSON key through SerializedName.
 */
package com.bellano.library.model.bus.js;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.bellano.library.model.bus.MoBusLineInfo;
import com.bellano.library.model.bus.MoBusStationInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class BusLine {
	
	/**
	 * Generic type of List<BusLine>, for handing to Gson so that a JSON array deserializes into
	 * BusLine elements.
	 */
	public static final Type OBJECTLIST_TYPE = new TypeToken<List<BusLine>>(){}.getType();
	
	@SerializedName("lineid")
	private String id;
	
    @SerializedName("up")
	private MoBusStationInfo getOnStation;
    
    @SerializedName("down")
	private MoBusStationInfo getOffStation;
    
	@SerializedName("linepoint")
	private List<Coordinate> linepoints;
	
	@SerializedName("stationpoint")
	private ArrayList<MoBusStationInfo> stations;
	
	/**
	 * Boxed, so it stays null until set; fromMoBusLine always sets it to true at the end.
	 */
	@SerializedName("showstation")
	private Boolean isShowStation;

    @SerializedName("ismanage")
    private boolean isManage=false;

    @SerializedName("istrack")
    private boolean isTrack=false;
    
    @SerializedName("isreset")
    private boolean isReset=false;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public List<Coordinate> getLinepoints() {
		return linepoints;
	}

	public void setLinepoints(List<Coordinate> list) {
		this.linepoints = list;
	}

	public ArrayList<MoBusStationInfo> getStations() {
		return stations;
	}

	public void setStations(ArrayList<MoBusStationInfo> stations) {
		this.stations = stations;
	}


	public Boolean getIsShowStation() {
		return isShowStation;
	}

	public void setIsShowStation(Boolean isShowStation) {
		this.isShowStation = isShowStation;
	}


    public boolean isManage() {
        return isManage;
    }

    public void setManage(boolean isManage) {
        this.isManage = isManage;
    }

    public boolean isTrack() {
        return isTrack;
    }

    public void setTrack(boolean isTrack) {
        this.isTrack = isTrack;
    }

    public boolean isReset() {
        return isReset;
    }

    public void setReset(boolean isReset) {
        this.isReset = isReset;
    }

    /**
     * Passes null indexes, so getOnStation and getOffStation keep whatever values they already
     * had.
     */
    public void fromMoBusLine(MoBusLineInfo BusLineInfo){
        this.fromMoBusLine(BusLineInfo,null);
    }

    /**
     * BusLineInfo must not be null. A non-null onOffStationIdxs needs at least two entries, each a
     * zero-based station index or a value of -1 or less to skip that side.
     */
    public void fromMoBusLine(MoBusLineInfo BusLineInfo,int[] onOffStationIdxs){
    	this.id = BusLineInfo.getId();
    	
    	// The unchecked cast assumes the deserialized object is an ArrayList; another non-null
    	// type throws ClassCastException.
    	ArrayList<MoBusStationInfo> busStationInfos = (ArrayList<MoBusStationInfo>)MoBusLineInfo.byteToObject(BusLineInfo.getStationSerial());
    	
    	if (busStationInfos!=null && busStationInfos.size()>0){
    		ArrayList<MoBusStationInfo> stations = new ArrayList<MoBusStationInfo>();
    		MoBusStationInfo busStationInfo;
    		MoBusStationInfo station;
    		for (int i=0;i<busStationInfos.size();i++){
    			busStationInfo = busStationInfos.get(i);
    			// Each entry is a new object carrying only id, lat, lon and a display name.
    			station = new MoBusStationInfo();
    			station.setId(busStationInfo.getId());
    			station.setLat(busStationInfo.getLat());
    			station.setLon(busStationInfo.getLon());
    			// Prefixes the 1-based position, so a first station named Central becomes
    			// 1-Central.
    			station.setName(new StringBuilder().append(i+1).append("-").append(busStationInfo.getStationName()).toString());
    			stations.add(station);
    		}
    		this.stations = stations;
    	}else{
    		this.stations = new ArrayList<MoBusStationInfo>();
    	}
    	
    	// Expects comma-separated longitude_latitude pairs: 116.3_39.9,116.4_39.8 gives two
    	// points, the first with lng 116.3 and lat 39.9. A null or empty string yields an empty
    	// list.
    	if (BusLineInfo.getLinePoints()!=null && BusLineInfo.getLinePoints().length() >0){
	    	List<Coordinate> linepoints = new LinkedList<Coordinate>();
	    	String[] pointPairs = BusLineInfo.getLinePoints().split(",");
	    	// A string of only commas splits into zero pairs, which skips the assignment and
	    	// leaves linepoints unchanged.
	    	if (pointPairs!=null && pointPairs.length>0){
	    		String[] points;
	    		Coordinate p;
	    		for (int i=0;i<pointPairs.length;i++){
	    			// A pair without an underscore throws ArrayIndexOutOfBoundsException at
	    			// points[1], and a non-numeric part throws NumberFormatException. Either one
	    			// ends the method after id and stations were already replaced.
	    			points = pointPairs[i].split("_");
	    			p = new Coordinate();
	    			p.setLng(Double.valueOf(points[0]));
	    			p.setLat(Double.valueOf(points[1]));
                    linepoints.add(p);
	    		}
	    		this.linepoints = linepoints;
	    	}
    	}else{
    		this.linepoints = new ArrayList<Coordinate>();
    	}
    	
    	if (onOffStationIdxs!=null){
    		// Reads the stations again, so on and off stations come from the raw entries rather
    		// than the renamed copies; an index past the end throws IndexOutOfBoundsException.
    		busStationInfos = (ArrayList<MoBusStationInfo>)MoBusLineInfo.byteToObject(BusLineInfo.getStationSerial());
            // Only an index above -1 assigns a station; otherwise the previous value stays.
            if(onOffStationIdxs[0] > -1 ){
                getOnStation = new MoBusStationInfo(busStationInfos.get(onOffStationIdxs[0]).getId(),busStationInfos.get(onOffStationIdxs[0]).getLon(),busStationInfos.get(onOffStationIdxs[0]).getLat());
            }
            if(onOffStationIdxs[1] > -1 ){
            	getOffStation = new MoBusStationInfo(busStationInfos.get(onOffStationIdxs[1]).getId(),busStationInfos.get(onOffStationIdxs[1]).getLon(),busStationInfos.get(onOffStationIdxs[1]).getLat());
            }
    	}

    	isShowStation = true;
    }
}
