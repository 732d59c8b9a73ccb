/*
 * Shows where an event takes place on an AMap map, next to the device's live position.
 * loadArguments reads the event from the local database along with its coordinate, the current
 * user and the last saved device coordinate. showEventLocation then centers the map on the event
 * and adds a marker whose info window leads to navigation. If the event has no valid coordinate,
 * it falls back to the saved device position and shows a prompt instead. LocationUpdateListener
 * redraws an animated device marker and an accuracy circle on every fix and saves the fix for
 * later launches. Updates run from onResume until onPause. The creator can edit the location, and
 * the screen reloads when that edit returns OK.
 */
package com.melderio.eventship.activity.read;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.melderio.eventship.R;
import com.melderio.eventship.activity.MyBaseActivity;
import com.melderio.eventship.activity.create.CreateEventLocationActivity;
import com.melderio.eventship.activity.update.EditEventRoutePlanLocationActivity;
import com.melderio.eventship.constants.AuthStore;
import com.melderio.eventship.javabean.Events;
import com.melderio.eventship.javabean.LocationCoordinate;
import com.melderio.eventship.service.database.EventDao;
import com.melderio.eventship.util.AppUtil;
import com.melderio.eventship.util.CoordinateConverter;
import com.melderio.eventship.util.LogUtils;
import com.melderio.eventship.util.SettingsPrefs;
import com.melderio.eventship.util.VisibilityUtils;
import com.melderio.eventship.view.ConfirmDialog;
import com.melderio.eventship.view.ProgressDialog;

import java.util.ArrayList;

/**
 * 活动位置查看器
 */
public class ReadEventLocationActivity extends MyBaseActivity implements View.OnClickListener {
    private static final String TAG = ReadEventLocationActivity.class.getSimpleName();
    /**
     * Request code for the edit screen; onActivityResult reloads only for this code together with
     * RESULT_OK.
     */
    private static final int REQUEST_EDIT_LOCATION = 0;
    private RelativeLayout promptLayout;
    private TextView promptTextView;
    private ImageView backImageView;
    private ImageView editImageView;
    private AMap aMap;
    private MapView mapView;
    private ImageView positioningImageView;

    private LocationManagerProxy locationManager;
    private LocationUpdateListener locationListener;

    /**
     * Frames for the device marker; together with period(20) they animate it, so their order here
     * is the order they play in.
     */
    private ArrayList<BitmapDescriptor> markerIcons;
    /**
     * 代表GPS当前位置的marker，以及内部的图标
     */
    private Marker myLocationMarker;
    /**
     * 精度圈
     */
    private Circle accuracyCircle;
    /**
     * 活动的marker
     */
    private Marker eventMarker;
    /**
     * 上次的设备坐标
     */
    private LocationCoordinate lastCoordinate;
    private Events event;
    /**
     * Derived from the event; when the event has no position, CoordinateConverter.isValid rejects
     * it and the map falls back to lastCoordinate.
     */
    private LocationCoordinate eventCoordinate;
    /**
     * Set by the positioning button and cleared by the next successful fix, so the camera follows
     * the device only once per press.
     */
    private boolean shouldMoveCamera;
    /**
     * 当前用户
     */
    private String currentUserId;
    /**
     * 当前活动的id
     */
    private String eventId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.read_event_location_view);

        // loadArguments must come first because initViews compares currentUserId with the event's
        // creator; mapView.onCreate must receive the saved state before showEventLocation draws
        // the marker.
        loadArguments();
        initViews();
        mapView.onCreate(savedInstanceState);
        showEventLocation();
        startLocating();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Forwarded so the MapView can save and restore its own state.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        // 恢复定位
        if (locationManager == null) {
            startLocating();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 暂停定位
        stopLocationUpdates();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled edit leaves the screen as it is.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_EDIT_LOCATION:
                    // Re-reads the event from the database so the edited coordinate is shown;
                    // showEventLocation removes the old marker first.
                    loadArguments();
                    showEventLocation();
                    startLocating();
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void loadArguments() {
        // Drops any pending camera follow left from an earlier button press.
        shouldMoveCamera = false;
        // Coordinates are stored as integer millionths of a degree and default to 0 when no fix
        // was ever saved; 31230416 / 1E6 gives 31.230416.
        int latitudeE6 = SettingsPrefs.getInt(this, "location_latitude", 0);
        int longitudeE6 = SettingsPrefs.getInt(this, "location_longitude", 0);
        lastCoordinate = new LocationCoordinate(latitudeE6 / 1E6, longitudeE6 / 1E6);
        currentUserId = AuthStore.getUserId(this);
        // The extra is a decimal string that Long.valueOf parses; the event must exist locally,
        // because initViews reads its creator id.
        eventId = getIntent().getExtras().getString("event_id");
        event = EventDao.getInstance(this).find(Long.valueOf(eventId));

        eventCoordinate = VisibilityUtils.toCoordinate(event);
    }

    private void initViews() {
        backImageView = (ImageView) findViewById(R.id.read_event_location_view_back_imageview);
        backImageView.setOnClickListener(this);
        editImageView = (ImageView) findViewById(R.id.read_event_location_view_edit_imageview);
        editImageView.setOnClickListener(this);
        // 只有创建者编辑位置
        editImageView.setVisibility(currentUserId.equals(String.valueOf(event.getUser_id())) ? View.VISIBLE : View.GONE);
        promptLayout = (RelativeLayout) findViewById(R.id.read_event_location_view_prompt_rl);
        promptTextView = (TextView) findViewById(R.id.read_event_location_view_prompt_textview);
        positioningImageView = (ImageView) findViewById(R.id.read_event_location_view_positioning_imageview);
        positioningImageView.setOnClickListener(this);
        mapView = (MapView) findViewById(R.id.read_event_location_view_mapview);
        aMap = mapView.getMap();

        markerIcons = new ArrayList<>();
        markerIcons.add(BitmapDescriptorFactory.fromResource(R.drawable.point1));
        markerIcons.add(BitmapDescriptorFactory.fromResource(R.drawable.point2));
        markerIcons.add(BitmapDescriptorFactory.fromResource(R.drawable.point3));
        markerIcons.add(BitmapDescriptorFactory.fromResource(R.drawable.point4));
        markerIcons.add(BitmapDescriptorFactory.fromResource(R.drawable.point5));
        markerIcons.add(BitmapDescriptorFactory.fromResource(R.drawable.point6));

        // 设置定位的样式
        MyLocationStyle locationStyle = new MyLocationStyle();
        locationStyle.myLocationIcon(BitmapDescriptorFactory
                .fromResource(R.drawable.location_marker));// 设置小蓝点的图标
        locationStyle.strokeColor(Color.BLACK);// 设置圆形的边框颜色
        locationStyle.radiusFillColor(Color.argb(100, 0, 0, 180));// 设置圆形的填充颜色
        locationStyle.strokeWidth(0.1f);// 设置圆形的边框粗细
        aMap.setMyLocationStyle(locationStyle);
        // Turns on the map's built-in location layer with the style above; the listener separately
        // draws its own animated marker and circle.
        aMap.setMyLocationEnabled(true);
        aMap.setMyLocationType(1);// 定位一次，且将视角移动到地图中心点。
    }

    private void stopLocationUpdates() {
        if (locationManager != null) {
            // Updates are removed before the proxy is destroyed; setting the field to null
            // afterwards makes the next startLocating build a new proxy.
            locationManager.removeUpdates(locationListener);
            locationManager.destroy();
        }
        locationManager = null;
    }

    private void showEventLocation() {
        // In this branch an older event marker is not removed, and the camera only moves if the
        // saved device position is valid.
        if (!CoordinateConverter.isValid(eventCoordinate)) {
            moveCameraTo(lastCoordinate);
            promptLayout.setVisibility(View.VISIBLE);
            promptTextView.setText("当前活动未设置GPS位置");
        } else {
            moveCameraTo(eventCoordinate);
            promptLayout.setVisibility(View.GONE);
            // Removing the marker first keeps a reload after an edit from leaving two event
            // markers.
            removeEventMarker();
            LatLng eventLocation = new LatLng(eventCoordinate.getLatitude(),
                    eventCoordinate.getLongitude());
            // The adapter supplies the info window content; the click listener here does nothing,
            // so navigation starts only from the action image inside the window.
            aMap.setInfoWindowAdapter(infoWindowAdapter);
            aMap.setOnInfoWindowClickListener(infoWindowClickListener);
            MarkerOptions eventMarkerOptions = new MarkerOptions()
                    .position(eventLocation).anchor(0.5f, 0.5f)
                    .title(event.getLocation());
            eventMarker = aMap.addMarker(eventMarkerOptions);
            // The window opens right away, so the navigation action can be reached without tapping
            // the marker.
            eventMarker.showInfoWindow();
        }
    }

    private void moveCameraTo(LocationCoordinate coordinate) {
        // An invalid coordinate leaves the camera where it is; the event view uses zoom 19, closer
        // than the 17 used for the device.
        if (CoordinateConverter.isValid(coordinate)) {
            LatLng latLng = new LatLng(coordinate.getLatitude(), coordinate.getLongitude());
            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 19));
        }
    }

    private void removeMyLocationMarkers() {
        if (myLocationMarker != null) {
            myLocationMarker.remove();
            myLocationMarker = null;
        }
        if (accuracyCircle != null) {
            accuracyCircle.remove();
            accuracyCircle = null;
        }
    }

    private void removeEventMarker() {
        if (eventMarker != null) {
            eventMarker.remove();
            eventMarker = null;
        }
    }

    private void startLocating() {
        // A new listener and proxy are created only when none exist; otherwise the existing ones
        // are asked for data again.
        if (locationManager == null || locationListener == null) {
            locationListener = new LocationUpdateListener();
            locationManager = LocationManagerProxy.getInstance(this);
        }
        // 第一个参数是定位provider，第二个参数时间最短是2000毫秒，第三个参数距离间隔单位是米
        locationManager.requestLocationData("lbs", 2000, 15, locationListener);
    }

    /**
     * Reached only from the event marker's info window, which exists only when eventCoordinate is
     * valid, so lat and lon are real values.
     */
    private void openAmapNavigation() {
        StringBuilder builder = new StringBuilder();
        builder.append("androidamap://");
        builder.append("navi?sourceApplication=").append(getString(R.string.app_name_english)).append("&");
        builder.append("poiname=").append(event.getLocation()).append("&");
        builder.append("lat=").append(eventCoordinate.getLatitude()).append("&");
        builder.append("lon=").append(eventCoordinate.getLongitude()).append("&");
        // 跳转不加密
        builder.append("dev=0&");
        builder.append("style=0");
        String uri = builder.toString();
        try {
            Intent intent = new Intent();
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setData(Uri.parse(uri));
            // Restricting the intent to the AMap package means it fails with
            // ActivityNotFoundException when that app cannot handle it, which leads to the
            // download dialog.
            intent.setPackage(getString(R.string.amap_package_name));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            showAmapMissingDialog(getString(R.string.amap_app_name), getString(R.string.amap_package_name));
        }
    }

    /**
     * Cancel only closes the dialog; confirm closes it and opens a market search for packageName.
     */
    private void showAmapMissingDialog(String appName, final String packageName) {
        String title = "提示";
        String message = "\"" + appName + "\"" + "应用没安装或者版本过低，立即下载？";
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                AppUtil.openMarketSearch(ReadEventLocationActivity.this, packageName);
            }
        };
        ConfirmDialog.showConfirm(this, title, message,
                R.string.cancel, cancelListener,
                R.string.down_now, confirmListener);
    }

    /**
     * 定制infowindow视图
     */
    private AMap.InfoWindowAdapter infoWindowAdapter = new AMap.InfoWindowAdapter() {
        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null keeps the map's default window frame and fills it with the view from
            // getInfoContents.
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            View infoContent = View.inflate(ReadEventLocationActivity.this, R.layout.custom_location_marker_view, null);
            TextView addressTextView = (TextView) infoContent.findViewById(R.id.custom_location_marker_view_detail_textview);
            ImageView actionImageView = (ImageView) infoContent.findViewById(R.id.custom_location_marker_view_action_imageview);
            addressTextView.setText(marker.getTitle());
            // A tap on the action image goes to onClick's
            // custom_location_marker_view_action_imageview case.
            actionImageView.setOnClickListener(ReadEventLocationActivity.this);
            return infoContent;
        }
    };

    // 监听点击infowindow窗口事件回调
    private AMap.OnInfoWindowClickListener infoWindowClickListener = new AMap.OnInfoWindowClickListener() {
        @Override
        public void onInfoWindowClick(Marker marker) {
        }
    };

    /**
     * 位置更新监听器
     */
    private class LocationUpdateListener implements AMapLocationListener {

        /**
         * The plain Android callbacks are left empty; only the AMapLocation overload below does
         * any work.
         */
        @Override
        public void onLocationChanged(Location location) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            // Error code 0 means a successful fix; a null location or any other code goes to the
            // else branch.
            if (amapLocation != null
                    && amapLocation.getAMapException().getErrorCode() == 0) {
                // Clears the previous marker and circle so that only one set ever shows the
                // device.
                removeMyLocationMarkers();
                LatLng latLng = new LatLng(amapLocation.getLatitude(),
                        amapLocation.getLongitude());
                myLocationMarker = aMap.addMarker(new MarkerOptions()
                        .anchor(0.5f, 0.5f)
                        .icons(markerIcons).period(20));
                myLocationMarker.setPosition(latLng);

                // 绘制精度圈
                accuracyCircle = aMap.addCircle(new CircleOptions()
                        .radius(amapLocation.getAccuracy())
                        .fillColor(Color.parseColor("#401F88D8"))
                        .strokeColor(Color.parseColor("#701F88D8"))
                        .strokeWidth(2));
                accuracyCircle.setCenter(latLng);
                // 保存当前的坐标信息
                int latitudeE6 = (int) (amapLocation.getLatitude() * 1E6);
                int longitudeE6 = (int) (amapLocation.getLongitude() * 1E6);
                SettingsPrefs.putInt(getApplicationContext(), "location_latitude", latitudeE6);
                SettingsPrefs.putInt(getApplicationContext(), "location_longitude", longitudeE6);
                // 记录上一次定位坐标刷新的时间，以记录上次刷新位置的时间
                SettingsPrefs.putLong(getApplicationContext(), "location_last_refresh_time", Long.valueOf(System.currentTimeMillis()));

                LogUtils.logInfo(TAG, "location latitude: " + latitudeE6);
                LogUtils.logInfo(TAG, "location longitude: " + longitudeE6);
                // Updated in place so the positioning button jumps to the newest fix.
                lastCoordinate.setLatitude(amapLocation.getLatitude());
                lastCoordinate.setLongitude(amapLocation.getLongitude());

                // 按下定位按钮后，将视角移到当前位置
                if (shouldMoveCamera) {
                    shouldMoveCamera = false;
                    aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
                }
            } else {
                LogUtils.logInfo(TAG, "location null");
                // Closes the shared progress dialog whenever a fix fails.
                ProgressDialog.dismissProgress();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.read_event_location_view_back_imageview:
                finish();
                break;
            case R.id.read_event_location_view_edit_imageview:
                // 跳转编辑地址的界面
                Intent intent = new Intent(this, CreateEventLocationActivity.class);
                intent.putExtra("event_id", eventId);
                startActivityForResult(intent, REQUEST_EDIT_LOCATION);
                break;
            case R.id.read_event_location_view_positioning_imageview:
                // 移动到设备位置
                if (CoordinateConverter.isValid(lastCoordinate)) {
                    LatLng latLng = new LatLng(lastCoordinate.getLatitude(), lastCoordinate.getLongitude());
                    aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
                }
                shouldMoveCamera = true;
                // 重启定位
                startLocating();
                break;
            case R.id.custom_location_marker_view_action_imageview:
                // 打开导航
                if (SettingsPrefs.getBoolean(this, "setting_show_route_plan", true)) {
                    startActivity(new Intent(this, EditEventRoutePlanLocationActivity.class).putExtra("event_id", eventId));
                } else if (AppUtil.isPackageInstalled(this, getString(R.string.amap_package_name))) {
                    openAmapNavigation();
                } else {
                    showAmapMissingDialog(getString(R.string.amap_app_name), getString(R.string.amap_package_name));
                }
                break;
        }
    }

}
