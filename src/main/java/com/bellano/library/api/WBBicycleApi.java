/*
 * Builds bicycle-station and bicycle-favourite request URLs for the current region, wraps each in
 * an ApiParam through WBApi.getPar and hands it to the current activity to run, with results going
 * to whichever WBNetHandler is set. One shared instance holds the handler, the last built url and
 * the activity, so every request overwrites url and a handler set once serves all later requests.
 * updateBikeFavorites installs its own handler before fetching, which saves returned favourites
 * and their stations locally; getBikeFavoriteTags reads tags back from that store.
 */
package com.bellano.library.api;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.bellano.library.WBApp;
import com.bellano.library.activity.WBBaseLyAct;
import com.bellano.library.dao.WBDatabaseHelper;
import com.bellano.library.model.bicycle.MoBicycle;
import com.bellano.library.model.bicycle.MoBicycleFavor;
import com.bellano.library.model.bicycle.MoBicyclePage;
import com.bellano.library.utility.NetDef;
import com.bellano.library.utility.WBRegionManager;
import com.bellano.library.utility.WBUserManager;
import com.bellano.library.utility.WBUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class WBBicycleApi {
	private static WBBicycleApi bicycleApi;
	
    private WBNetHandler handler;
    private String url;
    private WBBaseLyAct act;
    
    private WBRegionManager mRegionMng;
    private WBUserManager mUserMng;
    
    private WBBicycleApi(WBBaseLyAct act) {
    	this.act = act;
    	
		this.mRegionMng = WBUtils.instance(this.act).getRegionManager();
		this.mUserMng = WBUtils.instance(this.act).getUserManager();
    }

	public WBNetHandler getHandler() {
		return handler;
	}

	public void setHandler(WBNetHandler handler) {
		this.handler = handler;
	}

	/**
	 * Lazily creates the single shared instance; later calls keep the region and user managers
	 * taken from the first activity and only swap in the new activity, so requests run on the
	 * caller's activity.
	 */
	public static WBBicycleApi instance(WBBaseLyAct act) {
    	if (bicycleApi == null) {
    		bicycleApi = new WBBicycleApi(act);
		} else {
			bicycleApi.setAct(act);
		}
        return bicycleApi;
    }
	
	public String getUrl() {
		return url;
	}

	public WBBaseLyAct getAct() {
		return act;
	}

	public void setAct(WBBaseLyAct act) {
		this.act = act;
	}

    /**
     * Each argument is URL-encoded as UTF-8 and appended after a slash, e.g. ("a b", "2") becomes
     * "/a+b/2" after the region code in the path; with no arguments nothing is sent.
     */
    public void getBikeStationPage(String... param) {
    	String attr = "";
    	if (param != null && param.length > 0) {
    		try {
    			for (int i = 0; i < param.length; i++) {
    				attr += "/" + URLEncoder.encode(param[i], "utf-8");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
    	if (attr.length() >= 1) {
    		url = NetDef.getServerUrl(mRegionMng.getCurrentRegion().getServerAddress(), NetDef.BICYCLE_QUERY + mRegionMng.getCurrentRegion().getRegionCode() + attr);
    		ApiParam apiParam = WBApi.getPar(this.handler, url, WBApi.REST, MoBicyclePage.class);
    		act.reqNetData(apiParam);
		}
    }

    public void getNearByBikeStations(double[] locCoordinate) {
    	// Needs at least three values; the first three fill the format string after the region
    	// code, and a shorter or null array sends nothing.
    	if (locCoordinate != null && locCoordinate.length >= 3) {
    		url = String.format(NetDef.getServerUrl(mRegionMng.getCurrentRegion().getServerAddress(), NetDef.BICYCLE_QUERY_NEARBY), mRegionMng.getCurrentRegion().getRegionCode(), locCoordinate[0], locCoordinate[1], locCoordinate[2]);
    		ApiParam apiParam = WBApi.getPar(this.handler, url, WBApi.REST, MoBicycle.OBJECTLIST_TYPE);
    		act.reqNetData(apiParam);
		}
    }

    public void getBikeStations(List<String> bicycleStations) {
    	this.getBikeStations(bicycleStations, true);
    }
    
    public void getBikeStations(List<String> bicycleStations, boolean isShowProgressbar) {
		url = NetDef.getServerUrl(mRegionMng.getCurrentRegion().getServerAddress(), NetDef.BICYCLE_QUERY + mRegionMng.getCurrentRegion().getRegionCode());
		
		// The station list goes as the POST body; the flag only chooses whether the activity shows
		// a progress indicator.
		ApiParam apiParam = WBApi.getPar(this.handler, url, WBApi.REST, MoBicycle.OBJECTLIST_TYPE, bicycleStations, WBApi.DO_POST);
		if (isShowProgressbar) {
			act.reqNetData(apiParam);
		} else {
			act.reqNetDataNoProgress(apiParam);
		}
    }

    public void getBikeFavorites() {
    	// Runs only for a logged-in user with a non-blank id, building the path from region code
    	// and that id; otherwise no request is made and the handler gets no callback.
    	if (mUserMng.isLogin()) {
        	String id = mUserMng.getLoginUserData().getId();
        	if (id != null && id.trim().length() >= 1) {
        		url = NetDef.getServerUrl("www.server.example", NetDef.BICYCLE_FAVORITES + mRegionMng.getCurrentRegion().getRegionCode() + "/" + id);
        		ApiParam apiParam = WBApi.getPar(this.handler, url, WBApi.REST, MoBicycleFavor.OBJECTLIST_TYPE);
        		act.reqNetDataNoProgress(apiParam);
    		}
		}
    }
    
    public void deleteBikeFavorites(String favoriteId) {
    	if (favoriteId != null) {
    		url = NetDef.getServerUrl("www.server.example", NetDef.BICYCLE_FAVORITES + favoriteId);
    		ApiParam apiParam = WBApi.getPar(this.handler, url, WBApi.DO_DELETE);
    		act.reqNetData(apiParam);
    	}
    }
    
    public void createBikeFavorites(MoBicycleFavor favorite) {
    	if (favorite != null) {
    		url = NetDef.getServerUrl("www.server.example", NetDef.BICYCLE_FAVORITES);
    		ApiParam apiParam = WBApi.getPar(this.handler, url, WBApi.REST, MoBicycleFavor.class, favorite, WBApi.DO_POST);
    		act.reqNetData(apiParam);
    	}
    }
    
    public void updateBikeFavorites() {
		// Must be installed before getBikeFavorites runs, because that call reads the handler
		// field when building its parameters; it then stays set for later requests until replaced.
		WBNetHandler wbNetHandler = new WBNetHandler(){
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Object modelObj) {
				if (modelObj instanceof ArrayList<?>) {
			    	List<MoBicycleFavor> bikeFavorites = (List<MoBicycleFavor>)modelObj;
			    	if (bikeFavorites != null && bikeFavorites.size() >= 1) {
			        	RuntimeExceptionDao<MoBicycle, String> bikeStationDao = WBDatabaseHelper.instance(act).getRuntimeExceptionDao(MoBicycle.class);
			        	RuntimeExceptionDao<MoBicycleFavor, String> bikeFavorDao = WBDatabaseHelper.instance(act).getRuntimeExceptionDao(MoBicycleFavor.class);
				    	
						// Each favourite with a station is saved station first, then the
						// favourite; createIfNotExists leaves rows whose id already exists
						// untouched, and favourites without a station are skipped.
						for (MoBicycleFavor item : bikeFavorites) {
							if (item.getBikeStation() != null) {
								bikeStationDao.createIfNotExists(item.getBikeStation());
					    		bikeFavorDao.createIfNotExists(item);
						        
							}
						}
						// A non-empty list, an empty list and a server error each post a different
						// empty message code to the bus-favourite handler; a result that is not an
						// ArrayList posts nothing.
						WBApp.mBusFavHandler.sendEmptyMessage(35);
			    	} else {
			    		WBApp.mBusFavHandler.sendEmptyMessage(33);
					}
				}
				
			}

			@Override
			public void serverErr(int what, Object errorMsg) {
				WBApp.mBusFavHandler.sendEmptyMessage(47);
				
			}
    	};
    	this.setHandler(wbNetHandler);
		
    	this.getBikeFavorites();
    	
    }
    
    /**
     * Clears and refills the caller's list, or a new one when null, with one entry per distinct
     * tag for the logged-in user in the current region, since grouping on the single selected
     * column collapses duplicates; on SQLException it logs and returns what was collected.
     */
    public List<String> getBikeFavoriteTags(List<String> favoriteTags) {
    	RuntimeExceptionDao<MoBicycleFavor, String> bikeFavorDao = WBDatabaseHelper.instance(act).getRuntimeExceptionDao(MoBicycleFavor.class);
    	if (favoriteTags != null) {
    		favoriteTags.clear();
		} else {
			favoriteTags = new ArrayList<String>();
		}
    	try {
    		QueryBuilder<MoBicycleFavor, String> queryBuilder = bikeFavorDao.queryBuilder();
    		queryBuilder.where().eq("userId", mUserMng.getLoginUserData().getId())
    								.and().eq("area", mRegionMng.getCurrentRegion().getRegionCode());
    		
    		PreparedQuery<MoBicycleFavor> preparedQuery = queryBuilder.selectColumns("favoriteTag").groupBy("favoriteTag").prepare();
			List<MoBicycleFavor> result = bikeFavorDao.query(preparedQuery);
			for (MoBicycleFavor item : result) {
				favoriteTags.add(item.getFavoriteTag());
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
    	
    	return favoriteTags;
    }
}
