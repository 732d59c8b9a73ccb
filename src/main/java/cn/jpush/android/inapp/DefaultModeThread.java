package cn.jpush.android.inapp;

import android.content.Context;

import cn.jpush.android.service.ServiceInterface;

/**
 * Send mode 1: reports the status and hands the message on at once; its app is downloaded after.
 */
final class DefaultModeThread extends Thread {
    private final InAppMessage owner;
    private final InAppMessage message;
    private final Context context;
    private final int status;

    DefaultModeThread(InAppMessage owner, InAppMessage message, Context context, int status) {
        this.owner = owner;
        this.message = message;
        this.context = context;
        this.status = status;
    }

    @Override
    public void run() {
        ServiceInterface.reportMessageStatus(message.msgId, status, context);
        InAppMessage.dispatchMessage(owner, message, context);
    }
}
