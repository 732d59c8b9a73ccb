/*
 * Handles incoming push intents one at a time on the IntentService worker thread. The intent
 * extras carry a title, content and a JSON payload. When that payload names a message id, the
 * message and its feed are fetched from the timeline endpoint and written to the local DAOs. A
 * database-changed broadcast is sent when the feed is new locally or newer than the local copy.
 * After that, pushes from other users either raise a notification (app in background or keyguard
 * active, setting on) or vibrate on an "@name" mention while in the foreground. onCreate caches
 * the DAOs, user id, wake lock and keyguard manager that the later calls use.
 */
package com.melderio.eventship.service;

import android.app.IntentService;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import com.melderio.eventship.R;
import com.melderio.eventship.constants.AuthStore;
import com.melderio.eventship.activity.MainActivity;
import com.melderio.eventship.activity.MyApplication;
import com.melderio.eventship.activity.message.ChatActivity;
import com.melderio.eventship.util.HttpClient;
import com.melderio.eventship.util.JsonUtils;
import com.melderio.eventship.util.LogUtils;
import com.melderio.eventship.util.SettingsPrefs;
import com.melderio.eventship.util.AppUtil;
import com.melderio.eventship.util.VibrateUtils;
import com.melderio.eventship.util.MessageFormatter;
import com.melderio.eventship.javabean.EventMessage;
import com.melderio.eventship.javabean.FeedUpdate;
import com.melderio.eventship.service.database.FeedUpdateDao;
import com.melderio.eventship.service.database.EventMessageDao;
import com.melderio.eventship.service.database.UsersBriefDao;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 处理推送消息的服务
 */
public class TTSPushHandleIntentService extends IntentService {
	
	private static final String TAG = TTSPushHandleIntentService.class.getSimpleName();
	
	// 接口分配的 appkey
	private static final int APP_KEY = 0;
	
	/**
	 * Set once in onCreate; the user id is read from AuthStore at that point and is not refreshed
	 * for later intents handled by this instance.
	 */
	private FeedUpdateDao feedUpdateStore;
	private EventMessageDao messageStore; 
	private UsersBriefDao userStore;
	private String userId;
	
	public TTSPushHandleIntentService() {
		super(TAG);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		feedUpdateStore = FeedUpdateDao.getInstance(getApplicationContext());
		messageStore = EventMessageDao.getInstance(getApplicationContext());
		userStore = UsersBriefDao.getInstance(getApplicationContext());
		userId = AuthStore.getUserId(getApplicationContext());
		
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A partial wake lock tagged with the package name; it is held only while showNotification
		// runs.
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName());
		
		keyguardManager = (KeyguardManager) this
				.getSystemService(Context.KEYGUARD_SERVICE);
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}
	
	private final LocalBinder binder = new LocalBinder();
	protected PowerManager.WakeLock wakeLock;

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Lets a client bound in the same process reach this service object; onBind returns the single
	 * binder held in the field.
	 */
	public class LocalBinder extends Binder {
		public Service getService() {
			return TTSPushHandleIntentService.this;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	private KeyguardManager keyguardManager;

	@Override
	protected void onHandleIntent(Intent intent) {
		// Only non-null intents are processed; the extras hold the three push strings that are
		// logged below.
		if(intent != null) {
			Bundle bundle = intent.getExtras();
			
        	String title = bundle.getString("push_message_title");
        	String content = bundle.getString("push_message_content");
        	String customContent = bundle.getString("push_message_custom_content");
        	
        	LogUtils.logInfo(TAG, title + "\n" + content + "\n" + customContent);
        	
        	try {
        		EventMessage message = null;
        		FeedUpdate feed = null;
        		
        		// If the custom content is not valid JSON, a JSONException goes to the catch at
        		// the end, and nothing is stored, broadcast or shown.
        		JSONObject obj = new JSONObject(customContent);
        		
        		Intent feedbackBroadcastIntent = null;
        		boolean isMine = false;
        		if(obj.has("message")) {
	        		long messageId = obj.getLong("message");
	        		
	        		// A null result (non-success status or any parse failure) leaves message and
	        		// feed null and isMine false, and skips all database writes.
	        		HashMap<String, Object> fetchedData = fetchMessageAndFeed(this, userId, messageId);
	        		if(fetchedData != null) {
	        			message = (EventMessage) fetchedData.get("message");
	    	    		feed = (FeedUpdate) fetchedData.get("feed");
	        		
		        		// Local and server copies of the feed are compared by timestamp. Example:
		        		// local t=100 and server t=120 give has_new=1 and a broadcast; local t=120
		        		// and server t=120 keep the local has_new and send no broadcast.
		        		FeedUpdate queried = feedUpdateStore.find(feed.getId());
		        		// 只有本地没有该动态记录 或 服务端有更新的动态时才标记为新并给activity发广播
			    		if(queried == null || queried.getT() < feed.getT()) {
			    			// 标记为有新消息
			    			feed.setHas_new(1);
			    			
			    			// 消息将会被更新至本地数据库，发送广播通知相关activity刷新消息列表
			    			feedbackBroadcastIntent = new Intent("com.melderio.eventship.ACTION_EVENT_MESSAGE_DB_CHANGED_NOTICE");
			    		} else if(queried != null) {
			    			// 沿用本地记录的新消息标记
			    			feed.setHas_new(queried.getHas_new());
			    		}
			    		
			    		// Runs after every successful fetch, so the stored feed always takes the
			    		// server's fields together with the has_new value chosen above.
			    		feedUpdateStore.insertOrUpdate(feed);
			    		
			    		messageStore.insertOrUpdateMessage(message);
	        		
			    		// True when the sender is the logged-in user; such pushes later produce
			    		// neither a notification nor a vibration.
			    		isMine = message.getFrom_id() == Long.valueOf(userId) ? true : false;
	        		}
        		}
        		
        		// 0 means the payload had no event id; showNotification treats 0 as "no event"
        		// when it picks the target screen.
        		long eventId = 0;
        		if(obj.has("event_id")) {
        			eventId = obj.getLong("event_id");
        		}
        		
        		// An int, as TTSJPushReceiver reads it; -1 when absent.
        		int pushType = -1;
        		if(obj.has("push_type")) {
        			pushType = obj.getInt("push_type");
        		}

        		// 先发送广播，再决定是否显示通知
        		if(feedbackBroadcastIntent != null)
        			getApplicationContext().sendBroadcast(feedbackBroadcastIntent);
        		
        		// The current user's name is read before branching, because both the notification
        		// sound and the foreground vibration look for "@" followed by this name in the
        		// message content.
        		String toMentionName = userStore.findByUserId(Long.valueOf(userId)).getName();
				
        		// 应用不在前台或处于锁屏状态时显示通知，否则仅在被@时振动
        		if(!isMine && (!AppUtil.isAppInForeground(this) || keyguardManager.inKeyguardRestrictedInputMode())) {
        			// The receive setting defaults to true when it was never saved.
        			if(SettingsPrefs.getBoolean(getApplicationContext(), 
        					"setting_receive_new_push", Boolean.valueOf(true)))  
        				showNotification(this, toMentionName, pushType, eventId, feed, message, 0);
        		} else if(!isMine && AppUtil.isAppInForeground(this)) {
        			// Foreground and unlocked: only a mention vibrates. Example: with name "Li",
        			// content "hi @Li" matches "@Li" and vibrates, while "hi Li" does not.
        			if(!TextUtils.isEmpty(toMentionName)) {
        				if(message != null) {
							String mentionDique = "@" + toMentionName;
							
							String mesContent = message.getContent();
							if(!TextUtils.isEmpty(mesContent) && mesContent.contains(mentionDique)) {
								VibrateUtils.vibrate(this, new long[] {0,100,200,300}, false);
							}
        				}
        			}
        		}
			} catch (Exception e) {
				e.printStackTrace();
				LogUtils.logInfo(TAG, e.toString());
			}
		}
	}

	private void showNotification(Context context, String toMentionName, int pushType, 
			long eventId, FeedUpdate feed, EventMessage message, int requestCode) {
		// Acquired before any work and released in the finally block, so the lock is freed even if
		// building or posting the notification throws.
		wakeLock.acquire();
		try {
        
		Intent intent = new Intent();
		
		String topRunningActivityName = AppUtil.getTopActivityClassName(context);
		
		long topicId = 0;		// 话题id
		// Fallback text, used when no feed was fetched; otherwise the feed's message is shown.
		String displayContent = "你有一条新消息";	// 通知文字
		if(feed != null) {
			displayContent = feed.getMessage();
			
			topicId = feed.getId();
			// ChatActivity needs both to show this feed's messages.
			intent.putExtra("feed_id", topicId);
			intent.putExtra("event_id", String.valueOf(feed.getFeed_id()));
		}
		
		// Event pushes (types 0 and 1, which TTSJPushReceiver opens as the event) that carry an
		// event id open MainActivity with jump type 1 and the id as a string. Otherwise ChatActivity is used only when it is on top showing this same
		// topic, and MainActivity with jump type 0 in every other case. With no feed, topicId
		// stays 0.
		if(pushType != -1) {
			if((pushType == 0 || pushType == 1)
					&& eventId != 0) {
				intent.setClass(context.getApplicationContext(), MainActivity.class);
				intent.putExtra("intent_jump_type", 1);
				intent.putExtra("event_id", String.valueOf(eventId));
			} else if(topRunningActivityName == null || !topRunningActivityName.equals(ChatActivity.class.getName())
					|| MyApplication.getInstance().getCurrentId() != topicId) {
				intent.setClass(context.getApplicationContext(), MainActivity.class);
				intent.putExtra("intent_jump_type", 0);
			} else {
				intent.setClass(context.getApplicationContext(), ChatActivity.class);
			}
		} else {
			if(topRunningActivityName == null || !topRunningActivityName.equals(ChatActivity.class.getName())
					|| MyApplication.getInstance().getCurrentId() != topicId) {
				intent.setClass(context.getApplicationContext(), MainActivity.class);
				intent.putExtra("intent_jump_type", 0);
			} else {
				intent.setClass(context.getApplicationContext(), ChatActivity.class);
			}
		}
		
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification();
		// The icon is looked up by resource name at run time; getIdentifier yields 0 when no
		// drawable of that name exists.
		notification.icon = context
				.getResources()
				.getIdentifier(
						"appicon_notification",
						"drawable",
						context.getPackageName());
		notification.tickerText = context.getString(
				R.string.app_name) + " " + "新消息";
		notification.flags = Notification.FLAG_NO_CLEAR
				| Notification.FLAG_AUTO_CANCEL
				| Notification.FLAG_SHOW_LIGHTS;
		
		// 系统时间(24小时制)
		int systemHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY); 
		
		// 是否开启减免打扰
		boolean checkRiShiKaiQi = SettingsPrefs.getBoolean(context.getApplicationContext(), 
				"setting_new_push_protection_harass", Boolean.valueOf(true));
		
		// 只有@到本人的消息才播放提示音
		if((systemHour >= 23 || systemHour < 7) && checkRiShiKaiQi) {
			// Quiet hours run from hour 23 through hour 6 while the protection setting (default
			// true) is on. Example: at 06:59 the hour is 6, so the notification is silent; at
			// 07:00 the mention check below decides.
			notification.sound = null;
		} else if(!TextUtils.isEmpty(toMentionName)) {
			if(message != null) {
				String mentionDique = "@" + toMentionName;
				
				String mesContent = message.getContent();
				if(!TextUtils.isEmpty(mesContent) && mesContent.contains(mentionDique)) {
					String mentionSoundName = "push_sound1";
		        	String packageStr = "android.resource://" + context.getPackageName() + "/";
					// Builds an android.resource URI of the form package plus numeric raw resource
					// id, so the mention sound plays only when the content contains "@name".
					notification.sound = Uri.parse(packageStr + context.getResources().getIdentifier(mentionSoundName, "raw", context.getPackageName()));
				} else {
					notification.sound = null;
				}
			} else {
				notification.sound = null;
			}
		} else {
			notification.sound = null;
		}
		// 使用默认音频流
		notification.audioStreamType = Notification.STREAM_DEFAULT;
		// Blue light, on for 300 ms and off for 1000 ms; the vibration pattern has no initial
		// delay.
		notification.ledARGB = Color.BLUE;
		notification.ledOnMS = 300;
		notification.ledOffMS = 1000;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.vibrate = new long[] {0,100,200,300};  // 震动
		
		// The request code is the class hash, the same for every push, so FLAG_UPDATE_CURRENT
		// replaces the extras of any earlier pending intent with this intent's target and ids.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 
				TTSPushHandleIntentService.class.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		// recoverBuilder (API 24+) rebuilds a Builder from the legacy fields set above, then adds
		// the title and the formatted content text.
		notification = Notification.Builder.recoverBuilder(context.getApplicationContext(), notification).setContentTitle("新消息")
				.setContentText(MessageFormatter.format(context, displayContent, true)).setContentIntent(pendingIntent).build();
		// The only caller passes 0, so each new notification replaces the one already shown
		// instead of stacking.
		notificationManager.notify(requestCode, notification);
		} finally {
		wakeLock.release();
		}
	}
	
	/**
	 * 获取单条消息及其所属动态
	 */
	private static HashMap<String, Object> fetchMessageAndFeed(Context context, String userId, long messageId) {
		ContentValues values = new ContentValues();
		values.put("user_id", userId);
		values.put("access_token", AuthStore.getAccessToken(context));
		values.put("appkey", APP_KEY);
		values.put("message_id", messageId);
		values.put("get_feed", 1);
		
		HashMap<String, Object> map = null;
		
		// If the post fails or its result is not JSON, the catch below logs the error and the
		// method returns null.
		String result = HttpClient.post("https://api.service.example/timeline/get_message", values);
		try {
			JSONObject obj = new JSONObject(result);
			int status = obj.getInt("status");
	    	// Any status other than 1 leaves the map null.
	    	if(1 == status) {
	    		EventMessage msg = JsonUtils.readEntity(obj.getJSONObject("message").toString(), EventMessage.class);
	    		// Both the "message" and "feed" objects must be present; a missing one throws
	    		// before the map is built, so callers get both entries or null.
	    		FeedUpdate feed = JsonUtils.readEntity(obj.getJSONObject("feed").toString(), FeedUpdate.class);
	    		
	    		map = new HashMap<String, Object>();
	    		
		    	map.put("message", msg);
		    	map.put("feed", feed);
	    	}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo(TAG, "get_message:" + e.toString());
		}
		
		return map;
	}
}
