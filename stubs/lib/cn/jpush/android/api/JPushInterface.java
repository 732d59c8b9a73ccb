// Stand-in for the push library's JPushInterface (the push cloud cannot be had here): it holds the
// action and extra names the app reads and takes the calls the app makes. A push reaches the app
// when a run or test sends one of these actions as a broadcast to the app's receiver.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {
    private static final String TAG = JPushInterface.class.getSimpleName();
    private static final String PREFIX = "cn.jpush.android.api.JPushInterface.";

    public static final String ACTION_REGISTRATION_ID = PREFIX + "ACTION_REGISTRATION_ID";
    public static final String ACTION_UNREGISTER = PREFIX + "ACTION_UNREGISTER";
    public static final String ACTION_MESSAGE_RECEIVED = PREFIX + "ACTION_MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = PREFIX + "ACTION_NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = PREFIX + "ACTION_NOTIFICATION_OPENED";
    public static final String ACTION_RICHPUSH_CALLBACK = PREFIX + "ACTION_RICHPUSH_CALLBACK";

    public static final String EXTRA_REGISTRATION_ID = PREFIX + "EXTRA_REGISTRATION_ID";
    public static final String EXTRA_TITLE = PREFIX + "EXTRA_TITLE";
    public static final String EXTRA_MESSAGE = PREFIX + "EXTRA_MESSAGE";
    public static final String EXTRA_EXTRA = PREFIX + "EXTRA_EXTRA";
    public static final String EXTRA_NOTIFICATION_ID = PREFIX + "EXTRA_NOTIFICATION_ID";
    public static final String EXTRA_NOTIFICATION_TITLE = PREFIX + "EXTRA_NOTIFICATION_TITLE";
    public static final String EXTRA_ALERT = PREFIX + "EXTRA_ALERT";

    private static boolean debugMode;
    private static boolean stopped;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /**
     * This stub only logs, unlike JPush's init, which starts the push service and registers the
     * device.
     */
    public static void init(Context context) {
        if (debugMode) Log.d(TAG, "init " + context.getPackageName());
    }

    /**
     * This stub only sets a flag, unlike JPush, which stops its push service here.
     */
    public static void stopPush(Context context) {
        stopped = true;
        if (debugMode) Log.d(TAG, "stopPush");
    }

    public static void resumePush(Context context) {
        stopped = false;
        if (debugMode) Log.d(TAG, "resumePush");
    }

    public static void setLatestNotificationNumber(Context context, int number) {
        if (debugMode) Log.d(TAG, "setLatestNotificationNumber " + number);
    }

    /**
     * This stub only logs, unlike JPush, which sends the alias to its server so pushes can target
     * this user.
     */
    public static void setAlias(Context context, String alias) {
        if (debugMode) Log.d(TAG, "setAlias " + alias + (stopped ? " (stopped)" : ""));
    }

    public static void setSilenceTime(Context context, int startHour, int startMinute, int endHour, int endMinute) {
        if (debugMode) Log.d(TAG, "setSilenceTime " + startHour + ":" + startMinute + "-" + endHour + ":" + endMinute);
    }

    public static void onResume(Context context) {
        if (debugMode) Log.d(TAG, "onResume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        if (debugMode) Log.d(TAG, "onPause " + context.getClass().getSimpleName());
    }
}
