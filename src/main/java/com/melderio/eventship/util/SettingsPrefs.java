/*
 * Holds the key names and typed accessors for a single private SharedPreferences file named
 * settings_config. Every accessor goes through the application context, so callers may pass any
 * Context, and all of them read and write the same file. Writes use commit, which saves to disk on
 * the calling thread before returning; its success result is discarded.
 */
package com.melderio.eventship.util;

import android.content.Context;

public class SettingsPrefs {
    private static final String SETTINGS_CONFIG_NAME = "settings_config";
    
    /**
     * Epoch seconds at which the cached upload token stops being served;
     * QiniuHelper.saveUploadToken writes it together with QINIU_UPLOAD_TOKEN_STRING.
     */
    public static final String QINIU_UPLOAD_EXPIRE_TIME = "qiniu_upload_expire_time";
    public static final String HISTORY_ADDRESS="history_address";
    public static final String VIEW_CELL_HEIGHT = "view_cell_height";
    public static final String SETTING_DEFAULT_VIEW = "setting_default_view";
    
    public static final String LOCATION_LATITUDE = "location_latitude";
    public static final String LOCATION_LONGITUDE = "location_longitude";
    
    public static final String LOCATION_CURRENT_CITY = "location_current_city";
    public static final String LOCATION_LAST_REFRESH_TIME = "location_last_refresh_time";
    
    public static final String SETTING_SHOW_ROUTE_PLAN = "setting_show_route_plan";
    public static final String SETTING_UPLOAD_EVENT_PICTURE = "setting_upload_event_picture";
    public static final String SETTING_CONFIRM_ATTENDER_MSG = "setting_confirm_attender_msg";
    public static final String SETTING_DEFAULT_SEND_SMS_TO_UNREGISTER = "setting_default_send_sms_to_unregister";
    
    public static final String SETTING_CONFIRM_UPDATE_PUBLIC_EVENT_SHARE = "setting_confirm_update_public_event_share";
    public static final String SETTING_DEFAULT_UPDATE_PUBLIC_EVENT_AUTO_SHARE = "setting_default_update_public_event_auto_share";
    
    public static final String SETTING_RECEIVE_NEW_PUSH = "setting_receive_new_push";
    public static final String SETTING_NEW_PUSH_PROTECTION_HARASS = "setting_new_push_protection_harass";
    
    public static final String SETTING_ENCRYPT_EVENT = "setting_encrypt_event";
    
    public static final String SETTING_NAV_TRAFFIC_BROADCAST = "setting_nav_traffic_broadcast";
    public static final String SETTING_NAV_CAMERA_BROADCAST = "setting_nav_camera_broadcast";
    public static final String SETTING_NAV_DEVIATION_RECALCULATION = "setting_nav_deviation_recalculation";
    public static final String SETTING_NAV_JAM_RECALCULATION = "setting_nav_jam_recalculation";
    public static final String SETTINS_NAV_NIGHT_MODE = "settins_nav_night_mode";
    public static final String SETTING_NAV_SCREEN_KEEP_ON = "setting_nav_screen_keep_on";
    
    public static final String DOWN_ATTACHMENT_IMAGE_ID = "down_attachment_image_id";
    public static final String DOWN_ATTACHMENT_FILE_ID = "down_attachment_file_id";
    public static final String INVITATION_LIST_REFRESH_TIME = "invitation_list_refresh_time";
    public static final String NEW_VERSION_NOTICE = "new_version_notice";
    /**
     * The cached upload token itself; QiniuHelper.getUploadToken reads it only while
     * QINIU_UPLOAD_EXPIRE_TIME is still in the future.
     */
    public static final String QINIU_UPLOAD_TOKEN_STRING = "qiniu_upload_token_string";
    
	public static String getString(Context ctx, String key, String defaultValue) {
		return ctx.getApplicationContext()
				.getSharedPreferences(SETTINGS_CONFIG_NAME, Context.MODE_PRIVATE)
				.getString(key, defaultValue);
	}

	/**
	 * defaultValue is unboxed for SharedPreferences, so passing null throws NullPointerException.
	 */
	public static boolean getBoolean(Context ctx, String key, Boolean defaultValue) {
		return ctx.getApplicationContext()
				.getSharedPreferences(SETTINGS_CONFIG_NAME, Context.MODE_PRIVATE)
				.getBoolean(key, defaultValue);
	}

	public static int getInt(Context ctx, String key, int defaultValue) {
		return ctx.getApplicationContext()
				.getSharedPreferences(SETTINGS_CONFIG_NAME, Context.MODE_PRIVATE)
				.getInt(key, defaultValue);
	}

	/**
	 * Each key must be read with the getter that matches the type it was stored with; otherwise
	 * SharedPreferences throws ClassCastException, e.g. getLong on a key written by putInt.
	 */
	public static long getLong(Context ctx, String key, long defaultValue) {
		return ctx.getApplicationContext()
				.getSharedPreferences(SETTINGS_CONFIG_NAME, Context.MODE_PRIVATE)
				.getLong(key, defaultValue);
	}

	/**
	 * Passing a null value removes the key, because SharedPreferences treats putString(key, null)
	 * like remove.
	 */
	public static void putString(Context ctx, String key, String value) {
		ctx.getApplicationContext()
				.getSharedPreferences(SETTINGS_CONFIG_NAME, Context.MODE_PRIVATE)
				.edit().putString(key, value).commit();
	}

	public static void putInt(Context ctx, String key, int value) {
		ctx.getApplicationContext()
				.getSharedPreferences(SETTINGS_CONFIG_NAME, Context.MODE_PRIVATE)
				.edit().putInt(key, value).commit();
	}
	
	/**
	 * value is unboxed, so null throws NullPointerException instead of removing the key.
	 */
	public static void putBoolean(Context ctx, String key, Boolean value) {
		ctx.getApplicationContext()
				.getSharedPreferences(SETTINGS_CONFIG_NAME, Context.MODE_PRIVATE)
				.edit().putBoolean(key, value).commit();
	}

	/**
	 * The same unboxing rule as putBoolean applies: a null Long throws.
	 */
	public static void putLong(Context ctx, String key, Long value) {
		ctx.getApplicationContext()
				.getSharedPreferences(SETTINGS_CONFIG_NAME, Context.MODE_PRIVATE)
				.edit().putLong(key, value).commit();

	}

	/**
	 * Deletes the key whatever its stored type, after which every getter returns its default for
	 * that key.
	 */
	public static void removeKey(Context ctx, String key) {
		ctx.getApplicationContext().getSharedPreferences(SETTINGS_CONFIG_NAME, Context.MODE_PRIVATE).edit()
				.remove(key).commit();
	}

}
