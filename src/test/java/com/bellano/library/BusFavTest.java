package com.bellano.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.bellano.library.activity.WBMainAct;
import com.bellano.library.activity.bus.*;
import com.bellano.library.model.user.MoBusUserCfg;
import com.bellano.library.model.user.MoUserInfo;
import com.bellano.library.utility.NetDef;
import com.bellano.library.utility.WBBusWatchManager;
import com.bellano.library.utility.WBUtils;

import org.junit.Test;

/** Bus favourites: a line saved with its stations and alerts, opened and watched, edited, deleted. */
public class BusFavTest extends AppTestCase {
	/**
	 * The screens that line3 opens; favourites reuses them to back out of each one. They are null
	 * until line3 runs.
	 */
	private WBMainAct main;
	private WBBusMainAct bus;
	private WBBusSearchAct group;
	private WBBusLineSearchAct search;
	private WBBusLineContentAct line;
	/**
	 * The user returned by logIn; its id forms the server's favourites path in deleteFavourite.
	 */
	private MoUserInfo user;

	private WBUtils utils() {
		return WBUtils.instance(app);
	}

	/** The region's server, as the app asks it. */
	private String region() {
		// Builds the URL the same way the app derives its server from the current region, so ask
		// reaches the server the app saved to.
		return NetDef.getServerUrl(utils().getRegionManager().getCurrentRegion().getServerAddress(), "");
	}

	/** Line 3 found by the line search and opened, someone logged in. */
	private void line3() throws Exception {
		locate(JINAN_LNG, JINAN_LAT);
		main = startMain();
		chooseJinan();
		user = logIn();
		click(main, R.id.navi_item_bus);
		bus = next(main, WBBusMainAct.class);
		click(bus, R.id.bus_navi_line);
		group = next(bus, WBBusSearchAct.class);
		// WBBusSearchAct hosts its tabs as local activities, so the line search is its current
		// child rather than a separately started activity.
		search = (WBBusLineSearchAct) group.getLocalActivityManager().getCurrentActivity();
		line = openLine(search, "3");
	}

	/** Line 3 saved as a favourite with the settings that the screen offers. */
	private void favourite() throws Exception {
		line3();
		clickText(line, "收藏");
		WBBusFavCfgAct cfg = next(line, WBBusFavCfgAct.class);
		// alerts switched off and on again: by stations, as offered
		click(cfg, R.id.bus_fav_notify_onshow);
		click(cfg, R.id.bus_fav_notify_onshow);
		click(cfg, R.id.base_title_right_btn);
		waitFor("the favourite saved", cfg::isFinishing);
		// The line screen sees the config screen's result only once returnResult delivers it; the
		// toasts and WBApp.mBusFavs are checked after this point.
		returnResult(line, cfg);
	}

	/** The favourites tab of the bus screen. */
	private ListView favourites() {
		click(line, R.id.base_title_back_btn);
		destroy(line);
		back(group);
		click(search, R.id.base_title_back_btn);
		group.finishFromChild(search); // as the platform ends a tab's group
		destroy(group);
		back(bus);
		TabHost tabs = (TabHost) bus.findViewById(R.id.base_tabhost);
		// Tab index 1 of the bus screen holds the favourites list.
		click(tabs.getTabWidget().getChildTabViewAt(1));
		return (ListView) tabs.getCurrentView();
	}

	@Test
	public void saveLineAsFavourite() throws Exception {
		line3();
		clickText(line, "收藏");
		WBBusFavCfgAct cfg = next(line, WBBusFavCfgAct.class);
		// The wheel moves place the up station at S02 and the down station at S06; the watch's up
		// index 1 is checked at the end of the test.
		pickOnWheel(cfg, R.id.bus_fav_cfg_geton_station, -5);
		pickOnWheel(cfg, R.id.bus_fav_cfg_getoff_station, -3);
		click(cfg, R.id.bus_fav_notify_item_dist);
		pickOnWheel(cfg, R.id.bus_fav_cfg_notification_bydist, 1);
		// A name made of a single space is refused with a toast, so a name that is only whitespace
		// counts as empty.
		type(cfg, R.id.bus_fav_cfg_name, R.id.input, " ");
		click(cfg, R.id.base_title_right_btn);
		assertEquals("请输入收藏名称", toast());
		type(cfg, R.id.bus_fav_cfg_name, R.id.input, "上班");
		click(cfg, R.id.base_title_right_btn);
		waitFor("the favourite saved", cfg::isFinishing);
		returnResult(line, cfg);
		assertEquals("3收藏成功!", toast());
		MoBusUserCfg fav = WBApp.mBusFavs.get(0);
		assertEquals("上班", fav.getFavoriteTag());
		assertEquals("S02", fav.getOnStationId());
		assertEquals("S06", fav.getOffStationId());
		assertEquals(1, (int) fav.getNotifyType());
		// One step on the distance wheel stores 500, together with notify type 1, chosen by the
		// distance item above.
		assertEquals(500, (int) fav.getNotifyDistanceCfg());
		assertEquals(1, utils().getBusWatchManager().getConfig().getUpStation().intValue());
	}

	@Test
	public void watchFavourite() throws Exception {
		favourite();
		ListView list = favourites();
		assertTrue(row(list, 0, R.id.geton_station).startsWith("乘车站： "));
		assertTrue(row(list, 0, R.id.getoff_station).startsWith("下车站： "));
		clickItem(list, 0);
		WBBusFavAct fav = next(bus, WBBusFavAct.class);
		assertEquals("收 藏： 3", text(fav, R.id.base_title_text));
		// Reads the stored database row rather than the in-memory list; opening the favourite has
		// counted one activation.
		MoBusUserCfg saved = utils().getDatabaseHelper().getRuntimeExceptionDao(MoBusUserCfg.class).queryForAll().get(0);
		assertEquals(1, (int) saved.getActiveTimes());
		assertEquals(3, (int) saved.getNotifyType());
		ListView buses = (ListView) fav.findViewById(R.id.watched_bus_list);
		waitFor("the line's buses", () -> buses.getAdapter().getCount() > 0);
		WBBusWatchManager.BusWatchConfig watch = utils().getBusWatchManager().getConfig();
		// The watch that starts on opening takes its up station, alert type and station setting
		// from the saved favourite.
		assertEquals(saved.getOnStationInx(), watch.getUpStation().intValue());
		assertEquals(saved.getNotifyType(), watch.getNotifyType());
		assertEquals(saved.getNotifyStationCfg(), watch.getNotifyStation());
		// switching to the favourite already shown only closes the wheel
		clickText(fav, "切换");
		// Confirming the wheel on the favourite already shown must leave the watch running.
		click(popup().findViewById(R.id.pop_confirm));
		assertFalse(popup().isShown());
		assertTrue(utils().getBusWatchManager().isWatching());
	}

	@Test
	public void editFavourite() throws Exception {
		favourite();
		clickItem(favourites(), 0);
		WBBusFavAct fav = next(bus, WBBusFavAct.class);
		clickText(fav, "设置");
		WBBusFavCfgAct cfg = next(fav, WBBusFavCfgAct.class);
		// Five steps back put the down station before the up station, so the save is refused with
		// a toast and the screen stays open.
		pickOnWheel(cfg, R.id.bus_fav_cfg_getoff_station, -5);
		click(cfg, R.id.base_title_right_btn);
		assertEquals("下车站需在乘车站之后，请重新选择", toast());
		// Six steps back on the up station put it before the down station again, so the second
		// save goes through.
		pickOnWheel(cfg, R.id.bus_fav_cfg_geton_station, -6);
		click(cfg, R.id.bus_fav_notify_item_time);
		// Two steps on the time wheel store 5, together with notify type 2.
		pickOnWheel(cfg, R.id.bus_fav_cfg_notification_bytime, 2);
		type(cfg, R.id.bus_fav_cfg_name, R.id.input, "回家");
		click(cfg, R.id.base_title_right_btn);
		waitFor("the favourite changed", cfg::isFinishing);
		returnResult(fav, cfg);
		assertEquals("修改成功", toast());
		MoBusUserCfg edited = WBApp.mBusFavs.get(0);
		assertEquals("回家", edited.getFavoriteTag());
		assertEquals("S04", edited.getOffStationId());
		assertEquals(2, (int) edited.getNotifyType());
		assertEquals(5, (int) edited.getNotifyTimeCfg());
		// The title now reads without the spaces shown on first opening, so the screen rewrites
		// its title after an edit.
		assertEquals("收藏：3", text(fav, R.id.base_title_text));
		// The running watch takes the new down station at index 2.
		assertEquals(2, utils().getBusWatchManager().getConfig().getDownStation().intValue());
	}

	@Test
	public void deleteFavourite() throws Exception {
		favourite();
		ListView list = favourites();
		swipe(list);
		click(list.getChildAt(0).findViewById(R.id.delete_icon));
		assertEquals("是否删除该记录？", alertMessage());
		// Cancelling keeps the record; once the rows are laid out again, the delete icon is
		// hidden, so the swipe state has been reset.
		pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
		shadowOf(list).populateItems();
		assertFalse(list.getChildAt(0).findViewById(R.id.delete_icon).isShown());
		swipe(list);
		click(list.getChildAt(0).findViewById(R.id.delete_icon));
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitFor("the favourite deleted", () -> list.getAdapter().getCount() == 0);
		assertEquals("删除成功", toast());
		assertEquals(0, utils().getDatabaseHelper().getRuntimeExceptionDao(MoBusUserCfg.class).countOf());
		// The server's list is empty as well, so the deletion reached both the local database and
		// the server.
		assertEquals(0, ask("GET", region() + "busFavorites/370100/" + user.getId(), null)
				.getAsJsonArray().size());
	}

	@Test
	public void deleteFavouriteGoneFromServer() throws Exception {
		favourite();
		// another device of the user deleted it
		ask("DELETE", region() + "busFavorites/" + WBApp.mBusFavs.get(0).getId(), null);
		ListView list = favourites();
		swipe(list);
		click(list.getChildAt(0).findViewById(R.id.delete_icon));
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitFor("the favourite deleted here too", () -> list.getAdapter().getCount() == 0);
		assertEquals(0, utils().getDatabaseHelper().getRuntimeExceptionDao(MoBusUserCfg.class).countOf());
	}

	/** A finger drawn across the first row. */
	private void swipe(ListView list) {
		shadowOf(list).populateItems();
		View row = list.getChildAt(0);
		// The touch runs along the vertical middle of row 0, from x=2 to two pixels short of the
		// list's width, within 200 ms, making a horizontal drag across the row.
		float y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, list.getWidth() - 2, y, 0));
		idle();
		// The rows are laid out again so the caller finds the delete icon that the swipe revealed.
		shadowOf(list).populateItems();
	}
}
