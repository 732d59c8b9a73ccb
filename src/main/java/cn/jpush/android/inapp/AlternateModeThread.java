package cn.jpush.android.inapp;

import android.content.Context;

import cn.jpush.android.service.ServiceInterface;
import cn.jpush.android.storage.FileUtils;

/**
 * Send mode 0: downloads the offered app's icon and image first, then reports the status and hands
 * the message on.
 */
final class AlternateModeThread extends Thread {
    private final InAppMessage owner;
    private final Context context;
    private final int status;
    private final InAppMessage message;

    AlternateModeThread(InAppMessage owner, Context context, int status, InAppMessage message) {
        this.owner = owner;
        this.context = context;
        this.status = status;
        this.message = message;
    }

    @Override
    public void run() {
        InAppDetail detail = message.detail;
        detail.iconUrl = downloaded(detail.iconUrl);
        detail.imageUrl = downloaded(detail.imageUrl);
        ServiceInterface.reportMessageStatus(message.msgId, status, context);
        InAppMessage.dispatchMessage(owner, message, context);
    }

    // The local path of the downloaded file, or the URL when the download failed.
    private String downloaded(String url) {
        String path = PushMessage2.downloadResource(url, message.msgId, FileUtils.getFileName(url), context);
        return path.length() > 0 ? path : url;
    }
}
