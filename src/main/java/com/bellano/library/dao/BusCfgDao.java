/*
 * Keeps the local SQLite copy of the logged-in user's bus favourites for the current region in
 * step with the server, using ORMLite DAOs. updateBusFavs requests the server list, and
 * getLocalFavMap and getCreateUpdateInx compare it by id and update time with local rows read
 * through queryLocalFavs. Local-only rows are deleted, and syncFav writes each new or changed
 * favourite through saveOrUpdateUserBusCfg, first fetching and storing its bus line with
 * saveBusLineDetail when the line is not cached. getBusFavs reloads the favourites into the shared
 * static WBApp.mBusFavs list, and addActiveCount raises the use count that orders that list.
 * Outcomes are reported as numeric messages posted to WBApp.mBusFavHandler.
 */
package com.bellano.library.dao;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.bellano.library.WBApp;
import com.bellano.library.api.ApiParam;
import com.bellano.library.api.WBApi;
import com.bellano.library.api.WBBusApi;
import com.bellano.library.api.WBNetHandler;
import com.bellano.library.model.bus.MoBusLineInfo;
import com.bellano.library.model.bus.MoBusStationInfo;
import com.bellano.library.model.user.MoBusUserCfg;
import com.bellano.library.model.user.MoRegion;
import com.bellano.library.utility.GlobalUtil;
import com.bellano.library.utility.NetDef;
import com.bellano.library.utility.WBBusFavManager;
import com.bellano.library.utility.WBUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BusCfgDao {
	/**
	 * 获得公交收藏
	 */
	public static void getBusFavs(final WBUtils mUtils) {
		RuntimeExceptionDao<MoBusUserCfg, String> busFavDao = null;
		busFavDao = mUtils.getDatabaseHelper().getRuntimeExceptionDao(
				MoBusUserCfg.class);
		try {
			QueryBuilder<MoBusUserCfg, String> queryBuilder = busFavDao
					.queryBuilder();
			// Reads only rows of the logged-in user in the current region, the same filter
			// queryLocalFavs uses, so loading and syncing see the same set.
			queryBuilder
					.where()
					.eq("userId",
							mUtils.getUserManager().getLoginUserData().getId())
					.and()
					.eq("areaCode",
							mUtils.getRegionManager().getCurrentRegion()
									.getRegionCode());
			// Most used first (activeTimes descending), with id ascending giving a fixed order
			// among equal counts.
			PreparedQuery<MoBusUserCfg> preparedQuery = queryBuilder
					.orderBy("activeTimes", false).orderBy("id", true)
					.prepare();
			List<MoBusUserCfg> busUserCfgs = busFavDao.query(preparedQuery);
			// The shared list is replaced, not cleared, so it is empty when no row matches; if
			// building the query throws before this point, the previous list stays.
			WBApp.mBusFavs = new ArrayList<MoBusUserCfg>();
			if (busUserCfgs != null && busUserCfgs.size() > 0) {
				RuntimeExceptionDao<MoBusLineInfo, String> buslineDao = mUtils.getDatabaseHelper()
						.getRuntimeExceptionDao(MoBusLineInfo.class);
				for (MoBusUserCfg moBusUserCfg : busUserCfgs) {
					// refresh fills the favourite's linked line object from the MoBusLineInfo
					// table by its id before the favourite is exposed in the shared list.
					buslineDao.refresh(moBusUserCfg.getBusLineDetail());
					WBApp.mBusFavs.add(moBusUserCfg);
				}
			}
		} catch (SQLException e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			Log.e(BusCfgDao.class.getSimpleName(), "收藏列表获取异常:" + sw.toString());
		}
	}

	/**
	 * An existing row with the same id keeps its stored activeTimes and is updated, while a new
	 * row starts at 0 and is created. Station ids are turned into indexes on the given line before
	 * saving, and the favourites manager is then marked as changed. Returns true on every path
	 * that returns; DAO failures surface as runtime exceptions from RuntimeExceptionDao.
	 */
	public static boolean saveOrUpdateUserBusCfg(MoBusUserCfg busUserCfg, MoBusLineInfo buslineInfo,
			RuntimeExceptionDao<MoBusUserCfg, String> busFavDao, final WBUtils mUtils) {
		MoBusUserCfg busFav = null;
		// 判断是否是更新,避免记录以前设置的常用次数
		boolean isUpdate = false;
		busFav = busFavDao.queryForId(busUserCfg.getId());
		if (busFav != null) {
			busUserCfg.setActiveTimes(busFav.getActiveTimes());
			isUpdate = true;
		} else {
			busUserCfg.setActiveTimes(0);
		}
		int onIdx = WBBusApi.getStationIndexFromId(buslineInfo,
				busUserCfg.getOnStationId());
		busUserCfg.setOnStationInx(onIdx);
		// The boarding index found above is passed to the alighting lookup, so it must be computed
		// first.
		busUserCfg.setOffStationInx(WBBusApi.getStationIndexFromId(buslineInfo, busUserCfg.getOffStationId(),onIdx));
		busFav = busUserCfg;
		busFav.setBusLineDetail(buslineInfo);
		if (isUpdate) {
			busFavDao.update(busFav);
		} else {
			busFavDao.create(busFav);
		}
		mUtils.getBusFavManager().setUpdateStatus();
		return true;
	}

	/**
	 * 增加路线使用次数并保存
	 * 
	 * @param busFav
	 * @param busFavDao
	 */
	public static void addActiveCount(MoBusUserCfg busFav, RuntimeExceptionDao<MoBusUserCfg, String> busFavDao) {
		//更新dao内存
		if (busFav.getActiveTimes() == null) {
			// A null count is treated as 0, so the first use records 1.
			busFav.setActiveTimes(0);
		}
		busFav.setActiveTimes(busFav.getActiveTimes().intValue() + 1);
		//更新dao数据库
		//1.构建更新语句 
		String sql = "update "+ busFav.getClass().getSimpleName().toLowerCase() +" set activeTimes = ? where id =? ;" ;
		// The table name is the lowercased class name, e.g. MoBusUserCfg gives mobususercfg, and a
		// count of 3 is written as 4. The result is the number of rows changed, which is 0 when no
		// row has that id; the in-memory count is raised either way.
		int updateResult = busFavDao.updateRaw(sql, String.valueOf(busFav.getActiveTimes()),busFav.getId());
		Log.i("addActiveCount", "addActiveCount result:"+String.valueOf(updateResult));
		
	}

	/**
	 * 保存路线信息
	 * 
	 * @param buslineInfo
	 * @param buslineInfoDao
	 */
	public static void saveBusLineDetail(MoBusLineInfo buslineInfo, RuntimeExceptionDao<MoBusLineInfo, String> buslineInfoDao) {
		// Stations are serialized into stationSerial only for a non-empty list; with a null or
		// empty list, any existing stationSerial value is saved unchanged.
		if(buslineInfo.getStations()!=null && buslineInfo.getStations().size()>0){
			ArrayList<MoBusStationInfo> busStationInfos = buslineInfo.getStations();
			buslineInfo.setStationSerial(MoBusLineInfo.objectToByte(busStationInfos));
		}
		
		// createOrUpdate updates when a row with this line's id exists, so fetching the same line
		// again does not add a second row.
		buslineInfoDao.createOrUpdate(buslineInfo);
	}
	
	/**
	 * 获得本地收藏id列表
	 */
	private static Map<String, Date> getLocalFavMap(Context context){
		Map<String, Date> favMap = new HashMap<String, Date>();
		try {
			@SuppressWarnings("unchecked")
			List<String[]> localFavList = (List<String[]>) queryLocalFavs(context,"id", true, false, "id", "updateTime");
			if(localFavList != null && localFavList.size() >=1){
				for(String[] strings : localFavList){
					favMap.put(strings[0], new SimpleDateFormat(GlobalUtil.PATTERN[0]).parse(strings[1]));
				}
			}else{
				// No local rows gives null rather than an empty map, which getCreateUpdateInx
				// reads as "create every server favourite".
				favMap = null;
			}
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			Log.e("", sw.toString());
		}
		// After a parse failure the map holds the entries parsed before it; if the query itself
		// failed, it stays empty.
		return favMap;
	}
	
	/**
	 * Returns {indexes into busFavs to create, indexes to update, ids to delete}. Example: server
	 * list [A, B, C] and local {A: t1, B: t2, D: t3}, with server times A t1 and B t5. A matches
	 * and is skipped, B's time differs so index 1 is updated, C is absent so index 2 is created,
	 * and D remains for deletion.
	 */
	private static Object[] getCreateUpdateInx(List<MoBusUserCfg> busFavs, Map<String, Date> favMap){
		List<Integer> createInx = new ArrayList<Integer>();
		List<Integer> updateInx = new ArrayList<Integer>();
		Set<String> deleteInx = null;
		if(favMap == null){//服务器有数据,本地没有数据
			for(int i=0; i<busFavs.size(); i++){
				createInx.add(i);
			}
		}else {
			for(int i=0; i<busFavs.size(); i++){
				//获取缓存中服务器端发送过来的收藏
				MoBusUserCfg busCfg = busFavs.get(i);
				//获得本地收藏的更新时间
				Date updateTime = favMap.get(busCfg.getId());
				if(updateTime == null){//如果本地没有数据，则直接新建该收藏类型
					createInx.add(i);
				}else{
					// Removing each matched id leaves only the ids the server lacks; this changes
					// the caller's map.
					favMap.remove(busCfg.getId());
					if(!updateTime.equals(busCfg.getUpdateTime())) {
						updateInx.add(i);
					}
				}
			}
			// The delete set is the map's key set view, not a copy.
			deleteInx = favMap.keySet();
		}
		// A null local map means nothing to delete; an empty set keeps the caller's size check
		// valid.
		if(deleteInx == null){
			deleteInx = new HashSet<String>();
		}
		return new Object[] {createInx, updateInx, deleteInx};
	}
	
	/**
	 * Returns the first row as a String[] when justFirst is set, and otherwise a list of String[]
	 * rows, each holding only the named columns.
	 */
	private static Object queryLocalFavs(Context context, String orderColumn, boolean isAsc, boolean justFirst, String...params) throws Exception {
		WBUtils mUtils = WBUtils.instance(context);
		String userId = mUtils.getUserManager().getLoginUserData().getId();
		int areaCode = mUtils.getRegionManager().getCurrentRegion().getRegionCode();
		//获得本地收藏
		RuntimeExceptionDao<MoBusUserCfg, String> busFavDao = mUtils.getDatabaseHelper().getRuntimeExceptionDao(MoBusUserCfg.class);
		QueryBuilder<MoBusUserCfg, String> queryBuilder = busFavDao.queryBuilder();
		queryBuilder.where().eq("userId", userId).and().eq("areaCode", areaCode);
		queryBuilder.selectColumns(params);
		queryBuilder.orderBy(orderColumn, isAsc);
		return justFirst ? busFavDao.queryRaw(queryBuilder.prepareStatementString()).getFirstResult() : 
			busFavDao.queryRaw(queryBuilder.prepareStatementString()).getResults();
	}
	
	/**
	 * Makes an asynchronous request; the local database changes only inside the response handler.
	 */
	public static void updateBusFavs(final Context context) {
		final WBUtils mUtils = WBUtils.instance(context);
		final RuntimeExceptionDao<MoBusUserCfg, String> busFavDao = mUtils.getDatabaseHelper()
				.getRuntimeExceptionDao(MoBusUserCfg.class);
		String userId = mUtils.getUserManager().getLoginUserData().getId();
		MoRegion region = mUtils.getRegionManager().getCurrentRegion();
		final String server = region.getServerAddress();
		final int areaCode = region.getRegionCode();
		// Without a server address, or with area code 0, no request is made and no handler message
		// is sent.
		if (server == null || areaCode == 0) {
			return;
		}
		// 构造发送至服务器的API参数
		String url = NetDef.getServerUrl(server, String.valueOf(NetDef.BUSLINE_FAV) + areaCode + "/" + userId);
		ApiParam busFavParam = WBApi.getPar(new WBNetHandler() {
			@Override
			public void handleMessage(Object modelObj) {
				if (modelObj != null) {
					@SuppressWarnings("unchecked")
					List<MoBusUserCfg> busFavs = (List<MoBusUserCfg>) modelObj;
					if (busFavs.size() > 0) {
						//本地比较同步ID策略
						//需要更新的ID
						Object[] syncFavs = getCreateUpdateInx(busFavs, getLocalFavMap(context));
						@SuppressWarnings("unchecked")
						List<Integer> createList = (List<Integer>) syncFavs[0];
						@SuppressWarnings("unchecked")
						List<Integer> updateList = (List<Integer>) syncFavs[1];
						@SuppressWarnings("unchecked")
						Set<String> deleteList = (Set<String>) syncFavs[2];
						//删除本地存在而服务器不存在的收藏站点
						if(deleteList.size() > 0){
							// Deletion runs before any write, and only when the server returned at
							// least one favourite; a null or empty reply leaves local rows
							// untouched.
							busFavDao.deleteIds(deleteList);
						}
						//本地收藏更新数
						WBBusFavManager.favServerUpdateCount = createList.size() + updateList.size();
						if(WBBusFavManager.favServerUpdateCount == 0){
							WBApp.mBusFavHandler.sendEmptyMessage(18);
						}else{
							// Merging and sorting writes favourites in the server's list order,
							// e.g. create [0, 2] and update [1] give 0, 1, 2.
							createList.addAll(updateList);
							Collections.sort(createList);
							//同步
							RuntimeExceptionDao<MoBusLineInfo, String> buslineInfoDao = mUtils.getDatabaseHelper()
									.getRuntimeExceptionDao(MoBusLineInfo.class);
							MoBusLineInfo buslineInfo = null;
							for(int i=0; i<createList.size(); i++){
								MoBusUserCfg busUserCfg = busFavs.get(createList.get(i));
								// A call can return before its favourite is stored when the line
								// must be fetched first.
								syncFav(context, mUtils, busUserCfg, buslineInfo, server, areaCode, buslineInfoDao, busFavDao);
							}
						}
					} else {
						// The same code 17 is sent for an empty reply and for a null one.
						WBApp.mBusFavHandler.sendEmptyMessage(17);
					}
				} else {
					WBApp.mBusFavHandler.sendEmptyMessage(17);
				}
			}

			@Override
			public void serverErr(int what, Object errorMsg) {
				WBApp.mBusFavHandler.sendEmptyMessage(31);
			}
		}, url, WBApi.REST, MoBusUserCfg.OBJECTLIST_TYPE);
		// 执行请求
		WBApi.instance(context).doRequest(busFavParam);
	}
	
	/**
	 * Stores one favourite, fetching its bus line from the server first when the line is not in
	 * the local table; the URL template is filled with the area code, then the line id. Afterwards
	 * it pauses the calling thread for 120 ms, so n favourites add n times 120 ms, e.g. 600 ms for
	 * 5.
	 */
	private static void syncFav(final Context context, final WBUtils mUtils, final MoBusUserCfg busUserCfg,
			MoBusLineInfo buslineInfo, final String server, final int areaCode, final RuntimeExceptionDao<MoBusLineInfo, String> buslineInfoDao,
			final RuntimeExceptionDao<MoBusUserCfg, String> busFavDao){
			String buslineId = busUserCfg.getBusLineId();
			buslineInfo = buslineInfoDao.queryForId(buslineId);
			if (buslineInfo != null) {
				saveOrUpdateUserBusCfg(busUserCfg, buslineInfo, busFavDao, mUtils);
			} else {
				// 发送至服务器的网络连接
				String url = String.format(NetDef.getServerUrl(server,
						NetDef.BUSLINE_DETAIL), areaCode, buslineId);
				ApiParam buslineParam = WBApi.getPar(new WBNetHandler() {
					@Override
					public void handleMessage(Object modelObj) {
						// A null or non-line reply fails inside this block and, like any save
						// failure, sends code 23 instead of ending the sync.
						try {
							MoBusLineInfo buslineInfo = (MoBusLineInfo) modelObj;
							// The line is stored before the favourite, so the favourite links to a
							// saved line.
							saveBusLineDetail(buslineInfo, buslineInfoDao);
							saveOrUpdateUserBusCfg(busUserCfg, buslineInfo,	busFavDao, mUtils);
						} catch (Exception e) {
							StringWriter sw = new StringWriter();
							e.printStackTrace(new PrintWriter(sw));
							Log.e(getClass().getSimpleName(), sw.toString());
							WBApp.mBusFavHandler.sendEmptyMessage(23);
						}
					}

					@Override
					public void serverErr(int what, Object errorMsg) {
						WBApp.mBusFavHandler.sendEmptyMessage(23);
						Log.e(context.toString(), String.valueOf(what));
					}
				}, url, WBApi.REST, MoBusLineInfo.class);
				WBApi.instance(context).doRequest(buslineParam);
			}
		try {
			// The pause does not wait for a pending line request; an interrupt sends code 23.
			Thread.sleep(120);
		} catch (Exception e) {
			WBApp.mBusFavHandler.sendEmptyMessage(23);
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			Log.e("", sw.toString());
		}
	}
	
}
