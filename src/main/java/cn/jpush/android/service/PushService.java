package cn.jpush.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import cn.jpush.android.PushContext;
import cn.jpush.android.location.LocationScanner;
import cn.jpush.android.storage.DeviceInfoCollector;
import cn.jpush.android.storage.SettingsStore;

/**
 * The push part's service. It holds the settings SettingsStore applies; when started it loads them,
 * reports the device info, sets the heartbeat alarm and starts a location scan. The connection to the push cloud is not
 * here: the registration id and token stay unset until a registration sets them.
 */
public class PushService extends Service {
    public static boolean keepConnection;
    public static boolean soloMode;
    public static boolean pushEnabled = true;
    public static boolean notificationPriorityMode;
    public static boolean alertEnabled = true;
    public static int heartbeatInterval;
    public static int serverPort2;
    public static String serverConst2;
    public static int flag;
    public static String connectionMode;
    public static int serverConstChoice;
    public static long timeToConnect;

    private static boolean syncReport;
    private static boolean performanceMode;
    private static boolean updateEnabled;
    private static int syncReportInterval;
    private static String serverDomain1;
    private static String serverDomain2;
    private static String serverConst1;
    private static int serverPort1;
    private static boolean syncPendingMessages;
    private static int heartbeatMaxErrorCount;
    private static long registrationId;
    private static String registrationToken;

    public static void setSyncReport(boolean value) { syncReport = value; }
    public static void setPerformanceMode(boolean value) { performanceMode = value; }
    public static void setUpdateEnabled(boolean value) { updateEnabled = value; }
    public static void setSyncReportInterval(int value) { syncReportInterval = value; }
    public static void setServerDomain1(String value) { serverDomain1 = value; }
    public static void setServerDomain2(String value) { serverDomain2 = value; }
    public static void setServerConst1(String value) { serverConst1 = value; }
    public static void setServerConst2(String value) { serverConst2 = value; }
    public static void setServerPort1(int value) { serverPort1 = value; }
    public static void setServerPort2(int value) { serverPort2 = value; }
    public static void setSyncPendingMessages(boolean value) { syncPendingMessages = value; }
    public static void setHeartbeatMaxErrorCount(int value) { heartbeatMaxErrorCount = value; }

    public static long getRegistrationId(Context context) {
        return registrationId;
    }

    public static String getRegistrationToken(Context context) {
        return registrationToken;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PushContext.appContext = getApplicationContext();
        PushContext.iconResId = getApplicationInfo().icon;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SettingsStore.loadSettings(this);
        DeviceInfoCollector.reportDeviceInfo(this);
        ServiceInterface.applyHeartbeat(this);
        if (LocationScanner.isAvailable(this)) {
            new LocationScanner(this).start();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
