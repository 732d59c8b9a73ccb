package cn.jpush.android.service;

import android.os.Bundle;

import cn.jpush.android.inapp.InAppMessage;
import cn.jpush.android.inapp.PushMessage2;
import cn.jpush.android.storage.AppDirectories;
import cn.jpush.android.storage.FileUtils;
import cn.jpush.android.storage.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a task's file on the calling (DownloadService worker) thread, reporting progress and the
 * result to the callback. The bytes got so far are kept in the bundle under the URL, so a resumable
 * task goes on from there when it is started again.
 */
final class Downloader {
    static final int FAILED_NETWORK = 2;
    static final int FAILED_STORAGE = 3;

    static boolean isRetryable(int status) {
        return status == FAILED_NETWORK || status == FAILED_STORAGE;
    }

    Downloader(DownloadService service, PushMessage2 task, Bundle bundle, DownloadCallback callback, int timeout) {
        String url = task.isInAppMessage() ? ((InAppMessage) task).detail.downloadUrl : task.downloadPath;
        String path = AppDirectories.getDataDirectory(service, task.msgId) + FileUtils.getFileName(url);
        File file = new File(path);
        long done = task.resumable && file.length() == bundle.getLong(url, 0L) ? file.length() : 0L;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeout);
            if (done > 0) {
                connection.setRequestProperty("Range", "bytes=" + done + "-");
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                callback.onFailed(FAILED_NETWORK);
                return;
            }
            if (code == HttpURLConnection.HTTP_OK) {
                done = 0;
            }
            long total = connection.getContentLength() < 0 ? -1 : done + connection.getContentLength();
            InputStream in = connection.getInputStream();
            FileOutputStream out;
            try {
                out = new FileOutputStream(file, done > 0);
            } catch (IOException e) {
                in.close();
                callback.onFailed(FAILED_STORAGE);
                return;
            }
            try {
                byte[] buffer = new byte[8192];
                int lastPercent = -1;
                for (int n; (n = in.read(buffer)) != -1;) {
                    out.write(buffer, 0, n);
                    done += n;
                    bundle.putLong(url, done);
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        callback.onProgress(done, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        } catch (IOException e) {
            Logger.logIoException();
            callback.onFailed(FAILED_NETWORK);
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        bundle.remove(url);
        task.filePath = path;
        callback.onResult(true, path);
    }
}
