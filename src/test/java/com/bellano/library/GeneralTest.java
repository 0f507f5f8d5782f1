/*
 * Walks the main screen's menu entries for help, about and feedback, checking the screens they
 * open and what the feedback dialog sends. The feedback checks read the log tag that the sent text
 * is written under.
 */
package com.bellano.library;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;

import com.bellano.library.activity.WBAboutUsAct;
import com.bellano.library.activity.WBHelpAct;
import com.bellano.library.activity.WBMainAct;
import com.bellano.library.view.WBMapView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class GeneralTest extends AppTestCase {
	/** Help, then about with the version of the installed package. */
	@Test
	public void helpAndAbout() throws Exception {
		chooseJinan();
		WBMainAct main = startMain();
		clickText(main, "使用帮助");
		WBHelpAct help = next(main, WBHelpAct.class);
		assertEquals("使用帮助", text(help, R.id.base_title_text));
		assertNotNull(withText(help.getWindow().getDecorView(), app.getString(R.string.text_help)));
		click(help, R.id.base_title_back_btn);
		assertTrue(help.isFinishing());
		// Returning to the main screen is what gives the map back to it, which the next assertion
		// checks.
		back(main);
		// the map that the main screen gave up on leaving is behind its buttons again
		assertSame(main.findViewById(R.id.base_body_ly), WBMapView.instance(app).getParent());
		clickText(main, "关于我们");
		WBAboutUsAct about = next(main, WBAboutUsAct.class);
		assertEquals("版本 1.0（1 Release）", text(about, R.id.version));
	}

	/** Feedback through the feedback stand-in; a cancelled message is not sent. */
	@Test
	public void feedback() throws Exception {
		chooseJinan();
		WBMainAct main = startMain();
		clickText(main, "用户反馈");
		feedbackText().setText("3路");
		// Cancelling the dialog must leave nothing logged under the feedback tag.
		pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(ShadowLog.getLogsForTag("UMFeedback").isEmpty());
		clickText(main, "用户反馈");
		feedbackText().setText("3路早上能否加车？");
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		// The positive button logs the typed text as the first entry under the tag, which is how
		// the test sees that it was sent.
		assertEquals("3路早上能否加车？", ShadowLog.getLogsForTag("UMFeedback").get(0).msg);
	}

	private EditText feedbackText() {
		// The text field is expected as the first child of the dialog's custom view; a change to
		// that layout breaks this cast.
		return (EditText) ((ViewGroup) alert().findViewById(android.R.id.custom)).getChildAt(0);
	}
}
