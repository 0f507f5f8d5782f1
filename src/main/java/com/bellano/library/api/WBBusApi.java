/*
 * Static helpers over bus data: finding a station's index on a line by name or id, finding the
 * nearest station by straight-line distance, and turning real-time bus records into marker objects
 * sent to the map view under "buslocation".
 */
package com.bellano.library.api;

import android.content.Context;
import android.location.Location;

import com.bellano.library.model.bus.MoBusLineInfo;
import com.bellano.library.model.bus.MoBusRTInfo;
import com.bellano.library.model.bus.MoBusStationInfo;
import com.bellano.library.model.bus.js.BusLocation;
import com.bellano.library.view.WBMapView;

import java.util.ArrayList;
import java.util.List;

public class WBBusApi {

	/**
	 * Returns -1 only when the line or its station list is null; otherwise the result starts at 0,
	 * so an unmatched name also yields 0.
	 */
	public static int getStationIndexFromName(MoBusLineInfo BusLineInfo, String name) {
		int loc = -1;
		if (BusLineInfo != null) {
			List<MoBusStationInfo> staList = BusLineInfo.getStations();
			if (staList != null) {
				loc = 0;
				for (int i = 0; i < staList.size(); i++) {
					if (name.equals(staList.get(i).getStationName())) {
						loc = i;
						break;
					}
				}
			}
		}
		return loc;
	}

	public static int getStationIndexFromId(MoBusLineInfo BusLineInfo, String stationID) {
		return getStationIndexFromId(BusLineInfo, stationID, 0);
	}

	/**
	 * Scans from start onward; as with the name lookup, an id not found returns start rather than
	 * -1, and -1 means a null line or station list.
	 */
	public static int getStationIndexFromId(MoBusLineInfo BusLineInfo,
			String stationID, int start) {
		int loc = -1;
		if (BusLineInfo != null) {
			List<MoBusStationInfo> staList = BusLineInfo.getStations();
			if (staList != null) {
				loc = start;
				for (int i = start; i < staList.size(); i++) {
					if (stationID.equals(staList.get(i).getId())) {
						loc = i;
						break;
					}
				}
			}
		}
		return loc;
	}

	public static void drawBusLocation(Context ctx, List<MoBusRTInfo> data, boolean isManage) {
		List<BusLocation> busLocList = new ArrayList<BusLocation>();
		for (MoBusRTInfo busRTInfo : data) {
			BusLocation busLoc = new BusLocation();
			busLoc.setBusid(busRTInfo.getBusId());
			// The bus id fills both the id and the name, and status is always 0.
			busLoc.setBusname(busRTInfo.getBusId());
			busLoc.setLng(busRTInfo.getLng());
			busLoc.setLat(busRTInfo.getLat());
			busLoc.setStatus(0);
			busLoc.setTarget(busRTInfo.isTrack());
			busLoc.setManage(isManage);
			busLoc.setSit(busRTInfo.isSit());
			busLocList.add(busLoc);
		}
		WBMapView.instance(ctx).doSendMsgToJs("buslocation", busLocList);
	}
	
	public static int getNearestBusStation(Location location, List<MoBusStationInfo> stationList) {
		int nearLoc = 0;
		if (location != null && stationList != null) {
			MoBusStationInfo stationInfo = null;
			float mindst = 0;
			for (int i = 0, num = stationList.size(); i < num; i++) {
				stationInfo = stationList.get(i);
				Location stationLoc = new Location("station");
				stationLoc.setLatitude(stationInfo.getLat());
				stationLoc.setLongitude(stationInfo.getLon());
				float distanceTo = location.distanceTo(stationLoc);
				// The first station sets the baseline distance and only a strictly shorter one
				// replaces it, so ties keep the earlier index; null inputs or an empty list return
				// 0.
				if (i > 0) {
					if (distanceTo < mindst) {
						mindst = distanceTo;
						nearLoc = i;
					}
				} else {
					mindst = distanceTo;
					nearLoc = 0;
				}
			}
		}
		return nearLoc;
	}

}
