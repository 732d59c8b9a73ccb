/*
 * Writes to android.util.Log under the class's simple name. Each no-argument method logs at a
 * fixed priority, and several of them share ERROR or VERBOSE. The logged text is the caller's
 * stack frame, taken at index 2 because index 0 is log itself and index 1 is the public wrapper.
 * Calling log through any other number of frames would report the wrong location. The three
 * tag-and-message methods pass straight through to Log.d, Log.w and Log.e.
 */
package cn.jpush.android.storage;

import android.util.Log;

/**
 * The part's log. The callers' messages sit in the emptied string tables, so the no-argument
 * methods log where they were called from, at their level.
 */
public final class Logger {
    private static final String TAG = Logger.class.getSimpleName();

    private static void log(int priority) {
        StackTraceElement caller = new Throwable().getStackTrace()[2];
        Log.println(priority, TAG, caller.toString());
    }

    public static void verbose() { log(Log.VERBOSE); }
    public static void trace() { log(Log.VERBOSE); }
    public static void debug() { log(Log.DEBUG); }
    public static void info() { log(Log.INFO); }
    public static void warn() { log(Log.WARN); }
    public static void error() { log(Log.ERROR); }
    public static void failure() { log(Log.ERROR); }
    public static void readFailure() { log(Log.ERROR); }
    public static void releaseFailure() { log(Log.ERROR); }
    public static void reportFailure() { log(Log.ERROR); }
    public static void jsonError() { log(Log.ERROR); }
    public static void exception() { log(Log.ERROR); }
    public static void logException() { log(Log.ERROR); }
    public static void logIoException() { log(Log.ERROR); }
    public static void reportException() { log(Log.ERROR); }

    public static void logDebug(String tag, String msg) { Log.d(tag, msg); }
    public static void logWarn(String tag, String msg) { Log.w(tag, msg); }
    public static void logError(String tag, String msg) { Log.e(tag, msg); }
}
