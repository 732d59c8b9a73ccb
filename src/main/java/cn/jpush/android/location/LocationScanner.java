package cn.jpush.android.location;

import android.Manifest;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;

import cn.jpush.android.storage.Logger;
import cn.jpush.android.storage.ReportCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One scan of what tells where the device is: it watches the cells (mode 1) until they settle,
 * then scans cells and Wi-Fi (mode 2, UpdateHandler and WifiScanReceiver) and reports what it found
 * with the last fix of LocationHelper.
 */
public final class LocationScanner {
    static long timeout = 2000L;

    final Context context;
    final UpdateHandler handler;
    final CellScanner cellScanner;
    final WifiScanner wifiScanner;
    final WifiScanReceiver wifiReceiver;
    private final LocationHelper locationHelper;
    int mode;
    boolean started;
    boolean finished;
    boolean wifiStarted;
    boolean isBluetoothEnabled;
    int scanCount;
    int[] lastNeighborCells;
    long scanStartTime;
    JSONArray wifiResults;
    private JSONArray cachedCells;
    private JSONArray wifiCells;

    public LocationScanner(Context context) {
        this.context = context;
        this.handler = new UpdateHandler();
        this.handler.scanner = this;
        this.cellScanner = new CellScanner(context);
        this.wifiScanner = new WifiScanner(context);
        this.wifiReceiver = new WifiScanReceiver(this, (byte) 0);
        this.locationHelper = new LocationHelper(context);
    }

    public static boolean isAvailable(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    public void start() {
        started = true;
        finished = false;
        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        context.registerReceiver(wifiReceiver, filter);
        if (locationHelper.isEnabled()) {
            locationHelper.requestUpdates();
        }
        mode = 1;
        scanCount = cellScanner.getBaseStationId();
        lastNeighborCells = cellScanner.getNeighborCells();
        handler.sendEmptyMessageDelayed(10, timeout);
    }

    final void performScan() {
        mode = 2;
        scanStartTime = System.currentTimeMillis();
        handler.sendEmptyMessage(1);
        wifiStarted = wifiScanner.getWifiManager().startScan();
        handler.sendEmptyMessageDelayed(5, 10000L);
    }

    static void changeState(LocationScanner scanner, int state) {
        scanner.mode = state;
    }

    static void updateScan(LocationScanner scanner, boolean keepStartTime) {
        if (!keepStartTime) {
            scanner.scanStartTime = System.currentTimeMillis();
        }
        scanner.wifiScanner.getWifiManager().startScan();
    }

    /** Ends the scan and reports what it found, with the reason it ended. */
    static void finishScan(LocationScanner scanner, String reason) {
        scanner.finished = true;
        scanner.started = false;
        scanner.handler.removeCallbacksAndMessages(null);
        try {
            scanner.context.unregisterReceiver(scanner.wifiReceiver);
        } catch (IllegalArgumentException e) {
            Logger.warn();
        }
        scanner.locationHelper.stopUpdates();
        scanner.report(reason, scanner.cachedCells, scanner.wifiCells);
    }

    final void setCachedCells(JSONArray cells) {
        cachedCells = cells;
    }

    final void setWifiCells(JSONArray cells) {
        wifiCells = cells;
    }

    /** A Wi-Fi scan that ended outside a scan: reports its results alone. */
    final void onWifiScanned() {
        report(null, null, wifiResults);
    }

    private void report(String reason, JSONArray cells, JSONArray wifi) {
        JSONObject report = new JSONObject();
        try {
            report.put("reason", reason);
            report.put("cells", cells);
            report.put("wifi", wifi);
            report.put("location", locationHelper.getLocationText());
            report.put("fixTime", locationHelper.getLastFixTime());
            report.put("time", System.currentTimeMillis() / 1000);
        } catch (JSONException e) {
            Logger.jsonError();
            return;
        }
        ReportCache.cacheObject(context, report);
    }
}
