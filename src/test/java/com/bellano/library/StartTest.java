package com.bellano.library;

import static org.junit.Assert.*;

import android.content.DialogInterface;

import com.bellano.library.activity.WBCitySwitchAct;
import com.bellano.library.activity.WBMainAct;

import org.junit.Test;

public class StartTest extends AppTestCase {
	@Test
	public void firstRunAsksForACity() {
		WBMainAct main = startMain();
		assertEquals("首次使用,请先设置城市", alertMessage());
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		next(main, WBCitySwitchAct.class);
	}
}
