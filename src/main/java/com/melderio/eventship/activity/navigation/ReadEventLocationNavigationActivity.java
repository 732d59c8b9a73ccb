/*
 * Runs GPS navigation in an AMapNaviView and applies six stored preferences to the view's options.
 * onCreate starts navigation and builds the view, the activity forwards its lifecycle calls to the
 * view, and onDestroy stops navigation. Each onResume rereads the preferences and applies them
 * again, so changes made in NavigationSettingsActivity, opened from the view's setting menu, take
 * effect on return. Cancelling navigation or pressing back returns to ReadEventLocationActivity
 * with the event id this screen received.
 */
package com.melderio.eventship.activity.navigation;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.AMapNaviViewListener;
import com.amap.api.navi.AMapNaviViewOptions;
import com.amap.api.navi.model.AMapNaviInfo;
import com.amap.api.navi.model.AMapNaviLocation;
import com.melderio.eventship.R;
import com.melderio.eventship.activity.MyBaseActivity;
import com.melderio.eventship.activity.read.ReadEventLocationActivity;
import com.melderio.eventship.util.SettingsPrefs;

public class ReadEventLocationNavigationActivity extends MyBaseActivity 
	implements AMapNaviViewListener {
	
	private AMapNaviView naviView;
	private AMapNaviListener naviListener;
	
	/**
	 * Cached copies of the preferences, filled by loadSettings and used by applyViewOptions; keys
	 * and defaults match those written by NavigationSettingsActivity.
	 */
	private boolean trafficBroadcastEnabled;
	private boolean cameraBroadcastEnabled;
	private boolean deviationRecalculation;
	private boolean jamRecalculation;
	private boolean nightMode;
	private boolean keepScreenOn;
	/** 返回位置页面时带上的活动id */
	private String eventId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.read_event_location_navigation_view);
		// Read only here, so when a later intent brings this instance forward, the id from the
		// first launch is the one passed back.
		eventId = getIntent().getStringExtra("event_id");
		// Navigation starts here and stops in onDestroy, pairing the two calls over the activity's
		// life.
		AMapNavi.getInstance(this).startNavi(AMapNavi.GPSNaviMode);
		// Must run before initNaviView, because initNaviView applies options from these fields,
		// which would otherwise all still be false.
		loadSettings();
		initNaviView(savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Forwards the bundle so the view can restore itself through naviView.onCreate in
		// initNaviView.
		naviView.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		loadSettings();
		applyViewOptions();
		// getNaviListener returns one cached instance, so the listener set here is the same object
		// onPause removes.
		AMapNavi.getInstance(this).setAMapNaviListener(getNaviListener());
		naviView.onResume();
	}
	
	@Override
	protected void onPause() {
		naviView.onPause();
		super.onPause();
		AMapNavi.getInstance(this).removeAMapNaviListener(getNaviListener());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		naviView.onDestroy();
		AMapNavi.getInstance(this).stopNavi();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls see the newest one; eventId is not
		// reread from it.
		setIntent(intent);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backToReadLocation();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/** 加载Settings */
	private void loadSettings() {
		trafficBroadcastEnabled = SettingsPrefs.getBoolean(this, 
				"setting_nav_traffic_broadcast", true);
		cameraBroadcastEnabled = SettingsPrefs.getBoolean(this, 
				"setting_nav_camera_broadcast", true);
		deviationRecalculation = SettingsPrefs.getBoolean(this, 
				"setting_nav_deviation_recalculation", true) ;
		jamRecalculation = SettingsPrefs.getBoolean(this, 
				"setting_nav_jam_recalculation", true); 
		nightMode = SettingsPrefs.getBoolean(this, 
				"settins_nav_night_mode", false);
		keepScreenOn = SettingsPrefs.getBoolean(this, 
				"setting_nav_screen_keep_on", true);
	}
	
	/** 初始化NaviView */
	private void initNaviView(Bundle savedInstanceState) {
		naviView = (AMapNaviView) findViewById(R.id.read_event_location_navigation_view_naviview);
		naviView.onCreate(savedInstanceState);
		naviView.setAMapNaviViewListener(this);
		applyViewOptions();
	}
	
	/** 应用到naviView */
	private void applyViewOptions() {
		// Guards calls made before initNaviView assigns the view.
		if(naviView != null) {
			AMapNaviViewOptions options = new AMapNaviViewOptions();
			// Enables the view's setting menu, whose callback onNaviSetting opens the settings
			// screen.
			options.setSettingMenuEnabled(true);
			options.setTrafficInfoUpdateEnabled(trafficBroadcastEnabled);
			options.setCameraInfoUpdateEnabled(cameraBroadcastEnabled);
			options.setReCalculateRouteForYaw(deviationRecalculation);
			options.setReCalculateRouteForTrafficJam(jamRecalculation);
			options.setNaviNight(nightMode);
			options.setScreenAlwaysBright(keepScreenOn);
			naviView.setViewOptions(options);
		}
	}
	
	/**
	 * 返回到EventLocation
	 */
	private void backToReadLocation() {
		Intent intent = new Intent(this, ReadEventLocationActivity.class);
		intent.putExtra("event_id", eventId);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		this.finish();
	}
	
	/** 获得NaviListener */
	private AMapNaviListener getNaviListener() {
		// Created once and reused, which keeps the add in onResume and the remove in onPause
		// working on the same object.
		if(naviListener == null) {
			naviListener = new AMapNaviListener() {
				
				@Override
				public void onTrafficStatusUpdate() {
					
				}
				
				@Override
				public void onStartNavi(int naviType) {
					
				}
				
				@Override
				public void onReCalculateRouteForYaw() {
					
				}
				
				@Override
				public void onReCalculateRouteForTrafficJam() {
					
				}
				
				@Override
				public void onLocationChange(AMapNaviLocation location) {
					
				}
				
				@Override
				public void onInitNaviSuccess() {
					
				}
				
				@Override
				public void onInitNaviFailure() {
					
				}
				
				@Override
				public void onGpsOpenStatus(boolean enabled) {
					
				}
				
				@Override
				public void onGetNavigationText(int type, String text) {
					
				}
				
				@Override
				public void onEndEmulatorNavi() {
					
				}
				
				@Override
				public void onCalculateRouteSuccess() {
					
				}
				
				@Override
				public void onCalculateRouteFailure(int errorCode) {
					
				}
				
				@Override
				public void onArrivedWayPoint(int wayPointIndex) {
					
				}
				
				@Override
				public void onArriveDestination() {
					
				}
				
				@Override
				public void onNaviInfoUpdated(AMapNaviInfo naviInfo) {
					
				}
				
				
			};
		}
		return naviListener;
	}

	@Override
	public void onNaviCancel() {
		// Cancelling from the navigation view leaves the same way as the back key.
		backToReadLocation();
	}

	@Override
	public void onNaviMapMode(int mapMode) {
		
	}
	
	@Override
	public void onNaviSetting() {
		// Opens the settings screen without finishing this one, so that screen's reorder-to-front
		// intent can bring this instance back.
		Intent intent = new Intent(this, 
				NavigationSettingsActivity.class);
		startActivity(intent);
	}

	@Override
	public void onNaviTurnClick() {
		
	}

	@Override
	public void onNextRoadClick() {
		
	}

	@Override
	public void onScanViewButtonClick() {
		
	}

}
