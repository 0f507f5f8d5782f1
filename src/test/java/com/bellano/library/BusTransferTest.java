/*
 * Tests transfer planning. Robolectric runs no JavaScript, so the test plays the map page: it
 * reads the app's messages with lastSent or sentToPage and feeds the page's replies with pageSays.
 * transSearch opens the transfer tab and keeps it and its plan list in fields. endByName sets the
 * end through the place search, search sends the trip and answers with PLANS, and detail chains
 * all three to open the first plan's steps. The tests cover the plan list, a start picked on the
 * map, the steps' SMS and map messages, a leg's line and watch, and saving a plan as one favourite
 * per leg.
 */
package com.bellano.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bellano.library.activity.WBLoginAct;
import com.bellano.library.activity.WBMainAct;
import com.bellano.library.activity.bus.*;
import com.bellano.library.model.bus.MoBusStationInfo;
import com.bellano.library.model.user.MoBusUserCfg;
import com.bellano.library.model.user.MoUserInfo;
import com.bellano.library.utility.NetDef;
import com.bellano.library.utility.WBBusWatchManager;
import com.bellano.library.utility.WBUtils;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/**
 * Transfer plans: a trip planned to a place found by its name and from a point picked
 * on the map, a plan's steps sent by SMS and shown on the map, a leg's line opened and watched, a
 * plan saved as favourites. Robolectric runs no JavaScript: the test plays the map page's part.
 */
public class BusTransferTest extends AppTestCase {
	/**
	 * The page's answer for a trip from near 趵突泉 to 千佛山, in its grammar, with a change of lines
	 * as the provider's transit search gives one: 3 and then K51, or a walk.
	 */
	static final String PLANS = "[{\"desc\":\"步行约480米到达趵突泉，乘坐3路，经过1站，到达泉城广场，乘坐K51路，经过1站，到达千佛山，步行约30米到达终点\","
			+ "\"duration\":\"14分钟\",\"distance\":\"3.1公里\",\"lineid\":\"plan1\"},"
			+ "{\"desc\":\"步行约2400米到达终点\",\"duration\":\"30分钟\",\"distance\":\"2.4公里\",\"lineid\":\"plan2\"}]";

	/**
	 * Set by transSearch; every other helper needs it to have run first.
	 */
	private WBBusTransSearchAct trans;
	/**
	 * The inner ListView of the plan list, looked up inside bus_plan_list because base_list_body
	 * repeats across the app's lists.
	 */
	private ListView plans;

	/** The transfer search (WBBusSearchAct's third tab) from the bus screen. */
	private void transSearch() throws Exception {
		locate(JINAN_LNG, JINAN_LAT);
		WBMainAct main = startMain();
		chooseJinan();
		trans = (WBBusTransSearchAct) busSearch(main, R.id.bus_navi_transfer);
		plans = (ListView) trans.findViewById(R.id.bus_plan_list).findViewById(R.id.base_list_body);
	}

	private EditText place(int row) {
		// row is the id of the start or the end row; both hold a position_name field.
		return (EditText) trans.findViewById(row).findViewById(R.id.position_name);
	}

	/** The end found by its name: the page's place search answers with the stop. */
	private void endByName() {
		click(place(R.id.bus_end_loc));
		PoiInputLayAct poi = next(trans, PoiInputLayAct.class);
		// The place search needs the page initialised; the page is loaded here only when no
		// "initparams" has been sent, since in planFromPointPickedOnMap the map screen has already
		// loaded it.
		if (lastSent("initparams") == null) pageLoads(); // not loaded by an earlier screen
		type(poi, R.id.inputEdt, R.id.inputEdt, "千佛");
		// Typing is not sent at once; after 800 ms the query reaches the page as
		// "searchpointbylist".
		later(800);
		assertEquals("{\"key\":\"searchpointbylist\",\"value\":\"千佛\"}", lastSent("searchpointbylist"));
		// The page answers with a single point of type "1", which the list labels as a bus stop.
		pageSays("locationsearchresult", "{\"points\":[{\"title\":\"千佛山\",\"lng\":117.0326,\"lat\":36.6452,\"address\":\"\",\"type\":\"1\"}]}");
		ListView found = (ListView) poi.findViewById(R.id.position_list);
		shadowOf(found).populateItems();
		assertEquals("公交车站", ((TextView) found.getChildAt(0).findViewById(R.id.base_list_item_tag)).getText().toString());
		clickItem(found, 0);
		returnResult(trans, poi);
	}

	/** 搜索: the page gets the trip and answers with its plans. */
	private void search() {
		click(trans, R.id.base_title_right_btn);
		// The page answers only after the search button has sent the trip; PLANS is fed back as
		// that answer.
		pageSays("customlinesearchresult", PLANS);
	}

	/** The steps of the first plan. */
	private WBBusTransDetailAct detail() throws Exception {
		transSearch();
		endByName();
		search();
		clickItem(plans, 0);
		return next(trans, WBBusTransDetailAct.class);
	}

	@Test
	public void planToPlaceFoundByName() throws Exception {
		transSearch();
		// With a location fix, the start defaults to the current position.
		assertEquals("我的位置", place(R.id.bus_begin_loc).getText().toString());
		click(trans, R.id.base_title_right_btn);
		// Searching without an end is refused with a toast.
		assertEquals("请先输入终点位置", toast());
		endByName();
		assertEquals("千佛山", place(R.id.bus_end_loc).getText().toString());
		search();
		assertTrue(lastSent("searchlinebylist"), lastSent("searchlinebylist").contains("\"end\":{\"lng\":117.0326,\"lat\":36.6452}"));
		shadowOf(plans).populateItems();
		assertEquals(2, plans.getCount());
		// Each caption joins the plan's rides with -->; the walk-only plan has no rides, so its
		// caption ends after the plan number.
		assertEquals("方案1 3路-->51路", ((TextView) plans.getChildAt(0).findViewById(R.id.bus_transfer_item_caption)).getText().toString());
		assertTrue(((TextView) plans.getChildAt(0).findViewById(R.id.bus_transfer_item_text)).getText().toString().startsWith("全程约14分钟/3.1公里"));
		assertEquals("方案2 ", ((TextView) plans.getChildAt(1).findViewById(R.id.bus_transfer_item_caption)).getText().toString());
		// another policy asks again
		click(trans, R.id.btn_order_walking);
		// Changing the policy sends the search again with "walking" as its policy.
		assertTrue(lastSent("searchlinebylist"), lastSent("searchlinebylist").contains("\"policy\":\"walking\""));
	}

	@Test
	public void planFromPointPickedOnMap() throws Exception {
		transSearch();
		View mapIcon = trans.findViewById(R.id.bus_begin_loc).findViewById(R.id.position_map);
		click(mapIcon);
		WBBusTransSearchMapAct map = next(trans, WBBusTransSearchMapAct.class);
		pageLoads();
		// Opening the map screen turns on adding a point by touch, and the current position is
		// shown as 我的位置.
		assertEquals("{\"key\":\"enabletouchadd\",\"value\":true}", lastSent("enabletouchadd"));
		assertTrue(lastSent("showlocationbylist").contains("\"title\":\"我的位置\""));
		// left without a point: the start stays
		click(map, R.id.base_title_back_btn);
		destroy(map);
		returnResult(trans, map);
		// Leaving turns touch-adding off again, and the start field is unchanged.
		assertEquals("{\"key\":\"enabletouchadd\",\"value\":false}", lastSent("enabletouchadd"));
		assertEquals("我的位置", place(R.id.bus_begin_loc).getText().toString());
		click(mapIcon);
		map = next(trans, WBBusTransSearchMapAct.class);
		// the page is loaded already: the screen's messages go at once
		assertEquals("{\"key\":\"enabletouchadd\",\"value\":true}", lastSent("enabletouchadd"));
		// The page reports the picked point; the screen finishes only once it has an address for
		// it, hence the wait.
		pageSays("addselpoint", "{\"title\":\"自定义位置\",\"lng\":117.0162,\"lat\":36.6615}");
		// A copy is needed because map is reassigned, and a lambda may only capture an effectively
		// final variable.
		WBBusTransSearchMapAct picked = map;
		waitFor("the point's address", picked::isFinishing);
		returnResult(trans, map);
		// The field shows the place name returned for the point, followed by its coordinates as
		// they were picked.
		assertEquals("山东省济南市(117.0162,36.6615)", place(R.id.bus_begin_loc).getText().toString());
		endByName();
		search();
		// The picked point is sent as the trip's start.
		assertTrue(lastSent("searchlinebylist"), lastSent("searchlinebylist").contains("\"start\":{\"lng\":117.0162,\"lat\":36.6615}"));
		assertEquals(2, plans.getAdapter().getCount());
	}

	@Test
	public void planSteps() throws Exception {
		WBBusTransDetailAct detail = detail();
		ListView steps = (ListView) detail.findViewById(R.id.list);
		shadowOf(steps).populateItems();
		// Plan 1's desc is split at each leg into start, walk, two rides and a final walk, with
		// the end added: six rows.
		String[] shown = { "我的位置", "步行约480米，到达趵突泉", "乘坐3路，经过1站，到达泉城广场", "乘坐51路，经过1站，到达千佛山", "步行约30米，到达终点", "千佛山" };
		assertEquals(shown.length, steps.getCount());
		for (int i = 0; i < shown.length; i++) {
			assertEquals(shown[i], ((TextView) steps.getChildAt(i).findViewById(R.id.line_name)).getText().toString());
		}
		// a walk has no line to open
		clickItem(steps, 1);
		// A walking row starts no activity.
		assertNull(shadowOf(detail).peekNextStartedActivity());
		clickText(detail, "信息");
		Intent sms = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		// The SMS body equals plan 1's whole desc, checked by rebuilding its JSON fragment inside
		// PLANS.
		assertTrue(PLANS.contains("\"desc\":\"" + sms.getStringExtra("sms_body") + "\""));
		// The message log is cleared so that sentToPage lists only what the plan map sends.
		out.clear();
		clickText(detail, "地图");
		next(detail, WBBusTransPlanMapAct.class);
		// the page, loaded for the place search, draws the plan it answered and the two ends
		assertEquals(Arrays.asList("{\"key\":\"lineconfirm\",\"value\":\"plan1\"}",
				"{\"key\":\"showlocationbylist\",\"value\":{\"points\":[{\"title\":\"起点:我的位置\",\"lng\":117.0118,\"lat\":36.6643},"
						+ "{\"title\":\"终点:千佛山\",\"lng\":117.0326,\"lat\":36.6452,\"type\":\"1\",\"address\":\"\"}],\"zoom\":14}}"),
				sentToPage());
	}

	@Test
	public void legOpenedAndWatched() throws Exception {
		WBBusTransDetailAct detail = detail();
		clickItem((ListView) detail.findViewById(R.id.list), 2);
		waitFor("the leg's line", () -> shadowOf(detail).peekNextStartedActivity() != null);
		// The steps screen finishes as it opens the leg.
		assertTrue(detail.isFinishing());
		WBBusTransContentAct leg = next(detail, WBBusTransContentAct.class);
		WBBusWatchManager watch = WBUtils.instance(app).getBusWatchManager();
		assertEquals("3", text(leg, R.id.base_title_text));
		// The watch targets the first leg: line L003, from station index 3 to index 4.
		assertEquals(Arrays.asList("L003", 3, 4), Arrays.asList(watch.getConfig().getBusLineId(),
				watch.getConfig().getUpStation(), watch.getConfig().getDownStation()));
		ListView buses = (ListView) leg.findViewById(R.id.watched_bus_list);
		waitFor("the line's buses", () -> buses.getAdapter().getCount() > 0);
		// 查车 opens the plan's legs
		clickText(leg, "查车");
		// The popup lists the plan's legs, and item 1 is the second leg.
		ListView legs = (ListView) popup().findViewById(R.id.popup_menu_list);
		clickItem(legs, 1);
		waitFor("the second leg", () -> text(leg, R.id.base_title_text).equals("K51"));
		// Switching legs retargets the watch to L051, from index 2 to 3, and keeps it running.
		assertEquals(Arrays.asList("L051", 2, 3), Arrays.asList(watch.getConfig().getBusLineId(),
				watch.getConfig().getUpStation(), watch.getConfig().getDownStation()));
		assertTrue(watch.isWatching());
		// saving needs someone logged in
		clickText(leg, "收藏");
		// Logged out, saving shows a toast and starts the login screen for a result.
		assertEquals("请先登录", toast());
		assertEquals(WBLoginAct.class.getName(), shadowOf(leg).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void planSavedAsFavourites() throws Exception {
		WBBusTransDetailAct detail = detail();
		MoUserInfo user = logIn();
		clickText(detail, "收藏");
		WBBusPlanFavCfgAct cfg = next(detail, WBBusPlanFavCfgAct.class);
		// The default name joins the first boarding station and the last alighting station of the
		// plan.
		assertEquals("趵突泉—千佛山", text(cfg, R.id.base_input));
		// A name of only a space is refused with a toast.
		type(cfg, R.id.base_input, R.id.base_input, " ");
		click(cfg, R.id.base_title_right_btn);
		assertEquals("请输入收藏名称", toast());
		type(cfg, R.id.base_input, R.id.base_input, "去千佛山");
		click(cfg, R.id.base_title_right_btn);
		waitFor("the favourites saved", cfg::isFinishing);
		returnResult(detail, cfg);
		assertEquals("收藏成功", toast());
		// one favourite a leg, the last leg first
		assertEquals(2, WBApp.mBusFavs.size());
		// Expected values in saved order: the tag with the leg number appended, the line name,
		// then the up and down stations looked up by their saved indexes.
		String[][] legs = { { "去千佛山—2", "K51", "泉城广场", "千佛山" }, { "去千佛山—1", "3", "趵突泉", "泉城广场" } };
		for (int i = 0; i < 2; i++) {
			MoBusUserCfg fav = WBApp.mBusFavs.get(i);
			List<MoBusStationInfo> stations = fav.getBusLineDetail().getStations();
			assertEquals(Arrays.asList(legs[i]), Arrays.asList(fav.getFavoriteTag(), fav.getBusLineDetail().getLineName(),
					stations.get(fav.getOnStationInx()).getStationName(), stations.get(fav.getOffStationInx()).getStationName()));
		}
		// Built the same way the app derives its server URL, so ask reads the list the app saved
		// to.
		String region = NetDef.getServerUrl(WBUtils.instance(app).getRegionManager().getCurrentRegion().getServerAddress(), "");
		// The server holds both leg favourites for this user.
		assertEquals(2, ask("GET", region + "busFavorites/370100/" + user.getId(), null)
				.getAsJsonArray().size());
	}
}
