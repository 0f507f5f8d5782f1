/*
 * Describes a bus line for both Gson and ORMLite, keyed by id. Because stations is no column, a
 * line's stations survive storage only if stationSerial was set from objectToByte(stations) before
 * saving; getStations then decodes it lazily and keeps the result. compareTo gives lines a natural
 * order by their leading number.
 */
package com.bellano.library.model.bus;

import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * A bus line, read from JSON and cached in its own table. The stations are not a column: they are
 * stored Java-serialized in stationSerial, and getStations() rebuilds the list from it for rows
 * loaded from the database.
 */
@DatabaseTable
public class MoBusLineInfo implements Serializable, Comparable<MoBusLineInfo> {

	public static final Type OBJECTLIST_TYPE = new TypeToken<ArrayList<MoBusLineInfo>>(){}.getType();

	@DatabaseField(id = true)
	private String id;

	@DatabaseField
	private String lineName;

	@DatabaseField
	private String startStationName;

	@DatabaseField
	private String endStationName;

	@DatabaseField
	private String operationTime;

	@DatabaseField
	private String ticketPrice;

	/** 是否为完整线路 */
	@DatabaseField
	private boolean isComplete;

	/** 线路坐标 "lng_lat,lng_lat,…" */
	@DatabaseField(dataType = DataType.LONG_STRING)
	private String linePoints;

	/**
	 * Not a column, so it is null in every row ORMLite loads until getStations restores it.
	 */
	private ArrayList<MoBusStationInfo> stations;

	@DatabaseField(dataType = DataType.BYTE_ARRAY)
	private byte[] stationSerial;

	public String getId() {
		return id;
	}

	public String getLineName() {
		return lineName;
	}

	public String getStartStationName() {
		return startStationName;
	}

	public String getEndStationName() {
		return endStationName;
	}

	public String getOperationTime() {
		return operationTime;
	}

	public String getTicketPrice() {
		return ticketPrice;
	}

	public boolean getIsComplete() {
		return isComplete;
	}

	public String getLinePoints() {
		return linePoints;
	}

	/**
	 * A row read from the database has no station list of its own, so it is rebuilt from
	 * stationSerial the first time it is asked for. Null when neither is set.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<MoBusStationInfo> getStations() {
		// Decoded at most once per object: afterwards stations is set and returned directly. If
		// decoding fails, byteToObject gives null, stations stays null and the next call tries
		// again.
		if (stations == null && stationSerial != null) {
			stations = (ArrayList<MoBusStationInfo>) byteToObject(stationSerial);
		}
		return stations;
	}

	public byte[] getStationSerial() {
		return stationSerial;
	}

	public void setStationSerial(byte[] stationSerial) {
		this.stationSerial = stationSerial;
	}

	/**
	 * Java-serializes the station list; null if it cannot be written.
	 */
	public static byte[] objectToByte(ArrayList<MoBusStationInfo> stations) {
		// Any IOException, including NotSerializableException for an element that can't be
		// written, is printed and becomes a null result.
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(stations);
			// Closed before toByteArray so the stream's buffered block data is flushed into bos;
			// reading bos earlier could give truncated bytes.
			oos.close();
			return bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads back what objectToByte wrote; null for null or unreadable bytes.
	 */
	public static Object byteToObject(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		try {
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
			// The inner finally closes the stream whether or not readObject succeeds; the outer
			// catch turns IOException or ClassNotFoundException into null.
			try {
				return ois.readObject();
			} finally {
				ois.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Orders by the number a line name starts with, then by the name itself, so "2" sorts before
	 * "12" and "12" before "12区间". Names without a leading number come last.
	 */
	@Override
	public int compareTo(MoBusLineInfo another) {
		// Compared with < rather than by subtraction, because Long.MAX_VALUE for an unnumbered
		// name would overflow a difference cast to int.
		long n1 = leadingNumber(lineName), n2 = leadingNumber(another.lineName);
		if (n1 != n2) {
			return n1 < n2 ? -1 : 1;
		}
		String s1 = lineName == null ? "" : lineName, s2 = another.lineName == null ? "" : another.lineName;
		return s1.compareTo(s2);
	}

	private static long leadingNumber(String name) {
		int i = 0;
		// At most nine digits are read, so the parsed value always fits; "1234567890路" parses as
		// 123456789. Null or empty names leave i at 0.
		while (name != null && i < name.length() && i < 9 && Character.isDigit(name.charAt(i))) {
			i++;
		}
		return i == 0 ? Long.MAX_VALUE : Long.parseLong(name.substring(0, i));
	}
}
