/*
 * Holds the currently selected bus favorite in a lazily created shared instance, next to static
 * flags and a counter shared across screens. The favorites list itself lives in WBApp.mBusFavs,
 * which getFavList loads and sorts and clearFavList empties. saveOrUpdateBusFav merges a new
 * config with the current one's station indexes and writes it to the database. isRedo compares the
 * stored row with the current favorite to decide what must be recomputed.
 */
package com.bellano.library.utility;

import android.app.Activity;
import android.content.Context;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.bellano.library.WBApp;
import com.bellano.library.dao.BusCfgDao;
import com.bellano.library.model.bus.MoBusLineInfo;
import com.bellano.library.model.user.MoBusUserCfg;

import java.util.Collections;

public class WBBusFavManager {
	/*
	 * 静态变量
	 */
	private static WBBusFavManager mBusFavManager;
	
	public static final String NEED_REDRAW = "redraw";  // 待重绘的标签
	public static final String NEED_RENOTIFY = "renotify";  // 待重告警的标签
	public static boolean isSwitched = true;
	public static boolean isFavListUpdate = true;
	/**
	 * Each setUpdateStatus call lowers it; from the start value of 1 the first call already
	 * reaches zero and sends the message.
	 */
	public static int favServerUpdateCount = 1;
	private MoBusUserCfg mBusFav;  // 当前选中的公交收藏
	
	private Context mCtx;
	/**
	 * Only the context from the first instance() call is kept; later contexts are ignored.
	 */
	private WBBusFavManager(Context ctx) {
		mCtx = ctx;
	}
	public static WBBusFavManager instance(Context context) {
		if (mBusFavManager == null) {
			mBusFavManager = new WBBusFavManager(context);
		}
		return mBusFavManager;
	}
	
	/**
	 * 获取当前选中的收藏路线
	 * @return
	 */
	public MoBusUserCfg getBusFav() {
		// Never returns null: a blank config is created on first access and kept.
		if (mBusFav == null) {
			mBusFav = new MoBusUserCfg();
		}
		return mBusFav;
	}
	
	public void setBusFav(MoBusUserCfg busFav) {
		mBusFav = busFav;
	}
	
	public static void initModelData(Activity act, MoBusUserCfg busFav, MoBusLineInfo busLineInfo) {
		// The launching Intent must carry the config under the class's simple name; without it the
		// next line throws a NullPointerException. The caller's objects are filled in place.
		MoBusUserCfg busUserCfg = (MoBusUserCfg) act.getIntent().getSerializableExtra(MoBusUserCfg.class.getSimpleName());
		MoBusLineInfo lineDetail = busUserCfg.getBusLineDetail();
		WBUtils.copyProperties(busFav, busUserCfg);
		WBUtils.copyProperties(busLineInfo, lineDetail);
	}
	
	/**
	 * 更新收藏表
	 */
	public void updateFavList() {
		BusCfgDao.updateBusFavs(mCtx);
	}
	
	/**
	 * 获取收藏表
	 */
	public void getFavList() {
		BusCfgDao.getBusFavs(WBUtils.instance(mCtx));
		// Sorts by the natural order of the favorites, so the list must be non-null after loading.
		Collections.sort(WBApp.mBusFavs);
	}
	
	public void clearFavList() {
		if (WBApp.mBusFavs != null && WBApp.mBusFavs.size() > 0) {
			WBApp.mBusFavs.clear();
		}
	}
	
	/**
	 * 必须保证mBusFav为最新的收藏
	 */
	public void saveOrUpdateBusFav(MoBusUserCfg busUserCfg, MoBusLineInfo busLineInfo, 
			RuntimeExceptionDao<MoBusUserCfg, String> busFavDao,
			RuntimeExceptionDao<MoBusLineInfo, String> busLineInfoDao) {
		MoBusLineInfo lineDetail;
		if (busUserCfg != null) {
			// Carries the boarding and alighting indexes from the current favorite onto the new
			// one before it is replaced, so mBusFav must be non-null here.
			busUserCfg.setOnStationInx(mBusFav.getOnStationInx());
			busUserCfg.setOffStationInx(mBusFav.getOffStationInx());
			mBusFav = busUserCfg;
			if (WBApp.mBusFavs != null && WBApp.mBusFavs.size() > 0) {
				// Takes the active count from the first favorite of the sorted list, or 0 when the
				// list is empty or null.
				mBusFav.setActiveTimes(WBApp.mBusFavs.get(0).getActiveTimes());
			} else {
				mBusFav.setActiveTimes(0);
			}
			if (busLineInfo != null) {
				// busLineInfo only has to be non-null; the detail is reloaded by line id and is
				// null if no row matches.
				lineDetail = busLineInfoDao.queryForId(mBusFav.getBusLineId());
				mBusFav.setBusLineDetail(lineDetail);
			}
		}
		// Writes mBusFav even when busUserCfg is null, through the helper's DAO rather than the
		// busFavDao argument.
		WBUtils.instance(mCtx)
				.getDatabaseHelper()
				.getRuntimeExceptionDao(MoBusUserCfg.class)
				.createOrUpdate(mBusFav);
	}
	
	/**
	 * 判断是否需要更换可视化和告警结果
	 * @param busFavDao
	 * @return
	 */
	public boolean[] isRedo(RuntimeExceptionDao<MoBusUserCfg, String> busFavDao) {
		// With no stored row for the current id, both flags stay true.
		boolean[] redo = {true, true};  // 默认都需要重新做一次
		MoBusUserCfg busUserCfg = busFavDao
				.queryForId(mBusFav.getId());
		if (busUserCfg != null) {
			// A missing station id in the stored row, or a case-insensitive mismatch on either
			// one, means the visual result must be redone.
			if (busUserCfg.getOnStationId() == null
					|| busUserCfg.getOffStationId() == null
					|| !busUserCfg.getOnStationId().equalsIgnoreCase(
							mBusFav.getOnStationId())
					|| !busUserCfg.getOffStationId().equalsIgnoreCase(
							mBusFav.getOffStationId())) {
				redo[0] = true;
			} else {
				redo[0] = false;
			}
			
			// Notify flag is set only when the notify type changed.
			if (busUserCfg.getNotifyType() == mBusFav.getNotifyType()) {
				redo[1] = false;
			} else {
				redo[1] = true;
			}
		}
		
		return redo;
	}
	
	public void setUpdateStatus() {
		favServerUpdateCount--;
		// Once the counter reaches zero, this call and every later one send message 51, because
		// the counter keeps dropping below zero.
		if(favServerUpdateCount <= 0){
			WBApp.mBusFavHandler.sendEmptyMessage(51);
		}
	}
}
