package cn.jpush.android.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * After each download, goes over the tasks still pending and drops the cancelled ones.
 */
final class DownloadHandler extends Handler {
    private final DownloadService service;

    DownloadHandler(DownloadService service) {
        super(Looper.getMainLooper());
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        DownloadService.dispatchPendingTasks(service);
    }
}
