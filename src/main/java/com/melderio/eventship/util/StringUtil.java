/*
 * Collects stateless string helpers for blank and equality checks, text cleaning, phone and URL
 * validation, random digit strings, and display formatting of percentages, distances and
 * durations. The phone helpers strip separators and a leading 86 before any pattern is applied.
 */
package com.melderio.eventship.util;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * class StringUtil.<br/>
 * util methods to operate String type when application run in platform of
 * Android.
 *
 */
public class StringUtil {

	public static boolean isBlank(String string) {
		return string == null || string.trim().length() == 0;
	}

	/**
	 * textStr must be non-null. The test is false exactly for the chars U+FFFD and U+FFFF: chars
	 * are unsigned, so only values at or above U+FFFD pass the first part, and U+FFFE fails the
	 * second.
	 */
	public static boolean isNormalText(String textStr) {
		boolean flag = true;

		char[] chars = textStr.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if ((chars[i] < 0 || chars[i] >= 0xFFFD)
					&& (chars[i] <= 0xFFFD || chars[i] >= 0xFFFF)) {
				flag = false;
				break;
			}
		}

		return flag;
	}

	public static boolean containsReplacementChar(String string) {
		return string.contains("\u00ef\u00bf\u00bd");
	}

	public static boolean isEqual(String str0, String str1) {
		return str0 == str1 || (str0 != null && str0.equals(str1));
	}

	public static boolean isEqualIgnoreCase(String str0, String str1) {
		return str0 != null && str0.equalsIgnoreCase(str1);
	}

	public static boolean containsText(String string, String text) {
		return string != null && string.contains(text);
	}

	public static String nullToEmpty(String string) {
		return (string == null) ? "" : string;
	}

	public static String removeSpaces(String string) {
		return (string == null) ? null : string.replace(" ", "");
	}

	public static String truncate(String str, int limit) {
		if (str == null || limit <= 0) {
			return str;
		}
		int len = str.length();
		if (len <= limit) {
			return str;
		}
		// Cuts to limit chars and appends three dots, e.g. "abcdef" with limit 4 gives "abcd...";
		// a null string or a limit of 0 or less returns the input unchanged.
		return str.substring(0, limit) + "...";
	}

	public static String normalizePhone(String string) {
		if (string == null) {
			return null;
		}
		// Order matters: separators go first, so that leading zeros and then one leading 86 can be
		// stripped, e.g. "+86 138-0000-0000" becomes "13800000000".
		return string.replace(" ", "").replace("-", "").replace("+", "")
				.replaceFirst("^0*", "").replaceFirst("^86", "");
	}

	/**
	 * Remove punctuation
	 *
	 * @param str
	 * @return
	 */
	public static String removePunctuation(String str) {
		if (str == null) {
			return null;
		}
		str = str.replace("\u300a", "");
		str = str.replace("\u300b", "");
		str = str.replace("\uff01", "");
		str = str.replace("\uffe5", "");
		str = str.replace("\u3010", "");
		str = str.replace("\u3011", "");
		str = str.replace("\uff08", "");
		str = str.replace("\uff09", "");
		str = str.replace("\uff0d", "");
		str = str.replace("\uff1b", "");
		str = str.replace("\uff1a", "");
		str = str.replace("\u201d", "");
		str = str.replace("\u201c", "");
		str = str.replace("\u3002", "");
		str = str.replace("\uff0c", "");
		str = str.replace("\u3001", "");
		str = str.replace("\uff1f", "");

		str = str.replace(" ", "").replace("-", "").replace(":", "").replace(",", "");
		String regEx = "[.,\"\\?!:']";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str);
		return m.replaceAll("");
	}
	
	public static String stripHtml(String html) {
		if(!TextUtils.isEmpty(html)) {
			// Removes each span from '<' to the next '>' that contains no other '<'.
			html = html.replaceAll("<[.[^<]]*>", "");
		}
		return html;
	}

	public static boolean isPhoneNumber(String phoneNumber) {
		if (phoneNumber == null) {
			return false;
		}
		// Accepts exactly 11 digits starting with 1, with the second digit taken from the
		// bracketed set.
		Pattern p = Pattern.compile("^1[3,4,5,7,8]{1}\\d{9}$");
		Matcher m = p.matcher(phoneNumber);
		return m.matches();
	}
	
	public static boolean isUrl(String url) {
		if (url == null) {
			return false;
		}
		Pattern p = Pattern.compile("^(https?)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]");
		Matcher m = p.matcher(url);
		return m.matches();
	}

	public static String removeCountryCode(String mobileNumber) {
		// mobileNumber must be non-null; one leading '+' and then one leading 86 are removed, e.g.
		// "+8613800000000" gives "13800000000".
		if (mobileNumber.startsWith("+")) {
			mobileNumber = mobileNumber.substring(1);
		}
		if (mobileNumber.startsWith("86")) {
			mobileNumber = mobileNumber.substring(2);
		}
		return mobileNumber;
	}

	public static String randomDigits(int length) {
		// Scales a random value in [1, 2) by 10^length, so the integer has length+1 digits led by
		// 1, and that leading 1 is dropped: length 6 with 0.25 gives 1250000 and returns "250000".
		// Leading zeros are kept. The int cast holds this for lengths up to 9.
		String num = String.valueOf((int) ((Math.pow(10, length) * (1 + new Random()
				.nextDouble()))));
		return num.substring(1, length + 1);
	}

	public static String getPercentage(int current, int total) {
		DecimalFormat ft = new DecimalFormat("##0.00");
		// Formats with two decimals, e.g. 1 of 3 gives "33.33%".
		return ft.format(current / (float) total * 100.0f) + "%";
	}

	/**
	 * 
	 * @param distance 距离千米
	 * @return
	 */
	public static String formatDistance(float distance) {
		try {
			float distance_meters = distance * 1000;
			String distanceStr = "";
			DecimalFormat ft;
			// distance is in kilometres: under 1 km it prints truncated whole metres (0.4567 gives
			// "456m"), under 100 km one decimal (12.34 gives "12.3km"), and beyond that a fixed
			// capped string.
			if(distance_meters<1000){
				distanceStr = String.valueOf((int) distance_meters) + "m";
			}else if(distance_meters<100000) {
				ft = new DecimalFormat("##0.0");
				distanceStr = ft.format(distance) + "km";
			}else {
				distanceStr = "+99km";
			}
			return distanceStr;
		}catch (Exception e){
			e.printStackTrace();
		}
			return "";
		}
	
	
	/** 格式化剩余时间 */
	public static String formatDuration(long sceond) {
		// Input is seconds: under 60 gives a fixed one-minute text, up to 3600 gives whole
		// minutes, under a day gives hours and minutes (3725 gives 1小时2分), and anything longer
		// gives days, hours and minutes (90061 gives 1天1小时1分).
		if (sceond < 60) {
			return "约1分钟";
		} else if (sceond <= 60 * 60) {
			return "约" + sceond / 60 + "分钟";
		} else if (sceond < 60 * 60 * 24 && sceond >= 60 * 60) {
			return sceond  / 3600 + "小时"
					+ (sceond  % (60 * 60)) / 60 + "分";
		} else {
			return sceond / (24 * 3600) + "天"
					+ (sceond % (24 * 3600)) / 3600
					+ "小时" + ((sceond % (24 * 3600)) % 3600) / 60 + "分";
		}
	}

	public static String formatDistanceInt(int distance) {

		// Input is metres; 1500 gives "1.5公里".
		if (distance < 1000) {
			return distance + "米";
		}
		DecimalFormat ft = new DecimalFormat("##0.0");

		return ft.format(distance / 1000f) + "公里";
	}

	public static String toUserLogoUrl(String logoUrl) {

		if (logoUrl != null && !logoUrl.startsWith("http://")) {
			return "http://userlogo.u.qiniudn.com/" + logoUrl;
		}
		return logoUrl;
	}
	
	public static String maskPhone(String phoneNumber) {
		if(isPhoneNumber(phoneNumber)) {
			// Replaces the four digits just before the last four with asterisks, e.g. 13812345678
			// becomes 138****5678.
			return phoneNumber.replaceAll("\\d{4}(?=[\\d]{4}$)", "****");
		} else {
			return phoneNumber;
		}
	}
}
