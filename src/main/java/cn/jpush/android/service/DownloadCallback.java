package cn.jpush.android.service;

import cn.jpush.android.inapp.PushMessage2;

/**
 * Takes a download's progress and result for DownloadService: progress shows in the task's
 * notification (unless the task is shown at once), the result is handled or shown as a failure.
 */
public class DownloadCallback {
    private final DownloadService service;
    private final boolean showImmediately;
    private final int notificationId;

    public DownloadCallback(DownloadService service, boolean showImmediately, int notificationId) {
        this.service = service;
        this.showImmediately = showImmediately;
        this.notificationId = notificationId;
    }

    public void onProgress(long current, long total) {
        if (!showImmediately) {
            service.updateProgress(service.currentTask, notificationId, current, total);
        }
    }

    public void onResult(boolean success, String path) {
        if (!success) {
            onFailed(Downloader.FAILED_NETWORK);
            return;
        }
        PushMessage2 task = service.currentTask;
        DownloadService.pendingTasks.remove(task);
        service.notificationManager.cancel(notificationId);
        DownloadService.handleDownloadedTask(service, task);
        service.handler.sendEmptyMessage(0);
    }

    public void onFailed(int status) {
        PushMessage2 task = service.currentTask;
        DownloadService.pendingTasks.remove(task);
        DownloadService.showResultNotification(service, notificationId, task, status);
        service.handler.sendEmptyMessage(0);
    }
}
