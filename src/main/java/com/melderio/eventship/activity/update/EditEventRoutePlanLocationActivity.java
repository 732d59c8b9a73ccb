/*
 * Lets the user choose a start and an end for a route to an event, then plans that route. Every
 * source of a place ends in applyLocation: the map picker result, a one-shot location fix, the
 * previous event, a saved user address or an address from history. applyLocation writes the
 * coordinate and label into whichever side editingStart names, and focus on the two read-only text
 * fields sets that flag. planRoute checks both coordinates, then either hands a bus route to the
 * external AMap app or asks the AMapNavi singleton for a drive or walk route. The drive or walk
 * result comes back through the AMapNaviListener callbacks, which are registered only between
 * onResume and onPause, and a successful calculation opens the navigation screen.
 */
package com.melderio.eventship.activity.update;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.model.AMapNaviInfo;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.NaviLatLng;
import com.melderio.eventship.R;
import com.melderio.eventship.activity.MyBaseActivity;
import com.melderio.eventship.activity.create.ChooseEventLocationActivity;
import com.melderio.eventship.activity.navigation.ReadEventLocationNavigationActivity;
import com.melderio.eventship.constants.AuthStore;
import com.melderio.eventship.javabean.Events;
import com.melderio.eventship.javabean.HistoryAddress;
import com.melderio.eventship.javabean.LocationCoordinate;
import com.melderio.eventship.javabean.Users;
import com.melderio.eventship.service.database.EventDao;
import com.melderio.eventship.util.AppUtil;
import com.melderio.eventship.util.CoordinateConverter;
import com.melderio.eventship.util.InviteHistory;
import com.melderio.eventship.util.ListViewUtils;
import com.melderio.eventship.util.LocationUtils;
import com.melderio.eventship.util.ToastUtil;
import com.melderio.eventship.view.ConfirmDialog;
import com.melderio.eventship.view.ProgressDialog;
import com.melderio.eventship.viewadapter.BaseItemAdapter;
import com.melderio.eventship.viewadapter.ViewHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 路线规划: 选择起点和终点(我的位置、前一个活动的地点、常用地址、历史地点或地图选点)，
 * 按公交、驾车或步行规划后进入导航。终点默认为活动的地点。
 */
public class EditEventRoutePlanLocationActivity extends MyBaseActivity implements View.OnClickListener,
        View.OnFocusChangeListener, AMapLocationListener, AMapNaviListener {

    /**
     * Request code for ChooseEventLocationActivity; onActivityResult accepts a picked place only
     * when the result carries this code.
     */
    private static final int REQUEST_CHOOSE_LOCATION = 0;

    /** 路线类型 */
    private static final int ROUTE_TYPE_BUS = 0;
    /**
     * These values, with ROUTE_TYPE_BUS above, double as indexes into routeTypeImageViews, which
     * initViews builds in the order bus, car, walk, so selectRouteType highlights the view at the
     * same index.
     */
    private static final int ROUTE_TYPE_CAR = 1;
    private static final int ROUTE_TYPE_WALK = 2;

    /** 地点选项，顺序即列表的行 */
    enum LocationOption {
        ITEM_CHOOSE_LOCATION, // 地图选点
        ITEM_CURRENT_LOCATION // 我的位置
    }

    /** 前一个活动的地点 */
    enum PreEventOption {
        /**
         * The only row of the previous-event list; its detail shows the previous event's location,
         * or a placeholder when there is none.
         */
        ITEM_PRE_EVENT_LOCATION
    }

    /** 常用地址选项，顺序即列表的行(location1、location2、location3) */
    enum UserLocationOption {
        ITEM_USER_LOCATION_HOME,
        ITEM_USER_LOCATION_COMPANY,
        ITEM_USER_LOCATION_COMMAN
    }

    /**
     * Indexed by the ROUTE_TYPE_* values; selectRouteType keeps exactly one of them selected.
     */
    private ImageView[] routeTypeImageViews;
    /**
     * Neither field can be typed into, because initViews removes their key listeners. Text changes
     * only through applyLocation or the swap button, and focus serves only to choose which side
     * the next place fills.
     */
    private EditText startEditText, endEditText;
    private ProgressBar startProgressBar, endProgressBar;
    private ListView historyListView;

    /** 当前用户，其 location1~3 为常用地址 */
    Users userLocations;

    /**
     * Read from the event_id extra and passed on unchanged to the navigation screen.
     */
    private String eventId;
    /** 当天此活动之前、有坐标的活动 */
    private Events preEvent;
    /**
     * Never null after onCreate. Its positions match the history list rows, so the footer row sits
     * at position historyList.size().
     */
    private ArrayList<HistoryAddress> historyList;
    private BaseItemAdapter<HistoryAddress> historyAdapter;

    /**
     * Coordinates in degrees. planRoute tests both with CoordinateConverter.isValid before using
     * them, and the swap button exchanges them together with the field texts.
     */
    private LocationCoordinate startCoordinate = new LocationCoordinate(0, 0);
    private LocationCoordinate endCoordinate = new LocationCoordinate(0, 0);
    /** 选中的地点填入起点(true)还是终点(false) */
    private boolean editingStart = true;
    /**
     * Car is preselected, and initViews highlights it through selectRouteType.
     */
    private int routeType = ROUTE_TYPE_CAR;

    /**
     * Non-null only while a location request is running; stopLocating releases the request and
     * clears this field.
     */
    private LocationManagerProxy locationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_event_routeplan_location_view);
        eventId = getIntent().getStringExtra("event_id");
        // The event_id extra must parse as a long and name a stored event, because the event found
        // here is dereferenced below without a null check.
        Events event = EventDao.getInstance(this).find(Long.valueOf(eventId));
        // May be null. The previous-event row then shows a placeholder, and usePreEventLocation
        // answers with a toast.
        preEvent = EventDao.getInstance(this).findPreEvent(event.getStartdate(), event.getBegintime(), true);
        // Falls back to an empty Users, so the saved-address rows and their click handler can read
        // location1 to location3 without checking for a missing user.
        userLocations = AuthStore.getCurrentUser(this);
        if (userLocations == null) {
            userLocations = new Users();
        }
        // An empty list stands in for missing history, so the adapter and the footer position
        // logic always have a list to work on.
        historyList = InviteHistory.getHistoryAddresses(this);
        if (historyList == null) {
            historyList = new ArrayList<HistoryAddress>();
        }
        // Must run before applyLocation, which writes into the text fields created in initViews.
        initViews();

        // 终点默认为活动地点
        LocationCoordinate eventCoordinate = new LocationCoordinate(event.getLatitude() / 1E6, event.getLongitude() / 1E6);
        // Stored coordinates are integers scaled by a million, so 31230416 becomes 31.230416
        // degrees. A valid one is written into the end field by setting editingStart to false for
        // that single call and then back to true.
        if (CoordinateConverter.isValid(eventCoordinate)) {
            editingStart = false;
            applyLocation(eventCoordinate.getLatitude(), eventCoordinate.getLongitude(), event.getLocation());
            editingStart = true;
        }
        // Giving the start field focus makes onFocusChange set editingStart to true, so the first
        // place the user picks fills the start.
        startEditText.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Route results reach this activity only while it is the registered navigation listener,
        // that is, between onResume and onPause.
        AMapNavi.getInstance(this).setAMapNaviListener(this);
    }

    @Override
    protected void onPause() {
        AMapNavi.getInstance(this).removeAMapNaviListener(this);
        // Cancels any pending location request and hides both spinners, so no fix is applied after
        // the screen is left.
        stopLocating();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A picked place goes into whichever field editingStart names at the moment the result
        // arrives.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CHOOSE_LOCATION && data != null) {
            applyLocation(data.getDoubleExtra("latitude", 0), data.getDoubleExtra("longitude", 0),
                    data.getStringExtra("location"));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Wires every view. The click handlers and adapters set up here are the only paths into
     * chooseLocation, useCurrentLocation, usePreEventLocation and the history actions.
     */
    private void initViews() {
        findViewById(R.id.edit_event_routeplan_location_view_back_imageview).setOnClickListener(this);
        findViewById(R.id.edit_event_routeplan_location_view_routeplan_button).setOnClickListener(this);
        findViewById(R.id.edit_event_routeplan_location_view_switch_address_imageview).setOnClickListener(this);
        routeTypeImageViews = new ImageView[] {
                (ImageView) findViewById(R.id.edit_event_routeplan_location_view_route_type_bus_imageview),
                (ImageView) findViewById(R.id.edit_event_routeplan_location_view_route_type_car_imageview),
                (ImageView) findViewById(R.id.edit_event_routeplan_location_view_route_type_walk_imageview) };
        for (ImageView imageView : routeTypeImageViews) {
            imageView.setOnClickListener(this);
        }
        // Needs routeTypeImageViews filled first, since it indexes that array.
        selectRouteType(routeType);

        // 输入框只显示所选地点，点击决定填入起点还是终点
        startEditText = (EditText) findViewById(R.id.edit_event_routeplan_location_view_startlocation_edittext);
        // Without a key listener the field still takes focus but ignores typing.
        startEditText.setKeyListener(null);
        startEditText.setOnFocusChangeListener(this);
        endEditText = (EditText) findViewById(R.id.edit_event_routeplan_location_view_endlocation_edittext);
        endEditText.setKeyListener(null);
        endEditText.setOnFocusChangeListener(this);
        startProgressBar = (ProgressBar) findViewById(R.id.edit_event_routeplan_location_view_startlocation_progressbar);
        startProgressBar.setVisibility(View.GONE);
        endProgressBar = (ProgressBar) findViewById(R.id.edit_event_routeplan_location_view_endlocation_progressbar);
        endProgressBar.setVisibility(View.GONE);

        ListView menuListView = (ListView) findViewById(R.id.edit_event_routeplan_location_view_menu_location_listview);
        // The titles follow the LocationOption order, because the click listener maps a row
        // position to that enum. Passing no details selects the single-line layout.
        menuListView.setAdapter(new TextAdapter(Arrays.asList("地图选点", "我的位置"), null));
        menuListView.setOnItemClickListener(new LocationOptionClickListener(this));

        ListView preEventListView = (ListView) findViewById(R.id.edit_event_routeplan_location_view_preevent_location_listview);
        // One detail per title: the previous event's location, or a placeholder when there is
        // none.
        preEventListView.setAdapter(new TextAdapter(Arrays.asList("前一个活动的地点"),
                new String[] { preEvent == null ? "无" : preEvent.getLocation() }));
        preEventListView.setOnItemClickListener(new PreEventOptionClickListener(this));

        // Shows the third field of each saved address string, or a placeholder when it is missing,
        // beside the titles from the resource array.
        String[] userLocationNames = new String[] {
                LocationUtils.getThirdField(userLocations.getLocation1(), "未设置"),
                LocationUtils.getThirdField(userLocations.getLocation2(), "未设置"),
                LocationUtils.getThirdField(userLocations.getLocation3(), "未设置") };
        ListView userLocationListView = (ListView) findViewById(R.id.edit_event_routeplan_location_view_user_location_listview);
        // The resource array is read row by row against these three details, so it needs no more
        // entries than UserLocationOption has constants.
        userLocationListView.setAdapter(new TextAdapter(
                Arrays.asList(getResources().getStringArray(R.array.read_user_locationinfo_array)), userLocationNames));
        userLocationListView.setOnItemClickListener(new UserLocationClickListener(this));

        historyListView = (ListView) findViewById(R.id.edit_event_routeplan_location_view_history_address_listview);
        // 最后一行为清除历史
        historyListView.addFooterView(View.inflate(this, R.layout.listview_item_location_history_clear, null));
        historyAdapter = new BaseItemAdapter<HistoryAddress>(this, R.layout.listview_item_subtitle, historyList) {
            @Override
            public void convert(ViewHolder holder, HistoryAddress item, int position) {
                holder.setText(R.id.listview_item_textview, item.getName());
                holder.setText(R.id.listview_item_detail_textview, item.getDistrict());
            }
        };
        historyListView.setAdapter(historyAdapter);
        historyListView.setOnItemClickListener(historyClickListener);
        // An empty history hides the whole list, footer included.
        historyListView.setVisibility(historyList.isEmpty() ? View.GONE : View.VISIBLE);

        ListViewUtils.measureAndSetListHeight(menuListView);
        ListViewUtils.measureAndSetListHeight(preEventListView);
        ListViewUtils.measureAndSetListHeight(userLocationListView);
        ListViewUtils.measureAndSetListHeight(historyListView);
    }

    /**
     * 标题和(可选的)说明两行的列表
     */
    private class TextAdapter extends BaseItemAdapter<String> {
        /**
         * Parallel to the titles: convert reads details[position] for every row, so the array
         * needs at least as many entries as there are titles.
         */
        private String[] details;

        /**
         * The layout is fixed at construction: the subtitle layout when details are given, the
         * default layout otherwise.
         */
        TextAdapter(List<String> titles, String[] details) {
            super(EditEventRoutePlanLocationActivity.this,
                    details == null ? R.layout.listview_item_default : R.layout.listview_item_subtitle, titles);
            this.details = details;
        }

        @Override
        public void convert(ViewHolder holder, String item, int position) {
            holder.setText(R.id.listview_item_textview, item);
            if (details != null) {
                holder.setText(R.id.listview_item_detail_textview, details[position]);
            }
        }
    }

    /**
     * Rows below historyList.size() are addresses. The footer at position historyList.size() asks
     * whether to clear all history.
     */
    private AdapterView.OnItemClickListener historyClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position < historyList.size()) {
                HistoryAddress address = historyList.get(position);
                // Reports the chosen address to InviteHistory before the field is filled.
                InviteHistory.updateHistoryAddress(EditEventRoutePlanLocationActivity.this, address);
                // History coordinates are scaled by a million like the event's, so they are
                // divided back into degrees here.
                applyLocation(address.getLatitude() / 1E6, address.getLongitude() / 1E6, address.getName());
            } else {
                // Cancel only dismisses the dialog. Confirm clears the stored history, the
                // in-memory list and the adapter, then hides the list.
                ConfirmDialog.showConfirm(EditEventRoutePlanLocationActivity.this, R.string.prompt,
                        R.string.is_sure_clear_all_history_records, R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, R.string.clear_now, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                InviteHistory.clearHistoryAddresses(EditEventRoutePlanLocationActivity.this);
                                historyList.clear();
                                historyAdapter.clear();
                                historyListView.setVisibility(View.GONE);
                            }
                        });
            }
        }
    };

    /**
     * 地图选点
     */
    void chooseLocation() {
        // The picked place comes back in onActivityResult under REQUEST_CHOOSE_LOCATION.
        startActivityForResult(new Intent(this, ChooseEventLocationActivity.class), REQUEST_CHOOSE_LOCATION);
    }

    /**
     * 以当前定位作为地点
     */
    void useCurrentLocation() {
        (editingStart ? startProgressBar : endProgressBar).setVisibility(View.VISIBLE);
        // Drops any earlier request and its listener before a new one is started.
        stopLocating();
        locationManager = LocationManagerProxy.getInstance(this);
        // Fixes arrive in onLocationChanged(AMapLocation), which stops locating on the first one,
        // so only a single fix is ever used per tap.
        locationManager.requestLocationData("lbs", 2000, 15, this);
    }

    /**
     * 以前一个活动的地点作为地点
     */
    void usePreEventLocation() {
        if (preEvent == null) {
            ToastUtil.showToast(this, "没有前一个活动的地点", Toast.LENGTH_SHORT);
        } else {
            // The previous event's coordinates are scaled by a million, like the current event's.
            applyLocation(preEvent.getLatitude() / 1E6, preEvent.getLongitude() / 1E6, preEvent.getLocation());
        }
    }

    /**
     * 把地点填入正在编辑的起点或终点
     */
    void applyLocation(double latitude, double longitude, String address) {
        // Apart from the swap button, this is the only place the coordinates and field texts
        // change, and both always change together for the same side.
        LocationCoordinate coordinate = new LocationCoordinate(latitude, longitude);
        if (editingStart) {
            startCoordinate = coordinate;
            startEditText.setText(address);
        } else {
            endCoordinate = coordinate;
            endEditText.setText(address);
        }
    }

    /**
     * Also works when no request is running; it then only hides the spinners. It needs the
     * progress bars from initViews.
     */
    private void stopLocating() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager.destroy();
        }
        locationManager = null;
        startProgressBar.setVisibility(View.GONE);
        endProgressBar.setVisibility(View.GONE);
    }

    /**
     * Platform location callback, left empty; AMap fixes arrive through the AMapLocation overload
     * below.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        // Stopping first makes this a single-shot fix, and it hides the spinner whether the fix
        // succeeded or failed.
        stopLocating();
        // An error code of 0 marks a successful fix. The field then shows a fixed label rather
        // than a street address.
        if (location != null && location.getAMapException().getErrorCode() == 0) {
            applyLocation(location.getLatitude(), location.getLongitude(), "我的位置");
        } else {
            ToastUtil.showToast(this, "定位失败", Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only gaining focus counts. Losing focus keeps the last choice, so a place picked from a
        // list after focus leaves both fields still goes to the last focused one.
        if (hasFocus) {
            editingStart = v == startEditText;
        }
    }

    /**
     * type must be 0 to 2, because it both becomes routeType and is compared against each index of
     * routeTypeImageViews.
     */
    private void selectRouteType(int type) {
        routeType = type;
        for (int i = 0; i < routeTypeImageViews.length; i++) {
            routeTypeImageViews[i].setSelected(i == type);
        }
    }

    /**
     * 驾车和步行在应用内规划并导航，公交交给高德地图应用
     */
    private void planRoute() {
        // The message names the missing side. With the start set and the end not set, the
        // end-not-set reminder is shown; with neither set, the all-not-set reminder.
        boolean startValid = CoordinateConverter.isValid(startCoordinate);
        boolean endValid = CoordinateConverter.isValid(endCoordinate);
        if (!startValid || !endValid) {
            ToastUtil.showToast(this, getString(startValid ? R.string.end_address_not_set_reminders
                    : endValid ? R.string.start_address_not_set_reminders : R.string.all_address_not_set_reminders), Toast.LENGTH_SHORT);
            return;
        }
        NaviLatLng from = new NaviLatLng(startCoordinate.getLatitude(), startCoordinate.getLongitude());
        NaviLatLng to = new NaviLatLng(endCoordinate.getLatitude(), endCoordinate.getLongitude());
        AMapNavi navi = AMapNavi.getInstance(this);
        switch (routeType) {
            // A bus route leaves the app, so no progress dialog is shown and nothing is calculated
            // here.
            case ROUTE_TYPE_BUS:
                openAmapBusRoute();
                return;
            case ROUTE_TYPE_CAR:
                // The dialog is closed by onCalculateRouteSuccess or onCalculateRouteFailure.
                ProgressDialog.showProgressRes(this, R.string.in_route_planning);
                // The drive calculation takes lists of starts and ends; no waypoints are passed
                // and the default driving strategy is used.
                navi.calculateDriveRoute(new ArrayList<NaviLatLng>(Arrays.asList(from)),
                        new ArrayList<NaviLatLng>(Arrays.asList(to)), null, AMapNavi.DrivingDefault);
                break;
            case ROUTE_TYPE_WALK:
                ProgressDialog.showProgressRes(this, R.string.in_route_planning);
                navi.calculateWalkRoute(from, to);
                break;
        }
    }

    private void openAmapBusRoute() {
        // Concatenates the start and end coordinates and the texts of both fields into a route
        // request for the AMap app.
        String uri = "androidamap://route?sourceApplication=" + getString(R.string.app_name_english)
                + "&slat=" + startCoordinate.getLatitude() + "&slon=" + startCoordinate.getLongitude()
                + "&sname=" + startEditText.getText()
                + "&dlat=" + endCoordinate.getLatitude() + "&dlon=" + endCoordinate.getLongitude()
                + "&dname=" + endEditText.getText() + "&dev=0&m=0&t=1";
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            // The intent is limited to the AMap package, so if that app is absent startActivity
            // throws ActivityNotFoundException, and a market search for the package opens instead.
            intent.setPackage(getString(R.string.amap_package_name));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppUtil.openMarketSearch(this, getString(R.string.amap_package_name));
        }
    }

    @Override
    public void onCalculateRouteSuccess() {
        // The intent carries only the event id; the planned route itself is not put into it.
        ProgressDialog.dismissProgress();
        Intent intent = new Intent(this, ReadEventLocationNavigationActivity.class);
        intent.putExtra("event_id", eventId);
        startActivity(intent);
    }

    @Override
    public void onCalculateRouteFailure(int errorCode) {
        // errorCode is not shown; every failure gives the same toast.
        ProgressDialog.dismissProgress();
        ToastUtil.showToast(this, "路线规划失败", Toast.LENGTH_SHORT);
    }

    /**
     * This and the remaining AMapNaviListener callbacks are not used on this screen and are left
     * empty.
     */
    @Override
    public void onInitNaviFailure() {
    }

    @Override
    public void onInitNaviSuccess() {
    }

    @Override
    public void onStartNavi(int naviType) {
    }

    @Override
    public void onTrafficStatusUpdate() {
    }

    @Override
    public void onLocationChange(AMapNaviLocation location) {
    }

    @Override
    public void onGetNavigationText(int type, String text) {
    }

    @Override
    public void onEndEmulatorNavi() {
    }

    @Override
    public void onArriveDestination() {
    }

    @Override
    public void onReCalculateRouteForYaw() {
    }

    @Override
    public void onReCalculateRouteForTrafficJam() {
    }

    @Override
    public void onArrivedWayPoint(int wayPointIndex) {
    }

    @Override
    public void onGpsOpenStatus(boolean enabled) {
    }

    @Override
    public void onNaviInfoUpdated(AMapNaviInfo naviInfo) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_event_routeplan_location_view_back_imageview:
                finish();
                break;
            case R.id.edit_event_routeplan_location_view_route_type_bus_imageview:
                selectRouteType(ROUTE_TYPE_BUS);
                break;
            case R.id.edit_event_routeplan_location_view_route_type_car_imageview:
                selectRouteType(ROUTE_TYPE_CAR);
                break;
            case R.id.edit_event_routeplan_location_view_route_type_walk_imageview:
                selectRouteType(ROUTE_TYPE_WALK);
                break;
            case R.id.edit_event_routeplan_location_view_switch_address_imageview:
                // 交换起点和终点
                LocationCoordinate coordinate = startCoordinate;
                startCoordinate = endCoordinate;
                endCoordinate = coordinate;
                // The start text is copied to a String before the start field is overwritten, so
                // the old start text survives to be placed in the end field.
                CharSequence text = startEditText.getText().toString();
                startEditText.setText(endEditText.getText().toString());
                endEditText.setText(text);
                break;
            case R.id.edit_event_routeplan_location_view_routeplan_button:
                planRoute();
                break;
        }
    }

    /**
     * Routes taps on the location option list to the activity.
     */
    static class LocationOptionClickListener implements AdapterView.OnItemClickListener {
        /**
         * The listener is a static class with an explicit activity reference, through which it
         * calls the activity's package-private methods.
         */
        final EditEventRoutePlanLocationActivity activity;

        LocationOptionClickListener(EditEventRoutePlanLocationActivity editEventRoutePlanLocationActivity) {
            this.activity = editEventRoutePlanLocationActivity;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
            // Position i is taken as a LocationOption ordinal, so the list rows must follow the enum's
            // declaration order.
            switch (EditEventRoutePlanLocationActivity.LocationOption.values()[i]) {
                case ITEM_CHOOSE_LOCATION:
                    this.activity.chooseLocation();
                    return;
                case ITEM_CURRENT_LOCATION:
                    this.activity.useCurrentLocation();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Routes taps on the pre-event option list to the activity.
     */
    static class PreEventOptionClickListener implements AdapterView.OnItemClickListener {
        /**
         * Holds the activity so a row tap can call usePreEventLocation.
         */
        final EditEventRoutePlanLocationActivity activity;

        PreEventOptionClickListener(EditEventRoutePlanLocationActivity editEventRoutePlanLocationActivity) {
            this.activity = editEventRoutePlanLocationActivity;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
            // Position i indexes PreEventOption.values(), so the row order must match the enum. Other
            // options do nothing.
            switch (EditEventRoutePlanLocationActivity.PreEventOption.values()[i]) {
                case ITEM_PRE_EVENT_LOCATION:
                    this.activity.usePreEventLocation();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Fills the location from one of the user's three saved addresses.
     */
    static class UserLocationClickListener implements AdapterView.OnItemClickListener {
        final EditEventRoutePlanLocationActivity activity;

        UserLocationClickListener(EditEventRoutePlanLocationActivity editEventRoutePlanLocationActivity) {
            this.activity = editEventRoutePlanLocationActivity;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
            String str;
            LocationCoordinate locationCoordinate;
            // Position i indexes UserLocationOption.values(). Home, company and
            // ITEM_USER_LOCATION_COMMAN read location1, location2 and location3.
            switch (EditEventRoutePlanLocationActivity.UserLocationOption.values()[i]) {
                case ITEM_USER_LOCATION_HOME:
                    // parseCoordinate and getThirdField read the same saved string. The row shows
                    // the third field with a placeholder, while here an empty one leads to the
                    // toast instead.
                    locationCoordinate = LocationUtils.parseCoordinate(this.activity.userLocations.getLocation1());
                    str = LocationUtils.getThirdField(this.activity.userLocations.getLocation1());
                    break;
                case ITEM_USER_LOCATION_COMPANY:
                    locationCoordinate = LocationUtils.parseCoordinate(this.activity.userLocations.getLocation2());
                    str = LocationUtils.getThirdField(this.activity.userLocations.getLocation2());
                    break;
                case ITEM_USER_LOCATION_COMMAN:
                    locationCoordinate = LocationUtils.parseCoordinate(this.activity.userLocations.getLocation3());
                    str = LocationUtils.getThirdField(this.activity.userLocations.getLocation3());
                    break;
                default:
                    locationCoordinate = null;
                    str = null;
                    break;
            }
            // The address is applied only when the parsed coordinate passes
            // CoordinateConverter.isValid and the third field is non-empty. Otherwise a "not set"
            // toast is shown, and this includes any unhandled option.
            if (CoordinateConverter.isValid(locationCoordinate) && !TextUtils.isEmpty(str)) {
                this.activity.applyLocation(locationCoordinate.getLatitude(), locationCoordinate.getLongitude(), str);
            } else {
                ToastUtil.showToast(this.activity, "尚未设置该地址", Toast.LENGTH_SHORT);
            }
        }
    }
}
