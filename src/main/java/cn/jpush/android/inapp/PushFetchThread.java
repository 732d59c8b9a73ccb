package cn.jpush.android.inapp;

import android.content.Context;

import cn.jpush.android.service.ServiceInterface;
import cn.jpush.android.storage.HttpUtil;
import cn.jpush.android.storage.PushDeviceHelper;

/**
 * Fetches a message kept at a URL and hands it to MessageHandler.
 */
final class PushFetchThread extends Thread {
    private final String url;
    private final Context context;
    private final String msgId;

    PushFetchThread(String url, Context context, String msgId) {
        this.url = url;
        this.context = context;
        this.msgId = msgId;
    }

    @Override
    public void run() {
        String message = HttpUtil.fetchString(url, 5, 5000L);
        if (HttpUtil.isInvalidResponse(message)) {
            ServiceInterface.reportStatusDetail(msgId, 1020, PushDeviceHelper.describeUrl(context, url), context);
            return;
        }
        MessageHandler.pushMessage(context, message);
    }
}
