// Stand-in for the Umeng social SDK's sign-in record (com.umeng.socialize.utils): the uid of each
// signed-in platform, kept in shared preferences.
package com.umeng.socialize.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class OauthHelper {

    private static final String PREFS_NAME = "umeng_socialize_oauth";

    public static boolean isAuthenticated(Context context, SHARE_MEDIA platform) {
        return prefs(context).contains(platform.name());
    }

    /** Keeps the uid of a finished sign-in; null forgets the platform. */
    public static void setUid(Context context, SHARE_MEDIA platform, String uid) {
        if (uid == null) {
            prefs(context).edit().remove(platform.name()).apply();
        } else {
            prefs(context).edit().putString(platform.name(), uid).apply();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
