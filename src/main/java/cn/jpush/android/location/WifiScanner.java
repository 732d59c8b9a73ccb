/*
 * Wraps the system Wi-Fi service to list nearby access points as JSON. getAccessPoints puts the
 * currently connected network first, then adds each scan result whose SSID differs from it.
 * toJsonArray turns that list into an array of AccessPoint JSON objects. When Wi-Fi reports off,
 * or the check throws, both the list and the array are empty.
 */
package cn.jpush.android.location;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import cn.jpush.android.storage.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public final class WifiScanner {
    /**
     * Decoded once when the class loads and used as the system service name in the constructor.
     */
    private static final String serviceName = decode("");
    private WifiManager wifiManager;
    
    public WifiScanner(Context context) {
        super();
        this.wifiManager = (WifiManager)context.getSystemService(serviceName);
    }

    // The string is XOR-masked with a five-value key that repeats over its characters.
    private static String decode(String masked) {
        // Same XOR scheme with a different key cycle. For example, index 1 uses key 102.
        char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 65;
                    break;
                case 1:
                    key = 102;
                    break;
                case 2:
                    key = 46;
                    break;
                case 3:
                    key = 74;
                    break;
                default:
                    key = 13;
                    break;
            }
            chars[index] = (char) (key ^ chars[index]);
        }
        return new String(chars).intern();
    }
    
    private List<AccessPoint> getAccessPoints() {
        AccessPoint current;
        if(!this.isWifiEnabled()) {
            return new ArrayList<>();
        }

        WifiInfo info = this.wifiManager.getConnectionInfo();
        if(info != null) {
            // The connected network, when connection info exists, becomes the first entry of the
            // list.
            current = new AccessPoint(this, info.getBSSID(), info.getRssi(), info.getSSID());
        }
        else {
            current = null;
        }

        List<AccessPoint> points = new ArrayList<>();
        if(current != null) {
            points.add(current);
        }

        List<ScanResult> results = this.wifiManager.getScanResults();
        if(results != null && results.size() > 0) {
            for(ScanResult result: results) {
                AccessPoint point = new AccessPoint(this, result);
                // Filtering compares SSIDs only, so every scanned access point sharing the
                // connected SSID is dropped, including other BSSIDs.
                if(current != null && point.ssid.equals(current.ssid)) {
                    continue;
                }

                points.add(point);
            }
        }

        return points;
    }
    
    public final boolean isWifiEnabled() {
        boolean enabled = false;
        try {
            // Any exception from the service is treated as Wi-Fi being off.
            enabled = this.wifiManager.isWifiEnabled();
        }
        catch(Exception e) {
            Logger.warn();
        }

        return enabled;
    }
    
    public final WifiManager getWifiManager() {
        return this.wifiManager;
    }
    
    public final JSONArray toJsonArray() {
        JSONArray array = new JSONArray();
        try {
            // If an entry fails part way, the entries already added are still returned.
            for(AccessPoint point: this.getAccessPoints()) {
                array.put(point.toJson());
            }

            return array;
        }
        catch(Exception e) {
            Logger.warn();
        }

        return array;
    }
}
