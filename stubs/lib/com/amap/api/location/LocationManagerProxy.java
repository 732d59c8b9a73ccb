// Stand-in for the AMap location SDK (com.amap.api.location), which reads the device position.
// Here the fix comes from the system property "eventship.location" = "latitude,longitude,city"
// and reaches each registered listener once, on the main thread. Without the property the
// listener gets a location whose error code is not 0.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.location.core.AMapLocException;

import java.util.ArrayList;
import java.util.List;

public class LocationManagerProxy {

    public static final String LOCATION_PROPERTY = "eventship.location";
    public static final int ERROR_CODE_NO_FIX = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AMapLocationListener> listeners = new ArrayList<AMapLocationListener>();

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy();
    }

    /**
     * minTime and minDistance are ignored, and each call posts one fix, unlike the AMap SDK, which
     * keeps delivering fixes every minTime ms until removeUpdates.
     */
    public void requestLocationData(final String provider, long minTime, float minDistance,
            final AMapLocationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener)) {
                    listener.onLocationChanged(readFix(provider));
                }
            }
        });
    }

    public void removeUpdates(AMapLocationListener listener) {
        listeners.remove(listener);
    }

    public void destroy() {
        listeners.clear();
    }

    private static AMapLocation readFix(String provider) {
        String value = System.getProperty(LOCATION_PROPERTY);
        if (value == null || value.isEmpty()) {
            return new AMapLocation(provider, null,
                    new AMapLocException(ERROR_CODE_NO_FIX, "no location fix"));
        }
        String[] parts = value.split(",", 3);
        AMapLocation location = new AMapLocation(provider, parts.length > 2 ? parts[2] : null,
                new AMapLocException(0, "success"));
        location.setLatitude(Double.parseDouble(parts[0].trim()));
        location.setLongitude(Double.parseDouble(parts[1].trim()));
        return location;
    }
}
