/*
 * Alert dialog from the wb_alert layout with a confirm and a cancel button. setButton stores each
 * button's text and listener by number, and setTimerButtonType chooses the button that counts
 * down. onStart starts a one-second tick on the main looper and onStop removes it. Each tick
 * lowers mLeft and relabels the button as its text plus "(n)". Every press, whether by touch or by
 * the timer, goes through press, which dismisses the dialog before calling that button's listener.
 */
package com.bellano.library.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bellano.library.R;

/**
 * Message dialog with a confirm and a cancel button, one of which can count down while the dialog
 * is shown and press itself at zero. Buttons are numbered 1 (positive) and 2 (negative); either
 * press dismisses the dialog.
 */
public class TimerDialog extends Dialog implements View.OnClickListener {
	private TextView mMessage;
	/**
	 * Each array here is indexed by button number minus one: slot 0 is confirm or positive, slot 1
	 * is cancel or negative.
	 */
	private Button[] mButtons = new Button[2];
	/**
	 * The plain label is kept so that showCount can rebuild "text(n)" each second without the
	 * counts piling up.
	 */
	private String[] mTexts = new String[2];
	private DialogInterface.OnClickListener[] mListeners = new DialogInterface.OnClickListener[2];

	/**
	 * 0, the default, means no timer, because onStart starts one only for a positive number.
	 */
	private int mTimerButton;
	private int mSeconds;
	private boolean mAutoClick;
	private int mLeft;
	/**
	 * Tied to the main looper so the tick always updates the views on the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * With 3 seconds the label shows (3) at start, then (2), (1) and (0) a second apart; at (0) it
	 * presses the button if autoClick is set and otherwise stays showing (0).
	 */
	private Runnable mTick = new Runnable() {
		@Override
		public void run() {
			mLeft--;
			showCount();
			if (mLeft > 0)
				mHandler.postDelayed(this, 1000);
			else if (mAutoClick)
				press(mTimerButton);
		}
	};

	public TimerDialog(Context context) {
		super(context);
		setContentView(R.layout.wb_alert);
		mMessage = (TextView) findViewById(R.id.message_tv);
		mButtons[0] = (Button) findViewById(R.id.confirm_btn);
		mButtons[1] = (Button) findViewById(R.id.cancel_btn);
		mButtons[0].setOnClickListener(this);
		mButtons[1].setOnClickListener(this);
	}

	public void setMessage(CharSequence message) {
		mMessage.setText(message);
	}

	public void setPositiveButton(String text, DialogInterface.OnClickListener l) {
		setButton(1, text, l);
	}

	public void setNegativeButton(String text, DialogInterface.OnClickListener l) {
		setButton(2, text, l);
	}

	private void setButton(int button, String text, DialogInterface.OnClickListener l) {
		mTexts[button - 1] = text;
		mListeners[button - 1] = l;
		mButtons[button - 1].setText(text);
	}

	/**
	 * Each time the dialog shows, the given button (1 or 2) counts down from seconds; at zero it
	 * presses itself if autoClick is set.
	 */
	public void setTimerButtonType(int button, int seconds, boolean autoClick) {
		mTimerButton = button;
		mSeconds = seconds;
		mAutoClick = autoClick;
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (mTimerButton > 0) {
			// Reset on every start, so a dialog shown again counts from the full time.
			mLeft = mSeconds;
			showCount();
			mHandler.postDelayed(mTick, 1000);
		}
	}

	@Override
	protected void onStop() {
		// Removing the pending tick keeps a dialog that has closed from pressing its button later.
		mHandler.removeCallbacks(mTick);
		super.onStop();
	}

	private void showCount() {
		mButtons[mTimerButton - 1].setText(mTexts[mTimerButton - 1] + "(" + mLeft + ")");
	}

	@Override
	public void onClick(View v) {
		// Only the two buttons use this listener, so anything other than the confirm button counts
		// as button 2.
		press(v == mButtons[0] ? 1 : 2);
	}

	private void press(int button) {
		// Dismissal comes first, so the dialog closes even when that button has no listener.
		dismiss();
		if (mListeners[button - 1] != null)
			mListeners[button - 1].onClick(this,
					button == 1 ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
	}
}
