/*
 * Lets the signed-in user set one of three saved profile locations, chosen by the "type" extra.
 * The user can pick the location in four ways: choosing a point on a map in
 * ChooseUserLocationActivity, taking the current fix and reverse-geocoding it to an address,
 * tapping a past history address, or typing a keyword that runs an input-tips request and then a
 * POI search. Every way except the map screen ends in saveLocation. saveLocation packs the
 * coordinates as micro-degree integers with the name and sends them through UserApi.updateProfile,
 * which finishes the activity on success. The search text decides which of three layouts is
 * visible. The callbacks share locationSlot, currentCity, isLocating, poiQuery and poiItems.
 */
package com.melderio.eventship.activity.more;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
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
import com.melderio.eventship.javabean.LocationCoordinate;
import com.melderio.eventship.service.api.ResultCallback;
import com.melderio.eventship.service.api.UserApi;
import com.melderio.eventship.util.AppUtil;
import com.melderio.eventship.util.CollectionUtil;
import com.melderio.eventship.util.InviteHistory;
import com.melderio.eventship.util.ListViewUtils;
import com.melderio.eventship.util.LogUtils;
import com.melderio.eventship.util.SettingsPrefs;
import com.melderio.eventship.util.ToastUtil;
import com.melderio.eventship.util.ViewUtils;
import com.melderio.eventship.view.ConfirmDialog;
import com.melderio.eventship.view.ProgressDialog;
import com.melderio.eventship.viewadapter.BaseItemAdapter;
import com.melderio.eventship.viewadapter.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 修改常用地址
 */
public class EditUserLocationActivity extends MyBaseActivity implements
        OnClickListener, OnTouchListener, InputtipsListener, OnPoiSearchListener {

    /**
     * Tag passed to every LogUtils call in this activity.
     */
    private static final String LOG_TAG = EditUserLocationActivity.class.getSimpleName();

    /** 选择地址intent request code */
    private static final int REQUEST_CHOOSE_LOCATION = 0;

    /** 我的位置 和地图选点 布局  */
    private ListView candidateListView;

    /** 历史地点、搜索地点 的tip布局  */
    private LinearLayout historyLayout, searchResultLayout, candidateLayout;
    /**
     * The history list ends with one extra "clear" row; the search-result list shows input tips
     * rather than POIs.
     */
    private ListView historyListView, searchResultListView;


    private Button searchButton;
    private EditText searchEditText;
    private ImageView backImageView;
    private ProgressBar progressBar;

    /** 当前定位城市 */
    private String currentCity;

    /** 当前登录用户id */
    private String userId;

    /** 地点选项 */
    enum LocationOption {
        /**
         * The constant order must match the two strings added to optionList in initData, because
         * optionClickListener maps a tapped row straight to values()[position]: row 0 opens the
         * map screen and row 1 starts locating.
         */
        ITEM_CHOOSE_LOCATION, // 地图选点
        ITEM_CURRENT_LOCATION // 我的位置
    }

    /** 当前操作类型，对应保存到 location1、location2 或 location3 */
    private int locationSlot;


    /** 高德地图定位管理类 */
    private LocationManagerProxy locationManager;

    /** 定位更新listener */
    private LocationUpdateListener locationListener;

    /** 反地理编码 */
    private GeocodeSearch geocodeSearch;

    /** 定位成功后是否需要进行逆地理编码 */
    private boolean isLocating;

    /** 提示搜索 */
    private Inputtips inputTips;

    /** poi搜索 */
    private Query poiQuery;

    /** 地点选项列表 */
    private ArrayList<String> optionList;

    /** 历史搜索记录 */
    private ArrayList<HistoryAddress> historyList;

    /** 提示列表 */
    private ArrayList<HashMap<String, Object>> searchTipList;

    /** poi搜索结果数据 */
    private ArrayList<PoiItem> poiItems;

    /**
     * Built in initData before initViews attaches them; tipAdapter is given the same searchTipList
     * that onGetInputtips refills.
     */
    private OptionAdapter optionAdapter;
    private HistoryAdapter historyAdapter;
    private TipAdapter tipAdapter;

    /**
     * initData must run before initViews, because initViews reads locationSlot for the hint and
     * historyList for visibility, and attaches the adapters that initData creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_userinfo_location_view);

        initData();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removes the location listener before teardown, so a late fix cannot write prefs or start
        // a geocode for a destroyed activity.
        stopLocation();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK reply to REQUEST_CHOOSE_LOCATION closes this screen, since the map
        // screen handles saving; a cancelled reply leaves the user here to pick another way.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CHOOSE_LOCATION) {
                finish();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 初始化数据
     */
    private void initData() {

        // 获取更改位置标记
        Intent intent = getIntent();
        // Defaults to 0 when the extra is absent. The value indexes the hint string array in
        // initViews and selects location1, location2 or location3 in saveLocation for 0, 1 and 2;
        // any other value adds no location key.
        locationSlot = intent.getIntExtra("type", 0);

        // 获取当前城市
        currentCity = SettingsPrefs.getString(this, "location_current_city", "");

        // 初始化定位标记
        isLocating = false;

        // 获取用户id
        userId = AuthStore.getUid(this);

        // 地点选项
        optionList = new ArrayList<String>();
        // Display order here must line up with the LocationOption constants, since a tapped
        // position is turned into an enum by index.
        optionList.add("地图选点");
        optionList.add("我的位置");

        // 历史搜索记录
        historyList = new ArrayList<HistoryAddress>();
        // Copying into a fresh list keeps historyList non-null even when storage returns nothing,
        // because HistoryAdapter and the click listener read it without null checks.
        ArrayList<HistoryAddress> temp = InviteHistory.getHistoryAddresses(this);
        if (!CollectionUtil.isEmpty(temp)) {
            historyList.addAll(temp);
        }

        // poiItems is reused across searches: onPoiSearched clears and refills it, and both
        // PoiResultAdapter and poiClickListener read it by position.
        searchTipList = new ArrayList<HashMap<String, Object>>();
        poiItems = new ArrayList<PoiItem>();

        optionAdapter = new OptionAdapter(this, optionList);
        historyAdapter = new HistoryAdapter(this);
        tipAdapter = new TipAdapter(this, searchTipList);
    }

    /**
     * 初始化views
     */
    private void initViews() {

        backImageView = (ImageView) findViewById(R.id.edit_userinfo_location_view_back_imageview);
        backImageView.setOnClickListener(this);

        searchEditText = (EditText) findViewById(R.id.edit_userinfo_location_view_edittext);
        // The hint text depends on which of the three slots is being edited.
        searchEditText.setHint(getResources().getStringArray(R.array.user_info_location_edit_input_prompt_array)[locationSlot]);
        // Every edit can switch the visible layout and fire a new tips request, so typing issues
        // one request per keystroke.
        searchEditText.addTextChangedListener(searchTextWatcher);

        progressBar = (ProgressBar) findViewById(R.id.edit_userinfo_location_view_progressbar);
        // Shown only while an input-tips request is pending; onGetInputtips hides it again.
        progressBar.setVisibility(View.GONE);

        searchButton = (Button) findViewById(R.id.edit_userinfo_location_view_search_button);
        searchButton.setOnClickListener(this);

        candidateLayout = (LinearLayout) findViewById(R.id.edit_userinfo_location_view_candidate_ll);
        historyLayout = (LinearLayout) findViewById(R.id.edit_userinfo_location_view_history_address_ll);
        searchResultLayout = (LinearLayout) findViewById(R.id.edit_userinfo_location_view_search_result_ll);

        // 地址选项 默认显示 我的位置 地图选点
        candidateLayout.setVisibility(View.VISIBLE);

        // 历史搜索  如果有 显示
        historyLayout.setVisibility(CollectionUtil.isEmpty(historyList) ? View.GONE : View.VISIBLE);

        // 搜索结果  不显示
        searchResultLayout.setVisibility(View.GONE);

        // 初始化 候选地址&当前位置list view
        candidateListView = (ListView) findViewById(R.id.edit_userinfo_location_view_candidate_listview);
        // Each of the three lists also gets this activity as touch listener, so touching any list
        // hides the soft keyboard.
        candidateListView.setAdapter(optionAdapter);
        candidateListView.setOnItemClickListener(optionClickListener);
        candidateListView.setOnTouchListener(this);

        // 初始化 历史地址listview
        historyListView = (ListView) findViewById(R.id.edit_userinfo_location_view_history_address_listview);
        historyListView.setAdapter(historyAdapter);
        historyListView.setOnItemClickListener(historyClickListener);
        historyListView.setOnTouchListener(this);

        // Runs after the adapters are attached, so it sees their row counts; it runs again after
        // the history is cleared.
        ListViewUtils.measureAndSetListHeight(candidateListView);
        ListViewUtils.measureAndSetListHeight(historyListView);

        // 初始化 搜索结果listview
        searchResultListView = (ListView) findViewById(R.id.edit_userinfo_location_view_search_result_listview);
        // Tips are shown here; tapping one starts a POI search rather than saving directly.
        searchResultListView.setAdapter(tipAdapter);
        searchResultListView.setOnItemClickListener(tipClickListener);
        searchResultListView.setOnTouchListener(this);
    }


    /**
     * 停止定位
     */
    private void stopLocation() {
        // Unregisters the listener and destroys the proxy. Nulling the field afterwards makes
        // repeated calls harmless and forces startLocating to get a fresh instance.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
            locationManager.destroy();
        }
        locationManager = null;
    }

    /**
     * 高德地图定位更新监听类
     */
    private class LocationUpdateListener implements AMapLocationListener {

        /**
         * Only the AMapLocation overload below does any work; this and the other plain location
         * and provider callbacks are left empty.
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
        public void onLocationChanged(AMapLocation location) {
            // An error code of 0 means a valid fix. A null location or any other code just
            // dismisses the progress dialog opened by startLocating.
            if (null != location && 0 == location.getAMapException().getErrorCode()) {
                // Degrees are scaled to micro-degrees and truncated, e.g. 31.2304169 becomes
                // 31230416; with at most ±180 degrees the result stays well inside int range.
                int latitude = (int)(location.getLatitude() * 1e6);
                int longitude = (int)(location.getLongitude() * 1e6);

                // 保存当前城市
                currentCity = location.getCity();

                // The last fix and its time are cached in SettingsPrefs. The city is written only
                // when non-empty, so an empty city never overwrites a stored one.
                SettingsPrefs.putInt(getApplicationContext(),
                        "location_latitude", latitude);
                SettingsPrefs.putInt(getApplicationContext(),
                        "location_longitude", longitude);
                SettingsPrefs.putLong(getApplicationContext(),
                        "location_last_refresh_time",
                        System.currentTimeMillis());
                if (!TextUtils.isEmpty(currentCity)) {
                    SettingsPrefs.putString(getApplicationContext(),
                            "location_current_city", currentCity);
                }

                LogUtils.logInfo(LOG_TAG,"location latitude: " + latitude);
                LogUtils.logInfo(LOG_TAG,"location longitude: " + longitude);
                LogUtils.logInfo(LOG_TAG,"location current city:" + currentCity);

                // Stopping after the first good fix makes each startLocating a single-shot
                // request, despite the periodic interval passed when requesting.
                stopLocation();

                // 如果是定位操作，则反地理编码
                if (isLocating) {
                    isLocating = false;
                    reverseGeocode(new LocationCoordinate(location.getLatitude(),location.getLongitude()));
                }
            } else {
                LogUtils.logInfo(LOG_TAG,"location null");
                ProgressDialog.dismissProgress();
            }
        }
    }

    /**
     * 搜索提示内容变化事件监听
     */
    private TextWatcher searchTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Empty text restores the option and history layouts and disables search. Non-empty
            // text hides them, shows the tip list, and requests tips scoped to currentCity.
            String keyWord = s.toString();
            // 如果keyword为空，显示 地址选项和历史搜索
            if (TextUtils.isEmpty(keyWord)) {
                searchButton.setEnabled(false);

                candidateLayout.setVisibility(View.VISIBLE);
                // History shows again only if entries remain, for example after a clear it stays
                // hidden.
                historyLayout.setVisibility(CollectionUtil.isEmpty(historyList) ? View.GONE : View.VISIBLE);
                searchResultLayout.setVisibility(View.GONE);
            } else {
                candidateLayout.setVisibility(View.GONE);
                historyLayout.setVisibility(View.GONE);
                searchResultLayout.setVisibility(View.VISIBLE);
                searchButton.setEnabled(true);
                searchTips(keyWord, currentCity);
            }
        }
    };

    /**
     * 地址选项点击事件监听
     */
    private OnItemClickListener optionClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view,
                                int position, long id) {
            // Safe indexing relies on optionList having exactly as many rows as LocationOption has
            // constants.
            switch (LocationOption.values()[position]) {
            case ITEM_CHOOSE_LOCATION:
                openChooseLocation();
                break;
            case ITEM_CURRENT_LOCATION:
                startLocating();
                break;
            }
        }
    };

    /**
     * 历史地址点击事件监听
     */
    private OnItemClickListener historyClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view,
                                int position, long id) {

            // 点击 历史地址
            if (position < historyList.size()) {
                HistoryAddress addressHistory = historyList.get(position);
                // History coordinates are stored as micro-degree ints, so dividing by 1E6 restores
                // degrees, e.g. 121473701 becomes 121.473701.
                LocationCoordinate point = new LocationCoordinate(
                        addressHistory.getLatitude() / 1E6,
                        addressHistory.getLongitude() / 1E6);

                // 选择地址,保存地址信息至profile
                String locationName = addressHistory.getName();

                // 更新最新浏览数据库
                InviteHistory.updateHistoryAddress(EditUserLocationActivity.this, addressHistory);

                // The address name is what goes into the profile; the history entry is refreshed
                // before the save starts.
                saveLocation(point, locationName, locationSlot);
            } else {
                showClearHistoryDialog();
            }
        }
    };

    /**
     * tips list 每一项条目 点击事件监听
     */
    private OnItemClickListener tipClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view,
                                int position, long id) {
            // Each row is a map built in onGetInputtips; its adcode is used as the search scope
            // for the POI lookup.
            HashMap<String, Object> hashMap = (HashMap<String, Object>) adapterView.getItemAtPosition(position);
            String name = (String) hashMap.get("name");
            String adcode = (String) hashMap.get("adcode");
            // 点击每一条提示项，在根据地点名称搜索
            searchPoi(name, adcode);
        }
    };

    /**
     * poiItem 每一项条目 点击事件监听
     */
    private OnItemClickListener poiClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view,
                                int position, long id) {
            // Positions index poiItems, which holds the results shown in the dialog opened by
            // showPoiResultDialog.
            PoiItem item = poiItems.get(position);
            LocationCoordinate point = new LocationCoordinate(item.getLatLonPoint().getLatitude(),
                    item.getLatLonPoint().getLongitude());

            // 选择地址,保存地址信息至profile
            String locationName = item.getTitle();

            // 更新最新浏览数据库
            InviteHistory.saveHistoryAddress(EditUserLocationActivity.this, item.getTitle(), item.getCityName()+item.getAdName() + item.getSnippet(),
                    (int)(point.getLatitude()*1E6), (int)(point.getLongitude()*1E6));

            saveLocation(point, locationName, locationSlot);
        }
    };


    /**
     * 选择地址选项 适配器
     */
    private class OptionAdapter extends BaseItemAdapter<String> {

        public OptionAdapter(Context context, ArrayList<String> data) {
            // Each option is a single line of text in the default item layout.
            super(context, R.layout.listview_item_default, data);
        }

        @Override
        public void convert(ViewHolder holder, String item, int position) {
            holder.setText(R.id.listview_item_textview, item);
        }

    }

    /**
     * 历史条目 list view 适配器
     */
    private class HistoryAdapter extends BaseAdapter {

        private Context context;

        public HistoryAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // An empty history gives 0 rows and so no clear row; otherwise one extra row is added,
            // e.g. 3 addresses give 4 rows and position 3 is the clear row.
            int count = CollectionUtil.isEmpty(historyList) ? 0 : historyList.size() + 1;
            return count;
        }

        @Override
        public Object getItem(int position) {
            // Returns null for the trailing clear row, which has no backing HistoryAddress.
            Object obj = null;
            if (position < historyList.size()) {
                obj = historyList.get(position);
            }

            return obj;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // Address rows reuse convertView and look up subviews through
            // ViewUtils.findViewCached; the clear row is inflated fresh each time from its own
            // layout.
            if (position < historyList.size()) {
                if (convertView == null) {
                    view = View.inflate(context, R.layout.listview_item_subtitle, null);
                } else {
                    view = convertView;
                }

                TextView address = (TextView)ViewUtils.findViewCached(view, R.id.listview_item_textview);
                TextView detail = (TextView)ViewUtils.findViewCached(view, R.id.listview_item_detail_textview);
                // The detail text, holding the stored district string, is fixed at two lines.
                detail.setLines(2);

                HistoryAddress obj = (HistoryAddress)getItem(position);
                address.setText(obj.getName());
                detail.setText(obj.getDistrict());
            } else {
                view = View.inflate(context, R.layout.listview_item_location_history_clear, null);
            }

            return view;
        }

    }

    /**
     * tip list view 适配器
     */
    private class TipAdapter extends BaseItemAdapter<HashMap<String, Object>> {

        public TipAdapter(Context context, ArrayList<HashMap<String, Object>> data) {
            // Tip rows show the name with the district as subtitle; adcode is kept in the map only
            // for the click handler.
            super(context, R.layout.listview_item_subtitle, data);
        }

        @Override
        public void convert(ViewHolder holder,HashMap<String, Object> item, int position) {
            holder.setText(R.id.listview_item_textview, (String)item.get("name"));
            holder.setText(R.id.listview_item_detail_textview, (String)item.get("district"));
        }
    }

    /**
     * 搜索结果 listview适配器
     */
    private class PoiResultAdapter extends BaseItemAdapter<PoiItem> {

        public PoiResultAdapter(Context context, ArrayList<PoiItem> data) {
            // Used only inside the POI choice dialog, over the shared poiItems list.
            super(context, R.layout.listview_item_subtitle, data);
        }

        @Override
        public void convert(ViewHolder holder, PoiItem item, int position) {
            holder.setText(R.id.listview_item_textview, item.getTitle());
            // The subtitle concatenates city, area name and snippet with no separators.
            holder.setText(R.id.listview_item_detail_textview,item.getCityName()+item.getAdName() + item.getSnippet());
        }
    }

    /**
     * 触摸列表时隐藏输入法
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // 清理输入法键盘
        AppUtil.hideKeyboard(EditUserLocationActivity.this);
        // Returning false leaves the touch unconsumed, so the list still scrolls and delivers item
        // clicks after the keyboard is hidden.
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.edit_userinfo_location_view_back_imageview:
                finish();
                break;
            // 点击搜索按钮
            case R.id.edit_userinfo_location_view_search_button:
                // 搜索用户输入地点的相关提示
                String keyWord = searchEditText.getText().toString();
                // Reissues the tips request for the current text, the same call the text watcher
                // makes on each edit.
                searchTips(keyWord, currentCity);
                break;
            default:
                break;
        }
    }

    /**
     * 清理历史搜索记录提示框
     */
    private void showClearHistoryDialog() {
        // Cancel only closes the dialog. Confirm wipes stored history, empties the in-memory list
        // that HistoryAdapter reads, refreshes and remeasures the list, then hides its layout.
        ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(this);
        builder.setTitle(R.string.prompt);
        builder.setMessage(R.string.is_sure_clear_all_history_records);
        builder.setNegativeButton(R.string.cancel,new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.clear_now,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int which) {
                dialog.dismiss();
                InviteHistory.clearHistoryAddresses(EditUserLocationActivity.this);

                // Must be cleared in memory as well, because the adapter counts rows from
                // historyList, not from storage.
                historyList.clear();
                historyAdapter.notifyDataSetChanged();
                ListViewUtils.measureAndSetListHeight(historyListView);

                historyLayout.setVisibility(View.GONE);
            }
        });

        ConfirmDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * 打开地图选点页面
     */
    final void openChooseLocation() {
        // The slot is forwarded so the map screen saves into the same profile field; its result
        // comes back to onActivityResult.
        Intent intent = new Intent(EditUserLocationActivity.this,ChooseUserLocationActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("type", locationSlot);
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_CHOOSE_LOCATION);
    }

    /**
     * 开始定位
     */
    final void startLocating() {
        // The progress dialog stays up until the listener reports a failure or the reverse geocode
        // callback runs.
        ProgressDialog.showProgressRes(EditUserLocationActivity.this,R.string.in_locating_user);

        // Drops any earlier request before a new proxy and listener are made, so only one listener
        // is ever registered.
        stopLocation();
        locationListener = new LocationUpdateListener();

        locationManager = LocationManagerProxy.getInstance(this);
        // Requests fixes from the "lbs" provider every 2000 ms with a minimum distance of 15; the
        // listener stops updates after the first good fix.
        locationManager.requestLocationData("lbs", 2 * 1000, 15, locationListener);

        // Tells the listener that this fix should be reverse-geocoded and then saved.
        isLocating = true;
    }

    /**
     * 反地理编码
     */
    private void reverseGeocode(LocationCoordinate location) {
        ProgressDialog.showProgressRes(EditUserLocationActivity.this,R.string.in_reverse_geocode);
        // The geocoder is created once and reused, with one listener that turns results into a
        // save.
        if (geocodeSearch == null) {
            geocodeSearch = new GeocodeSearch(this);
            geocodeSearch.setOnGeocodeSearchListener(new ReverseGeocodeListener());
        }
        // Asks for the address within a 200 radius of the point, using the AMap coordinate type.
        RegeocodeQuery reverseGeocodeQuery = new RegeocodeQuery(new LatLonPoint(location.getLatitude(), location.getLongitude()),200, GeocodeSearch.AMAP);
        geocodeSearch.getFromLocationAsyn(reverseGeocodeQuery);
    }

    /**
     * 反地理编码监听器
     */
    private class ReverseGeocodeListener implements GeocodeSearch.OnGeocodeSearchListener {
        @Override
        public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
            // The dialog is dismissed before branching, so every result code clears it.
            ProgressDialog.dismissProgress();
            // Success also needs a non-null formatted address. The saved coordinate is taken from
            // the query's own point, i.e. the fix that was sent.
            if (rCode == 0) {
                if (result != null && result.getRegeocodeAddress() != null && result.getRegeocodeAddress().getFormatAddress() != null) {
                    LatLonPoint llPoint = result.getRegeocodeQuery().getPoint();
                    LocationCoordinate location = new LocationCoordinate(llPoint.getLatitude(),llPoint.getLongitude());

                    String address = result.getRegeocodeAddress().getFormatAddress();
                    saveLocation(location, address, locationSlot);
                } else {
                    ToastUtil.showToast(EditUserLocationActivity.this, "没有找到地址信息", Toast.LENGTH_SHORT);
                }

            } else if (rCode == 27) {
                ToastUtil.showToast(EditUserLocationActivity.this, "网络错误", Toast.LENGTH_SHORT);
            } else if (rCode == 32) {
                LogUtils.logInfo(LOG_TAG, "key认证出错");
            } else {
                ToastUtil.showToast(EditUserLocationActivity.this, "出状况了,请重试", Toast.LENGTH_SHORT);
            }
        }

        @Override
        public void onGeocodeSearched(GeocodeResult result, int rCode) {
        }
    }

    /**
     * 保存位置
     * @param location 位置坐标
     * @param address 位置名称
     * @param locationSlot 位置类型，决定保存到 location1、location2 或 location3
     */
    private void saveLocation(final LocationCoordinate location, final String address, final int locationSlot) {
        // The progress dialog is dismissed in both callbacks of the update below.
        ProgressDialog.showProgressRes(EditUserLocationActivity.this,R.string.in_saving);

        // 经纬度左移6位，即乘以1e6
        int latitude = (int)(location.getLatitude() * 1e6);
        int longitude = (int)(location.getLongitude() * 1e6);
        String locationValue = new StringBuilder(String.valueOf(latitude)).append(",").append(longitude).append(",").append(address).toString();

        final ContentValues values = new ContentValues();
        // The uid, read from AuthStore in initData, tells the profile update which user to change.
        values.put("uid", userId);

        switch (locationSlot) {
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

        // Success closes the screen. Failure shows the message from the callback and stays here,
        // so the user can pick again.
        UserApi.updateProfile(this, values, new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                ProgressDialog.dismissProgress();
                finish();
            }

            @Override
            public void onFailure(String msg) {
                ProgressDialog.dismissProgress();
                ToastUtil.showToast(EditUserLocationActivity.this, msg, Toast.LENGTH_SHORT);
            }
        });

    }


    /**
     * 开始搜索功能并设置搜索条件
     *
     * @param newTip 输入的提示文字
     * @param city   要搜索的城市
     */
    private void searchTips(String newTip, String city) {
        // Created lazily with this activity as listener, so results arrive in onGetInputtips.
        if (inputTips == null) {
            inputTips = new Inputtips(this, this);
        }

        try {
            progressBar.setVisibility(View.VISIBLE);
            // A null city is sent as an empty string instead.
            inputTips.requestInputtips(newTip, city == null ? "" : city);
        } catch (AMapException e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示 poi 搜索结果对话框
     */
    private void showPoiResultDialog() {
        // The dialog lists poiItems; tapping a row goes to poiClickListener, which records history
        // and saves.
        View dialogView = View.inflate(this, R.layout.content_view_with_listview, null);
        ListView listView = (ListView) dialogView.findViewById(R.id.content_view_with_listview_listview);

        listView.setAdapter(new PoiResultAdapter(this, poiItems));
        listView.setOnItemClickListener(poiClickListener);

        ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(this);
        builder.setTitle("你要找的是:");
        builder.setCustomView(dialogView, Gravity.CENTER);

        ConfirmDialog dialog = builder.create();

        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * 根据地点名称搜索该项信息
     * @param poiName 地点名称
     * @param city 搜索范围（城市或区域编码）
     */
    private void searchPoi(String poiName, String city) {
        ProgressDialog.showProgressRes(this,R.string.in_progressing,false,true);
        // The query is kept in a field so onPoiSearched can ignore results from any earlier
        // search. The category is empty, and the scope is the tip's adcode.
        poiQuery = new Query(poiName, "", city);
        PoiSearch poiSearch = new PoiSearch(this, poiQuery);
        poiSearch.setOnPoiSearchListener(this);
        poiSearch.searchPOIAsyn();
    }

    @Override
    public void onGetInputtips(List<Tip> tipList, int rCode) {
        // The progress bar is hidden for every result code.
        progressBar.setVisibility(View.GONE);
        if (rCode == 0) {
            // Cleared before refilling, so an empty result leaves the tip list blank while the
            // toast explains why.
            searchTipList.clear();

            // 解析输入提示list，至tip
            if (CollectionUtil.isEmpty(tipList)) {
                ToastUtil.showToast(this,"没有找到结果",Toast.LENGTH_SHORT);
            } else {
                for (Tip tip : tipList) {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("name", tip.getName());
                    map.put("district", tip.getDistrict());
                    map.put("adcode", tip.getAdcode());
                    searchTipList.add(map);
                }
            }

            tipAdapter.replaceAll(searchTipList);
        } else {
            // On failure the old tips stay unchanged on screen.
            ToastUtil.showToast(this,"网络不给力",Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onPoiSearched(PoiResult result, int rCode) {
        // Closes the dialog opened by searchPoi, whatever the result.
        ProgressDialog.dismissProgress();

        if (rCode == 0) {

            // 判断是否为当前查询的结果
            if (result != null && result.getQuery() != null && result.getQuery().equals(poiQuery)) {

                if (CollectionUtil.isEmpty(result.getPois())) {
                    ToastUtil.showToast(this,"没有找到结果",Toast.LENGTH_SHORT);
                } else {
                    // A single match is saved at once, the same way as a dialog tap. Several
                    // matches replace poiItems and let the user choose.
                    if (result.getPois().size() == 1) {
                        PoiItem poiItem = result.getPois().get(0);
                        LocationCoordinate point = new LocationCoordinate(poiItem.getLatLonPoint().getLatitude(),poiItem.getLatLonPoint().getLongitude());

                        // 选择地址,保存地址信息至profile
                        String locationName = poiItem.getTitle();

                        // 更新最新浏览数据库
                        InviteHistory.saveHistoryAddress(this, poiItem.getTitle(), poiItem.getCityName()+poiItem.getAdName() + poiItem.getSnippet(),
                                (int)(point.getLatitude()*1E6), (int)(point.getLongitude()*1E6));

                        saveLocation(point, locationName, locationSlot);
                    } else {
                        poiItems.clear();
                        poiItems.addAll(result.getPois());
                        // 展示 poi 搜索结果dialog
                        showPoiResultDialog();
                    }
                }

            }
        } else {
            // Error toasts are likewise shown only for the current query.
            if (result != null && result.getQuery() != null && result.getQuery().equals(poiQuery)) {
                ToastUtil.showToast(this,"网络不给力",Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * searchPoi only calls searchPOIAsyn, so no detail results are requested here.
     */
    @Override
    public void onPoiItemDetailSearched(PoiItemDetail poiItemDetail, int rCode) {

    }

}
