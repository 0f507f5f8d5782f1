package com.iflytek.speech;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the iFlytek speech synthesis SDK (a speech engine, not served here). It speaks
 * nothing: each text it is asked to play is written to the log ("SynthesizerPlayer"), where a
 * run can read the alerts that the app speaks.
 */
public class SynthesizerPlayer {
	public static final String TAG = "SynthesizerPlayer";
	private static SynthesizerPlayer sPlayer;

	private String mVoiceName;
	private int mVolume;

	public static SynthesizerPlayer createSynthesizerPlayer(Context context, String params) {
		sPlayer = new SynthesizerPlayer();
		return sPlayer;
	}

	public static SynthesizerPlayer getSynthesizerPlayer() {
		return sPlayer;
	}

	public void setVoiceName(String name) {
		mVoiceName = name;
	}

	public void setVolume(int volume) {
		mVolume = volume;
	}

	public void playText(String text, String params, Object listener) {
		Log.i(TAG, mVoiceName + "(" + mVolume + "): " + text);
	}

	/**
	 * Empty here, since nothing plays; the iFlytek player's cancel stops the speech being played.
	 */
	public void cancel() {
	}

	public void Destory() {
		sPlayer = null;
	}
}
