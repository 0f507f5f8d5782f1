package com.bellano.library.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.bellano.library.model.bicycle.MoBicycle;
import com.bellano.library.model.bicycle.MoBicycleFavor;
import com.bellano.library.model.bus.MoBusAnnouncement;
import com.bellano.library.model.bus.MoBusComplaint;
import com.bellano.library.model.bus.MoBusComplaintReply;
import com.bellano.library.model.bus.MoBusLineInfo;
import com.bellano.library.model.bus.MoBusProposal;
import com.bellano.library.model.bus.MoBusProposalReply;
import com.bellano.library.model.bus.MoBusStationInfo;
import com.bellano.library.model.user.MoBusUserCfg;
import com.bellano.library.model.user.MoRegion;
import com.bellano.library.model.user.MoUserInfo;
import com.bellano.library.utility.WBTaxiConfigure;

import java.sql.SQLException;

/**
 * Database helper class used to manage the creation and upgrading of the
 * application database.
 */
public class WBDatabaseHelper extends OrmLiteSqliteOpenHelper {

	// name of the database file for your application
	public static final String DATABASE_NAME = "bellano116.db";
	// any time you make changes to your database objects, you may have to
	// increase the database version
	private static final int DATABASE_VERSION = 4;
	
	public static final String dataBaseDesDir = "/data/data/com.bellano/databases"; 
	private static WBDatabaseHelper databaseHelper;

	/**
	 * The first call creates and caches the helper. Later calls return it, whatever context they
	 * pass, until close clears it.
	 */
	public static WBDatabaseHelper instance (Context context){
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(context, WBDatabaseHelper.class );
		}
		return databaseHelper;
	}
	
	
	public WBDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * This is called when the database is first created. Creates the tables
	 * that store the data.
	 */
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			Log.i(WBDatabaseHelper.class.getName(), "onCreate");
			// A table added to this list must also be dropped in onUpgrade, or it keeps its old
			// schema after an upgrade.
			TableUtils.createTableIfNotExists(connectionSource, MoBusUserCfg.class);
			TableUtils.createTableIfNotExists(connectionSource, MoRegion.class);
			TableUtils.createTableIfNotExists(connectionSource, MoUserInfo.class);
			TableUtils.createTableIfNotExists(connectionSource, MoBusAnnouncement.class);
			TableUtils.createTableIfNotExists(connectionSource, MoBusComplaintReply.class);
			TableUtils.createTableIfNotExists(connectionSource, MoBusComplaint.class);
			TableUtils.createTableIfNotExists(connectionSource, MoBusLineInfo.class);
			TableUtils.createTableIfNotExists(connectionSource, MoBusProposal.class);
			TableUtils.createTableIfNotExists(connectionSource, MoBusProposalReply.class);
			TableUtils.createTableIfNotExists(connectionSource, MoBusStationInfo.class);
			TableUtils.createTableIfNotExists(connectionSource, MoBicycle.class);
			TableUtils.createTableIfNotExists(connectionSource, MoBicycleFavor.class);
			TableUtils.createTableIfNotExists(connectionSource, WBTaxiConfigure.class);
		} catch (SQLException e) {
			Log.e(WBDatabaseHelper.class.getName(),
					"Can't create database", e);
			// onCreate cannot throw SQLException, so the error is wrapped and opening the database
			// fails.
			throw new RuntimeException(e);
		}
	}

	/**
	 * This is called when the database version is higher than the stored one.
	 * Drops all tables and creates them again.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		try {
			Log.i(WBDatabaseHelper.class.getName(), "onUpgrade");
			// Any version change drops every table, losing local favourites, cached lines and
			// other stored data. true ignores tables that do not exist, so a partial schema does
			// not stop the upgrade.
			TableUtils.dropTable(connectionSource, MoBusUserCfg.class, true);
			TableUtils.dropTable(connectionSource, MoRegion.class, true);
			TableUtils.dropTable(connectionSource, MoUserInfo.class, true);
			TableUtils.dropTable(connectionSource, MoBusAnnouncement.class, true);
			TableUtils.dropTable(connectionSource, MoBusComplaintReply.class, true);
			TableUtils.dropTable(connectionSource, MoBusComplaint.class, true);
			TableUtils.dropTable(connectionSource, MoBusLineInfo.class, true);
			TableUtils.dropTable(connectionSource, MoBusProposal.class, true);
			TableUtils.dropTable(connectionSource, MoBusProposalReply.class, true);
			TableUtils.dropTable(connectionSource, MoBusStationInfo.class, true);
			TableUtils.dropTable(connectionSource, MoBicycle.class, true);
			TableUtils.dropTable(connectionSource, MoBicycleFavor.class, true);
			TableUtils.dropTable(connectionSource, WBTaxiConfigure.class, true);
			// The tables are rebuilt through onCreate, so the two lists must stay in step.
			onCreate(db, connectionSource);
		} catch (SQLException e) {
			Log.e(WBDatabaseHelper.class.getName(),
					"Can't drop databases", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Releases the shared helper and closes the database connections.
	 */
	@Override
	public void close() {
		// releaseHelper is called only while a helper is cached. Clearing the field first makes the
		// next instance() obtain a new helper, and the release's own close() of this helper does not
		// release again; super.close() runs in both cases.
		if (databaseHelper != null) {
			databaseHelper = null;
			OpenHelperManager.releaseHelper();
		}
		super.close();
	}
}
