/*
 * Thin wrappers that fetch the system vibrator and start either a timed buzz or a pattern.
 */
package com.melderio.eventship.util;

import android.content.Context;
import android.os.Vibrator;

public class VibrateUtils {

	public static void vibrate(Context context, long[] pattern, boolean isRepeat) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// Repeat index 1 loops the pattern from its second element until cancelled; -1 plays it
		// once.
		vibrator.vibrate(pattern, isRepeat ? 1 : -1);
	}

	public static void vibrate(Context context, long milliseconds) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(milliseconds);
	}
}
