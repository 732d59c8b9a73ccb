/*
 * Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent): takes the calls the
 * app makes and sends nothing anywhere; in debug mode it writes each event to the log.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    private static boolean debugMode = false;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /**
     * Empty here, whereas the real SDK fetches the online parameters set for the app on Umeng's
     * site.
     */
    public static void updateOnlineConfig(Context context) {
    }

    public static void onKillProcess(Context context) {
    }

    public static void onEvent(Context context, String eventId) {
        onEventValue(context, eventId, null, 0);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> params) {
        onEventValue(context, eventId, params, 0);
    }

    public static void onEventValue(Context context, String eventId, Map<String, String> params, int value) {
        if (debugMode) {
            Log.d(TAG, eventId + " " + params + " " + value);
        }
    }
}
