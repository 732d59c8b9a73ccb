/*
 * Caches an upload token in SettingsPrefs with an expiry in epoch seconds, builds hashed file
 * names, and fetches download URLs from a backend endpoint. saveUploadToken must run before
 * getUploadToken can return anything, and the token is served only until its stored expiry passes.
 * The two download methods do a blocking GET and return the response body as the URL, or null.
 */
package com.melderio.eventship.util;

import android.content.Context;

import java.net.URLEncoder;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class QiniuHelper {
	private static final String TAG = QiniuHelper.class.getSimpleName();
	public static final String TTS_ICON_DIR = "ttsicon";
	public static final String TTS_BANNER_DIR = "ttsbanner";
	public static final String TTS_FILE_DIR = "ttsfile";

	public static String getUploadToken(Context context) {
		long expireTs = SettingsPrefs.getLong(context,
				SettingsPrefs.QINIU_UPLOAD_EXPIRE_TIME, 0L);
		long now = System.currentTimeMillis() / 1000L;
		String token = null;
		// An expiry of 0 means none was saved; a token is returned only while its expiry is later
		// than now, e.g. expiry 1003000 with now 1002999 returns it, but with now 1003000 gives
		// null.
		if (expireTs != 0 && expireTs > now) {
			// token is available
			token = SettingsPrefs.getString(context,
					SettingsPrefs.QINIU_UPLOAD_TOKEN_STRING,
					null);
		}
		return token;
	}

	public static void saveUploadToken(Context context, String token) {
		Calendar calendar = Calendar.getInstance();
		// Tokens are treated as valid for 50 minutes from saving, so a save at second 1000000
		// stores expiry 1003000.
		calendar.add(Calendar.MINUTE, 50);
		long expireTs = (calendar.getTimeInMillis()) / 1000L;
		SettingsPrefs.putString(context,
				SettingsPrefs.QINIU_UPLOAD_TOKEN_STRING, token);
		SettingsPrefs.putLong(context,
				SettingsPrefs.QINIU_UPLOAD_EXPIRE_TIME, expireTs);
	}

	public static String generateFileName(String dir, String str,
			String extension) {
		// nanoTime plus six random digits make keys differ between calls with equal inputs; the
		// MD5 result of the key becomes the name, and the suffix FileUtil finds in extension, if
		// any, is appended after a dot.
		String key = dir + str + System.nanoTime() + StringUtil.randomDigits(6)
				+ extension;
		String name = Md5Utils.md5(key);
		String suffix = FileUtil.getFileExtension(extension);
		if (suffix != null) {
			name += "." + suffix;
		}
		return name;
	}

	public static String getImageDownloadUrl(String key,int imagesize) {
		String imagePath = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("http://api.eventhub.example/cdn/policy/qiniu_down");
			sb.append("?");
			sb.append("key=");
			sb.append(URLEncoder.encode(key,"UTF-8"));
			// The second '?' and the resize rule after it are appended raw after the encoded key,
			// so they travel inside the key parameter's value.
			sb.append("?");
			sb.append("imageView2/2/w/");
			sb.append(imagesize);
			HttpGet httpRequest = new HttpGet(sb.toString());
			// The request runs synchronously on the calling thread, so this method must be called
			// off the main thread.
			HttpResponse httpResponse = HttpClientProvider.getInstance()
					.execute(httpRequest);
			// Only HTTP 200 yields a value; any other status or any exception is logged and leaves
			// the result null.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String strResult = EntityUtils.toString(
						httpResponse.getEntity(), "UTF-8");
				imagePath = strResult;
				LogUtils.logInfo(TAG, "getQiniuImageDownLoadURLByKey entity:"
						+ strResult);
			} else {
				LogUtils.logInfo(
						TAG,
						"getQiniuImageDownLoadURLByKey Http Error:"
								+ httpResponse.getStatusLine().getStatusCode());
				LogUtils.logInfo(TAG,
						"getQiniuImageDownLoadURLByKey Http Error:"
								+ httpResponse.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo(TAG, e.toString());
		}
		return imagePath;
	}

	public static String getFileDownloadUrl(String key) {
		String filePath = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("http://api.eventhub.example/cdn/policy/qiniu_down");
			sb.append("?");
			sb.append("key=");
			sb.append(URLEncoder.encode(key,"UTF-8"));
			HttpGet httpRequest = new HttpGet(sb.toString());
			HttpResponse httpResponse = HttpClientProvider.getInstance()
					.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String strResult = EntityUtils.toString(
						httpResponse.getEntity(), "UTF-8");
				filePath = strResult;
				LogUtils.logInfo(TAG, "getQiniuFileDownLoadURLByKey entity:"
						+ strResult);
			} else {
				LogUtils.logInfo(
						TAG,
						"getQiniuFileDownLoadURLByKey Http Error:"
								+ httpResponse.getStatusLine().getStatusCode());
				LogUtils.logInfo(TAG,
						"getQiniuFileDownLoadURLByKey Http Error:"
								+ httpResponse.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo(TAG, e.toString());
		}
		return filePath;
	}

}
