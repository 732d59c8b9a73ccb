/*
 * Hosts the schedule, day and week calendar activities as children and shows one of them at a
 * time. onCreate reads the default view from settings and registers a receiver whose messages
 * reach messageHandler. onResume starts the child for currentView, and onPause stores the shown
 * child's id back into currentView. Children swap views themselves through the static activeGroup,
 * using the view number as the child id.
 */
package com.melderio.eventship.activity.myevent;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import cn.jpush.android.api.JPushInterface;

import com.melderio.eventship.receiver.TTSBasicBroadcastReceiver;
import com.melderio.eventship.util.AppUtil;
import com.melderio.eventship.util.LogUtils;
import com.melderio.eventship.util.SettingsPrefs;

public class MyGroupActivity extends ActivityGroup{
	private static final String TAG = MyGroupActivity.class.getSimpleName();
	/**
	 * Shared with the children. currentView is the number of the child being shown, and the VIEW_
	 * constants double as child ids and dropdown positions.
	 */
	public static int currentView;
	public static final int VIEW_SCHEDULE = 0;
	public static final int VIEW_DAY = 1;
	public static final int VIEW_WEEK = 2;
	public static ActivityGroup activeGroup;
	public static String statusText;
	private TTSBasicBroadcastReceiver receiver;
	private long gotoTime = 0;
	/**
	 * Expects msg.obj to be an Intent. A nonzero gototime is stored and, if the week view is
	 * showing, applied at once. Otherwise it is only added to the intent the next time
	 * showCurrentView starts a child.
	 */
	private Handler messageHandler = new Handler() {  
        @Override  
        public void handleMessage(Message msg) { 
        	Intent intent = (Intent)msg.obj;
        	if(intent != null){
        		gotoTime = intent.getLongExtra("gototime", 0);

        		if(gotoTime!=0){
        			Activity activity = activeGroup.getLocalActivityManager().getCurrentActivity();
            		if(activity!=null && activity instanceof CalendarWeekActivity)
            		{
            			CalendarWeekActivity week = (CalendarWeekActivity)activity;
            			week.goToDate(gotoTime);
            		}
        		}
        	}
            super.handleMessage(msg);
        }  
  
    }; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtils.logInfo(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		if(this.getIntent() != null)
			gotoTime = this.getIntent().getLongExtra("gototime", 0);
		// Set before any child starts, because children use activeGroup to swap the content.
		activeGroup = this;
		// Falls back to the week view when no setting is stored.
		currentView = SettingsPrefs.getInt(getApplicationContext(), "setting_default_view", VIEW_WEEK);
		
		// register receiver for voice operations that go to some date
		receiver = new TTSBasicBroadcastReceiver(messageHandler); 
		IntentFilter filter = new IntentFilter();  
        filter.addAction("com.melderio.eventship.ACTION_GO_TO_SOME_DATE_NOTICE"); 
        AppUtil.registerAppReceiver(this, receiver, filter);  

	}
	
	@Override
	public void onBackPressed() {
		LogUtils.logInfo(TAG, "onBackPressed");
		// Back is passed to the child currently shown instead of being handled by the group.
		activeGroup.getLocalActivityManager().getCurrentActivity().onBackPressed();
	}
	
	@Override
	protected void onResume() {
		LogUtils.logInfo(TAG, "onResume");
		super.onResume();
		JPushInterface.onResume(this);
		showCurrentView();
	}
	
	@Override
	protected void onPause() {
		LogUtils.logInfo(TAG, "onPause");
		super.onPause();
		JPushInterface.onPause(this);
		// Child ids are view numbers written as strings, so parsing the current id records which
		// view to show again on the next resume.
		currentView = Integer.parseInt(activeGroup.getLocalActivityManager().getCurrentId());
	}
	
	@Override
	protected void onDestroy() {
		LogUtils.logInfo(TAG, "onDestroy");
		super.onDestroy();
  	  	// Drops the receiver registered in onCreate.
  	  	if (receiver != null) {
  	  		this.unregisterReceiver(receiver); 
  	  	}
	}

	/**
	 * Maps currentView to a child class and starts it under its number as id, then shows that
	 * child's window as the group's content. A nonzero gotoTime is passed along as the gototime
	 * extra.
	 */
	private void showCurrentView()
	{
		Intent intent = null;
		switch (currentView) {
			case VIEW_DAY:
				intent= new Intent(this, CalendarDayActivity.class);
				break;
			case VIEW_WEEK:
				intent=new Intent(this, CalendarWeekActivity.class);
				break;
			case VIEW_SCHEDULE:
				intent=new Intent(this, MyscheduleActivity.class);
				break;
			default:
				break;
		}
		if(gotoTime!=0)
		{
			intent.putExtra("gototime", gotoTime);
		}
		View view = activeGroup.getLocalActivityManager().startActivity(String.valueOf(currentView), intent).getDecorView();
        activeGroup.setContentView(view);
	}
}
