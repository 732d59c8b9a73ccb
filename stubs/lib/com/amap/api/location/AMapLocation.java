// Stand-in for the AMap location SDK's fix (com.amap.api.location): a Location with a city and an error.
package com.amap.api.location;

import android.location.Location;

import com.amap.api.location.core.AMapLocException;

public class AMapLocation extends Location {

    private String city;
    private AMapLocException exception;

    public AMapLocation(String provider, String city, AMapLocException exception) {
        super(provider);
        this.city = city;
        this.exception = exception;
    }

    public String getCity() {
        return city;
    }

    public AMapLocException getAMapException() {
        return exception;
    }
}
