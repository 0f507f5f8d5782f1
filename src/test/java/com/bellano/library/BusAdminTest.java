/*
 * Drives the bus administrator's path from end to end. The test logs in, then restarts so that the
 * stored login takes effect. It then picks a company and a fleet on the line search and opens the
 * single line found. Finally it checks what the info screen sends to its map page and what the
 * list, statistics and map tabs show. Each step depends on the one before: the fleet spinner has
 * entries only after a company is chosen, and the info screen exists only once the list item has
 * started it.
 */
package com.bellano.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.bellano.library.activity.WBMainAct;
import com.bellano.library.activity.bus.WBBusAdminInfoAct;
import com.bellano.library.activity.bus.WBBusAdminLineSearchAct;

import org.junit.Test;

/** The bus administrator (the seeded "busadmin"): the buses of a whole line. */
public class BusAdminTest extends AppTestCase {
	/** The lines of a fleet, then all buses of one on the map, listed, counted and one in detail; a stray character is dropped. */
	@Test
	public void monitorALine() throws Exception {
		chooseJinan();
		logIn("busadmin", "123456");
		restart(); // the next start: the stored login of "busadmin" makes the administrator
		WBMainAct main = startMain();
		click(main, R.id.navi_item_bus);
		WBBusAdminLineSearchAct search = next(main, WBBusAdminLineSearchAct.class);
		EditText keyword = (EditText) search.findViewById(R.id.base_edit);
		// The field reads back empty after "!" is set, so its input handling drops that character
		// before the text is stored.
		keyword.setText("!");
		assertEquals("", keyword.getText().toString());
		Spinner companies = (Spinner) search.findViewById(R.id.bus_company_sp);
		// The company spinner fills asynchronously, so three entries must be present before one is
		// picked by its label; getPosition only finds a label that the adapter already holds.
		waitFor("the companies", () -> companies.getAdapter().getCount() == 3);
		companies.setSelection(((ArrayAdapter<String>) companies.getAdapter()).getPosition("济南公交第一分公司"));
		// idle lets the selection listener run, so the fleet spinner is refilled for the chosen
		// company before its count is read.
		idle();
		Spinner fleets = (Spinner) search.findViewById(R.id.bus_fleet_sp);
		assertEquals(3, fleets.getAdapter().getCount());
		fleets.setSelection(((ArrayAdapter<String>) fleets.getAdapter()).getPosition("一车队"));
		click(search, R.id.base_title_right_btn);
		ListView lines = (ListView) search.findViewById(R.id.base_list_body);
		waitFor("the fleet's lines", () -> lines.getAdapter().getCount() == 1);
		clickItem(lines, 0);
		// The list item starts the info screen asynchronously, so the test waits for a started
		// activity before next takes it.
		waitFor("the line", () -> shadowOf(search).peekNextStartedActivity() != null);
		WBBusAdminInfoAct info = next(search, WBBusAdminInfoAct.class);
		assertEquals("3", text(info, R.id.base_title_text));
		pageLoads();
		assertTrue(lastSent("showbusline").contains("\"ismanage\":true"));
		waitFor("the buses on the map", () -> lastSent("buslocation") != null);
		// Splitting on the marker gives one more piece than there are matches, so five pieces mean
		// four buses flagged as managed.
		assertEquals(4, lastSent("buslocation").split("\"manage\":true").length - 1);

		TabHost tabs = (TabHost) info.findViewById(R.id.base_tabhost);
		clickText(info, "列表");
		ListView buses = (ListView) tabs.getCurrentView();
		assertEquals(4, buses.getAdapter().getCount());
		// populateItems lays out the rows so that getChildAt returns views; before that, child 0
		// is null.
		shadowOf(buses).populateItems();
		assertEquals("B0304", ((TextView) buses.getChildAt(0).findViewById(R.id.tv_bus_id)).getText().toString());
		assertEquals("当前站 : 文化东路", ((TextView) buses.getChildAt(0).findViewById(R.id.tv_current_station)).getText().toString());
		clickText(info, "统计");
		ListView stats = (ListView) tabs.getCurrentView();
		shadowOf(stats).populateItems();
		assertEquals("4辆", ((TextView) stats.getChildAt(0).findViewById(R.id.tv_car_num)).getText().toString());
		assertEquals("4辆", ((TextView) stats.getChildAt(0).findViewById(R.id.tv_run_car_num)).getText().toString());
		clickText(info, "地图");
		pageSays("showbusdetail", "{\"busid\":\"B0303\"}");
		String detail = ((TextView) ((ViewGroup) popup()).getChildAt(0)).getText().toString();
		assertTrue(detail, detail.startsWith("ID: B0303\n车牌号: "));
		assertTrue(detail, detail.contains("\n当前站: 泉城广场\n"));
	}
}
