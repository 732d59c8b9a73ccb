package cn.jpush.android.inapp;

import android.app.NotificationManager;
import android.content.Context;

import cn.jpush.android.api.NotificationHelper;
import cn.jpush.android.storage.PushDeviceHelper;

import org.json.JSONObject;

/**
 * Message type 0: posted as a notification that opens the message in PushActivity.
 */
public class NotificationAction extends PushMessage2 {

    @Override
    public void initialize(Context context) {
        int id = NotificationHelper.getNotificationId(this, 0);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, NotificationHelper.buildNotification(context, id,
                PushDeviceHelper.buildMessageIntent(context, this, false), this, isSilent(), false));
    }

    @Override
    protected boolean parseExtras(Context context, JSONObject json) {
        return true;
    }
}
