/*
 * Wraps android.util.Log.i in one static call, and a null message is logged as the text "null"
 * instead of throwing.
 */
package com.melderio.eventship.util;

import android.util.Log;

/**
 * The app's one logging call. Messages go to logcat at INFO level under the caller's tag.
 */
public class LogUtils {

    public static void logInfo(String tag, String msg) {
        // Log.i throws on a null message, and callers pass texts such as e.getMessage().
        Log.i(tag, String.valueOf(msg));
    }
}
