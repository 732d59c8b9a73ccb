/*
 * Lets the user pick a point on an AMap map and save it, with its reverse-geocoded address, into
 * one of three profile location slots chosen by the "type" extra. Each time the camera stops, the
 * current pick is cleared and an asynchronous reverse geocode of the map centre starts. Only a
 * successful result fills selectedCoordinate and selectedAddress, which the save button sends
 * through UserApi.updateProfile. Alongside this, a network location request stores the device fix
 * in SettingsPrefs as integer millionths of a degree and stops after the first good fix. The
 * positioning button restarts that request and asks for the map to be centred on the next fix.
 */
package com.melderio.eventship.activity.more;

import android.content.ContentValues;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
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
import com.melderio.eventship.constants.AuthStore;
import com.melderio.eventship.util.LogUtils;
import com.melderio.eventship.util.SettingsPrefs;
import com.melderio.eventship.util.ToastUtil;
import com.melderio.eventship.util.CoordinateConverter;
import com.melderio.eventship.javabean.LocationCoordinate;
import com.melderio.eventship.service.api.ResultCallback;
import com.melderio.eventship.service.api.UserApi;
import com.melderio.eventship.view.ProgressDialog;

/**
 * 选择地址
 * @ClassName: ChooseUserLocationActivity
 */
public class ChooseUserLocationActivity extends MyBaseActivity implements View.OnClickListener {
    
    private static final String TAG = ChooseUserLocationActivity.class.getSimpleName();
    
    private MapView mapView;
    private AMap aMap;
    private UiSettings uiSettings;
    
    private ImageView backImageView;
    private ImageView saveImageView;
    private TextView promptTextView;
    private ProgressBar progressBar;
    private ImageView positioningImageView;
    
    private LocationManagerProxy locationManager;
    private LocationUpdateListener locationUpdateListener;
    /**
     * Built from the stored fix in initData and updated in place by each successful location fix;
     * the positioning button recentres the map on it.
     */
    private LocationCoordinate userLocation; // 当前定位位置
    
    /**
     * Set only by the positioning button and cleared by the first successful fix after that, so
     * the automatic request from onCreate never moves the camera.
     */
    private boolean centerOnNextFix;
    
    private GeocodeSearch geocodeSearch;
    /**
     * Both fields stay null from each camera stop until that stop's reverse geocode succeeds, and
     * saveLocation refuses to save while they are unset.
     */
    private String selectedAddress;
    private LocationCoordinate selectedCoordinate;
    
    /**
     * Slot chosen by the caller: 0, 1 and 2 write location1, location2 and location3, and any
     * other value sends only the uid.
     */
    private int locationType;
    
    private String uid;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.edit_userinfo_location_choose_view);
        
        initData();
        initViews();
        // mapView is only assigned inside initViews, so the map's lifecycle call has to come after
        // it.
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
        // Location updates are removed before the map is torn down; stopLocating tolerates a
        // second call when the request already ended after a fix.
        stopLocating();
        mapView.onDestroy();
    }
    
    private void initData() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        locationType = bundle.getInt("type");
        
        uid = AuthStore.getUid(this);
        // Stored as integers in millionths of a degree, so 31500000 becomes 31.5. With nothing
        // stored, both default to 0, which gives the point 0,0; that point is then checked by
        // CoordinateConverter.isValid before it is used.
        int lat = SettingsPrefs.getInt(this, "location_latitude", 0);
        int lng = SettingsPrefs.getInt(this, "location_longitude", 0);
        userLocation = new LocationCoordinate((double) lat / 1000000, (double) lng / 1000000);
    }
    
    private void initViews() {
        backImageView = (ImageView) findViewById(R.id.edit_userinfo_location_choose_view_back_imageview);
        backImageView.setOnClickListener(this);
        saveImageView = (ImageView) findViewById(R.id.edit_userinfo_location_choose_view_save_imageview);
        saveImageView.setOnClickListener(this);
        
        progressBar = (ProgressBar) findViewById(R.id.edit_userinfo_location_choose_view_progressbar);
        // The spinner is shown only while a reverse geocode is pending.
        progressBar.setVisibility(View.GONE);
        promptTextView = (TextView) findViewById(R.id.edit_userinfo_location_choose_view_prompt_textview);
        positioningImageView = (ImageView) findViewById(R.id.edit_userinfo_location_choose_view_positioning_imageview);
        positioningImageView.setOnClickListener(this);
        
        mapView = (MapView) findViewById(R.id.edit_userinfo_location_choose_view_mapview);
        
        aMap = mapView.getMap();
        uiSettings = aMap.getUiSettings();
        uiSettings.setRotateGesturesEnabled(false);
        // Registered before the camera animation below, so that move, like any later pan, ends in
        // a reverse geocode of the new centre.
        aMap.setOnCameraChangeListener(cameraChangeListener);
        
        // The start view uses zoom 15, which is wider than the 17 used by the positioning button.
        if (CoordinateConverter.isValid(userLocation)) {
            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(userLocation.getLatitude(), userLocation
                    .getLongitude()), 15));
        }
    }
    
    private void reverseGeocode(LocationCoordinate coordinate) {
        // The search object and its listener are created on the first lookup and reused for every
        // later one.
        if (geocodeSearch == null) {
            geocodeSearch = new GeocodeSearch(this);
            geocodeSearch.setOnGeocodeSearchListener(new GeocodeResultListener());
        }
        LatLonPoint latLngPoint = new LatLonPoint(coordinate.getLatitude(), coordinate.getLongitude());
        // Asks for an address within a radius of 200 around the point, in AMap coordinates; the
        // answer arrives in GeocodeResultListener.onRegeocodeSearched.
        RegeocodeQuery query = new RegeocodeQuery(latLngPoint, 200, GeocodeSearch.AMAP);
        geocodeSearch.getFromLocationAsyn(query);
    }
    
    private void startLocating() {
        // A new listener is made on each call, and stopLocating removes whichever listener the
        // field holds at that time.
        locationUpdateListener = new LocationUpdateListener();
        locationManager = LocationManagerProxy.getInstance(this);
        // Network-based provider, with 2000 milliseconds and 15 metres as the minimum time and
        // distance between updates.
        locationManager.requestLocationData(LocationProviderProxy.AMapNetwork, 2000, 15, locationUpdateListener);
    }
    
    private void saveLocation(final LocationCoordinate coordinate, final String address) {
        // A save is refused when no lookup has succeeded since the last camera stop, because the
        // address is then still null.
        if (address == null || !CoordinateConverter.isValid(coordinate)) {
            ToastUtil.showToast(ChooseUserLocationActivity.this, "请先选择一个点", Toast.LENGTH_SHORT);
        } else {
            ProgressDialog.showProgressRes(this, R.string.in_saving);
            
            // Degrees are scaled to integer millionths and truncated toward zero, so 31.5 and
            // 121.5 give the value "31500000,121500000," followed by the address.
            int latitude = (int) (coordinate.getLatitude() * 1000000);
            int longitude = (int) (coordinate.getLongitude() * 1000000);
            String locationValue = latitude + "," + longitude + "," + address;
            
            ContentValues values = new ContentValues();
            values.put("uid", uid);
            switch (locationType) {
                case 0:
                    values.put("location1", locationValue);
                    break;
                case 1:
                    values.put("location2", locationValue);
                    break;
                case 2:
                    values.put("location3", locationValue);
                    break;
            }
            // The dialog is dismissed on both outcomes. Only success sets RESULT_OK and closes the
            // screen; failure shows the server message and keeps the pick, so the user can save
            // again.
            UserApi.updateProfile(this, values, new ResultCallback() {
                
                @Override
                public void onSuccess(Object result) {
                    ProgressDialog.dismissProgress();
                    setResult(RESULT_OK);
                    ChooseUserLocationActivity.this.finish();
                }
                
                @Override
                public void onFailure(String errorMsg) {
                    ProgressDialog.dismissProgress();
                    ToastUtil.showToast(ChooseUserLocationActivity.this, errorMsg, Toast.LENGTH_SHORT);
                }
                
            });
        }
    }
    
    private AMap.OnCameraChangeListener cameraChangeListener = new AMap.OnCameraChangeListener() {
        
        @Override
        public void onCameraChangeFinish(CameraPosition position) {
            // Clearing the pick first means the save button refuses to save while the new centre's
            // address is still being looked up.
            selectedCoordinate = null;
            selectedAddress = null;
            progressBar.setVisibility(View.VISIBLE);
            promptTextView.setText("获取地址信息中...");
            // The centre of the camera is the candidate point.
            reverseGeocode(new LocationCoordinate(position.target.latitude, position.target.longitude));
        }
        
        @Override
        public void onCameraChange(CameraPosition position) {
        }
        
    };
    
    private void stopLocating() {
        // The null check lets this run more than once, after a fix and again from onDestroy;
        // resetting the field makes later calls skip the removal.
        if (locationManager != null) {
            locationManager.removeUpdates(locationUpdateListener);
            locationManager.destroy();
        }
        locationManager = null;
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_userinfo_location_choose_view_back_imageview:
                finish();
                break;
            case R.id.edit_userinfo_location_choose_view_save_imageview:
                saveLocation(selectedCoordinate, selectedAddress);
                break;
            case R.id.edit_userinfo_location_choose_view_positioning_imageview:
                // Jumps to the last known point at once, then requests a fresh fix that recentres
                // the map again when it arrives.
                if (CoordinateConverter.isValid(userLocation)) {
                    aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(userLocation.getLatitude(),
                            userLocation.getLongitude()), 17));
                }
                centerOnNextFix = true;
                startLocating();
                break;
        }
    }
    
    private class LocationUpdateListener implements AMapLocationListener {
        
        @Override
        public void onLocationChanged(Location location) {
        }
        
        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }
        
        @Override
        public void onProviderEnabled(String s) {
        }
        
        @Override
        public void onProviderDisabled(String s) {
        }
        
        @Override
        public void onLocationChanged(AMapLocation location) {
            // Error code 0 marks a usable fix. A null location or a nonzero code only logs and
            // dismisses any progress dialog, and updates keep running.
            if (location != null && location.getAMapException().getErrorCode() == 0) {
                // Stopping on the first good fix makes each request one-shot; only the positioning
                // button starts another.
                stopLocating();
                
                int latitude = (int) (location.getLatitude() * 1000000);
                int longitude = (int) (location.getLongitude() * 1000000);
                
                // Saved in the same millionths-of-a-degree form that initData reads, with the
                // current time in milliseconds as the refresh time.
                SettingsPrefs.putInt(getApplicationContext(), "location_latitude", latitude);
                SettingsPrefs.putInt(getApplicationContext(), "location_longitude", longitude);
                SettingsPrefs.putLong(getApplicationContext(), "location_last_refresh_time",
                        Long.valueOf(System.currentTimeMillis()));
                
                LogUtils.logInfo(TAG, "location latitude: " + latitude);
                LogUtils.logInfo(TAG, "location longitude: " + longitude);
                
                // userLocation is changed in place, so the positioning button uses this fix next
                // time.
                userLocation.setLatitude(location.getLatitude());
                userLocation.setLongitude(location.getLongitude());
                
                if (centerOnNextFix) {
                    centerOnNextFix = false;
                    // moveCamera jumps without animation; the camera stop still triggers a reverse
                    // geocode of the new centre.
                    aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location
                            .getLongitude()), 17));
                }
            } else {
                LogUtils.logInfo(TAG, "location null");
                ProgressDialog.dismissProgress();
            }
        }
        
    }
    
    private class GeocodeResultListener implements GeocodeSearch.OnGeocodeSearchListener {
        
        @Override
        public void onGeocodeSearched(GeocodeResult result, int rCode) {
        }
        
        @Override
        public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
            // The pick is cleared again on every response, so only a successful one leaves a
            // selection that can be saved.
            progressBar.setVisibility(View.GONE);
            promptTextView.setText("");
            selectedCoordinate = null;
            selectedAddress = null;
            
            if (rCode == 0) {
                if (result != null && result.getRegeocodeAddress() != null
                        && result.getRegeocodeAddress().getFormatAddress() != null) {
                    // The coordinate comes from the query point, which is the map centre that was
                    // looked up, not from a position in the returned address.
                    LatLonPoint point = result.getRegeocodeQuery().getPoint();
                    selectedCoordinate = new LocationCoordinate(point.getLatitude(), point.getLongitude());
                    selectedAddress = result.getRegeocodeAddress().getFormatAddress();
                    promptTextView.setText(selectedAddress);
                } else {
                    ToastUtil.showToast(ChooseUserLocationActivity.this, "没有找到地址信息", Toast.LENGTH_SHORT);
                }
            } else if (rCode == 27) { // network error
                ToastUtil.showToast(ChooseUserLocationActivity.this, "网络错误", Toast.LENGTH_SHORT);
            } else if (rCode == 32) { // key authentication error
                // Only logged, so the user sees no message for this code.
                LogUtils.logInfo(TAG, "key认证出错");
            } else {
                // Any other nonzero code gets a generic retry message.
                ToastUtil.showToast(ChooseUserLocationActivity.this, "出状况了,请重试", Toast.LENGTH_SHORT);
            }
        }
        
    }
}
