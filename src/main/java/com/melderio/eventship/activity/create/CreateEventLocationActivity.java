/*
 * Lets the user pick an event place by map picking, the current fix, one of three saved addresses,
 * a past pick or keyword search, and sends every route to confirmLocation. Search has two steps.
 * Each text change asks AMap Inputtips for suggestions in currentCity. Tapping a suggestion then
 * runs a POI search: a single hit is taken at once, and several hits are offered in a dialog. The
 * current-location route chains a one-shot AMap fix into a reverse geocode. Coordinates travel as
 * degrees until confirmLocation turns them into int microdegrees, the form also used by history,
 * preferences and the result extras.
 */
package com.melderio.eventship.activity.create;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.Inputtips.InputtipsListener;
import com.amap.api.services.help.Tip;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.amap.api.services.poisearch.PoiSearch.OnPoiSearchListener;
import com.amap.api.services.poisearch.PoiSearch.Query;
import com.melderio.eventship.R;
import com.melderio.eventship.activity.MyBaseActivity;
import com.melderio.eventship.constants.AuthStore;
import com.melderio.eventship.javabean.HistoryAddress;
import com.melderio.eventship.javabean.Users;
import com.melderio.eventship.service.api.EventService;
import com.melderio.eventship.service.api.ResultCallback;
import com.melderio.eventship.util.CollectionUtil;
import com.melderio.eventship.util.InviteHistory;
import com.melderio.eventship.util.ListViewUtils;
import com.melderio.eventship.util.LocationUtils;
import com.melderio.eventship.util.LogUtils;
import com.melderio.eventship.util.SettingsPrefs;
import com.melderio.eventship.util.ToastUtil;
import com.melderio.eventship.view.ConfirmDialog;
import com.melderio.eventship.view.ProgressDialog;
import com.melderio.eventship.viewadapter.BaseItemAdapter;
import com.melderio.eventship.viewadapter.ViewHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 选择活动地点: 搜索、地图选点、我的位置、我的常用地址或历史地点。
 * 带 event_id 打开时直接把地点保存到该活动，否则把 location 和微度的 latitude/longitude 返回。
 */
public class CreateEventLocationActivity extends MyBaseActivity implements View.OnClickListener,
        InputtipsListener, OnPoiSearchListener, AMapLocationListener, GeocodeSearch.OnGeocodeSearchListener {

    private static final String TAG = CreateEventLocationActivity.class.getSimpleName();

    /**
     * Request code for ChooseEventLocationActivity; onActivityResult accepts only results that
     * carry it.
     */
    private static final int REQUEST_CHOOSE_LOCATION = 0;

    /** 地点选项，顺序即候选列表的行 */
    enum LocationOption {
        ITEM_CHOOSE_LOCATION, // 地图选点
        ITEM_CURRENT_LOCATION // 我的位置
    }

    /** 常用地址选项，顺序即常用地址列表的行(location1、location2、location3) */
    enum UserLocationOption {
        ITEM_USER_LOCATION_HOME,
        ITEM_USER_LOCATION_COMPANY,
        ITEM_USER_LOCATION_COMMAN
    }

    private ImageView backImageView;
    private EditText searchEditText;
    private ProgressBar progressBar;
    private Button searchButton;
    /**
     * candidateLayout, userLocationLayout and historyLayout form the options view, and
     * resultLayout holds suggestions; showOptions switches between the two.
     */
    private LinearLayout candidateLayout, userLocationLayout, historyLayout, resultLayout;
    private ListView historyListView;

    /** 当前用户，其 location1~3 为常用地址 */
    Users userLocation;

    /** 非空时直接修改该活动的地点 */
    private String eventId;
    /**
     * Scopes Inputtips suggestions. It starts as the last city saved in preferences (empty if
     * none) and is replaced, and saved again, whenever a fix reports a city.
     */
    private String currentCity;

    /**
     * Past picks from InviteHistory, backing historyAdapter. Never null after onCreate, and
     * emptied together with the adapter when history is cleared.
     */
    private ArrayList<HistoryAddress> historyList;
    private BaseItemAdapter<HistoryAddress> historyAdapter;
    /**
     * Holds the suggestions from the latest successful Inputtips reply; it starts empty.
     */
    private BaseItemAdapter<Tip> tipAdapter;
    /**
     * Hits of the latest multi-result POI search. The dialog's adapter and its click handler share
     * this list, so a tapped position maps back to its PoiItem.
     */
    private ArrayList<PoiItem> poiItems = new ArrayList<PoiItem>();
    /**
     * The most recent POI query. onPoiSearched drops any result whose query does not equal it, so
     * a slower earlier search cannot override a newer tap.
     */
    private Query poiQuery;
    /**
     * Created on the first search and reused afterwards.
     */
    private Inputtips inputTips;
    /**
     * Kept in a field so the dialog's own item click handler can dismiss it.
     */
    private ConfirmDialog poiDialog;

    /**
     * Non-null only while a fix is pending; stopLocating removes updates, destroys the manager and
     * nulls the field.
     */
    private LocationManagerProxy locationManager;
    /**
     * Created on the first successful fix and reused, with this activity as its listener.
     */
    private GeocodeSearch geocodeSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_event_location_view);
        // Without event_id the pick is returned to the caller; with it, the pick is saved straight
        // to that event.
        eventId = getIntent().getStringExtra("event_id");
        currentCity = SettingsPrefs.getString(this, "location_current_city", "");
        userLocation = AuthStore.getCurrentUser(this);
        // An empty Users is used when no current user is stored, so initViews can read location1
        // to location3 without null checks.
        if (userLocation == null) {
            userLocation = new Users();
        }
        historyList = InviteHistory.getHistoryAddresses(this);
        // A null from InviteHistory becomes an empty list, so showOptions and the history adapter
        // always have a list to read.
        if (historyList == null) {
            historyList = new ArrayList<HistoryAddress>();
        }
        // Runs last because its adapters read userLocation and historyList.
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Releases a location request still pending when the screen closes, so no fix is delivered
        // to a destroyed activity.
        stopLocating();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 地图选点返回的是度，换算成微度由 confirmLocation 完成
        if (resultCode == RESULT_OK && requestCode == REQUEST_CHOOSE_LOCATION && data != null) {
            // Missing coordinate extras default to 0 degrees, and a null location name is passed
            // through unchanged.
            confirmLocation(data.getDoubleExtra("latitude", 0), data.getDoubleExtra("longitude", 0),
                    data.getStringExtra("location"));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds the views and fills the four lists. The search button starts disabled because the
     * field starts empty, and the screen opens in the options view.
     */
    private void initViews() {
        backImageView = (ImageView) findViewById(R.id.create_event_location_view_back_imageview);
        backImageView.setOnClickListener(this);
        searchEditText = (EditText) findViewById(R.id.create_event_location_view_edittext);
        searchEditText.addTextChangedListener(searchTextWatcher);
        progressBar = (ProgressBar) findViewById(R.id.create_event_location_view_progressbar);
        progressBar.setVisibility(View.GONE);
        searchButton = (Button) findViewById(R.id.create_event_location_view_search_button);
        searchButton.setOnClickListener(this);
        searchButton.setEnabled(false);

        candidateLayout = (LinearLayout) findViewById(R.id.create_event_location_view_candidate_ll);
        userLocationLayout = (LinearLayout) findViewById(R.id.create_event_location_view_user_location_ll);
        historyLayout = (LinearLayout) findViewById(R.id.create_event_location_view_history_address_ll);
        resultLayout = (LinearLayout) findViewById(R.id.create_event_location_view_result_ll);

        ListView candidateListView = (ListView) findViewById(R.id.create_event_location_view_candidate_listview);
        // Fixed rows in LocationOption order: map picking first, then current location.
        candidateListView.setAdapter(new BaseItemAdapter<String>(this, R.layout.listview_item_default,
                Arrays.asList("地图选点", "我的位置")) {
            @Override
            public void convert(ViewHolder holder, String item, int position) {
                holder.setText(R.id.listview_item_textview, item);
            }
        });
        candidateListView.setOnItemClickListener(new LocationOptionItemClickListener(this));

        // Titles are indexed by row position, so this array needs at least three entries to cover
        // the three saved-address rows.
        final String[] userLocationTitles = getResources().getStringArray(R.array.read_user_locationinfo_array);
        ListView userLocationListView = (ListView) findViewById(R.id.create_event_location_view_user_location_listview);
        // Rows are location1, location2 and location3 in UserLocationOption order. Each row's
        // detail is what LocationUtils.getThirdField returns for the stored value, with 未设置 as the
        // fallback.
        userLocationListView.setAdapter(new BaseItemAdapter<String>(this, R.layout.listview_item_subtitle,
                Arrays.asList(userLocation.getLocation1(), userLocation.getLocation2(), userLocation.getLocation3())) {
            @Override
            public void convert(ViewHolder holder, String item, int position) {
                holder.setText(R.id.listview_item_textview, userLocationTitles[position]);
                holder.setText(R.id.listview_item_detail_textview, LocationUtils.getThirdField(item, "未设置"));
            }
        });
        userLocationListView.setOnItemClickListener(new UserLocationOptionItemClickListener(this));

        historyListView = (ListView) findViewById(R.id.create_event_location_view_history_address_listview);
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

        ListView resultListView = (ListView) findViewById(R.id.create_event_location_view_result_listview);
        // Each suggestion row shows a tip's name and district; onGetInputtips fills the adapter.
        tipAdapter = new BaseItemAdapter<Tip>(this, R.layout.listview_item_subtitle) {
            @Override
            public void convert(ViewHolder holder, Tip item, int position) {
                holder.setText(R.id.listview_item_textview, item.getName());
                holder.setText(R.id.listview_item_detail_textview, item.getDistrict());
            }
        };
        resultListView.setAdapter(tipAdapter);
        resultListView.setOnItemClickListener(tipClickListener);

        // Only the two fixed lists are sized here; the history list is sized in showOptions
        // because its row count changes.
        ListViewUtils.measureAndSetListHeight(candidateListView);
        ListViewUtils.measureAndSetListHeight(userLocationListView);
        showOptions(true);
    }

    /**
     * true: 显示地点选项、常用地址和历史；false: 显示搜索结果
     */
    private void showOptions(boolean show) {
        candidateLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        userLocationLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        // History stays hidden when it is empty, even in the options view, so the footer's clear
        // row never appears on its own.
        historyLayout.setVisibility(show && !historyList.isEmpty() ? View.VISIBLE : View.GONE);
        // Results are visible exactly when the options are hidden.
        resultLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        // Re-measured on every call, because clearing history or toggling views changes what the
        // list holds.
        ListViewUtils.measureAndSetListHeight(historyListView);
    }

    /**
     * Runs on every edit. An empty field restores the options view and disables search. Any other
     * text switches to results and requests suggestions at once, so each keystroke sends one
     * Inputtips request.
     */
    private TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String keyWord = s.toString();
            searchButton.setEnabled(!TextUtils.isEmpty(keyWord));
            showOptions(TextUtils.isEmpty(keyWord));
            if (!TextUtils.isEmpty(keyWord)) {
                searchTips(keyWord);
            }
        }
    };

    private OnItemClickListener historyClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions below the list size are history rows; the only other position is the
            // footer.
            if (position < historyList.size()) {
                HistoryAddress address = historyList.get(position);
                // History is updated before confirmLocation, which may finish the activity
                // immediately.
                InviteHistory.updateHistoryAddress(CreateEventLocationActivity.this, address);
                // History stores microdegrees, so each value is divided by 1E6 to get the degrees
                // confirmLocation expects; 39908700, for example, becomes 39.9087.
                confirmLocation(address.getLatitude() / 1E6, address.getLongitude() / 1E6, address.getName());
            } else {
                showClearHistoryDialog();
            }
        }
    };

    private OnItemClickListener tipClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Tip tip = tipAdapter.getItem(position);
            // 按提示的名称在其区域内搜索地点
            ProgressDialog.showProgressRes(CreateEventLocationActivity.this, R.string.in_progressing, false, true);
            // The tip's name is the keyword, the type is empty and the tip's adcode is the city
            // scope. The query is stored in poiQuery before the search starts so its result can be
            // matched.
            poiQuery = new Query(tip.getName(), "", tip.getAdcode());
            PoiSearch poiSearch = new PoiSearch(CreateEventLocationActivity.this, poiQuery);
            poiSearch.setOnPoiSearchListener(CreateEventLocationActivity.this);
            // Asynchronous; onPoiSearched receives the result and dismisses the progress dialog.
            poiSearch.searchPOIAsyn();
        }
    };

    private void showClearHistoryDialog() {
        ConfirmDialog.showConfirm(this, R.string.prompt, R.string.is_sure_clear_all_history_records,
                R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, R.string.clear_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Clears stored history, the list and the adapter, then re-runs
                        // showOptions, which hides the now-empty history section.
                        InviteHistory.clearHistoryAddresses(CreateEventLocationActivity.this);
                        historyList.clear();
                        historyAdapter.clear();
                        showOptions(true);
                    }
                });
    }

    /**
     * 地图选点
     */
    final void chooseLocation() {
        // The picker's result comes back in onActivityResult under REQUEST_CHOOSE_LOCATION.
        startActivityForResult(new Intent(this, ChooseEventLocationActivity.class), REQUEST_CHOOSE_LOCATION);
    }

    /**
     * 定位，再以反地理编码得到地址
     */
    final void useCurrentLocation() {
        ProgressDialog.showProgressRes(this, R.string.in_locating_user);
        // Any earlier request is stopped first, so only one location manager is live and only one
        // fix is handled.
        stopLocating();
        locationManager = LocationManagerProxy.getInstance(this);
        // The fix arrives in onLocationChanged(AMapLocation), which stops locating straight away,
        // so this request yields a single callback.
        locationManager.requestLocationData("lbs", 2000, 15, this);
    }

    /**
     * 选用一个常用地址作为活动地点
     */
    final void showUserNavigationMapActivity(double latitude, double longitude, String address) {
        // Saved addresses go straight to confirmLocation and add no history entry, unlike search
        // hits.
        confirmLocation(latitude, longitude, address);
    }

    private void stopLocating() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager.destroy();
        }
        // Also runs when nothing is pending; in that case it only leaves the field null.
        locationManager = null;
    }

    /**
     * Plain Android fixes are ignored; only the AMapLocation overload below acts on a fix.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        // Stops after the first callback, whether it succeeded or failed, which makes locating
        // one-shot.
        stopLocating();
        // Error code 0 means success; any other code, or a null location, goes to the failure
        // toast.
        if (location != null && location.getAMapException().getErrorCode() == 0) {
            // The fix is cached in preferences as microdegrees with its time. Latitude 31.2304,
            // for example, is saved as 31230400, and the int cast drops any fraction beyond six
            // decimal places.
            SettingsPrefs.putInt(getApplicationContext(), "location_latitude", (int) (location.getLatitude() * 1E6));
            SettingsPrefs.putInt(getApplicationContext(), "location_longitude", (int) (location.getLongitude() * 1E6));
            SettingsPrefs.putLong(getApplicationContext(), "location_last_refresh_time", System.currentTimeMillis());
            // An empty city leaves both currentCity and the stored city unchanged.
            if (!TextUtils.isEmpty(location.getCity())) {
                currentCity = location.getCity();
                SettingsPrefs.putString(getApplicationContext(), "location_current_city", currentCity);
            }
            // Switches the progress text to the reverse-geocode stage; onRegeocodeSearched
            // dismisses it.
            ProgressDialog.showProgressRes(this, R.string.in_reverse_geocode);
            if (geocodeSearch == null) {
                geocodeSearch = new GeocodeSearch(this);
                geocodeSearch.setOnGeocodeSearchListener(this);
            }
            // The query carries the fix's own coordinates, which onRegeocodeSearched reads back
            // from the result's query.
            geocodeSearch.getFromLocationAsyn(new RegeocodeQuery(
                    new LatLonPoint(location.getLatitude(), location.getLongitude()), 200, GeocodeSearch.AMAP));
        } else {
            LogUtils.logInfo(TAG, "location null");
            ProgressDialog.dismissProgress();
            ToastUtil.showToast(this, "定位失败", Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        // Dismissed first so the dialog also closes on failure.
        ProgressDialog.dismissProgress();
        if (rCode == 0 && result != null && result.getRegeocodeAddress() != null
                && result.getRegeocodeAddress().getFormatAddress() != null) {
            // Coordinates come from the query point, which is the fix itself, while the place name
            // is the formatted address.
            LatLonPoint point = result.getRegeocodeQuery().getPoint();
            confirmLocation(point.getLatitude(), point.getLongitude(), result.getRegeocodeAddress().getFormatAddress());
        } else {
            ToastUtil.showToast(this, "没有找到地址信息", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Forward geocoding is never requested here, so this callback has nothing to handle.
     */
    @Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {
    }

    /**
     * Suggestions are scoped to currentCity, which may be empty when no city has been known yet.
     */
    private void searchTips(String keyWord) {
        if (inputTips == null) {
            inputTips = new Inputtips(this, this);
        }
        try {
            // The bar stays visible until onGetInputtips answers.
            progressBar.setVisibility(View.VISIBLE);
            inputTips.requestInputtips(keyWord, currentCity);
        } catch (AMapException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onGetInputtips(List<Tip> tipList, int rCode) {
        progressBar.setVisibility(View.GONE);
        if (rCode == 0) {
            // On success the list is replaced even when empty, which clears old suggestions before
            // the no-result toast.
            tipAdapter.replaceAll(tipList);
            if (CollectionUtil.isEmpty(tipList)) {
                ToastUtil.showToast(this, "没有找到结果", Toast.LENGTH_SHORT);
            }
        } else {
            // On failure the previous suggestions stay on screen.
            ToastUtil.showToast(this, "网络不给力", Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onPoiSearched(PoiResult result, int rCode) {
        // Dismissed before the staleness check, so any result that arrives closes the dialog.
        ProgressDialog.dismissProgress();
        // 只处理当前查询的结果
        if (result == null || result.getQuery() == null || !result.getQuery().equals(poiQuery)) {
            return;
        }
        if (rCode != 0) {
            ToastUtil.showToast(this, "网络不给力", Toast.LENGTH_SHORT);
        } else if (CollectionUtil.isEmpty(result.getPois())) {
            ToastUtil.showToast(this, "没有找到结果", Toast.LENGTH_SHORT);
        } else if (result.getPois().size() == 1) {
            confirmPoi(result.getPois().get(0));
        } else {
            poiItems.clear();
            poiItems.addAll(result.getPois());
            showPoiResultDialog();
        }
    }

    @Override
    public void onPoiItemDetailSearched(PoiItemDetail poiItemDetail, int rCode) {
    }

    private void showPoiResultDialog() {
        View dialogView = View.inflate(this, R.layout.content_view_with_listview, null);
        ListView listView = (ListView) dialogView.findViewById(R.id.content_view_with_listview_listview);
        listView.setAdapter(new BaseItemAdapter<PoiItem>(this, R.layout.listview_item_subtitle, poiItems) {
            @Override
            public void convert(ViewHolder holder, PoiItem item, int position) {
                holder.setText(R.id.listview_item_textview, item.getTitle());
                // The detail line joins city, district and snippet with no separator, the same
                // address text that confirmPoi records.
                holder.setText(R.id.listview_item_detail_textview, item.getCityName() + item.getAdName() + item.getSnippet());
            }
        });
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismissed before confirming, because confirmLocation may finish the activity.
                poiDialog.dismiss();
                confirmPoi(poiItems.get(position));
            }
        });
        ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(this);
        builder.setTitle("你要找的是:");
        builder.setCustomView(dialogView, Gravity.CENTER);
        poiDialog = builder.create();
        // Back or an outside touch cancels the dialog and leaves the screen as it was.
        poiDialog.setCanceledOnTouchOutside(true);
        poiDialog.setCancelable(true);
        poiDialog.show();
    }

    /**
     * 选中一个搜索到的地点: 记入历史并确定
     */
    private void confirmPoi(PoiItem item) {
        double latitude = item.getLatLonPoint().getLatitude();
        double longitude = item.getLatLonPoint().getLongitude();
        // Records the hit in history in microdegrees, with the title as its name and city plus
        // district plus snippet as its address, then confirms in degrees.
        InviteHistory.saveHistoryAddress(this, item.getTitle(), item.getCityName() + item.getAdName() + item.getSnippet(),
                (int) (latitude * 1E6), (int) (longitude * 1E6));
        confirmLocation(latitude, longitude, item.getTitle());
    }

    /**
     * 确定地点: 坐标换算为微度；有 event_id 时保存到活动，否则返回给调用者
     */
    private void confirmLocation(double latitude, double longitude, String location) {
        // The casts truncate: 116.3975 becomes 116397500, and a fraction below one microdegree is
        // dropped. Even ±180 degrees gives 180000000, well inside int range.
        int latitudeE6 = (int) (latitude * 1E6);
        int longitudeE6 = (int) (longitude * 1E6);
        // Without an event, the place goes back to the caller as location plus int latitude and
        // longitude extras, and the screen finishes.
        if (eventId == null) {
            Intent data = new Intent();
            data.putExtra("location", location);
            data.putExtra("latitude", latitudeE6);
            data.putExtra("longitude", longitudeE6);
            setResult(RESULT_OK, data);
            finish();
            return;
        }
        ProgressDialog.showProgressRes(this, R.string.in_saving);
        ContentValues values = new ContentValues();
        // Sent to EventService.updateEvent with the same microdegree ints the result intent would
        // carry.
        values.put("user_id", AuthStore.getUserId(this));
        values.put("event_id", eventId);
        values.put("location", location);
        values.put("latitude", latitudeE6);
        values.put("longitude", longitudeE6);
        EventService.updateEvent(this, values, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                ProgressDialog.dismissProgress();
                ToastUtil.showToast(CreateEventLocationActivity.this, getString(R.string.update_event_location_success), Toast.LENGTH_SHORT);
                // The success result carries no data; the caller only learns that the event
                // changed.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFailure(String msg) {
                // On failure the screen stays open so another place can be picked.
                ProgressDialog.dismissProgress();
                ToastUtil.showToast(CreateEventLocationActivity.this, msg, Toast.LENGTH_SHORT);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.create_event_location_view_back_imageview:
                finish();
                break;
            case R.id.create_event_location_view_search_button:
                // Re-requests suggestions for the current text; the button is enabled only while
                // that text is non-empty.
                searchTips(searchEditText.getText().toString());
                break;
        }
    }
}
