package com.bellano.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bellano.library.activity.WBMainAct;
import com.bellano.library.activity.WBServerConfigAct;
import com.bellano.library.activity.WBUserHomeAct;
import com.bellano.library.activity.bus.PoiInputLayAct;
import com.bellano.library.activity.bus.WBBusFavAct;
import com.bellano.library.activity.bus.WBBusFavChooseListAct;
import com.bellano.library.activity.bus.WBBusLineContentAct;
import com.bellano.library.activity.bus.WBBusLineGraphAct;
import com.bellano.library.activity.bus.WBBusMainAct;
import com.bellano.library.activity.bus.WBBusPlanChooseListAct;
import com.bellano.library.activity.bus.WBBusTransContentAct;
import com.bellano.library.activity.bus.WBBusTransDetailAct;
import com.bellano.library.activity.bus.WBBusTransLineAct;
import com.bellano.library.activity.bus.WBBusTransPlanMapAct;
import com.bellano.library.model.user.MoUserInfo;
import com.bellano.library.receiver.WBBusWidgetProvider;
import com.bellano.library.dao.WBDatabaseHelper;
import com.bellano.library.model.user.MoRegion;
import com.bellano.library.utility.NetDef;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Smaller parts of the app, each from where a user reaches it. */
public class JoinedTest extends AppTestCase {
	/** The network drops while the app is open: an alert over the screen; a change that leaves a network says nothing. */
	@Test
	public void networkAlert() {
		chooseJinan();
		WBMainAct main = startMain();
		// A connectivity broadcast while a network is still active must not raise any dialog.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertNull(ShadowDialog.getLatestDialog());
		// Clearing the active network info makes the shadow report no network, so the next
		// broadcast should show the alert.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals(app.getString(R.string.network_interrupt), alertMessage());
		// on the screen's window: a device refuses a dialog that has none
		assertSame(main.getWindow().getAttributes().token, alert().getWindow().getAttributes().token);
	}

	/** The server settings, by a long press on the main screen's city; an empty central server is refused. */
	@Test
	public void serverSettings() {
		chooseJinan();
		WBMainAct main = startMain();
		// performLongClick returns true only when a long-click listener consumed the press, so
		// this also checks that one is set.
		assertTrue(main.findViewById(R.id.base_title_right_btn).performLongClick());
		WBServerConfigAct cfg = next(main, WBServerConfigAct.class);
		String here = "127.0.0.1:" + server.port();
		assertEquals(here, text(cfg, R.id.region_server));
		((EditText) cfg.findViewById(R.id.central_server)).setText(" ");
		click(cfg, R.id.base_title_right_btn);
		assertEquals("请输入中心服务器地址", toast());
		assertFalse(cfg.isFinishing());
		((EditText) cfg.findViewById(R.id.central_server)).setText(here);
		((EditText) cfg.findViewById(R.id.region_server)).setText("localhost:" + server.port());
		click(cfg, R.id.base_title_right_btn);
		assertTrue(cfg.isFinishing());
		// The central server URL is built from the saved address, proving the save reached NetDef.
		assertEquals("http://" + here + "/server-ue/rest/login", NetDef.getCenterServerUrl("login"));
		back(main);
		assertTrue(main.findViewById(R.id.base_title_right_btn).performLongClick());
		// Reopening the settings shows the saved central address, so the value outlives the
		// screen.
		assertEquals(here, text(next(main, WBServerConfigAct.class), R.id.central_server));
		// The region's new address must be in the database, not only in memory.
		assertEquals("localhost:" + server.port(), WBDatabaseHelper.instance(app).getRuntimeExceptionDao(MoRegion.class)
				.queryForAll().get(0).getServerAddress());
	}

	// ---- bus screens ----

	/** Line 3 opened from the bus screen's line search. */
	private WBBusLineContentAct line3(WBMainAct main) {
		return openLine(busSearch(main, R.id.bus_navi_line), "3");
	}

	private String widget(int id) {
		// Reads the text the shadow AppWidgetManager last rendered for the given widget id.
		return ((TextView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.bus_widget_text)).getText().toString();
	}

	/** The bus widget: the home screen shows the bus I take; a watch that tracks no bus leaves it alone. */
	@Test
	public void busWidget() {
		chooseJinan();
		// Registers a widget instance of the provider; the returned id is what widget reads.
		int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WBBusWidgetProvider.class, R.layout.wb_bus_widget);
		WBBusLineContentAct line = line3(startMain());
		ListView buses = (ListView) line.findViewById(R.id.watched_bus_list);
		waitFor("the watched buses", () -> buses.getAdapter().getCount() == 4);
		// Moves the test ten seconds on; with no bus taken the widget must still show its default
		// text.
		later(10000);
		assertEquals("掌上公交", widget(id));
		click(line, R.id.options_bus_btn);
		// populateItems lays out the list's rows so getChildAt can reach them.
		shadowOf(buses).populateItems();
		click(buses.getChildAt(0).findViewById(R.id.take_bus_btn));
		later(10000);
		// The widget changes only after the bus is taken, so the wait is for its new first line.
		waitFor("the widget", () -> widget(id).startsWith("3,  B0303\n"));
		String shown = widget(id);
		// Distances depend on positions and are matched as any number, while stop counts and names
		// are fixed by the test data.
		assertTrue(shown, shown.matches("3,  B0303\n当前行驶到第5站  - 泉城广场\n距离上车站  - 文化东路还有2站, \\d+ 米\n距离下车站  - 燕山立交桥还有3站, \\d+ 米"));
		Intent sent = null;
		// Keeps the last widget update broadcast the app sent; the assertion below needs at least
		// one.
		for (Intent i : shadowOf((android.app.Application) app).getBroadcastIntents()) if ("com.bellano.appwidget.action.BUS_WIDGET_UPDATE".equals(i.getAction())) sent = i;
		// a manifest receiver gets only a broadcast that names its package (Android 8+)
		assertEquals(app.getPackageName(), sent.getPackage());
	}

	/** The line's graph on a screen of its own, from a tap on the graph of the line's screen. */
	@Test
	public void lineGraph() {
		chooseJinan();
		WBBusLineContentAct line = line3(startMain());
		// The first child of the graph container is the drawn line; a tap on it opens the full
		// graph screen.
		View graph = ((ViewGroup) line.findViewById(R.id.bus_line_graph)).getChildAt(0);
		click(graph);
		WBBusLineGraphAct full = next(line, WBBusLineGraphAct.class);
		// In the full screen the drawn graph sits two levels inside the body layout.
		View shown = ((ViewGroup) ((ViewGroup) full.findViewById(R.id.base_body_ly)).getChildAt(0)).getChildAt(0);
		// the same line, drawn in full
		assertEquals(graph.getHeight(), shown.getHeight());
	}

	/** The favourites as a list of their own from the bus screen: one opened, then deleted in the delete mode, where a tap opens nothing. */
	@Test
	public void favouritesList() throws Exception {
		chooseJinan();
		MoUserInfo user = logIn();
		// The extra JSON gives the favourite a tag, which the list shows as the row's caption.
		saveBusFav(user.getId(), "S01", "S05", ",\"favoriteTag\":\"上班\"");
		WBMainAct main = startMain();
		WBUserHomeAct home = home(main);
		click(home, R.id.sync_fav_btn);
		// Waiting for one favourite instead of the sync dialog is enough here, since one is
		// expected.
		waitFor("the synced favourite", () -> WBApp.mBusFavs.size() == 1);
		click(home, R.id.base_title_back_btn);
		back(main);
		click(main, R.id.navi_item_bus);
		WBBusMainAct bus = next(main, WBBusMainAct.class);
		clickText(bus, "编辑");
		WBBusFavChooseListAct list = next(bus, WBBusFavChooseListAct.class);
		ListView favs = (ListView) list.findViewById(R.id.base_list_body);
		shadowOf(favs).populateItems();
		assertEquals("上班", ((TextView) favs.getChildAt(0).findViewById(R.id.list_item_caption)).getText().toString());
		// The row's tag text joins the line name with the names of its up and down stations.
		assertEquals("3(济南火车站 - 趵突泉)", ((TextView) favs.getChildAt(0).findViewById(R.id.list_item_tag)).getText().toString());
		clickItem(favs, 0);
		WBBusFavAct fav = next(list, WBBusFavAct.class);
		assertEquals("收 藏： 3", text(fav, R.id.base_title_text));
		click(fav, R.id.base_title_back_btn);
		back(list);
		clickText(list, "删除");
		// In the delete mode a row tap must start nothing.
		clickItem(favs, 0);
		assertNull(shadowOf(list).peekNextStartedActivity());
		shadowOf(favs).populateItems();
		click(favs.getChildAt(0).findViewById(R.id.list_item_icon_del));
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		// Deleting the last favourite closes the list; the toast and the server's empty array show
		// that the delete reached the server.
		waitFor("the last favourite deleted", list::isFinishing);
		assertEquals("删除成功", toast());
		// The path takes the region code and user id, so it reads this user's favourites in that
		// region.
		assertEquals(0, ask("GET", busFavs() + "370100/" + user.getId(), null).getAsJsonArray().size());
	}

	/** The transfer search from the bus screen, from my position to 千佛山 found by name; the test plays the map page's part. */
	private ListView plans() {
		// The located position makes the trip start at 我的位置, which plansOnTheMap checks at its
		// end.
		locate(JINAN_LNG, JINAN_LAT);
		chooseJinan();
		Activity trans = busSearch(startMain(), R.id.bus_navi_transfer);
		click(trans.findViewById(R.id.bus_end_loc).findViewById(R.id.position_name));
		PoiInputLayAct poi = next(trans, PoiInputLayAct.class);
		pageLoads();
		type(poi, R.id.inputEdt, R.id.inputEdt, "千佛");
		later(800);
		// The page answers with a single point, which is row 0 clicked below.
		pageSays("locationsearchresult", "{\"points\":[{\"title\":\"千佛山\",\"lng\":117.0326,\"lat\":36.6452,\"address\":\"\",\"type\":\"1\"}]}");
		clickItem((ListView) poi.findViewById(R.id.position_list), 0);
		returnResult(trans, poi);
		click(trans, R.id.base_title_right_btn);
		pageSays("customlinesearchresult", BusTransferTest.PLANS);
		return (ListView) trans.findViewById(R.id.bus_plan_list).findViewById(R.id.base_list_body);
	}

	/** A plan's lines (WBBusTransLineAct) by a long press on the plan, and one opened at once; a walk has no lines. */
	@Test
	public void planLines() {
		ListView plans = plans();
		Activity trans = (Activity) plans.getContext();
		// The listener is called directly with position 1, the walk, whose lines screen must be
		// empty.
		plans.getOnItemLongClickListener().onItemLongClick(plans, null, 1, 1);
		WBBusTransLineAct lines = next(trans, WBBusTransLineAct.class);
		ListView legs = (ListView) lines.findViewById(R.id.base_list_body);
		assertEquals(0, legs.getAdapter().getCount());
		// The empty lines screen is finished by hand before the plans are used again.
		lines.finish();
		back(trans);
		plans.getOnItemLongClickListener().onItemLongClick(plans, null, 0, 0);
		lines = next(trans, WBBusTransLineAct.class);
		legs = (ListView) lines.findViewById(R.id.base_list_body);
		shadowOf(legs).populateItems();
		assertEquals("51路", ((TextView) legs.getChildAt(1).findViewById(R.id.bus_transfer_item_caption)).getText().toString());
		assertEquals("起点站: 泉城广场\n终点站: 千佛山", ((TextView) legs.getChildAt(1).findViewById(R.id.bus_transfer_item_text)).getText().toString());
		clickItem(legs, 1);
		WBBusTransLineAct chosen = lines;
		// Choosing a leg finishes the lines screen and opens that line's screen, titled K51.
		waitFor("the line", chosen::isFinishing);
		WBBusTransContentAct line = next(lines, WBBusTransContentAct.class);
		assertEquals("K51", text(line, R.id.base_title_text));
	}

	/** On a plan's map, 方案 lists the trip's plans (WBBusPlanChooseListAct) and the chosen one is shown; leaving the list keeps the plan. */
	@Test
	public void plansOnTheMap() {
		ListView plans = plans();
		Activity trans = (Activity) plans.getContext();
		clickItem(plans, 0);
		WBBusTransDetailAct detail = next(trans, WBBusTransDetailAct.class);
		clickText(detail, "地图");
		WBBusTransPlanMapAct map = next(detail, WBBusTransPlanMapAct.class);
		// Opening the map confirms plan1 to the map page.
		assertEquals("{\"key\":\"lineconfirm\",\"value\":\"plan1\"}", lastSent("lineconfirm"));
		click(map, R.id.base_title_right_btn);
		WBBusPlanChooseListAct choose = next(map, WBBusPlanChooseListAct.class);
		click(choose, R.id.base_title_back_btn);
		returnResult(map, choose);
		// Leaving the list with back sends no new plan, so plan1 stays.
		assertEquals("{\"key\":\"lineconfirm\",\"value\":\"plan1\"}", lastSent("lineconfirm"));
		click(map, R.id.base_title_right_btn);
		choose = next(map, WBBusPlanChooseListAct.class);
		ListView list = (ListView) choose.findViewById(R.id.base_list_body);
		shadowOf(list).populateItems();
		assertEquals("方案1 3路-->51路", ((TextView) list.getChildAt(0).findViewById(R.id.bus_transfer_item_caption)).getText().toString());
		clickItem(list, 1);
		returnResult(map, choose);
		// Choosing row 1 confirms plan2, and the start point goes to the page as 我的位置.
		assertEquals("{\"key\":\"lineconfirm\",\"value\":\"plan2\"}", lastSent("lineconfirm"));
		assertTrue(lastSent("showlocationbylist"), lastSent("showlocationbylist").contains("\"title\":\"起点:我的位置\""));
	}
}
