/*
 * Tests the public bicycle screen against the stub server in the chosen region. It covers search
 * by name, stations near the device's fix or a map point, and live counts refreshed by button, by
 * pull and by the map's station detail. It also covers the detail screen with its phone line and
 * favourites, grouped by tag, kept on the central server. Rows are read only from list items that
 * have a caption. Before comparing a row's text with an earlier one, the tests let the wall clock
 * pass a second so the update stamp can differ.
 */
package com.bellano.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.bellano.library.activity.WBMainAct;
import com.bellano.library.activity.bicycle.WBBicycleAct;
import com.bellano.library.activity.bicycle.WBBicycleStationDetailAct;
import com.bellano.library.model.user.MoUserInfo;
import com.bellano.library.utility.WBLocationManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

public class BicycleTest extends AppTestCase {
	/** From the main screen, in 济南. */
	private WBBicycleAct openBikes() {
		// The region and its server address are fetched before the main screen starts, so the bike
		// screen opens in that region.
		chooseJinan();
		WBMainAct main = startMain();
		click(main, R.id.navi_item_bike);
		return next(main, WBBicycleAct.class);
	}

	private void search(WBBicycleAct bikes, String name) {
		// Typing into the search row's edit and pressing its button; an empty name gives a prompt
		// toast.
		type(bikes, R.id.station_search_edit, R.id.base_edit, name);
		click(bikes.findViewById(R.id.base_btn));
	}

	private ListView list(WBBicycleAct bikes) {
		return (ListView) bikes.findViewById(android.R.id.list);
	}

	/** The rows shown: "name|可借: n, 可还: m|更新于..." */
	private List<String> rows(WBBicycleAct bikes) {
		// Only children with a caption view count, so rows of other layouts in the list are
		// skipped.
		ListView l = list(bikes);
		shadowOf(l).populateItems();
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < l.getChildCount(); i++) {
			View v = l.getChildAt(i);
			if (v.findViewById(R.id.list_item_caption) != null) {
				r.add(((TextView) v.findViewById(R.id.list_item_caption)).getText() + "|"
						+ ((TextView) v.findViewById(R.id.list_item_bike_status)).getText() + "|"
						+ ((TextView) v.findViewById(R.id.list_item_update_time)).getText());
			}
		}
		return r;
	}

	private String names(WBBicycleAct bikes) {
		StringBuilder s = new StringBuilder();
		// Keeps the text before the first '|', e.g. rows 泉城广场东|… and 趵突泉南门|… give "泉城广场东 趵突泉南门".
		for (String r : rows(bikes)) s.append(r.substring(0, r.indexOf('|'))).append(' ');
		return s.toString().trim();
	}

	private void showMap(WBBicycleAct bikes) {
		// The title's right button shows the map, and pageLoads then lets the app send its markers
		// and settings to the page.
		click(bikes, R.id.base_title_right_btn);
		pageLoads();
	}

	@Test
	public void findStationsByName() {
		WBBicycleAct bikes = openBikes();
		search(bikes, "");
		assertEquals("请输入查找站点名称", toast());
		search(bikes, "泉");
		waitFor("the stations", () -> names(bikes).equals("泉城广场东 趵突泉南门"));
		// The regex checks the counts as digits and a stamp that starts with two-digit pairs.
		assertTrue(rows(bikes).get(0), rows(bikes).get(0).matches("泉城广场东\\|可借: \\d+, 可还: \\d+\\|更新于\\d\\d-\\d\\d .*"));
		showMap(bikes);
		assertEquals("{\"key\":\"enabletouch\",\"value\":true}", lastSent("enabletouch"));
		assertTrue(lastSent("setspotmarker"), lastSent("setspotmarker").contains("{\"id\":\"1002\",\"name\":\"趵突泉南门\",\"lng\":117.0165,\"lat\":36.6602}"));
		assertNotNull(lastSent("tarlocationview"));
	}

	@Test
	public void stationsNearMeAndNearAPoint() {
		WBBicycleAct bikes = openBikes();
		clickText(bikes, "搜附近");
		assertEquals(app.getString(R.string.location_fail), toast());
		// 1.2 km from 泉城广场东 as a GPS fix, beside it as a map point
		locate(117.0154, 36.659);
		// Waits until WBLocationManager.getBaiduLocation no longer returns the same object as
		// getCurLocation.
		waitFor("the fix in map coordinates", () -> WBLocationManager.getBaiduLocation() != WBLocationManager.getCurLocation());
		clickText(bikes, "搜附近");
		waitFor("stations near me", () -> names(bikes).equals("泉城广场东"));
		showMap(bikes);
		clickText(bikes, "搜附近");
		// The map shows the raw fix, sent with accuracy 0.
		assertEquals("{\"key\":\"curlocation\",\"value\":{\"lng\":117.0154,\"lat\":36.659,\"accuracy\":0}}", lastSent("curlocation"));
		// the page answers with the fix turned into a map point by the coordinate service
		Location mine = WBLocationManager.getBaiduLocation();
		// The point is echoed back from the app's own converted location, so the app searches near
		// the fix.
		pageSays("setmylocation", "{\"lng\":" + mine.getLongitude() + ",\"lat\":" + mine.getLatitude() + "}");
		waitFor("stations near me on the map", () -> names(bikes).equals("泉城广场东"));
		pageSays("settarlocation", "{\"lng\":117.028,\"lat\":36.675}");
		waitFor("stations near the point", () -> names(bikes).equals("大明湖南门"));
		assertTrue(lastSent("setspotmarker"), lastSent("setspotmarker").contains("大明湖南门"));
	}

	/** The user pulls the list down and lets go. */
	private void pull(WBBicycleAct bikes) {
		// The list's grandparent takes the pull. The finger goes down at y 10, moves to 60, 70 and
		// 600, and lifts at 600: a long downward drag, all stamped at one time.
		View ptr = (View) list(bikes).getParent().getParent();
		long t = SystemClock.uptimeMillis();
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 60 }, { MotionEvent.ACTION_MOVE, 70 }, { MotionEvent.ACTION_MOVE, 600 }, { MotionEvent.ACTION_UP, 600 } }) {
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 50, e[1], 0));
		}
		idle();
	}

	@Test
	public void refreshLiveCounts() {
		WBBicycleAct bikes = openBikes();
		clickText(bikes, "刷新");
		assertEquals("没有任何公共自行车站点!", toast());
		search(bikes, "泉");
		waitFor("the stations", () -> names(bikes).equals("泉城广场东 趵突泉南门"));
		String before = rows(bikes).toString();
		nextSecond();
		clickText(bikes, "刷新");
		waitFor("the new counts", () -> !rows(bikes).toString().equals(before));
		String pulled = rows(bikes).toString();
		nextSecond();
		pull(bikes);
		waitFor("the counts after the pull", () -> !rows(bikes).toString().equals(pulled));
		showMap(bikes);
		pageSays("showspotdetail", "{\"id\":\"1001\"}");
		waitFor("the station's counts", () -> toast().startsWith("站名：泉城广场东\n可借："));
		assertTrue(toast(), toast().endsWith("\n联系方式：0531-86061001"));
		// taken off the server meanwhile: its live query finds no station, and the listed counts show
		List<Object> stations = null;
		// The data is reached through the server's fields: the city with regionCode 370100 is
		// found, and its first bike station is removed. The finally block puts it back, because
		// the server is shared by every later test.
		for (Object city : (List<?>) ReflectionHelpers.getField(ReflectionHelpers.getField(server, "data"), "cities")) {
			if ((int) ReflectionHelpers.getField(city, "regionCode") == 370100) stations = ReflectionHelpers.getField(city, "bikeStations");
		}
		Object gone = stations.remove(0);
		try {
			// Resetting the toasts keeps the earlier detail toast from satisfying the wait.
			ShadowToast.reset();
			pageSays("showspotdetail", "{\"id\":\"1001\"}");
			waitFor("the listed counts", () -> toast() != null && toast().startsWith("站名：泉城广场东\n可借："));
		} finally {
			stations.add(0, gone);
		}
	}

	private WBBicycleStationDetailAct detail(WBBicycleAct bikes, String name) {
		search(bikes, name);
		waitFor("the station", () -> names(bikes).equals(name));
		// Position 1, not 0: the test expects the only station found to sit after one row at the
		// top of the list.
		clickItem(list(bikes), 1);
		return next(bikes, WBBicycleStationDetailAct.class);
	}

	@Test
	public void stationDetailAndPhone() {
		WBBicycleAct bikes = openBikes();
		WBBicycleStationDetailAct d = detail(bikes, "趵突泉南门");
		assertEquals("1002 趵突泉南门 趵突泉南路趵突泉南门西侧 06:00-22:00 无", text(d, R.id.stationId) + " " + text(d, R.id.stationName) + " "
				+ text(d, R.id.stationAddress) + " " + text(d, R.id.stationService) + " " + text(d, R.id.stationPhone));
		// This station's phone is 无, so the phone line starts no screen.
		click(d, R.id.stationPhoneLine);
		assertNull(shadowOf(d).getNextStartedActivity());
		String counts = text(d, R.id.stationInfo);
		assertTrue(counts, counts.matches("可借:\\d+辆，可还:\\d+辆"));
		String stamp = text(d, R.id.stationUpdate);
		nextSecond();
		// The update button fetches live counts, whose stamp differs now that a second has passed.
		click(d, R.id.station_update_btn);
		waitFor("the live counts", () -> !text(d, R.id.stationUpdate).equals(stamp));
		// Back to the list, leaving this detail screen as it was; the next detail opens over the
		// list.
		back(bikes);
		WBBicycleStationDetailAct withPhone = detail(bikes, "泉城广场东");
		click(withPhone, R.id.stationPhoneLine);
		Intent dial = shadowOf(withPhone).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0531-86061001", dial.getData().toString());
	}

	/** The group typed into the favourite dialog, and confirmed. */
	private void tag(String tag) {
		((AutoCompleteTextView) alert().findViewById(R.id.favorite_tag_edit)).setText(tag);
		// The group is read from the dialog's tag edit; a blank one only gets a prompt toast.
		click(alert().findViewById(R.id.btn_confirm));
	}

	/** The user's bike favourites on the central server. */
	private String serverFavs(MoUserInfo user) throws Exception {
		return ask("GET", "http://www.server.example/server-ue/rest/bikeFavorites/370100/" + user.getId(), null).toString();
	}

	@Test
	public void addAndRemoveAFavourite() throws Exception {
		MoUserInfo user = logIn();
		WBBicycleAct bikes = openBikes();
		WBBicycleStationDetailAct d = detail(bikes, "泉城广场东");
		assertEquals("收藏", text(d, R.id.station_favor_btn));
		click(d, R.id.station_favor_btn);
		tag(" ");
		assertEquals("请输入收藏组别", toast());
		tag("上班路");
		waitFor("the favourite", () -> text(d, R.id.station_favor_btn).equals("取消收藏"));
		assertEquals("站点收藏成功！", toast());
		// The server's list must now hold the tag, which shows the favourite was stored centrally
		// and not only on the phone.
		assertTrue(serverFavs(user), serverFavs(user).contains("\"favoriteTag\":\"上班路\""));
		click(d, R.id.station_favor_btn);
		// The message ends with a space after the question mark, and must match exactly.
		assertEquals("您确定要从收藏组-上班路中删除该自行车站点? ", alertMessage());
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitFor("the favourite removed", () -> text(d, R.id.station_favor_btn).equals("收藏"));
		assertEquals("删除收藏成功！", toast());
		assertFalse(serverFavs(user), serverFavs(user).contains("上班路"));
	}

	@Test
	public void myFavouritesByGroup() throws Exception {
		logIn();
		WBBicycleAct bikes = openBikes();
		clickText(bikes, "收藏");
		assertEquals("尚未收藏！", toast());
		// Two stations share 周末游, so that group lists both of them.
		for (String[] f : new String[][] { { "泉城广场东", "上班路" }, { "大明湖南门", "周末游" }, { "千佛山北门", "周末游" } }) {
			WBBicycleStationDetailAct d = detail(bikes, f[0]);
			click(d, R.id.station_favor_btn);
			tag(f[1]);
			waitFor("the favourite", () -> text(d, R.id.station_favor_btn).equals("取消收藏"));
			back(bikes);
		}
		clickText(bikes, "收藏");
		// Item 1 of the group list must be 周末游, whose two stations then fill the list.
		clickItem(alert().getListView(), 1);
		waitFor("the group's stations", () -> names(bikes).equals("大明湖南门 千佛山北门"));
		// The group's stations show 未知 until their live counts arrive.
		waitFor("their live counts", () -> !rows(bikes).toString().contains("未知"));
	}
}
