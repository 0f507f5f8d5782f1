/*
 * Tests the bus line screens. search selects the region and opens one tab of the bus search from
 * the main screen, and openLine opens a line from a search. The tests check the station list, the
 * watched and tracked buses, and what the line screen sends to its map page. They also check how
 * the screen reacts when the test plays the page's messages. The last test follows the watch's
 * alert path through the dialog, the speech log, the vibration pattern and the final clearing
 * message. Messages to the page are JSON with "key" and "value", and sentValue unpacks the value.
 */
package com.bellano.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.bellano.library.activity.bus.WBBusLineContentAct;
import com.bellano.library.activity.bus.WBBusLineSearchAct;
import com.bellano.library.activity.bus.WBBusStationSearchAct;
import com.bellano.library.utility.WBBusWatchManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Bus lines: search by line or station, the line screen with its stations, buses and map, and the watch. */
public class BusLineTest extends AppTestCase {
	/** The bus search screen's tab that the bus screen's entry opens, from the main screen. */
	private Activity search(int entry) {
		chooseJinan();
		return busSearch(startMain(), entry);
	}

	/**
	 * Parses one message sent to the page and returns its "value" member, for example the line
	 * object inside a "showbusline" message.
	 */
	private static JsonElement sentValue(String s) {
		return JsonParser.parseString(s).getAsJsonObject().get("value");
	}

	@Test
	public void searchLineAndOpenIt() {
		Activity lines = search(R.id.bus_navi_line);
		assertTrue(lines instanceof WBBusLineSearchAct);
		// Searching with an empty name is refused with a toast before any search runs.
		click(lines, R.id.base_title_right_btn);
		assertEquals("请输入线路名称", toast());
		WBBusLineContentAct line = openLine(lines, "3");
		ListView found = (ListView) lines.findViewById(R.id.base_list_body);
		assertEquals("济南火车站 - 燕山立交桥", row(found, 0, R.id.list_item_tag));

		assertEquals("3", text(line, R.id.base_title_text));
		ListView stations = (ListView) line.findViewById(R.id.bus_station_list);
		assertEquals(8, stations.getAdapter().getCount());
		assertEquals("济南火车站", row(stations, 0, R.id.bus_list_item_caption));
		// the watch starts at once, up at the last station but one: the nearest bus comes first
		ListView buses = (ListView) line.findViewById(R.id.watched_bus_list);
		// The watch starts on its own, so the test waits until the four buses on the line are
		// listed.
		waitFor("the watched buses", () -> buses.getAdapter().getCount() == 4);
		assertEquals("B0303", row(buses, 0, R.id.bus_list_icon_text));
		assertTrue(row(buses, 0, R.id.bus_list_item_tag).startsWith("距离乘车站: 2站"));
		View graph = line.findViewById(R.id.bus_line_graph);
		assertTrue(graph.isShown());
		// the graph draws the line with its buses
		graph.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));

		// The bus options are opened before a row's take-bus button is clicked; the rows are laid
		// out first so that getChildAt finds them.
		click(line, R.id.options_bus_btn);
		shadowOf(buses).populateItems();
		click(buses.getChildAt(0).findViewById(R.id.take_bus_btn));
		ListView track = (ListView) line.findViewById(R.id.track_info_list);
		assertTrue(track.isShown());
		// Time moves forward ten seconds so the tracked bus's refresh can run before the wait.
		later(10000);
		// The six track rows can exist before their text is filled, so the wait also needs row 0
		// to be non-empty.
		waitFor("the tracked bus", () -> track.getAdapter().getCount() == 6 && !row(track, 0, R.id.track_list_item_text).isEmpty());
		assertEquals("文化东路", row(track, 0, R.id.track_list_item_text));
		assertTrue(row(track, 2, R.id.track_list_item_text).startsWith("2站"));
	}

	@Test
	public void searchStationAndOpenALineThroughIt() {
		Activity stations = search(R.id.bus_navi_station);
		assertTrue(stations instanceof WBBusStationSearchAct);
		click(stations, R.id.base_title_right_btn);
		assertEquals("请输入站点名称", toast());
		type(stations, R.id.station_search_edit, R.id.base_edit, "泉城广场");
		click(stations, R.id.base_title_right_btn);
		// The station and line lists both use base_list_body, so each is looked up inside its own
		// container.
		ListView found = (ListView) stations.findViewById(R.id.bus_station_list).findViewById(R.id.base_list_body);
		waitFor("the stations found", () -> found.getAdapter().getCount() == 1);
		assertEquals("3路,  K51路", row(found, 0, R.id.bus_transfer_item_text));
		clickItem(found, 0);
		ListView lines = (ListView) stations.findViewById(R.id.bus_line_list).findViewById(R.id.base_list_body);
		// Row 1 of the lines through the chosen station opens K51, which has five stations.
		WBBusLineContentAct line = openLine(stations, lines, 1);
		assertEquals("K51", text(line, R.id.base_title_text));
		assertEquals(5, ((ListView) line.findViewById(R.id.bus_station_list)).getAdapter().getCount());
	}

	@Test
	public void lineOnTheMap() {
		WBBusLineContentAct line = openLine(search(R.id.bus_navi_line), "3");
		click(line, R.id.base_title_right_btn);
		pageLoads();
		// lastSent returns the latest message sent with that key; sentValue takes the line object
		// out of it.
		JsonObject drawn = sentValue(lastSent("showbusline")).getAsJsonObject();
		assertEquals("L003", drawn.get("lineid").getAsString());
		JsonArray points = drawn.getAsJsonArray("stationpoint");
		assertEquals(8, points.size());
		assertEquals("1-济南火车站", points.get(0).getAsJsonObject().get("stationName").getAsString());
		// The line's up and down stations as they are sent to the page when it loads.
		assertEquals("S12", drawn.getAsJsonObject("up").get("id").getAsString());
		assertEquals("S13", drawn.getAsJsonObject("down").get("id").getAsString());

		clickText(line, "我的位置");
		// Without a location fix the button only shows the failure toast; after locate it sends
		// the position as "curlocation".
		assertEquals(line.getString(R.string.location_fail), toast());
		locate(JINAN_LNG, JINAN_LAT);
		clickText(line, "我的位置");
		JsonObject me = sentValue(lastSent("curlocation")).getAsJsonObject();
		assertEquals(JINAN_LNG, me.get("lng").getAsDouble(), 1e-4);

		// The page's messages set the up and down stations; S05 and S11 then show their icons at
		// rows 3 and 5, and row 6 keeps the plain icon.
		pageSays("setupstation", "{\"id\":\"S05\"}");
		pageSays("setdownstation", "{\"id\":\"S11\"}");
		ListView stations = (ListView) line.findViewById(R.id.bus_station_list);
		shadowOf(stations).populateItems();
		assertEquals(R.drawable.station_up, icon(stations, 3));
		assertEquals(R.drawable.station_down, icon(stations, 5));
		assertEquals(R.drawable.station, icon(stations, 6));
	}

	private static int icon(ListView list, int pos) {
		return shadowOf(((ImageView) list.getChildAt(pos).findViewById(R.id.bus_list_icon)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void watchTheBusesAndGetTheAlert() {
		WBBusLineContentAct line = openLine(search(R.id.bus_navi_line), "3");
		ListView stations = (ListView) line.findViewById(R.id.bus_station_list);
		ListView buses = (ListView) line.findViewById(R.id.watched_bus_list);
		waitFor("the watched buses", () -> buses.getAdapter().getCount() > 0);
		// While the watch runs, clicking a station is refused with a toast.
		clickItem(stations, 5);
		assertEquals("正在查车，无法修改上下车站！请先停止查车", toast());
		// stop, take 历山路 (one station ahead of bus B0303) as the up station, and watch again
		clickText(line, "查车");
		clickItem(stations, 5);
		// The first item of the station's dialog makes that station the up station.
		shadowOf(alert()).clickOnItem(0);
		idle();
		// Clicking 查车 a second time starts the watch again with the new up station.
		clickText(line, "查车");
		waitFor("the watched buses", () -> buses.getAdapter().getCount() > 0);
		String first = row(buses, 0, R.id.bus_list_item_tag);
		assertTrue(first, first.startsWith("距离乘车站: 1站"));
		// The regex keeps only the metres after "1站"; for example "距离乘车站: 1站  350米" gives 350,
		// which the alert's distance must later beat.
		int metres = Integer.parseInt(first.replaceAll("(?s)距离乘车站: 1站 +(\\d+)米.*", "$1"));

		// on the map the buses move every 10 s, converted onto the line (the raw points lie west of it)
		click(line, R.id.base_title_right_btn);
		pageLoads();
		double[] lng = new double[2];
		// Two refreshes run ten seconds apart; each waits until the latest "buslocation" message
		// changes, then records B0303's longitude.
		for (int i = 0; i < 2; i++) {
			String before = lastSent("buslocation");
			later(10000);
			// String.valueOf turns a null before into "null", so the comparison still works when
			// nothing had been sent yet.
			waitFor("the buses on the map", () -> !String.valueOf(before).equals(lastSent("buslocation")));
			for (JsonElement bus : sentValue(lastSent("buslocation")).getAsJsonArray()) {
				if (bus.getAsJsonObject().get("busid").getAsString().equals("B0303")) lng[i] = bus.getAsJsonObject().get("lng").getAsDouble();
			}
		}
		// Both longitudes lie inside the bounds and the second is larger, so the bus is drawn
		// moving east along the line between refreshes.
		assertTrue(117.0256 < lng[0] && lng[0] < lng[1] && lng[1] < 117.0386);

		// The current dialog is kept so the alert can be recognised as a newer dialog.
		Dialog menu = ShadowDialog.getLatestDialog();
		pageSays("settrackbus", "{\"busid\":\"B0303\"}");
		later(10000);
		waitFor("the alert", () -> ShadowDialog.getLatestDialog() != menu);
		String said = alertMessage();
		assertTrue(said, said.matches("目的: 历山路\n距离目的地还有1 站\n距离目的地还有\\d+ 米\n"));
		// The alert's distance is smaller than the one first listed, since the bus has moved
		// closer.
		assertTrue(Integer.parseInt(said.replaceAll("(?s).*还有(\\d+) 米.*", "$1")) < metres);
		// The first log under that tag ends with the alert text, so the same message went to the
		// speech player.
		assertTrue(ShadowLog.getLogsForTag("SynthesizerPlayer").get(0).msg.endsWith(said));
		assertArrayEquals(new long[] { 800, 50, 400, 30 }, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
		// Confirming the alert offers a switch to a get-off alert; declining it ends the watch.
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("是否需要转为下车提醒? ", alertMessage());
		pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(line.getString(R.string.bus_watch_end), alertMessage());
		assertFalse(WBBusWatchManager.instance(app).isWatching());
		List<String> sent = sentToPage();
		// The last message to the page clears the buses from the map.
		assertEquals("{\"key\":\"clearbuses\",\"value\":{}}", sent.get(sent.size() - 1));
	}
}
