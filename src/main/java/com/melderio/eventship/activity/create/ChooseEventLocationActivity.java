/*
 * Lets the user pick an event location by panning a map. The last saved device fix, stored as
 * integer micro-degrees in preferences, centres the map at start. A location request refreshes
 * that fix and stores it again. Every finished camera move reverse-geocodes the map centre. The
 * resulting point and formatted address become the selection that the save button returns to the
 * caller through setResult. The MapView must receive the activity's lifecycle calls, and location
 * updates are stopped after the first fix or on destroy.
 */
package com.melderio.eventship.activity.create;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.melderio.eventship.R;
import com.melderio.eventship.activity.MyBaseActivity;
import com.melderio.eventship.javabean.LocationCoordinate;
import com.melderio.eventship.util.CoordinateConverter;
import com.melderio.eventship.util.LogUtils;
import com.melderio.eventship.util.SettingsPrefs;
import com.melderio.eventship.util.ToastUtil;
import com.melderio.eventship.view.ProgressDialog;

public class ChooseEventLocationActivity extends MyBaseActivity implements View.OnClickListener {
	
	private static final String TAG = ChooseEventLocationActivity.class.getSimpleName();
	
	private ImageView backImageView;
	private ImageView saveImageView;
	private ProgressBar progressBar;
	private TextView locationTextView;
	private ImageView positioningImageView;
	private MapView mapView;
	private AMap aMap;
	private UiSettings uiSettings;
	private AmapLocationListener locationListener;
	private LocationManagerProxy locationManager;
	private GeocodeSearch geocodeSearch;
	/**
	 * Set only by the positioning button, so that the next fix moves the camera to it; the startup
	 * fix does not move the camera.
	 */
	private boolean locating;
	
	private LocationCoordinate currentLocation;
	/**
	 * Filled only by a successful reverse geocode and cleared at the start of every result, so the
	 * saved coordinate always matches the shown address.
	 */
	private LocationCoordinate selectedLocation;
	private String selectedAddress;
	private AMap.OnCameraChangeListener cameraChangeListener = new AMap.OnCameraChangeListener() {
		
		@Override
		public void onCameraChangeFinish(CameraPosition cameraPosition) {
			progressBar.setVisibility(View.VISIBLE);
			locationTextView.setText("\u83b7\u53d6\u5730\u5740\u4fe1\u606f\u4e2d...");
			// Uses the camera target, the map centre, so the selection follows the user's panning
			// rather than the device position.
			reverseGeocode(new LocationCoordinate(cameraPosition.target.latitude,
					cameraPosition.target.longitude));
		}
		
		@Override
		public void onCameraChange(CameraPosition cameraPosition) {
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_event_location_choose_view);
		
		readSavedLocation();
		initViews();
		
		// MapView requires onCreate with the saved state before it is used; the later lifecycle
		// overrides forward the matching calls.
		mapView.onCreate(savedInstanceState);
		startLocating();
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    mapView.onResume();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    mapView.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    mapView.onPause();
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    // Stops location updates before the map is destroyed; stopLocating tolerates an
	    // already-cleared manager if a fix stopped it earlier.
	    stopLocating();
	    mapView.onDestroy();      
	}
	
	// Coordinates are stored as micro-degrees in integer preferences
	private void readSavedLocation() {
		// With nothing saved both values default to 0, giving (0.0, 0.0), which callers pass
		// through CoordinateConverter.isValid before use.
		int latitute = SettingsPrefs.getInt(this, "location_latitude", 0);
		int longitude = SettingsPrefs.getInt(this, "location_longitude", 0);
		// Dividing by 1000000.0 restores degrees; for example 31230416 becomes 31.230416.
		currentLocation = new LocationCoordinate(latitute/1000000.0, longitude/1000000.0);
	}

	private void initViews() {
		backImageView = (ImageView)findViewById(R.id.create_event_location_choose_view_back_imageview);
		backImageView.setOnClickListener(this);
		
		saveImageView = (ImageView)findViewById(R.id.create_event_location_choose_view_save_imageview);
		saveImageView.setOnClickListener(this);
		
		progressBar = (ProgressBar)findViewById(R.id.create_event_location_choose_view_progressbar);
		progressBar.setVisibility(View.GONE);
		
		locationTextView = (TextView)findViewById(R.id.create_event_location_choose_view_location_textview);
		
		positioningImageView = (ImageView)findViewById(R.id.create_event_location_choose_view_positioning_imageview);
		positioningImageView.setOnClickListener(this);
		
		mapView = (MapView)findViewById(R.id.create_event_location_choose_view_mapview);
		aMap = mapView.getMap();
		uiSettings = aMap.getUiSettings();
		// Rotation is disabled, so the view keeps a fixed orientation while the user pans.
		uiSettings.setRotateGesturesEnabled(false);
		aMap.setOnCameraChangeListener(cameraChangeListener);
		
		if (CoordinateConverter.isValid(currentLocation)) {
			aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(),
					currentLocation.getLongitude()), 15));
		}
	}
	
	private void reverseGeocode(LocationCoordinate coordinate) {
		// Created lazily and reused, so all reverse geocode queries share one GeocodeListener.
		if (geocodeSearch == null) {
			geocodeSearch = new GeocodeSearch(this);
			geocodeSearch.setOnGeocodeSearchListener(new GeocodeListener());
		}
		// Queries the given point with a 200 search range; the result echoes this point back
		// through getRegeocodeQuery.
		RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(coordinate.getLatitude(),
				coordinate.getLongitude()), 200, "autonavi");
		geocodeSearch.getFromLocationAsyn(query);
	}
	
	private void startLocating() {
		locationListener = new AmapLocationListener();
		locationManager = LocationManagerProxy.getInstance(this);
		// The listener stops these updates after its first non-null fix, so this acts as a
		// one-shot refresh.
		locationManager.requestLocationData("lbs", 2000, 15,
				locationListener);
	}
	
	private void confirmLocation(LocationCoordinate coordinate, String location) {
		// Both a non-empty address and a valid coordinate are needed; they stay null until a
		// reverse geocode succeeds.
		if (TextUtils.isEmpty(location) || !CoordinateConverter.isValid(coordinate)) {
			ToastUtil.showToast(this, "\u8bf7\u5148\u9009\u62e9\u4e00\u4e2a\u70b9", Toast.LENGTH_SHORT);
		} else {
			Intent intent = new Intent();
			intent.putExtra("latitude", coordinate.getLatitude());
			intent.putExtra("longitude", coordinate.getLongitude());
			intent.putExtra("location", location);
			// Returns degrees as doubles under "latitude" and "longitude" together with the
			// address under "location".
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	private void stopLocating() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
            locationManager.destroy();
        }
        locationManager = null;
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.create_event_location_choose_view_back_imageview:
			finish();
			break;
			
		case R.id.create_event_location_choose_view_save_imageview:
			confirmLocation(selectedLocation, selectedAddress);
			break;
			
		case R.id.create_event_location_choose_view_positioning_imageview:
			// Jumps at once to the last known fix at zoom 17, then requests a fresh fix that will
			// move the camera again.
			if (CoordinateConverter.isValid(currentLocation)) {
				aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
						currentLocation.getLatitude(), currentLocation.getLongitude()), 17));
			}
			locating = true;
			startLocating();
			break;

		default:
			break;
		}
	}

	private class AmapLocationListener implements AMapLocationListener {

		@Override
		public void onLocationChanged(Location loc) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle bundle) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onLocationChanged(AMapLocation loc) {
			if (loc != null) {
				// Stops updates on the first fix, so later movement does not overwrite the saved
				// location.
				stopLocating();
				// Degrees times 1000000 are truncated by the int cast; for example 31.2304167
				// becomes 31230416, and ±180 degrees stays within int range.
				int latitute = (int)(loc.getLatitude()*1000000);
				int longitude = (int)(loc.getLongitude()*1000000);
				SettingsPrefs.putInt(getApplicationContext(), "location_latitude",
						latitute);
				SettingsPrefs.putInt(getApplicationContext(), "location_longitude",
						longitude);
				// The refresh time is stored as epoch milliseconds next to the coordinates.
				SettingsPrefs.putLong(getApplicationContext(), "location_last_refresh_time",
						System.currentTimeMillis());
				LogUtils.logInfo(TAG, "lat:" + latitute + " ,long:" + longitude);
				
				currentLocation.setLatitude(loc.getLatitude());
				currentLocation.setLongitude(loc.getLongitude());
				if (locating) {
					locating = false;
					// moveCamera jumps without animation; the camera-change callback still fires,
					// which reverse-geocodes the new centre.
					aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
							loc.getLatitude(), loc.getLongitude()), 17));
				}
			} else {
				LogUtils.logInfo(TAG, "location null");
				// Logs the missing fix and dismisses any progress dialog that may be showing.
				ProgressDialog.dismissProgress();
			}
		}
	}
	
	private class GeocodeListener implements GeocodeSearch.OnGeocodeSearchListener {
		@Override
		public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
			// The previous selection is cleared before the result is checked, so any failure
			// leaves nothing for the save button to return.
			progressBar.setVisibility(View.GONE);
			locationTextView.setText("");
			selectedLocation = null;
			selectedAddress = null;
			// Only code 0 with a non-null formatted address produces a selection; codes 27 and 32
			// and all others are reported without one.
			if (rCode == 0) {
				if (result != null && result.getRegeocodeAddress() != null
						&& result.getRegeocodeAddress().getFormatAddress() != null) {
					// Takes the point from the echoed query rather than the current camera,
					// keeping the coordinate and the address as a pair.
					LatLonPoint point = result.getRegeocodeQuery().getPoint();
					selectedLocation = new LocationCoordinate(point.getLatitude(), point.getLongitude());
					selectedAddress = result.getRegeocodeAddress().getFormatAddress();
					locationTextView.setText(selectedAddress);
				} else {
					ToastUtil.showToast(ChooseEventLocationActivity.this, "\u6ca1\u6709\u627e\u5230\u5730\u5740\u4fe1\u606f",
							Toast.LENGTH_SHORT);
				}
			} else if (rCode == 27) {
				ToastUtil.showToast(ChooseEventLocationActivity.this, "\u7f51\u7edc\u9519\u8bef", Toast.LENGTH_SHORT);
			} else if (rCode == 32) {
				// This code is only logged, so the user sees no message for it.
				LogUtils.logInfo(TAG, "key\u8ba4\u8bc1\u51fa\u9519");
			} else {
				ToastUtil.showToast(ChooseEventLocationActivity.this, "\u51fa\u72b6\u51b5\u4e86,\u8bf7\u91cd\u8bd5", Toast.LENGTH_SHORT);
			}
		}

		@Override
		public void onGeocodeSearched(GeocodeResult result, int rCode) {
			
		}
	}
	
}
