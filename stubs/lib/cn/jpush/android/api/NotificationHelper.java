// Stand-in for the push library's NotificationHelper: notification ids and notifications for the
// bundled part's download tasks, and lookup of the app's resource ids by name.
package cn.jpush.android.api;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.PushContext;
import cn.jpush.android.inapp.PushMessage2;

import java.util.HashMap;

public class NotificationHelper {

    /** One id per message; offset tells the download progress (1) from the result (0) apart. */
    public static int getNotificationId(PushMessage2 task, int offset) {
        int base = task.msgId == null ? 0 : task.msgId.hashCode();
        return base + offset;
    }

    /** rich: the intent goes to a receiver; otherwise it starts an activity. */
    public static Notification buildNotification(Context context, int notificationId, Intent intent,
            PushMessage2 task, boolean silent, boolean rich) {
        PendingIntent pendingIntent = rich
                ? PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                : PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        int icon = PushContext.iconResId != 0 ? PushContext.iconResId : android.R.drawable.stat_sys_download_done;
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(icon)
                .setContentTitle(task.fallbackUrl)
                .setContentText(task.getSubtitle())
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        if (!silent) {
            builder.setDefaults(Notification.DEFAULT_ALL);
        }
        return builder.build();
    }

    /** Ids of the named resources of the given type in the app; names not found are left out. */
    public static HashMap<String, Integer> getResourceIds(String type, String[] names) {
        HashMap<String, Integer> ids = new HashMap<String, Integer>();
        Context context = PushContext.appContext;
        if (context == null) {
            return ids;
        }
        for (String name : names) {
            int id = context.getResources().getIdentifier(name, type, context.getPackageName());
            if (id != 0) {
                ids.put(name, id);
            }
        }
        return ids;
    }
}
