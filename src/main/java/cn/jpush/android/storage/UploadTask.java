/*
 * Wraps ReportCache.uploadCache as a Runnable. It captures the context, entries and callback at
 * construction so the upload can run later, on another thread, with exactly those arguments.
 */
package cn.jpush.android.storage;

import android.content.Context;

import org.json.JSONArray;

/**
 * Uploads report entries on ReportCache's executor.
 */
public final class UploadTask implements Runnable {
    private final Context context;
    private final JSONArray entries;
    private final UploadCallback callback;

    public UploadTask(Context context, JSONArray entries, UploadCallback callback) {
        this.context = context;
        this.entries = entries;
        this.callback = callback;
    }

    @Override
    public void run() {
        ReportCache.uploadCache(context, entries, callback);
    }
}
