// Stand-in for the iFlytek speech SDK (com.iflytek.speech): no audio; it keeps the last text it was asked to speak.
package com.iflytek.speech;

import android.content.Context;

public class SynthesizerPlayer {

	/** The text of the last playText call. */
	public static volatile String lastText;

	public static SynthesizerPlayer createSynthesizerPlayer(Context context, String params) {
		return new SynthesizerPlayer();
	}

	/** listener: the SDK's player listener (never called by the stand-in). */
	public void playText(String text, String params, Object listener) {
		lastText = text;
	}
}
