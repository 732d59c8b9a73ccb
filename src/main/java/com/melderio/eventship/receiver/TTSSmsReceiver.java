/*
 * Records the outcome of each outgoing SMS and, once the sender marks the final broadcast, posts a
 * notification that opens a messaging app. Senders attach number, content and an end flag to the
 * ACTION_SEND_SMS broadcast. The broadcast's result code decides whether the text is written to
 * the sent folder or the failed folder of the system SMS provider.
 */
package com.melderio.eventship.receiver;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.melderio.eventship.R;

public class TTSSmsReceiver extends BroadcastReceiver {
	public final static String ACTION_SEND_SMS = "com.melderio.eventship.SEND_SMS_ACTION";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(ACTION_SEND_SMS)) {
			String number = intent.getStringExtra("number");
			String content = intent.getStringExtra("content");
			
			ContentValues values = new ContentValues();
			// The row is stored as already read, with the recipient address and message body under
			// the SMS provider's column names.
			values.put("read", 1);
			values.put("address", number);
			values.put("body", content);
			// Only RESULT_OK counts as sent; every other result code is written to the failed
			// folder.
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				context.getContentResolver().insert(Uri.parse("content://sms/sent"), values);
				break;
			default:
				context.getContentResolver().insert(Uri.parse("content://sms/failed"), values);
				break;
			}

			// The end extra defaults to false, so the notification appears only when the sender
			// sets it on the final broadcast.
			boolean end = intent.getBooleanExtra("end", false);
			if (end) {
				showSmsResultNotification(context);
			}
		}
	}

	private void showSmsResultNotification(Context context) {

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification();
		notification.icon = context.getResources().getIdentifier("appicon_notification", "drawable", context.getPackageName());
		notification.tickerText = context.getString(R.string.app_name) + " 提醒";
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_SOUND;
		notification.audioStreamType = -1;
		notification.vibrate = new long[] { 0, 100, 200, 300 };
		
		Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);  
		// This action, category and MIME type make the tap resolve to an app that handles SMS
		// conversations of that type.
		notificationIntent.setType("vnd.android-dir/mms-sms");
		PendingIntent pendingIntent = PendingIntent.getActivity(context, TTSSmsReceiver.class.hashCode(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		notification = Notification.Builder.recoverBuilder(context.getApplicationContext(), notification).setContentTitle("提醒").setContentText("邀请信息发送结果查看").setContentIntent(pendingIntent).build();
		// Id 1 is shared with the push and schedule notifications, so this replaces any of them
		// currently shown.
		nm.notify(1, notification);
	}
}
