package cn.jpush.android.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.NotificationHelper;
import cn.jpush.android.inapp.InAppMessage;
import cn.jpush.android.inapp.PushMessage2;
import cn.jpush.android.storage.Logger;
import cn.jpush.android.storage.ReportCache;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the rest of the part asks of the push service: status reports, settings, the heartbeat
 * alarm and message downloads.
 */
public final class ServiceInterface {
    private static int currentConnectingMethod;
    private static int sendType;
    private static String appKey;
    private static String secret;

    public static void reportStatusDetail(String msgId, int status, String detail, Context context) {
        JSONObject report = new JSONObject();
        try {
            report.put("msgId", msgId);
            report.put("status", status);
            if (detail != null) {
                report.put("detail", detail);
            }
            report.put("time", System.currentTimeMillis() / 1000);
        } catch (JSONException e) {
            Logger.jsonError();
            return;
        }
        ReportCache.cacheObject(context, report);
    }

    public static void reportMessageStatus(String msgId, int status, Context context) {
        reportStatusDetail(msgId, status, null, context);
    }

    public static void reportStatus(String msgId, int status, Context context) {
        reportStatusDetail(msgId, status, null, context);
    }

    /** Sets the repeating alarm that wakes AlarmReceiver every PushService.heartbeatInterval seconds. */
    public static void applyHeartbeat(Context context) {
        if (context == null || PushService.heartbeatInterval <= 0) {
            return;
        }
        long interval = PushService.heartbeatInterval * 1000L;
        PendingIntent alarm = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, alarm);
    }

    public static void setCurrentConnectingMethod(int method) {
        currentConnectingMethod = method;
    }

    public static void setSendType(int type) {
        sendType = type;
    }

    public static void setAppKey(String key) {
        appKey = key;
    }

    public static void setSecret(String value) {
        secret = value;
    }

    /** Hands the message to DownloadService, which downloads what it offers. */
    public static void deliverMessage(Context context, InAppMessage message) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(DownloadService.strings[1], message);
        context.startService(intent);
    }

    /** Drops a cancelled download task: its progress notification goes away. */
    public static void cancelTask(Context context, PushMessage2 task) {
        DownloadService.pendingTasks.remove(task);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NotificationHelper.getNotificationId(task, 1));
    }
}
