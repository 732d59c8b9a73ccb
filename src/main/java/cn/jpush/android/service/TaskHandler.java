package cn.jpush.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.jpush.android.api.NotificationHelper;

/**
 * Message 0: no external storage, so the current task cannot be saved; shown as a failed download.
 */
final class TaskHandler extends Handler {
    private final DownloadService service;
    TaskHandler(DownloadService service, Context context) {
        super(Looper.getMainLooper());
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 0 && service.currentTask != null) {
            DownloadService.showResultNotification(service,
                    NotificationHelper.getNotificationId(service.currentTask, 1), service.currentTask,
                    Downloader.FAILED_STORAGE);
        }
    }
}
