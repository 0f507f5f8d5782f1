/*
 * Loads the province-to-city table from an XML resource and restores the chosen region from the
 * database, both when the shared instance is first built. Choosing a city overwrites the single
 * stored row and then asks the central server for that city's server address. The answer arrives
 * later and is written into the same row, so the address is stored only once that request has
 * answered.
 */
package com.bellano.library.utility;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.bellano.library.R;
import com.bellano.library.api.WBApi;
import com.bellano.library.api.WBNetHandler;
import com.bellano.library.dao.WBDatabaseHelper;
import com.bellano.library.model.user.MoRegion;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * The served provinces and cities (R.xml.region, in file order) and the region the user chose,
 * kept as the only row of the MoRegion table.
 */
public class WBRegionManager {
	private static WBRegionManager mManager;

	private Context mCtx;
	private RuntimeExceptionDao<MoRegion, Integer> mRegionDao;
	// province -> city -> city code
	private Map<String, Map<String, Integer>> mRegionMap = new LinkedHashMap<String, Map<String, Integer>>();
	private MoRegion mRegion;

	private WBRegionManager(Context context) {
		mCtx = context;
		mRegionDao = WBDatabaseHelper.instance(mCtx).getRuntimeExceptionDao(MoRegion.class);
		// Only the first row is used, and setCurrentRegion keeps the table to one row.
		List<MoRegion> regions = mRegionDao.queryForAll();
		if (!regions.isEmpty()) {
			mRegion = regions.get(0);
		}
		loadRegionMap();
	}

	public static WBRegionManager instance(Context context) {
		if (mManager == null) {
			mManager = new WBRegionManager(context);
		}
		return mManager;
	}

	private void loadRegionMap() {
		XmlResourceParser parser = mCtx.getResources().getXml(R.xml.region);
		try {
			Map<String, Integer> cities = null;
			// Walks every parser event, but only start tags matter. A city goes into the map of
			// the last province opened, so cities keep their file order under their province.
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type != XmlPullParser.START_TAG) {
					continue;
				}
				if ("province".equals(parser.getName())) {
					cities = new LinkedHashMap<String, Integer>();
					mRegionMap.put(parser.getAttributeValue(null, "name"), cities);
				} else if ("city".equals(parser.getName())) {
					cities.put(parser.getAttributeValue(null, "name"),
							Integer.valueOf(parser.getAttributeValue(null, "code")));
				}
			}
		} catch (Exception e) {
			// Any failure, such as a code attribute that is not a number, ends the walk; whatever
			// was read before it stays in the map.
			Log.e(GlobalUtil.LOG_TAG, "region list", e);
		} finally {
			parser.close();
		}
	}

	public boolean haveRegion() {
		return mRegion != null;
	}

	public MoRegion getCurrentRegion() {
		return mRegion;
	}

	/**
	 * Replaces the stored region with this city and asks the central server for its server address.
	 */
	public void setCurrentRegion(String province, String city, Integer cityCode) {
		MoRegion region = new MoRegion();
		region.setProvinceName(province);
		region.setCityName(city);
		region.setRegionCode(cityCode);
		// Deleting every row before creating the new one keeps the table to a single row, which
		// the constructor relies on when it takes the first row.
		mRegionDao.delete(mRegionDao.queryForAll());
		mRegionDao.create(region);
		mRegion = region;
		updateServerAddr();
	}

	/**
	 * @return the city and province names of a city code, or null for an unknown code
	 */
	public ArrayList<String> getCityNameFromCode(String code) {
		// Linear search in file order. The code is compared with the decimal text of the stored
		// Integer, so a city stored as 42 matches "42" but not "042". The result holds the city
		// name first, then the province name.
		for (Map.Entry<String, Map<String, Integer>> province : mRegionMap.entrySet()) {
			for (Map.Entry<String, Integer> city : province.getValue().entrySet()) {
				if (city.getValue().toString().equals(code)) {
					ArrayList<String> names = new ArrayList<String>();
					names.add(city.getKey());
					names.add(province.getKey());
					return names;
				}
			}
		}
		return null;
	}

	public Map<String, Map<String, Integer>> getRegionMap() {
		return mRegionMap;
	}

	/**
	 * Fetches the current region's server address and functions from the central server and
	 * stores them in its row.
	 */
	public void updateServerAddr() {
		// Captured so that the answer updates the region it was asked for, even if another city is
		// chosen before it arrives. A current region is required, since its code is read at once.
		final MoRegion region = mRegion;
		String url = NetDef.getCenterServerUrl(String.format(NetDef.serverUrl, region.getRegionCode()));
		WBApi.instance(mCtx).doRequest(WBApi.getPar(new WBNetHandler() {
			public void handleMessage(Object modelObj) {
				if (modelObj instanceof MoRegion) {
					region.setServerAddress(((MoRegion) modelObj).getServerAddress());
					region.setFunctions(((MoRegion) modelObj).getFunctions());
					mRegionDao.update(region);
				}
			}

			public void serverErr(int what, Object errorMsg) {
				Log.e(GlobalUtil.LOG_TAG, "server address of " + region.getRegionCode() + ": " + errorMsg);
			}
		}, url, WBApi.REST, MoRegion.class));
	}
}
