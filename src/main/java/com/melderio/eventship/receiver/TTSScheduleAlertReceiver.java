/*
 * Posts a morning summary notification when the schedule-alert broadcast arrives. For a signed-in
 * user it loads today's events between 06:00:00 and 23:59:59 from EventDao and, if any exist,
 * announces the first event's shortened title and the total count. Tapping the notification opens
 * MainActivity, and it is posted under id 1, shared with the push and SMS notifications.
 */
package com.melderio.eventship.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melderio.eventship.R;
import com.melderio.eventship.activity.MainActivity;
import com.melderio.eventship.constants.AuthStore;
import com.melderio.eventship.util.CollectionUtil;
import com.melderio.eventship.util.DateUtil;
import com.melderio.eventship.util.LogUtils;
import com.melderio.eventship.util.StringUtil;
import com.melderio.eventship.javabean.Events;
import com.melderio.eventship.service.database.EventDao;

import java.util.ArrayList;
import java.util.Date;

public class TTSScheduleAlertReceiver extends BroadcastReceiver {
	public final static String ACTION_SCHEDULE_ALERT = "com.melderio.eventship.SCHEDULE_ALERT_ACTION";
	private static final String LOG_TAG = TTSScheduleAlertReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtils.logInfo(LOG_TAG, "接收到日程提醒广播");
		if (intent.getAction().equals(ACTION_SCHEDULE_ALERT)) {
			if (AuthStore.getCurrentUser(context) == null)
				return;

			String today = DateUtil.formatDate(java.util.Calendar.getInstance());
			// Example: with three matching events, the message names the first one, shortened by
			// StringUtil.truncate with limit 4, and gives a count of 3. With no events, no
			// notification is posted.
			ArrayList<Events> events = EventDao.getInstance(context).findByTime(today, "06:00:00", "23:59:59");
			if(!CollectionUtil.isEmpty(events)) {
				String eventTitle = StringUtil.truncate(events.get(0).getEvent(), 4);
				showAlertNotification(context, "早上好!", "你今天有\"" + eventTitle + "\"等" + events.size() + "件事需处理");
			}
		}

	}

	private void showAlertNotification(Context context, String title, String message) {

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification();
		notification.icon = context.getResources().getIdentifier("appicon_notification", "drawable", context.getPackageName());
		notification.tickerText = context.getString(R.string.app_name) + " 日程提醒";
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		// Unlike push notifications, this one always plays the default sound, with no quiet-hours
		// check.
		notification.defaults = Notification.DEFAULT_SOUND;
		notification.audioStreamType = -1;
		notification.vibrate = new long[] { 0, 100, 200, 300 };
		
		Intent notificationIntent = new Intent(context.getApplicationContext(), MainActivity.class);
		// Using the receiver's class hash as the request code keeps this PendingIntent apart from
		// those created under other receivers' codes.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, TTSScheduleAlertReceiver.class.hashCode(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		notification = Notification.Builder.recoverBuilder(context.getApplicationContext(), notification).setContentTitle(title).setContentText(message).setContentIntent(pendingIntent).build();
		nm.notify(1, notification);
	}
}
