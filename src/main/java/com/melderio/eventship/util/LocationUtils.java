/*
 * Parses comma-separated geocode strings into their third field or into a latitude/longitude pair,
 * and checks a timestamp against fixed limits.
 */
package com.melderio.eventship.util;

import android.text.TextUtils;

import com.melderio.eventship.javabean.LocationCoordinate;

public class LocationUtils {

    /** 获取geocoder字符串的第3项 */
    public static String getThirdField(String geocode) {
        return getThirdField(geocode, null);
    }

    public static String getThirdField(String geocode, String defaultValue) {
        String third = defaultValue;
        if (!TextUtils.isEmpty(geocode)) {
            // The limit of 3 keeps later commas inside the third field: "a,b,c,d" gives "c,d".
            String[] fields = geocode.split(",", 3);
            if (fields != null && fields.length >= 3) {
                third = fields[2];
            }
        }
        return third;
    }

    public static LocationCoordinate parseCoordinate(String geocode) {
        // Null, empty, short or unparsable input yields (0.0, 0.0).
        LocationCoordinate coordinate = new LocationCoordinate(0.0, 0.0);
        if (!TextUtils.isEmpty(geocode)) {
            String[] fields = geocode.split(",");
            // At least three fields are required, though only the first two are read.
            if (fields != null && fields.length >= 3) {
                String sourceLat = fields[0];
                String sourceLng = fields[1];
                try {
                    double lat = Double.valueOf(sourceLat);
                    double lng = Double.valueOf(sourceLng);
                    // coordinates are stored as millionths of a degree
                    coordinate.setLatitude(lat / 1E06);
                    // E.g. "39904200,116407400,x" gives 39.9042, 116.4074; both setters run only
                    // after both parses succeed.
                    coordinate.setLongitude(lng / 1E06);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return coordinate;
    }

    public static boolean isValidTime(long time) {
        // True for any nonzero value below the fixed bound, negatives included.
        return time != 0 && time < 10099999900L;
    }

}
