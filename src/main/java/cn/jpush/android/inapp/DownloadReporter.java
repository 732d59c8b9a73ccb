package cn.jpush.android.inapp;

import android.content.Context;

import cn.jpush.android.storage.Logger;
import cn.jpush.android.storage.ReportCache;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports a finished download: which package the message's file holds, under which label.
 */
public final class DownloadReporter {
    public static void report(Context context, PushMessage2 task, String packageName, String label) {
        JSONObject report = new JSONObject();
        try {
            report.put("msgId", task.msgId);
            report.put("packageName", packageName);
            report.put("label", label);
            report.put("time", System.currentTimeMillis() / 1000);
        } catch (JSONException e) {
            Logger.jsonError();
            return;
        }
        ReportCache.cacheObject(context, report);
    }
}
