package cn.jpush.android.location;

import android.location.Location;
import android.location.LocationListener;

/**
 * Hands each new fix to its LocationHelper.
 */
final class LocationUpdateListener implements LocationListener {
    private final LocationHelper helper;

    LocationUpdateListener(LocationHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onLocationChanged(Location location) {
        helper.updateLocation(location);
    }
}
