/*
 * Tests the bus information screen's three entries: announcements, complaints and proposals. Each
 * is reached through info, which opens the bus screen's third tab once and then clicks an entry.
 * The lists sit inside pull-to-refresh views, so expected counts add two for the header and footer
 * rows, and data rows start at index 1. Complaints and proposals depend on who is logged in.
 * Logged out, the complaints tab shows no list and the proposals tab offers no button for a new
 * one.
 */
package com.bellano.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TabHost;

import com.bellano.library.activity.WBMainAct;
import com.bellano.library.activity.bus.WBBusInfoAct;
import com.bellano.library.activity.bus.WBBusInformDetailAct;
import com.bellano.library.activity.bus.WBBusMainAct;
import com.bellano.library.activity.bus.WBBusProposalEditAct;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;

/** Bus information: announcements, my proposals and complaints, a new proposal. */
public class BusInfoTest extends AppTestCase {
	/**
	 * Null until info first runs; afterwards later calls reuse this bus screen instead of starting
	 * the main screen again.
	 */
	private WBBusMainAct bus;

	/** The bus screen's information tab, from the main screen, and the entry on it. */
	private WBBusInfoAct info(int entry) {
		// Once bus is set, only the entry is clicked, so tests call back(bus) before opening
		// another entry.
		if (bus == null) {
			chooseJinan();
			WBMainAct main = startMain();
			click(main, R.id.navi_item_bus);
			bus = next(main, WBBusMainAct.class);
			click(((TabHost) bus.findViewById(R.id.base_tabhost)).getTabWidget().getChildTabViewAt(2));
		}
		click(bus, entry);
		return next(bus, WBBusInfoAct.class);
	}

	/** The list on the shown tab; the pull-to-refresh header and footer are its first and last rows. */
	private static ListView list(WBBusInfoAct info) {
		// The current tab view is the pull-to-refresh wrapper; getRefreshableView returns the
		// inner ListView, whose adapter also counts the header and footer.
		return ((PullToRefreshListView) ((TabHost) info.findViewById(R.id.base_tabhost)).getCurrentView()).getRefreshableView();
	}

	@Test
	public void readTheAnnouncements() {
		WBBusInfoAct info = info(R.id.bus_navi_announce);
		assertFalse(info.findViewById(R.id.base_title_right_btn).isShown());
		ListView list = list(info);
		// 3 + 2 means three announcements plus the header and footer rows.
		waitFor("the announcements", () -> list.getAdapter().getCount() == 3 + 2);
		assertEquals("K51路夏季运营时间调整", row(list, 1, R.id.base_list_item_caption));
		assertEquals("济南公交第二分公司 2025-04-28 10:30:00", row(list, 1, R.id.base_list_item_tag));
		// Row 0 is the header, so clicking it starts no activity.
		clickItem(list, 0);
		assertNull(shadowOf(info).peekNextStartedActivity());
		// Row 2 is the second announcement, since row 1 holds the first.
		clickItem(list, 2);
		Activity detail = next(info, WBBusInformDetailAct.class);
		assertEquals("关于3路公交线路临时绕行的通告", text(detail, R.id.bus_inform_title));
		assertEquals("济南公交第一分公司", text(detail, R.id.bus_inform_owner));
		assertTrue(text(detail, R.id.bus_inform_content).startsWith("因经一路道路施工"));
		assertEquals("09时00分00秒  2025年03月18日", text(detail, R.id.bus_inform_time));
		// logged out, the proposals offer no new proposal either
		click(((TabHost) info.findViewById(R.id.base_tabhost)).getTabWidget().getChildTabViewAt(1));
		assertEquals("建议", text(info, R.id.base_title_text));
		assertFalse(info.findViewById(R.id.base_title_right_btn).isShown());
	}

	@Test
	public void readMyComplaints() throws Exception {
		WBBusInfoAct info = info(R.id.bus_navi_complain);
		// Logged out, the complaints tab shows a view other than the pull-to-refresh list.
		assertFalse(((TabHost) info.findViewById(R.id.base_tabhost)).getCurrentView() instanceof PullToRefreshListView);
		logIn("jinan01", "123456");
		// Returning to the bus screen lets info click the entry again, this time with the login in
		// place.
		back(bus);
		info = info(R.id.bus_navi_complain);
		ListView list = list(info);
		// Two complaints plus the header and footer rows.
		waitFor("the complaints", () -> list.getAdapter().getCount() == 2 + 2);
		assertEquals("3路公交车未进站停靠", row(list, 1, R.id.base_list_item_caption));
		clickItem(list, 2);
		Activity detail = next(info, WBBusInformDetailAct.class);
		assertEquals("K51路车内空调未开启", text(detail, R.id.bus_inform_title));
		assertEquals("jinan01", text(detail, R.id.bus_inform_owner));
	}

	@Test
	public void submitAProposal() throws Exception {
		String me = logIn().getUserName();
		WBBusInfoAct info = info(R.id.bus_navi_proposal);
		ListView list = list(info);
		assertTrue(info.findViewById(R.id.base_title_right_btn).isShown());
		click(info, R.id.base_title_right_btn);
		WBBusProposalEditAct edit = next(info, WBBusProposalEditAct.class);
		// Content without a title is refused with a toast before anything is sent.
		type(edit, R.id.bus_proposal_content, R.id.bus_proposal_content, "早高峰车太挤");
		click(edit, R.id.base_title_right_btn);
		assertEquals("请输入建议标题", toast());
		type(edit, R.id.bus_proposal_title, R.id.bus_proposal_title, "3路增加班次");
		click(edit, R.id.base_title_right_btn);
		waitFor("the proposal sent", edit::isFinishing);
		returnResult(info, edit);
		assertEquals("添加建议成功", toast());
		// The new proposal shows at row 1 as soon as the result is delivered, before any reload of
		// the list.
		assertEquals("3路增加班次", row(list, 1, R.id.base_list_item_caption));
		assertTrue(row(list, 1, R.id.base_list_item_tag).startsWith(me + " "));
		// the server keeps it among my proposals
		back(bus);
		ListView again = list(info(R.id.bus_navi_proposal));
		// 1 + 2 after reopening means the server returns exactly this one proposal for the user,
		// plus the header and footer rows.
		waitFor("my proposals", () -> again.getAdapter().getCount() == 1 + 2);
		assertEquals("3路增加班次", row(again, 1, R.id.base_list_item_caption));
	}
}
