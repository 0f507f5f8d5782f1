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

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

public class StartTest extends AppTestCase {
	/** The start (README): the phone is in 济南 and opens the app; prints the screen, saves target/start.png. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void start() throws Exception {
		locate(JINAN_LNG, JINAN_LAT);
		WBMainAct main = startMain();
		View screen = main.getWindow().getDecorView();
		StringBuilder shown = new StringBuilder();
		texts(screen, shown);
		System.out.println("Screen: " + shown);
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			StringBuilder dialog = new StringBuilder();
			texts(d.getWindow().getDecorView(), dialog);
			System.out.println("Dialog: " + dialog);
		}
		Bitmap b = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(b));
		try (FileOutputStream o = new FileOutputStream("target/start.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		System.out.println("Picture: target/start.png (" + b.getWidth() + "x" + b.getHeight() + ")");
		assertTrue(shown.indexOf("个人中心") >= 0);
	}

	private static void texts(View v, StringBuilder out) {
		if (!v.isShown()) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(" | ").append(((TextView) v).getText());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
		}
	}

	@Test
	public void firstRunAsksForACity() {
		WBMainAct main = startMain();
		assertEquals("首次使用,请先设置城市", alertMessage());
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		next(main, WBCitySwitchAct.class);
	}
}
