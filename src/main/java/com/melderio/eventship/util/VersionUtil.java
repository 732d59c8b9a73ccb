/*
 * Reads this app's own version code and name from PackageManager, logging the message and
 * returning a fallback when the lookup throws. Each call performs a fresh lookup, and nothing is
 * cached.
 */
package com.melderio.eventship.util;

import android.content.Context;
import android.content.pm.PackageInfo;

public class VersionUtil {
    public static final String VERSION_KEY = "version";

    private static final String TAG = VersionUtil.class.getSimpleName();

    /**
     * get current version's code
     *
     * @param ctx
     * @return version code
     */
    public static int getVersionCode(Context ctx) {
        // 1 is returned whenever the lookup fails.
        int versionCode = 1;
        try {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            LogUtils.logInfo(TAG, e.getMessage());
        }
        return versionCode;
    }

    /**
     * get current version's name
     *
     * @param ctx
     * @return version name
     */
    public static String getVersionName(Context ctx) {
        // An empty string is returned whenever the lookup fails.
        String versionName = "";
        try {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            LogUtils.logInfo(TAG, e.getMessage());
        }
        return versionName;
    }
}
