/*
 * Every read and write goes through prefs, which opens the same file through the application
 * context, so every caller sees one store. Writes use commit, so each value is on disk before the
 * method returns. The token and its expiry are kept as a pair: setAccessToken drops the expiry,
 * saveAccessToken sets one, and getAccessToken checks it before reading the token.
 */
package com.melderio.eventship.constants;

import android.content.Context;
import android.content.SharedPreferences;

import com.melderio.eventship.javabean.Users;
import com.melderio.eventship.service.database.UsersDao;

/**
 * The signed-in session: uid, user_id, access token and the time the token expires, kept in one
 * private preferences file. Setting a value to null removes it.
 */
public class AuthStore {

	private static final String AUTH_CONFIG_NAME = "auth_config";

	private static final String KEY_UID = "uid";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_ACCESS_TOKEN = "access_token";
	// milliseconds since the epoch; 0 when the token was stored without an expiry
	private static final String KEY_EXPIRES_AT = "expires_at";

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(AUTH_CONFIG_NAME, Context.MODE_PRIVATE);
	}

	private static void putString(Context context, String key, String value) {
		if (value == null) {
			// Removing the key rather than storing null makes the getters return their default
			// afterwards.
			prefs(context).edit().remove(key).commit();
		} else {
			prefs(context).edit().putString(key, value).commit();
		}
	}

	public static String getUid(Context context) {
		return prefs(context).getString(KEY_UID, null);
	}

	public static void setUid(Context context, String uid) {
		putString(context, KEY_UID, uid);
	}

	public static String getUserId(Context context) {
		return getUserId(context, null);
	}

	public static String getUserId(Context context, String defaultValue) {
		return prefs(context).getString(KEY_USER_ID, defaultValue);
	}

	public static void setUserId(Context context, String userId) {
		putString(context, KEY_USER_ID, userId);
	}

	public static String getAccessToken(Context context) {
		return getAccessToken(context, null);
	}

	/**
	 * Returns defaultValue when no token is stored or the stored one has expired.
	 */
	public static String getAccessToken(Context context, String defaultValue) {
		long expiresAt = prefs(context).getLong(KEY_EXPIRES_AT, 0L);
		// An expiry of 0 means none. Otherwise the token is withheld from the moment the clock
		// reaches expiresAt.
		if (expiresAt != 0L && System.currentTimeMillis() >= expiresAt) {
			return defaultValue;
		}
		return prefs(context).getString(KEY_ACCESS_TOKEN, defaultValue);
	}

	/**
	 * Stores the token without an expiry (null removes it).
	 */
	public static void setAccessToken(Context context, String accessToken) {
		putString(context, KEY_ACCESS_TOKEN, accessToken);
		// Clearing the expiry stops one left by an earlier saveAccessToken from hiding this new
		// token.
		prefs(context).edit().remove(KEY_EXPIRES_AT).commit();
	}

	/**
	 * Stores the token the server issued; it expires expiresIn seconds from now.
	 */
	public static void saveAccessToken(Context context, String accessToken, int expiresIn) {
		putString(context, KEY_ACCESS_TOKEN, accessToken);
		// The 1000L makes the product a long, since an expiresIn of 3,000,000 times 1000 would
		// overflow as an int. For 7200 seconds, the token expires 7,200,000 ms after now.
		prefs(context).edit().putLong(KEY_EXPIRES_AT, System.currentTimeMillis() + expiresIn * 1000L).commit();
	}

	/**
	 * The signed-in user's profile from UsersDao, or null when nobody is signed in or the profile
	 * is not stored yet.
	 */
	public static Users getCurrentUser(Context context) {
		String uid = getUid(context);
		if (uid == null) {
			return null;
		}
		// A stored uid that is not a decimal number makes parseLong throw NumberFormatException.
		return UsersDao.getInstance(context).findByUid(Long.parseLong(uid));
	}
}
