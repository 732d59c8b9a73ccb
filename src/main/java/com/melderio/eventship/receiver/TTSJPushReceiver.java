/*
 * Dispatches push-service broadcasts by action. Registration events and rich-push callbacks are
 * only logged, custom messages become local notifications through showPushNotification,
 * notifications shown by the push library are handed to TTSPushHandleIntentService, and taps on a
 * notification open MainActivity. The message and notification paths both require a signed-in user
 * from AuthStore, and the message path also honours the setting_receive_new_push preference, which
 * defaults to true. showPushNotification reads push_type and event_id from the JSON extras to
 * choose what a tap opens, silences sound at night, and posts under notification id 1, the same id
 * the schedule and SMS receivers use, so each replaces whichever was shown before.
 */
package com.melderio.eventship.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.melderio.eventship.R;
import com.melderio.eventship.activity.MainActivity;
import com.melderio.eventship.activity.read.ReadEventActivity;
import com.melderio.eventship.constants.AuthStore;
import com.melderio.eventship.util.LogUtils;
import com.melderio.eventship.util.SettingsPrefs;
import com.melderio.eventship.service.TTSPushHandleIntentService;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives JPush broadcasts.
 */
public class TTSJPushReceiver extends BroadcastReceiver {
	private static final String LOG_TAG = TTSJPushReceiver.class.getSimpleName();
	
	//push type常量
	private static final int PUSH_TYPE_EVENT = 0;
	/**
	 * These are push_type values from the JSON extras: 0 and 1 open an event, 2 to 4 open the main
	 * screen, and 5 suppresses the notification.
	 */
	private static final int PUSH_TYPE_EVENT_REMINDER = 1;
	private static final int PUSH_TYPE_MAIN = 2;
	private static final int PUSH_TYPE_MAIN_ALT = 3;
	private static final int PUSH_TYPE_MAIN_ALT_2 = 4;
	private static final int PUSH_TYPE_SILENT = 5;
	

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			LogUtils.logInfo(LOG_TAG, "接收Registration Id : " + regId);
		} else if (JPushInterface.ACTION_UNREGISTER.equals(intent.getAction())){
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
		    LogUtils.logInfo(LOG_TAG, "接收UnRegistration Id : " + regId);
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			LogUtils.logInfo(LOG_TAG, "接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
			boolean setting_receive_new_push = SettingsPrefs.getBoolean(context.getApplicationContext(), "setting_receive_new_push", Boolean.valueOf(true));
			if(setting_receive_new_push) {
				if(AuthStore.getCurrentUser(context) != null)
					showPushNotification(context, intent);
			}
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			LogUtils.logInfo(LOG_TAG, "接收到推送下来的通知");
			int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			LogUtils.logInfo(LOG_TAG, "接收到推送下来的通知的ID: " + notifactionId);
			if(AuthStore.getCurrentUser(context) != null) {
				String notification_title = bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE);
				String notification_content = bundle.getString(JPushInterface.EXTRA_ALERT);
				String notification_custom_content = bundle.getString(JPushInterface.EXTRA_EXTRA);
				// Repackages the title, alert text and raw extras string under push_message_*
				// keys, so the service reads them under those names rather than the push library's
				// extra names.
				Bundle push_bundle = new Bundle();
				push_bundle.putString("push_message_title", notification_title);
				push_bundle.putString("push_message_content", notification_content);
				push_bundle.putString("push_message_custom_content", notification_custom_content);
				Intent push_intent = new Intent(context, TTSPushHandleIntentService.class);
				push_intent.putExtras(push_bundle);
				context.startService(push_intent);
			}
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			LogUtils.logInfo(LOG_TAG, "用户点击打开了通知");
			//打开自定义的Activity
			Intent i = new Intent(context, MainActivity.class);
			i.putExtras(bundle);
			// The context here is not an activity, and startActivity from a receiver requires the
			// new-task flag. All push extras are copied so MainActivity can read them.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} else if(JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())){
			LogUtils.logInfo(LOG_TAG, "用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));
		} else {
			LogUtils.logInfo(LOG_TAG, "Unhandled intent - " + intent.getAction());
		}
	}
	
	private static String bundleToString(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			}else{
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}
	
	/**
	 * Shows a notification for a custom push message, unless its push type is silent.
	 * @param context
	 * @param intent
	 */
	private void showPushNotification(Context context, Intent intent) {
		// These defaults hold when the JSON cannot be parsed or lacks push_type, because getInt
		// throws before assigning. The type then stays PUSH_TYPE_EVENT and event_id stays null, so
		// a tap opens ReadEventActivity with no id.
		int type = PUSH_TYPE_EVENT;
		String event_id = null;
		
		Bundle bundle = intent.getExtras();
		String title = bundle.getString(JPushInterface.EXTRA_TITLE);
		String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
		String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
		try {
			JSONObject extras_object = new JSONObject(extras);
			type = extras_object.getInt("push_type");
			if (extras_object.has("event_id")) {
				event_id = extras_object.getString("event_id");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			LogUtils.logInfo(LOG_TAG, "addNotificaction" + e.toString());
		}
		
		Intent notificationIntent = new Intent();
		switch (type) {
		case PUSH_TYPE_EVENT:
		case PUSH_TYPE_EVENT_REMINDER:
			notificationIntent.setClass(context.getApplicationContext(), ReadEventActivity.class);
			notificationIntent.putExtra("event_id", event_id);
			break;
		case PUSH_TYPE_MAIN:
		case PUSH_TYPE_MAIN_ALT:
		case PUSH_TYPE_MAIN_ALT_2:
			notificationIntent.setClass(context.getApplicationContext(), MainActivity.class);
			break;
		case PUSH_TYPE_SILENT:
			return;
		// An unknown push_type leaves notificationIntent without a target class, yet the
		// notification is still posted.
		default:
			break;
		}

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification();
		notification.icon = context.getResources().getIdentifier("appicon_notification", "drawable", context.getPackageName());
		notification.tickerText = context.getString(R.string.app_name) + title; 
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		
		//静音时段判断
		Calendar cal = Calendar.getInstance();
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		// Quiet hours run from 23:00 to 06:59: at hour 23 or hours 0 to 6 the check is true, and
		// at hour 7 or 22 it is false.
		boolean mute_safe_time_in_night = hour >= 23 || hour < 7;
		// The preference defaults to true and is only read during quiet hours. When both hold,
		// defaults are cleared and no custom sound is set, so the notification is silent, though
		// the vibrate pattern below is still set.
		boolean setting_new_push_protection_harass = mute_safe_time_in_night && SettingsPrefs.getBoolean(context.getApplicationContext(), "setting_new_push_protection_harass", Boolean.valueOf(true));
		if(mute_safe_time_in_night && setting_new_push_protection_harass) {
			notification.defaults = 0;
		}else {
			// Outside quiet hours the raw resource push_sound1 plays through an android.resource
			// URI built from the package name and the resource id.
			notification.sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + 
					context.getPackageName() + "/" + context.getResources().getIdentifier("push_sound1", "raw", context.getPackageName()));
		}
		
		notification.audioStreamType = -1;
		// The pattern alternates off and on durations in milliseconds: start at once, vibrate 100,
		// pause 200, vibrate 300.
		notification.vibrate = new long[]{0, 100, 200, 300};
		
		// A fixed request code means intents that differ only in extras share one PendingIntent,
		// so FLAG_UPDATE_CURRENT replaces the stored event_id with the newest one.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, TTSJPushReceiver.class.hashCode(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// The legacy fields set above are wrapped by recoverBuilder, and the title, message text
		// and tap intent are added before building.
		notification = Notification.Builder.recoverBuilder(context.getApplicationContext(), notification).setContentTitle(title).setContentText(message).setContentIntent(pendingIntent).build();
		// The fixed id 1 makes each new push replace the previous notification rather than stack
		// beside it.
		nm.notify(1, notification);
	}
}
