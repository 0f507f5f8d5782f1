/*
 * Serves both as the ORMLite row holding four option indexes and as the shared settings object.
 * instance loads row 1, or builds a fresh object whose indexes are all 0, then attaches the DAO
 * and the option arrays, which are not columns. Each value getter parses the value part of the
 * chosen option. The setters change only the in-memory index until saveConfigure writes the row.
 */
package com.bellano.library.utility;

import android.content.Context;
import android.content.res.Resources;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.bellano.library.R;
import com.bellano.library.dao.WBDatabaseHelper;

/**
 * The taxi settings: the chosen index into each option list, stored as a single row. The options
 * come from "value:label" string arrays; the lists hold the labels.
 */
@DatabaseTable
public class WBTaxiConfigure {
	private static WBTaxiConfigure mConfig;

	/**
	 * Always 1, so createOrUpdate rewrites the same row and instance finds it again by id 1.
	 */
	@DatabaseField(id = true)
	private Integer id = 1;
	@DatabaseField
	private int defaultRangeIndex;
	@DatabaseField
	private int updateIndex;
	@DatabaseField
	private int sortModeIndex;
	@DatabaseField
	private int numCtlIndex;

	private RuntimeExceptionDao<WBTaxiConfigure, Integer> mDao;
	private String[] mRangeOptions;
	private String[] mRangeValues;
	private String[] mUpdateOptions;
	private String[] mUpdateValues;
	private String[] mSortOptions;
	private String[] mSortValues;
	private String[] mNumOptions;
	private String[] mNumValues;

	// used by ORMLite
	WBTaxiConfigure() {
	}

	/**
	 * Loads the stored settings, or the first option of each list when none are stored.
	 */
	public static WBTaxiConfigure instance(Context context) {
		if (mConfig == null) {
			RuntimeExceptionDao<WBTaxiConfigure, Integer> dao = WBDatabaseHelper.instance(context)
					.getRuntimeExceptionDao(WBTaxiConfigure.class);
			mConfig = dao.queryForId(1);
			if (mConfig == null) {
				mConfig = new WBTaxiConfigure();
			}
			mConfig.mDao = dao;
			Resources res = context.getResources();
			// Each array is read from resources and then split: the Options array is left holding
			// the labels, and the Values array holds the values at the same positions.
			mConfig.mRangeOptions = res.getStringArray(R.array.taxi_search_range);
			mConfig.mRangeValues = values(mConfig.mRangeOptions);
			mConfig.mUpdateOptions = res.getStringArray(R.array.taxi_update_time);
			mConfig.mUpdateValues = values(mConfig.mUpdateOptions);
			mConfig.mSortOptions = res.getStringArray(R.array.taxi_sort_mode);
			mConfig.mSortValues = values(mConfig.mSortOptions);
			mConfig.mNumOptions = res.getStringArray(R.array.taxi_num_control);
			mConfig.mNumValues = values(mConfig.mNumOptions);
		}
		return mConfig;
	}

	/** Turns the "value:label" options into their labels, in place, and returns the values. */
	private static String[] values(String[] options) {
		String[] values = new String[options.length];
		WBUtils.getOption(options, values);
		return values;
	}

	public void saveConfigure() {
		// Inserts row 1 on the first save and updates it after that.
		mDao.createOrUpdate(this);
	}

	/**
	 * @return the search range in metres
	 */
	public int getRange() {
		// For example, if the chosen range option was written "500:…", this returns 500. The index
		// must lie within the array, because setDefaultRangeIndex does not check it.
		return Integer.parseInt(mRangeValues[defaultRangeIndex]);
	}

	public String[] getRangeOptions() {
		return mRangeOptions;
	}

	public int getDefaultRangeIndex() {
		return defaultRangeIndex;
	}

	/**
	 * getRange uses the new index at once, but the index is stored only by saveConfigure.
	 */
	public void setDefaultRangeIndex(int defaultRangeIndex) {
		this.defaultRangeIndex = defaultRangeIndex;
	}

	public String[] getUpdateOptions() {
		return mUpdateOptions;
	}

	/**
	 * @return the position update interval in seconds
	 */
	public int getUpdateTime() {
		return Integer.parseInt(mUpdateValues[updateIndex]);
	}

	public int getUpdateIndex() {
		return updateIndex;
	}

	public void setUpdateIndex(int updateIndex) {
		this.updateIndex = updateIndex;
	}

	public String[] getSortOptions() {
		return mSortOptions;
	}

	/**
	 * @return 0 nearest first, 1 newest update first
	 */
	public int getSortMode() {
		return Integer.parseInt(mSortValues[sortModeIndex]);
	}

	public int getSortModeIndex() {
		return sortModeIndex;
	}

	public void setSortModeIndex(int sortModeIndex) {
		this.sortModeIndex = sortModeIndex;
	}

	public String[] getNumOptions() {
		return mNumOptions;
	}

	/**
	 * @return how many taxis a query asks for
	 */
	public int getNumCtl() {
		return Integer.parseInt(mNumValues[numCtlIndex]);
	}

	public int getNumCtlIndex() {
		return numCtlIndex;
	}

	public void setNumCtlIndex(int numCtlIndex) {
		this.numCtlIndex = numCtlIndex;
	}
}
