/*
 * Tracks the device position through the system location service. requestUpdates picks the best
 * enabled provider for a fine, low-power fix and applies that provider's last known location. It
 * then registers the listener built in the constructor, which is handed this helper.
 * updateLocation stores latitude, longitude, fix time and a formatted summary, which
 * getLocationText and getLastFixTime return. stopUpdates removes the same listener instance, so it
 * undoes a prior requestUpdates.
 */
package cn.jpush.android.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import cn.jpush.android.storage.Logger;

public final class LocationHelper {
    /**
     * Created once and kept, so that stopUpdates passes removeUpdates the exact instance that
     * requestUpdates registered.
     */
    private final LocationListener listener;
    public double latitude;
    public double longitude;
    private Context context;
    private long lastFixTime;
    private String locationText;
    private LocationManager locationManager;
    private Location lastLocation;
    private static final String[] strings = {decode(""), decode(""), decode("")};

    
    public LocationHelper(Context context) {
        super();
        this.listener = new LocationUpdateListener(this);
        this.context = context;
        // The service is looked up once here and shared by every later call on this helper.
        this.locationManager = (LocationManager)this.context.getSystemService(LocationHelper.strings[0]);
    }

    // Each string is XOR-masked with a five-value key that repeats over its characters.
    private static String decode(String masked) {
        // Same XOR scheme with a different key cycle. For example, index 9 uses 9 % 5 = 4, so its
        // key is 125.
        char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 45;
                    break;
                case 1:
                    key = 48;
                    break;
                case 2:
                    key = 33;
                    break;
                case 3:
                    key = 36;
                    break;
                default:
                    key = 125;
                    break;
            }
            chars[index] = (char) (key ^ chars[index]);
        }
        return new String(chars).intern();
    }
    
    final void updateLocation(Location location) {
        if(location != null) {
            try {
                this.latitude = location.getLatitude();
                this.longitude = location.getLongitude();
                this.lastFixTime = System.currentTimeMillis();
                // The format receives latitude, longitude, altitude, bearing and accuracy in that
                // order. If formatting throws, the coordinates and fix time above are already
                // updated, and the text is then cleared below.
                this.locationText = String.format(LocationHelper.strings[1], this.latitude, this.longitude, location.getAltitude(), Float.valueOf(location.getBearing()), Float.valueOf(location.getAccuracy()));
                return;
            }
            catch(Exception e) {
                e.getMessage();
                Logger.error();
            }
        }

        // Reached for a null location or a failed format. A null location keeps the previous
        // coordinates and fix time and only empties the text.
        this.locationText = "";
    }
    
    public final boolean isEnabled() {
        // Checks one fixed provider from the table, independent of the provider that
        // requestUpdates chooses.
        return this.locationManager.isProviderEnabled(LocationHelper.strings[2]);
    }
    
    public final void requestUpdates() {
        Criteria criteria = new Criteria();
        // Accuracy 1 and power 1 match the Criteria fine-accuracy and low-power constants.
        criteria.setAccuracy(1);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(1);
        String provider = this.locationManager.getBestProvider(criteria, true);
        this.lastLocation = this.locationManager.getLastKnownLocation(provider);
        if(this.lastLocation != null) {
            this.updateLocation(this.lastLocation);
        }

        // Asks for updates spaced at least 2000 ms apart and at least 10 metres of movement apart.
        this.locationManager.requestLocationUpdates(provider, 2000, 10f, this.listener);
    }
    
    public final void stopUpdates() {
        this.locationManager.removeUpdates(this.listener);
    }
    
    public final String getLocationText() {
        return this.locationText;
    }
    
    public final long getLastFixTime() {
        return this.lastFixTime;
    }
}
