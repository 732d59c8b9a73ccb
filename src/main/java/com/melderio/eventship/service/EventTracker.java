package com.melderio.eventship.service;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * 自定义用户事件辅助类(利用友盟统计sdk)
 */
public class EventTracker {

	/** 登录按钮点击 */
	public static final String LOGIN_BUTTON_CLICK = "login_button_click";
	
	/** 
	 * 发送用户自定义事件 
	 * @param context 上下文
	 * @param eventId 预先定义的事件id
	 */
	public static void trackEvent(Context context, String eventId) {
		MobclickAgent.onEvent(context, eventId);
	}
	
	/** 
	 * 发送用户自定义事件(携带自定义参数)
	 * @param context 上下文
	 * @param eventId 预先定义的事件id
	 * @param params 该事件携带的参数信息
	 */
	public static void trackEventWithParams(Context context, String eventId, HashMap<String, String> params) {
		// Parameter keys and values are reported as strings under this event id.
		MobclickAgent.onEvent(context, eventId, params);
	}
	
	/** 
	 * 发送用户自定义事件(携带自定义参数和数值)
	 * @param context 上下文
	 * @param eventId 预先定义的事件id
	 * @param params 该事件携带的参数信息
	 * @param value 事件附带的数值
	 */
	public static void trackEventWithValue(Context context, String eventId, HashMap<String, String> params, int value) {
		// value is reported as the event's numeric measure, alongside the string parameters.
		MobclickAgent.onEventValue(context, eventId, params, value);
	}
}
