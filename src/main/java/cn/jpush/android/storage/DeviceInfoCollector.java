/*
 * Gathers device and app properties into a string map and queues a report when they differ from
 * the last saved snapshot. reportDeviceInfo is the entry: it calls collectDeviceInfo and, on first
 * use, seeds the static cachedInfo from a named preferences file. When the values differ, it saves
 * them through saveToPrefs and passes a JSON copy to ReportCache. Any pending report from
 * PendingReportStore then gets the current map attached, is cached and is cleared.
 */
package cn.jpush.android.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import cn.jpush.android.api.PendingReportStore;

public class DeviceInfoCollector {
	private static final String[] strings;
	private static final String tag = DeviceInfoCollector.class.getSimpleName();
	/**
	 * Null until the first reportDeviceInfo call with a non-empty map; after that it holds the
	 * last saved map or the copy seeded from preferences.
	 */
	private static Map<String, String> cachedInfo = null;

	static {
		String[] decoded = new String[19];
		decoded[0] = decode("");
		decoded[1] = decode("");
		decoded[2] = decode("");
		decoded[3] = decode("");
		decoded[4] = decode("");
		decoded[5] = decode("");
		decoded[6] = decode("");
		decoded[7] = decode("");
		decoded[8] = decode("");
		decoded[9] = decode("");
		decoded[10] = decode("");
		decoded[11] = decode("");
		decoded[12] = decode("");
		decoded[13] = decode("");
		decoded[14] = decode("");
		decoded[15] = decode("");
		decoded[16] = decode("");
		decoded[17] = decode("");
		decoded[18] = decode("");
		strings = decoded;
	}

	// XORs each character with a repeating five-value key
	private static String decode(String encoded) {
		// Same scheme as the other decoders, with its own keys: index 3 gives 3 % 5 = 3, key 32.
		char[] chars = encoded.toCharArray();
		int index = 0;
		do {
			int key;
			switch (index % 5) {
			case 0:
				key = 61;
				break;
			case 1:
				key = 31;
				break;
			case 2:
				key = 116;
				break;
			case 3:
				key = 32;
				break;
			default:
				key = 58;
				break;
			}
			chars[index] = (char) (key ^ chars[index]);
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}
	
	public static void reportDeviceInfo(Context ctx) {
		Logger.debug();
		Map<String, String> info = collectDeviceInfo(ctx);
		// An empty collection does nothing, and the pending-report step below is skipped too.
		if (info != null && !info.isEmpty()) {
			if (cachedInfo == null) {
				cachedInfo = new HashMap<String, String>();
				// Reads the same eleven keys that collectDeviceInfo writes and skips empty values
				// the same way, so after a restart the two maps compare cleanly with equals and
				// unchanged values are not reported again.
				SharedPreferences preferences = ctx.getSharedPreferences(strings[1], 0);
				String cpuSerial = preferences.getString(strings[3], null);
				String screenSize = preferences.getString(strings[12], null);
				String appKey = preferences.getString(strings[2], null);
				String channel = preferences.getString(strings[9], null);
				String versionCode = preferences.getString(strings[13], null);
				String versionName = preferences.getString(strings[11], null);
				String sdkVer = preferences.getString(strings[5], null);
				String locale = preferences.getString(strings[8], null);
				String timeZone = preferences.getString(strings[14], null);
				String platform = preferences.getString(strings[7], null);
				String deviceModel = preferences.getString(strings[0], null);
				
				if (!StringUtils.isEmpty(cpuSerial)) {
					cachedInfo.put(strings[3], cpuSerial);
				}
				if (!StringUtils.isEmpty(screenSize)) {
					cachedInfo.put(strings[12], screenSize);
				}
				if (!StringUtils.isEmpty(appKey)) {
					cachedInfo.put(strings[2], appKey);
				}
				if (!StringUtils.isEmpty(channel)) {
					cachedInfo.put(strings[9], channel);
				}
				if (!StringUtils.isEmpty(versionCode)) {
					cachedInfo.put(strings[13], versionCode);
				}
				if (!StringUtils.isEmpty(versionName)) {
					cachedInfo.put(strings[11], versionName);
				}
				if (!StringUtils.isEmpty(sdkVer)) {
					cachedInfo.put(strings[5], sdkVer);
				}
				if (!StringUtils.isEmpty(locale)) {
					cachedInfo.put(strings[8], locale);
				}
				if (!StringUtils.isEmpty(timeZone)) {
					cachedInfo.put(strings[14], timeZone);
				}
				if (!StringUtils.isEmpty(platform)) {
					cachedInfo.put(strings[7], platform);
				}
				if (!StringUtils.isEmpty(deviceModel)) {
					cachedInfo.put(strings[0], deviceModel);
				}
			}
			boolean changed = true;
			// When seeding found nothing, as after a fresh install, changed stays true and a
			// report is queued.
			if (cachedInfo != null && !cachedInfo.isEmpty()) {
				changed = !info.equals(cachedInfo);
			}
			if (changed) {
				cachedInfo = info;
				// The cache and preferences are updated before the JSON is built; a JSONException
				// then returns early and skips the pending-report step.
				saveToPrefs(ctx, info);
				try {
					JSONObject jsonData = new JSONObject(info);
					// The timestamp is in whole seconds, e.g. 1700000000123 ms becomes 1700000000.
					jsonData.put(strings[4], System.currentTimeMillis() / 1000);
					jsonData.put(strings[10], strings[6]);
					ReportCache.cacheObject(ctx, jsonData);
				} catch (JSONException e) {
					e.getMessage();
					Logger.warn();
					return;
				}
			}
			
			// Runs whether or not the values changed; the full current map is nested under
			// strings[6], then the pending report is cleared so it is attached only once.
			JSONObject report = PendingReportStore.getInstance().getPendingReport(ctx);
			if (report != null) {
				JSONObject data = new JSONObject(info);
				if (data != null && data.length() > 0) {
					try {
						// If put fails, the report is still cached, without the map.
						report.put(strings[6], data);
					} catch (JSONException e) {
					}
				}
				ReportCache.cacheObject(ctx, report);
				PendingReportStore.clearPendingReport(ctx);
			}
			
		}
	}
	
	private static void saveToPrefs(Context ctx, Map<String, String> info) {
		// Keys missing from the map keep their old values in the preferences file, because nothing
		// is removed.
		if (info != null) {
			Set<String> keys = info.keySet();
			if (keys != null && keys.size() > 0) {
				SharedPreferences preferences = ctx.getSharedPreferences(strings[1], 0);
				SharedPreferences.Editor editor = preferences.edit();
				for (String key : keys) {
					editor.putString(key, info.get(key));
				}
				editor.commit();
			}
		}
	}
	
	private static Map<String, String> collectDeviceInfo(Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		String pkName = ctx.getPackageName();
		Map<String, String> map = new HashMap<String, String>();
		String cpuSerial = null;
		String screenSize = null;
		String appKey = null;
		String channel = null;
		String versionCode = null;
		String versionName = null;
		String sdkVer = null;
		String deviceModel = null;
		String locale = null;
		String platform = null;
		String timeZone = null;
		
		// An exception stops gathering at that point and keeps what was set before it: if
		// getPackageInfo throws, only cpuSerial, screenSize, appKey and channel survive.
		try {
			cpuSerial = PushDeviceHelper.readCpuSerial();
			screenSize = PushDeviceHelper.getScreenSize(ctx);
			ApplicationInfo appInfo = pm.getApplicationInfo(pkName, PackageManager.GET_META_DATA);
			if (appInfo != null && appInfo.metaData != null) {
				appKey = appInfo.metaData.getString(strings[15]);
				channel = appInfo.metaData.getString(strings[16]);
			}
			PackageInfo packageInfo = pm.getPackageInfo(pkName, 0);
			versionCode = packageInfo.versionCode + "";
			versionName = packageInfo.versionName;
			// replaceAll treats strings[18] as a regular expression, not a literal.
			versionName = versionName.replaceAll(strings[18], "");
			sdkVer = Build.VERSION.SDK_INT + "";
			platform = strings[17];
			deviceModel = Build.MODEL;
			locale = ctx.getResources().getConfiguration().locale.toString();
			long timeOffset = TimeZone.getDefault().getRawOffset();
			// The raw offset ignores daylight saving, and integer division truncates toward zero:
			// +5:30 (19800000 ms) gives "5", -3:30 gives "-3".
			long offSet = timeOffset / (1000 * 60 * 60);
			if (offSet > 0) {
				timeZone = offSet + "";
			} else if (offSet <0) {
				timeZone = offSet + "";
			} else {
				timeZone = offSet + "";
			}
		} catch (Exception e) {
			e.getMessage();
			Logger.warn();
		}
		
		// Null or empty values are left out, so the map only ever holds real values.
		if (!StringUtils.isEmpty(cpuSerial)) {
			map.put(strings[3], cpuSerial);
		}
		if (!StringUtils.isEmpty(screenSize)) {
			map.put(strings[12], screenSize);
		}
		if (!StringUtils.isEmpty(appKey)) {
			map.put(strings[2], appKey);
		}
		if (!StringUtils.isEmpty(channel)) {
			map.put(strings[9], channel);
		}
		if (!StringUtils.isEmpty(versionCode)) {
			map.put(strings[13], versionCode);
		}
		if (!StringUtils.isEmpty(versionName)) {
			map.put(strings[11], versionName);
		}
		if (!StringUtils.isEmpty(sdkVer)) {
			map.put(strings[5], sdkVer);
		}
		if (!StringUtils.isEmpty(locale)) {
			map.put(strings[8], locale);
		}
		if (!StringUtils.isEmpty(timeZone)) {
			map.put(strings[14], timeZone);
		}
		if (!StringUtils.isEmpty(platform)) {
			map.put(strings[7], platform);
		}
		if (!StringUtils.isEmpty(deviceModel)) {
			map.put(strings[0], deviceModel);
		}
		return map;
	}
}
