/*
 * Wraps JPush client calls in static methods. init sets up the client and either starts or stops
 * pushes. setupUser links pushes to a user and sets quiet hours, and reset removes that link.
 * Every method acts on the same client that init sets up.
 */
package com.melderio.eventship.service;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.melderio.eventship.util.LogUtils;
import com.melderio.eventship.util.SettingsPrefs;

/**
 * The app's push setup: hands on to JPushInterface. The user id is the push alias, so the server
 * can push to the signed-in user.
 */
public class AppConfig {

	private static final String TAG = AppConfig.class.getSimpleName();

	public static void init(Context context, boolean debugMode, boolean stopped, int latestNotificationNumber) {
		LogUtils.logInfo(TAG, "init");
		JPushInterface.setDebugMode(debugMode);
		JPushInterface.init(context);
		// stopped picks between stopping and resuming, so init also turns pushes back on after a
		// reset.
		if (stopped) {
			JPushInterface.stopPush(context);
		} else {
			JPushInterface.resumePush(context);
		}
		// Limits how many push notifications stay shown at once.
		JPushInterface.setLatestNotificationNumber(context, latestNotificationNumber);
	}

	/**
	 * Registers the user for pushes and applies the quiet hours of the harassment setting (on
	 * by default).
	 */
	public static void setupUser(Context context, String userId) {
		saveUserId(context, userId);
		// A missing setting counts as on.
		if (SettingsPrefs.getBoolean(context, "setting_new_push_protection_harass", Boolean.valueOf(true))) {
			// The window runs from 23:00, past midnight, to 07:00.
			setQuietHours(context, 23, 0, 7, 0);
		} else {
			// With the setting off, a window from 00:00 to 00:00 is passed instead.
			setQuietHours(context, 0, 0, 0, 0);
		}
	}

	public static void saveUserId(Context context, String userId) {
		LogUtils.logInfo(TAG, "saveUserId:" + userId);
		JPushInterface.setAlias(context, userId);
	}

	public static void setQuietHours(Context context, int startHour, int startMinute, int endHour, int endMinute) {
		JPushInterface.setSilenceTime(context, startHour, startMinute, endHour, endMinute);
	}

	/**
	 * On logout: the alias is cleared and pushes stop until the next init.
	 */
	public static void reset(Context context) {
		LogUtils.logInfo(TAG, "reset");
		// An empty alias unlinks the device from the user id that saveUserId set.
		JPushInterface.setAlias(context, "");
		JPushInterface.stopPush(context);
	}
}
