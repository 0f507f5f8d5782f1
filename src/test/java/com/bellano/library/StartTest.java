/*
 * Covers the app's start in three cases. The first is a launch with a located phone, which prints
 * the visible texts and any dialog and saves a picture of the screen. The second is the city
 * question on a first start, and the third is a restart that restores the login, the favourites
 * and the region's server. The start test draws with Robolectric's native graphics so the saved
 * bitmap holds real pixels. texts walks the view tree depth first to collect visible text. The
 * restart test stores an out-of-date region, calls restart and waits for the app to fill it in
 * again.
 */
package com.bellano.library;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bellano.library.activity.WBCitySwitchAct;
import com.bellano.library.activity.WBMainAct;
import com.bellano.library.dao.WBDatabaseHelper;
import com.bellano.library.model.user.MoRegion;
import com.bellano.library.model.user.MoUserInfo;
import com.bellano.library.utility.WBRegionManager;
import com.bellano.library.utility.WBUtils;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

public class StartTest extends AppTestCase {
	/** The start (README): the phone is in 济南 and opens the app; prints the screen, saves target/start.png. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void start() throws Exception {
		// Only a location is set, no city, so a dialog may be showing; it is printed below if so.
		locate(JINAN_LNG, JINAN_LAT);
		WBMainAct main = startMain();
		View screen = main.getWindow().getDecorView();
		StringBuilder shown = new StringBuilder();
		texts(screen, shown);
		System.out.println("Screen: " + shown);
		// getLatestDialog may return null or a dialog already dismissed, hence both checks.
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			StringBuilder dialog = new StringBuilder();
			texts(d.getWindow().getDecorView(), dialog);
			System.out.println("Dialog: " + dialog);
		}
		// The bitmap takes the decor view's laid-out size; a zero width or height would make
		// createBitmap throw.
		Bitmap b = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(b));
		// The target directory must already exist relative to the working directory, or opening
		// the stream fails.
		try (FileOutputStream o = new FileOutputStream("target/start.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		System.out.println("Picture: target/start.png (" + b.getWidth() + "x" + b.getHeight() + ")");
		// The only assertion is that the personal centre entry is among the collected texts.
		assertTrue(shown.indexOf("个人中心") >= 0);
	}

	private static void texts(View v, StringBuilder out) {
		// isShown is false when the view or any ancestor is hidden, so whole hidden branches are
		// skipped.
		if (!v.isShown()) return;
		// Each non-empty text is prefixed with " | ", so the output starts with that separator.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(" | ").append(((TextView) v).getText());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
		}
	}

	/** The first start asks for a city; the back key doesn't put the question away. */
	@Test
	public void firstRunAsksForACity() {
		WBMainAct main = startMain();
		assertEquals("首次使用,请先设置城市", alertMessage());
		// The alert must ignore back and stay showing until a button is pressed.
		alert().onBackPressed();
		assertTrue(alert().isShowing());
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		next(main, WBCitySwitchAct.class);
	}

	/** The next start restores the stored login and its favourites, and fetches the region's server address again. */
	@Test
	public void nextStartRestoresLoginAndServer() throws Exception {
		chooseJinan();
		MoUserInfo user = logIn();
		saveBusFav(user.getId(), "S01", "S05", "");
		click(home(startMain()), R.id.sync_fav_btn);
		waitFor("the synced favourite", () -> WBApp.mBusFavs.size() == 1);
		// the region's server has moved: the stored address is out of date
		RuntimeExceptionDao<MoRegion, Integer> regions = WBDatabaseHelper.instance(app).getRuntimeExceptionDao(MoRegion.class);
		// Clearing the stored address and writing it back gives the next start an out-of-date
		// region to repair.
		MoRegion stored = regions.queryForAll().get(0);
		stored.setServerAddress(null);
		regions.update(stored);

		// Everything after restart is checked against what the new start loads from storage and
		// the server.
		restart();
		assertEquals(user.getUserName(), WBUtils.instance(app).getUserManager().getLoginUserData().getUserName());
		waitFor("the favourites loaded", () -> WBApp.mBusFavs.size() == 1);
		// The favourite comes back with line id L003, which the test data gives the stations it
		// was saved with.
		assertEquals("L003", WBApp.mBusFavs.get(0).getBusLineId());
		waitFor("the server address", () -> WBRegionManager.instance(app).getCurrentRegion().getServerAddress() != null);
		// The fetched address must also be written back to the database, not only held by
		// WBRegionManager.
		assertEquals("127.0.0.1:" + server.port(), WBDatabaseHelper.instance(app).getRuntimeExceptionDao(MoRegion.class).queryForAll().get(0).getServerAddress());
	}
}
