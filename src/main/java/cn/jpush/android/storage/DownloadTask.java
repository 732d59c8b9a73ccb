/*
 * Fetches a URL's bytes through HttpUtil.downloadBytes on whatever thread runs it, writes them to
 * the target file in one call (FileOutputStream replaces any existing content) and reports once to
 * the callback. The callback always fires, even when the fetch returns null or the write throws.
 * Success passes the file path, and every failure passes an empty string.
 */
package cn.jpush.android.storage;

import cn.jpush.android.service.DownloadCallback;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Downloads a URL into a file and tells the callback whether it worked.
 */
public final class DownloadTask implements Runnable {
    private final String url;
    private final String filePath;
    private final DownloadCallback callback;

    public DownloadTask(String url, String filePath, DownloadCallback callback) {
        this.url = url;
        this.filePath = filePath;
        this.callback = callback;
    }

    @Override
    public void run() {
        byte[] data = HttpUtil.downloadBytes(url, 5, 5000L, 4);
        boolean ok = false;
        if (data != null) {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(filePath);
                out.write(data);
                ok = true;
            } catch (IOException e) {
                Logger.logIoException();
            } finally {
                if (out != null) {
                    // A failing close is ignored, so ok stays true once the write has succeeded.
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        callback.onResult(ok, ok ? filePath : "");
    }
}
