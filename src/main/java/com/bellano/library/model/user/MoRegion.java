/*
 * ORMLite row and Gson type for a region, keyed by regionCode and holding city and province names,
 * a server address and a functions string. OBJECTLIST_TYPE lets Gson read a JSON array into typed
 * regions.
 */
package com.bellano.library.model.user;

import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.lang.reflect.Type;
import java.util.List;

@DatabaseTable
public class MoRegion {
	
	public static final Type OBJECTLIST_TYPE = new TypeToken<List<MoRegion>>(){}.getType();

	@DatabaseField
	private String cityName;
	
	@DatabaseField
	private String provinceName;
	
	@DatabaseField(id = true)
	private Integer regionCode;
	
	@DatabaseField
	private String serverAddress;
	
	@DatabaseField
	private String functions;
	
	/**
	 * Both constructors start functions as an empty string, so it is non-null unless it is set to
	 * null.
	 */
	public MoRegion(){
		this.functions = "";
	}
	
	public MoRegion(String serverAddress){
		this.serverAddress = serverAddress;
		this.functions = "";
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public String getProvinceName() {
		return provinceName;
	}

	public void setProvinceName(String provinceName) {
		this.provinceName = provinceName;
	}

	/**
	 * Unboxes regionCode, so calling this before a code is set throws NullPointerException.
	 */
	public int getRegionCode() {
		return regionCode;
	}

	public void setRegionCode(int regionCode) {
		this.regionCode = regionCode;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	public String getFunctions() {
		return functions;
	}

	public void setFunctions(String functions) {
		this.functions = functions;
	}

}
