/*
 * Turns broadcasts into messages for a handler supplied by the code that registers this receiver.
 * The action constants name the broadcasts that senders and registrants agree on, and each
 * received intent is posted unchanged to the handler. Nothing is filtered here, so which actions
 * arrive depends only on the IntentFilter used at registration, and the handler must tell them
 * apart by the intent's action.
 */
package com.melderio.eventship.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

public class TTSBasicBroadcastReceiver extends BroadcastReceiver {
	public final static String ACTION_LOGIN_SUCCESS = "com.melderio.eventship.ACTION_LOGIN_SUCCESS";
	public final static String ACTION_LOGOUT_SUCCESS = "com.melderio.eventship.ACTION_LOGOUT_SUCCESS";
	public final static String ACTION_KILL_MAINACTIVITY = "com.melderio.eventship.ACTION_KILL_MAINACTIVITY";
	
	public final static String ACTION_HISTORY_INVITE_CHANGED_NOTICE = "com.melderio.eventship.ACTION_HISTORY_INVITE_CHANGED_NOTICE";
	public final static String ACTION_CREATE_EVENT_SUCCESS = "com.melderio.eventship.ACTION_CREATE_EVENT_SUCCESS";
	public final static String ACTION_CREATE_REPEAT_EVENT_SUCCESS = "com.melderio.eventship.ACTION_CREATE_REPEAT_EVENT_SUCCESS";
	public final static String ACTION_GO_TO_SOME_DATE_NOTICE = "com.melderio.eventship.ACTION_GO_TO_SOME_DATE_NOTICE";
	public final static String ACTION_FIND_NEW_VERSION_NOTICE = "com.melderio.eventship.ACTION_FIND_NEW_VERSION_NOTICE";
	public final static String ACTION_CLEAR_NEW_VERSION_NOTICE = "com.melderio.eventship.ACTION_CLEAR_NEW_VERSION_NOTICE";
	public final static String ACTION_TOKEN_WRONG_OR_EXPIRES_NOTICE = "com.melderio.eventship.ACTION_TOKEN_WRONG_OR_EXPIRES_NOTICE";
	public final static String ACTION_FEEDUPDATE_DB_CHANGED_NOTICE = "com.melderio.eventship.ACTION_FEEDUPDATE_DB_CHANGED_NOTICE";
	public final static String ACTION_EVENT_MESSAGE_DB_CHANGED_NOTICE = "com.melderio.eventship.ACTION_EVENT_MESSAGE_DB_CHANGED_NOTICE";
	public final static String ACTION_FOLLOW_PUBLIC_USER_NOTICE = "com.melderio.eventship.ACTION_FOLLOW_PUBLIC_USER_NOTICE";
	public final static String ACTION_UNFOLLOW_PUBLIC_USER_NOTICE = "com.melderio.eventship.ACTION_UNFOLLOW_PUBLIC_USER_NOTICE";
	
	/**
	 * Set once in the constructor and dereferenced on every broadcast, so it must not be null.
	 */
	private Handler handler;
	
	public TTSBasicBroadcastReceiver(Handler handler){
		this.handler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Posting instead of handling inline hands the work to the handler's looper thread and
		// returns from onReceive at once. The what code is always 1, so the handler recognises
		// these messages by that code and reads the Intent from obj.
		Message msg = handler.obtainMessage();
		msg.what = 1;
		msg.obj = intent;
		handler.sendMessage(msg);
	}
}
