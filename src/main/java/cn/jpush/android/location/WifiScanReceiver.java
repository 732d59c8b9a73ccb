/*
 * Reacts to system broadcasts for a LocationScanner. While the scanner is started, available and
 * in mode 2, one matching action queues message 5 on the scanner's handler, either at once or
 * after 4 seconds. Another action whose state extra is 2 sets a flag and updates the scan. Outside
 * that state, a state extra of 3 starts a Wi-Fi scan and polls for up to ten seconds. It then
 * stores the results as JSON on the scanner, unregisters the scanner's receiver and calls
 * onWifiScanned when the scanner is not started.
 */
package cn.jpush.android.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;

import cn.jpush.android.storage.Logger;

import java.util.List;

final class WifiScanReceiver extends BroadcastReceiver {
    private static final String[] strings = {decode(""), decode(""), decode("")};
    final LocationScanner scanner;
    
    /**
     * Reached only through the two-argument constructor, whose byte argument is ignored.
     */
    private WifiScanReceiver(LocationScanner scanner) {
        super();
        this.scanner = scanner;
    }
    
    WifiScanReceiver(LocationScanner scanner, byte unused) {
        this(scanner);
    }

    // Each string is XOR-masked with a five-value key that repeats over its characters.
    private static String decode(String masked) {
        // Same XOR scheme with a different key cycle. For example, index 4 uses key 102.
        char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 125;
                    break;
                case 1:
                    key = 35;
                    break;
                case 2:
                    key = 60;
                    break;
                case 3:
                    key = 119;
                    break;
                default:
                    key = 102;
                    break;
            }
            chars[index] = (char) (key ^ chars[index]);
        }
        return new String(chars).intern();
    }
    
    @Override
    public final void onReceive(Context context, Intent intent) {
        if(this.scanner.started && LocationScanner.isAvailable(this.scanner.context)) {
            if(this.scanner.mode == 2) {
                String action = intent.getAction();
                if(WifiScanReceiver.strings[1].equals(action)) {
                    // Removing pending message 5 first keeps at most one queued report, so
                    // repeated broadcasts restart the wait instead of stacking reports.
                    this.scanner.handler.removeMessages(5);
                    // A scan older than 4000 ms waits another 4000 ms before reporting, while a
                    // younger one reports at once. Started 5000 ms ago means a delay, and 3000 ms
                    // ago means immediate.
                    if(System.currentTimeMillis() - this.scanner.scanStartTime > 4000) {
                        this.scanner.handler.sendEmptyMessageDelayed(5, 4000);
                    }
                    else {
                        this.scanner.handler.sendEmptyMessage(5);
                    }
                }
                else if(this.scanner.wifiStarted) {
                    String otherAction = intent.getAction();
                    // The extra defaults to 4 when absent, so a missing extra matches neither 2
                    // nor 3.
                    if(WifiScanReceiver.strings[0].equals(otherAction) && intent.getIntExtra(WifiScanReceiver.strings[2], 4) == 2) {
                        this.scanner.isBluetoothEnabled = true;
                        LocationScanner.updateScan(this.scanner, false);
                        Logger.debug();
                    }
                }
            }
        }
        else if(intent.getIntExtra(WifiScanReceiver.strings[2], 4) == 3) {
            // The loop below polls getScanResults with no pause, on the thread running onReceive,
            // for up to ten seconds.
            boolean scanning = this.scanner.wifiScanner.getWifiManager().startScan();
            long startTime = System.currentTimeMillis();
            try {
                while(true) {
                    // If the scan could not start, the method returns without storing results or
                    // unregistering.
                    if(!scanning || intent.getIntExtra(WifiScanReceiver.strings[2], 4) != 3) {
                        return;
                    }

                    List<ScanResult> results = this.scanner.wifiScanner.getWifiManager().getScanResults();
                    // The first non-empty result list ends polling.
                    if(results != null && results.size() != 0) {
                        break;
                    }

                    // Stop waiting for scan results after ten seconds.
                    if(System.currentTimeMillis() - startTime > 10000) {
                        // On timeout, stores whatever toJsonArray builds from the current scan
                        // results, which may be an empty array.
                        this.scanner.wifiResults = this.scanner.wifiScanner.toJsonArray();
                        this.scanner.context.unregisterReceiver(this.scanner.wifiReceiver);
                        if(!this.scanner.started) {
                            this.scanner.onWifiScanned();
                        }

                        return;
                    }
                }
            }
            catch(Exception e) {
                // An exception ends handling without storing results or unregistering.
                Logger.warn();
                return;
            }

            // Stores, unregisters, then notifies. onWifiScanned runs only when started is false.
            this.scanner.wifiResults = this.scanner.wifiScanner.toJsonArray();
            this.scanner.context.unregisterReceiver(this.scanner.wifiReceiver);
            if(!this.scanner.started) {
                this.scanner.onWifiScanned();
            }
        }
    }
}
