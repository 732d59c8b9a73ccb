package cn.jpush.android;

import android.content.Context;

/**
 * State the push part shares: set by PushService when it starts.
 */
public final class PushContext {
    public static Context appContext;
    public static int iconResId;
    public static String appKey;
    public static String deviceInfoTag;
    public static String defaultFallbackUrl;
    public static boolean skipInstrumentedActivityCheck;
}
