/*
 * Holds one Wi-Fi access point's BSSID, signal level and SSID, taken either from a scan result or
 * from explicit values, and turns them into a JSON object. compareTo orders points by falling
 * signal strength. equals and hashCode use the pair of signal level and BSSID, so two readings of
 * one BSSID at different levels count as different points. JSON key names come from a static table
 * that is filled once when the class loads.
 */
package cn.jpush.android.location;

import android.net.wifi.ScanResult;

import cn.jpush.android.storage.Logger;

import org.json.JSONObject;

public final class AccessPoint implements Comparable {
    final WifiScanner scanner;
    public final String bssid;
    public final int rssi;
    public final String ssid;
    /**
     * Decoded once during class initialization. toJson reads index 0 for the BSSID, 3 for the
     * signal level, 2 for the SSID and 1 for a constant zero.
     */
    private static final String[] strings = {decode(""), decode(""), decode(""), decode("")};

    
    public AccessPoint(WifiScanner wifiScanner, ScanResult scanResults) {
        super();
        this.scanner = wifiScanner;
        this.bssid = scanResults.BSSID;
        this.rssi = scanResults.level;
        this.ssid = scanResults.SSID;
    }
    
    public AccessPoint(WifiScanner wifiScanner, String bssid, int rssi, String ssid) {
        super();
        this.scanner = wifiScanner;
        this.bssid = bssid;
        this.rssi = rssi;
        this.ssid = ssid;
    }

    // Each string is XOR-masked with a five-value key that repeats over its characters.
    private static String decode(String masked) {
        // XOR with the same key restores a character, so this routine is its own inverse. For
        // example, index 7 uses 7 % 5 = 2, so its key is 112.
        char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 16;
                    break;
                case 1:
                    key = 54;
                    break;
                case 2:
                    key = 112;
                    break;
                case 3:
                    key = 41;
                    break;
                default:
                    key = 2;
                    break;
            }
            chars[index] = (char) (key ^ chars[index]);
        }
        return new String(chars).intern();
    }
    
    public final JSONObject toJson() {
        JSONObject jSONObject = new JSONObject();
        try {
            // If any put throws, it is logged and the object is returned holding only the keys
            // stored before the failure.
            jSONObject.put(AccessPoint.strings[0], this.bssid);
            jSONObject.put(AccessPoint.strings[3], this.rssi);
            jSONObject.put(AccessPoint.strings[2], this.ssid);
            jSONObject.put(AccessPoint.strings[1], 0);
        } catch (Exception e) {
            Logger.warn();
        }
        return jSONObject;
    }
    
    @Override
    public final int compareTo(Object other) {
        // Returns the other point's level minus this one's, so sorting places the strongest signal
        // first. With other -40 and this -70 the result is 30, which puts this point after the
        // other.
        return ((AccessPoint) other).rssi - this.rssi;
    }
    
    @Override
    public final boolean equals(Object other) {
        boolean result = true;
        if(other == this) {
            return result;
        }

        if(!(other instanceof AccessPoint)) {
            result = false;
            return result;
        }

        AccessPoint point = (AccessPoint)other;
        // The SSID is not part of equality. The bssid of both points is dereferenced directly here
        // and in hashCode, so it needs to be non-null.
        if(point.rssi != this.rssi || !point.bssid.equals(this.bssid)) {
            result = false;
        }

        return result;
    }
    
    @Override
    public final int hashCode() {
        // Combines the same two fields that equals compares, so equal points get equal hashes.
        return this.rssi ^ this.bssid.hashCode();
    }
}
