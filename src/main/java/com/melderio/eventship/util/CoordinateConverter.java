/*
 * Checks coordinates before use. (0, 0) is rejected although it is a real point, because it
 * doubles as the empty value. A latitude of 91 or a longitude of -181 fails the range test.
 */
package com.melderio.eventship.util;

import com.melderio.eventship.javabean.LocationCoordinate;

public class CoordinateConverter {

    /**
     * A usable point: not null, not the (0, 0) that LocationUtils.parseCoordinate leaves for
     * missing data, and inside the latitude and longitude ranges.
     */
    public static boolean isValid(LocationCoordinate coordinate) {
        if (coordinate == null) {
            return false;
        }
        double lat = coordinate.getLatitude();
        double lng = coordinate.getLongitude();
        if (lat == 0 && lng == 0) {
            return false;
        }
        return Math.abs(lat) <= 90 && Math.abs(lng) <= 180;
    }
}
