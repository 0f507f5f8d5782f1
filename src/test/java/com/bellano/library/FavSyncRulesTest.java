/*
 * Checks how the personal centre's sync button brings WBApp.mBusFavs in line with the favourites
 * the server holds for the logged-in user. twoFavourites seeds the server through saveBusFav,
 * opens the personal centre and syncs once. Later steps change the server side with ask and sync
 * again. sync clicks the button and waits for its dialog to close, the only end signal the tests
 * use.
 */
package com.bellano.library;

import static org.junit.Assert.*;

import android.app.Dialog;

import com.bellano.library.activity.WBUserHomeAct;
import com.bellano.library.model.user.MoBusUserCfg;
import com.bellano.library.model.user.MoRegion;
import com.bellano.library.model.user.MoUserInfo;
import com.bellano.library.utility.WBRegionManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

/** The favourites sync (BusCfgDao.updateBusFavs, WBBusFavHandler): local favourites follow the server's list. */
public class FavSyncRulesTest extends AppTestCase {
	/**
	 * Set by twoFavourites, which every test calls first.
	 */
	private MoUserInfo user;
	private WBUserHomeAct home;

	/** Someone logged in on the personal centre, with line 3 saved twice (S01–S05, S02–S06) on another phone and synced here. */
	private void twoFavourites() throws Exception {
		chooseJinan();
		user = logIn();
		saveBusFav(user.getId(), "S01", "S05", "");
		saveBusFav(user.getId(), "S02", "S06", "");
		home = home(startMain());
		sync();
		assertEquals(2, WBApp.mBusFavs.size());
	}

	/** 同步收藏, until its dialog closes. */
	private void sync() {
		click(home, R.id.sync_fav_btn);
		// Taken straight after the click so that the wait tracks the dialog the sync opened.
		Dialog d = ShadowDialog.getLatestDialog();
		waitFor("the sync's end", () -> !d.isShowing());
	}

	private MoBusUserCfg fav(String id) {
		// Finds a favourite by server id in the app's list; returns null when the sync has removed
		// it.
		return WBApp.mBusFavs.stream().filter(f -> f.getId().equals(id)).findFirst().orElse(null);
	}

	@Test
	public void localFavouritesFollowTheServer() throws Exception {
		twoFavourites();
		// The ids are read from the synced list because the server assigned them.
		String kept = WBApp.mBusFavs.get(0).getId(), gone = WBApp.mBusFavs.get(1).getId();
		// the other phone deletes one and, a second later (the server stamps the change), moves the other's up station
		ask("DELETE", busFavs() + gone, null);
		nextSecond();
		// Passing the kept id makes this save an update of that favourite, not a third one, which
		// is why one favourite is expected after the sync.
		saveBusFav(user.getId(), "S04", "S05", ",\"id\":\"" + kept + "\"");
		sync();
		assertEquals(1, WBApp.mBusFavs.size());
		assertEquals("S04", fav(kept).getOnStationId());
		assertEquals(2, fav(kept).getOnStationInx());
		// an empty list from the server deletes nothing here
		ask("DELETE", busFavs() + kept, null);
		sync();
		assertNotNull(fav(kept));
	}

	/** The sync ends (its dialog closes) when the region's server can't be reached, and the favourites stay. */
	@Test
	public void syncEndsOnServerError() throws Exception {
		twoFavourites();
		MoRegion region = WBRegionManager.instance(app).getCurrentRegion();
		// Port 0 gets a free port, and closing the socket at the end of the block leaves nothing
		// listening there, so connections to the address are refused.
		try (ServerSocket s = new ServerSocket(0)) {
			region.setServerAddress("127.0.0.1:" + s.getLocalPort());
		}
		sync();
		assertEquals(2, WBApp.mBusFavs.size());
	}
}
