/*
 * Shows events near the user's position in three swipeable tabs, with search radii of 1, 5 and 20.
 * Each tab is a pull-to-refresh list, and a retry button takes the list's place when nothing could
 * be shown. onCreate builds the views and asks the AMap client for a position. LocationCallback
 * stores the coordinates as integer microdegrees and starts a refresh on whichever tab is current.
 * Each tab's RefreshListener turns a refresh or load-more into a paging request for loadEvents,
 * whose callback fills that tab's list and adapter; the district and city tabs load only on their
 * first selection.
 */
package com.melderio.eventship.activity.find;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.melderio.eventship.R;
import com.melderio.eventship.activity.MyBaseActivity;
import com.melderio.eventship.activity.read.ReadEventActivity;
import com.melderio.eventship.javabean.BesideEvent;
import com.melderio.eventship.service.api.PublicEventService;
import com.melderio.eventship.service.api.ResultCallback;
import com.melderio.eventship.util.DateUtil2;
import com.melderio.eventship.util.ImageLoaderUtil;
import com.melderio.eventship.util.LogUtils;
import com.melderio.eventship.util.SettingsPrefs;
import com.melderio.eventship.util.StringUtil;
import com.melderio.eventship.util.ToastUtil;
import com.melderio.eventship.view.DragListView;
import com.melderio.eventship.view.ProgressDialog;
import com.melderio.eventship.viewadapter.BaseItemAdapter;
import com.melderio.eventship.viewadapter.ViewHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * 周边活动
 *
 */
public class NearbyEventActivity extends MyBaseActivity implements View.OnClickListener {
	private static final String TAG = NearbyEventActivity.class.getSimpleName();

	/**
	 * 1公里以内算做脚边活动
	 */
	private static final int TAB_FOOT = 0;
	/**
	 * 5公里以内算做身边活动
	 */
	private static final int TAB_DISTRICT = 1;
	/**
	 * 20公里以内算做城市内活动
	 */
	private static final int TAB_CITY = 2;

	/**
	 * 脚边活动距离
	 */
	private static final int FOOT_DISTANCE = 1;
	/**
	 * 身边活动距离
	 */
	private static final int DISTRICT_DISTANCE = 5;
	/**
	 * 城市内活动距离
	 */
	private static final int CITY_DISTANCE = 20;

	/**
	 * 每页加载个数
	 */
	private static final int PAGE_SIZE = 15;

	/**
	 * 开始位置
	 */
	private static int startOffset = 0;

	/**
	 * 纬度
	 */
	private int latitude = -1;
	/**
	 * 经度
	 */
	private int longitude = -1;

	/**
	 * 返回按钮
	 */
	private ImageView backImageView;

	/**
	 * ViewPage及其适配器
	 */
	private ViewPager viewPager;
	private PagerTabStrip tabStrip;
	/**
	 * Pages are added in the order foot, district, city, so a page index equals the matching TAB_
	 * constant, which onPageSelected and the location callback rely on.
	 */
	private List<View> pageViews;
	/**
	 * Supplies the page titles, and its length is also the page count, so it may hold at most
	 * three entries or instantiateItem would ask pageViews for an index it does not have.
	 */
	private String[] distanceTypes;

	/**
	 * 脚边活动下拉控件
	 */
	private DragListView footListView;
	private Button footRetryButton;
	private NearbyEventAdapter footAdapter;
	/**
	 * The list object held here is swapped for the server's list whenever a first page arrives, so
	 * code should read the field each time rather than keep its own reference.
	 */
	private ArrayList<BesideEvent> footEvents;

	/**
	 * 身边活动下拉控件
	 */
	private DragListView districtListView;
	private Button districtRetryButton;
	private NearbyEventAdapter districtAdapter;
	private ArrayList<BesideEvent> districtEvents;

	/**
	 * 城市内活动下拉控件
	 */
	private DragListView cityListView;
	private Button cityRetryButton;
	private NearbyEventAdapter cityAdapter;
	private ArrayList<BesideEvent> cityEvents;

	/**
	 * 当前页
	 */
	private int currentPage = 0;

	/**
	 * 身边活动加载标识
	 */
	private boolean districtNeedsLoad = true;
	/**
	 * 城市内活动加载标识
	 */
	private boolean cityNeedsLoad = true;

	/**
	 * Rebuilt by every requestLocation call; only its AMapLocation callback does any work, and the
	 * other listener methods are empty.
	 */
	private LocationCallback locationCallback = null;
	/**
	 * Non-null only between requestLocation and stopLocation, which is how onResume tells whether
	 * a request is still live.
	 */
	private LocationManagerProxy locationManager = null;
	/**
	 * True from requestLocation until a result, success or failure, reaches the callback; it lets
	 * a fix interrupted by onPause be asked for again.
	 */
	private boolean locationPending = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.find_nearby_event_view);

		// Views must exist before the location request, because the callback shows and hides the
		// lists and retry buttons.
		initViews();

		// The dialog shown next is dismissed by the location callback, whether it gets a position
		// or not.
		requestLocation();
		ProgressDialog
				.showProgressRes(this, R.string.in_locating_user, false, true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On first start onCreate has already made a request, so locationManager is non-null and
		// nothing is repeated; if onPause destroyed the manager while a fix was still pending, the
		// request is made again here.
		if (locationPending && locationManager == null) {
			requestLocation();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Location updates stop whenever the activity leaves the foreground. A fix still pending
		// at that point is requested again on resume.
		stopLocation();
	}

	@Override
	protected void onDestroy() {
		LogUtils.logInfo(TAG, "onDestroy");

		super.onDestroy();
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		backImageView = (ImageView) findViewById(R.id.find_nearby_event_view_back_imageview);
		backImageView.setOnClickListener(this);

		// The three page views are inflated once and kept in pageViews, so the pager reuses the
		// same views and their loaded rows.
		View footView = View.inflate(this,
				R.layout.find_nearby_event_view_viewpager_foot, null);
		View districtView = View.inflate(this,
				R.layout.find_nearby_event_view_viewpager_district, null);
		View cityView = View.inflate(this,
				R.layout.find_nearby_event_view_viewpager_city, null);

		footEvents = new ArrayList<BesideEvent>();
		footListView = (DragListView) footView
				.findViewById(R.id.find_nearby_event_view_viewpager_foot_draglistview);
		this.footAdapter = new NearbyEventAdapter(this, footEvents);
		this.footListView.setAdapter(footAdapter);
		this.footListView.setOnItemClickListener(itemClickListener);
		// Each tab gets its own RefreshListener carrying its TAB_ constant, which later picks the
		// radius, the list to page and the views to update.
		this.footListView.setOnRefreshLoadingMoreListener(new RefreshListener(
				TAB_FOOT));
		// Lists and retry buttons both start hidden; a list appears when a refresh starts, a retry
		// button only when locating or loading fails with nothing to show.
		this.footListView.setVisibility(View.GONE);
		footRetryButton = (Button) footView
				.findViewById(R.id.find_nearby_event_view_viewpager_foot_retry_button);
		footRetryButton.setOnClickListener(this);
		footRetryButton.setVisibility(View.GONE);

		districtEvents = new ArrayList<BesideEvent>();
		districtListView = (DragListView) districtView
				.findViewById(R.id.find_nearby_event_view_viewpager_district_draglistview);
		this.districtAdapter = new NearbyEventAdapter(this, districtEvents);
		this.districtListView.setAdapter(districtAdapter);
		this.districtListView.setOnItemClickListener(itemClickListener);
		this.districtListView
				.setOnRefreshLoadingMoreListener(new RefreshListener(
						TAB_DISTRICT));
		this.districtListView.setVisibility(View.GONE);
		districtRetryButton = (Button) districtView
				.findViewById(R.id.find_nearby_event_view_viewpager_district_retry_button);
		districtRetryButton.setOnClickListener(this);
		districtRetryButton.setVisibility(View.GONE);

		cityEvents = new ArrayList<BesideEvent>();
		cityListView = (DragListView) cityView
				.findViewById(R.id.find_nearby_event_view_viewpager_city_draglistview);
		this.cityAdapter = new NearbyEventAdapter(this, cityEvents);
		this.cityListView.setAdapter(cityAdapter);
		this.cityListView.setOnItemClickListener(itemClickListener);
		this.cityListView.setOnRefreshLoadingMoreListener(new RefreshListener(
				TAB_CITY));
		this.cityListView.setVisibility(View.GONE);
		cityRetryButton = (Button) cityView
				.findViewById(R.id.find_nearby_event_view_viewpager_city_retry_button);
		cityRetryButton.setOnClickListener(this);
		cityRetryButton.setVisibility(View.GONE);

		pageViews = new ArrayList<View>();
		pageViews.add(footView);
		pageViews.add(districtView);
		pageViews.add(cityView);
		viewPager = (ViewPager) findViewById(R.id.find_nearby_event_view_viewpager);
		tabStrip = (PagerTabStrip) findViewById(R.id.find_nearby_event_view_tabstrip);
		tabStrip.setDrawFullUnderline(true);
		tabStrip.setTabIndicatorColor(getResources().getColor(R.color.blue));
		tabStrip.setTextColor(getResources().getColor(R.color.dark));
		distanceTypes = getResources().getStringArray(
				R.array.find_nearby_event_distance_type_array);

		this.viewPager.setAdapter(pagerAdapter);
		this.viewPager.setOnPageChangeListener(pageChangeListener);
		// currentPage starts at 0, so the foot tab is the one refreshed when the first position
		// arrives; the other tabs wait for onPageSelected.
		this.viewPager.setCurrentItem(currentPage);
		this.viewPager.setPageMargin(20);
	}

	/**
	 * 请求获得位置
	 */
	private void requestLocation() {
		this.locationCallback = new LocationCallback();
		this.locationPending = true;
		this.locationManager = LocationManagerProxy.getInstance(this);
		// 网络定位，只定位一次，距离间隔15米
		this.locationManager.requestLocationData(
				"lbs", -1, 15, locationCallback);
	}

	/**
	 * 停止请求位置
	 */
	private void stopLocation() {
		// Clearing the field after destroy is what lets onResume tell that no request is running.
		if (this.locationManager != null) {
			this.locationManager.destroy();
		}
		this.locationManager = null;
	}

	// OnClickListener
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.find_nearby_event_view_back_imageview:
			this.finish();
			break;
		case R.id.find_nearby_event_view_viewpager_foot_retry_button:
			// A position is known only when neither coordinate is the -1 that means unknown; with
			// one the tab refreshes at once, otherwise a new request is made whose callback
			// refreshes the tab current at that moment.
			if (latitude != -1 && longitude != -1) {
				footRetryButton.setVisibility(View.GONE);
				footListView.setVisibility(View.VISIBLE);
				footListView.startRefresh();
			} else {
				ProgressDialog.showProgressRes(this, R.string.in_locating_user,
						false, true);
				requestLocation();
			}
			break;
		case R.id.find_nearby_event_view_viewpager_district_retry_button:
			if (latitude != -1 && longitude != -1) {
				districtRetryButton.setVisibility(View.GONE);
				districtListView.setVisibility(View.VISIBLE);
				districtListView.startRefresh();
			} else {
				ProgressDialog.showProgressRes(this, R.string.in_locating_user,
						false, true);
				requestLocation();
			}
			break;
		case R.id.find_nearby_event_view_viewpager_city_retry_button:
			if (latitude != -1 && longitude != -1) {
				cityRetryButton.setVisibility(View.GONE);
				cityListView.setVisibility(View.VISIBLE);
				cityListView.startRefresh();
			} else {
				ProgressDialog.showProgressRes(this, R.string.in_locating_user,
						false, true);
				requestLocation();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 定位回调
	 */
	private class LocationCallback implements AMapLocationListener {
		@Override
		public void onLocationChanged(Location arg0) {
		}

		@Override
		public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
		}

		@Override
		public void onProviderEnabled(String arg0) {
		}

		@Override
		public void onProviderDisabled(String arg0) {
		}

		@Override
		public void onLocationChanged(AMapLocation amaplocation) {
			// Cleared before anything else, so a failed fix is not requested again on resume;
			// another attempt needs a retry tap or a first visit to an unloaded tab.
			locationPending = false;
			ProgressDialog.dismissProgress();

			// An AMap error code of 0 marks a usable fix; a null location or any other code takes
			// the failure branch.
			if (amaplocation != null
					&& amaplocation.getAMapException().getErrorCode() == 0) {
				// Degrees become integer microdegrees, e.g. a latitude of 31.5 becomes 31500000;
				// this integer form is what is saved in settings and sent with each request.
				latitude = (int) (amaplocation.getLatitude() * 1E6);
				longitude = (int) (amaplocation.getLongitude() * 1E6);
				String city = amaplocation.getCity();
				SettingsPrefs.putInt(getApplicationContext(),
						"location_latitude", latitude);
				SettingsPrefs.putInt(getApplicationContext(),
						"location_longitude", longitude);
				SettingsPrefs.putLong(getApplicationContext(),
						"location_last_refresh_time",
						System.currentTimeMillis());
				// The city is saved only when the SDK returns a non-empty name, so an earlier
				// saved city is not overwritten with a blank one.
				if (!TextUtils.isEmpty(city)) {
					SettingsPrefs.putString(getApplicationContext(),
							"location_current_city", city);
				}

				LogUtils.logInfo(TAG, "location lat: " + latitude + " ,long:"
						+ longitude + " ,city:" + city);

				// Only the tab shown now starts loading; the other tabs load on their first
				// selection, where onPageSelected finds the coordinates set here.
				switch (currentPage) {
				case TAB_FOOT:
					footRetryButton.setVisibility(View.GONE);
					footListView.setVisibility(View.VISIBLE);
					footListView.startRefresh();
					break;
				case TAB_DISTRICT:
					districtRetryButton.setVisibility(View.GONE);
					districtListView.setVisibility(View.VISIBLE);
					districtListView.startRefresh();
					break;
				case TAB_CITY:
					cityRetryButton.setVisibility(View.GONE);
					cityListView.setVisibility(View.VISIBLE);
					cityListView.startRefresh();
					break;
				default:
					break;
				}
			} else {
				ToastUtil.showToast(NearbyEventActivity.this, "定位失败",
						Toast.LENGTH_SHORT);

				// Failure affects all three tabs: lists are hidden, retry buttons shown, and the
				// coordinates reset to -1 so every retry asks for a new position.
				footListView.setVisibility(View.GONE);
				districtListView.setVisibility(View.GONE);
				cityListView.setVisibility(View.GONE);
				footRetryButton.setVisibility(View.VISIBLE);
				districtRetryButton.setVisibility(View.VISIBLE);
				cityRetryButton.setVisibility(View.VISIBLE);

				latitude = -1;
				longitude = -1;
			}
		}
	}

	/**
	 * 列表适配器
	 *
	 */
	private class NearbyEventAdapter extends BaseItemAdapter<BesideEvent> {
		public NearbyEventAdapter(Context context, List<BesideEvent> datas) {
			super(context, R.layout.listview_item_find_nearby_event, datas);
		}

		/**
		 * Fills one row from a BesideEvent: the creator logo value becomes a URL loaded with a
		 * default placeholder, start date and begin time are joined with a space before
		 * formatting, and the distance goes through StringUtil.formatDistance.
		 */
		@Override
		public void convert(ViewHolder holder, BesideEvent item, int position) {
			ImageView logoImageView = (ImageView) holder
					.findView(R.id.listview_item_find_nearby_event_creator_logo_imageview);
			String logoUrl = StringUtil.toUserLogoUrl((item.getCreator_logo()));
			ImageLoaderUtil.displayImage(this.context, logoImageView, logoUrl,
					R.drawable.icon_person_logo_default);

			holder.setText(
					R.id.listview_item_find_nearby_event_creator_name_textview,
					item.getCreator_name());
			holder.setText(
					R.id.listview_item_find_nearby_event_title_textview,
					item.getEvent());
			holder.setText(
					R.id.listview_item_find_nearby_event_time_textview,
					DateUtil2.formatEventTime(item.getStartdate() + " "
							+ item.getBegintime()));
			holder.setText(
					R.id.listview_item_find_nearby_event_location_textview,
					item.getLocation());
			holder.setText(
					R.id.listview_item_find_nearby_event_distance_textview,
					StringUtil.formatDistance(item.getDistance()));
		}
	}

	/**
	 * 滚动列表下拉刷新回调
	 *
	 */
	private class RefreshListener implements DragListView.OnRefreshListener {
		/**
		 * One of the TAB_ constants; any other value leaves distance and start at 0 in both
		 * callbacks.
		 */
		private int type;

		public RefreshListener(int type) {
			this.type = type;
		}

		@Override
		public void onRefresh() {
			int distance = 0;
			// The radius sent is 1, 5 or 20 for the foot, district and city tabs.
			switch (type) {
			case TAB_FOOT:
				distance = 1;
				break;
			case TAB_DISTRICT:
				distance = 5;
				break;
			case TAB_CITY:
				distance = 20;
				break;
			default:
				break;
			}
			// start comes from startOffset, which this class never changes from 0, so a refresh
			// asks for the first page and onSuccess replaces the tab's list instead of appending.
			ContentValues values = new ContentValues();
			values.put("start", startOffset);
			values.put("number", PAGE_SIZE);
			values.put("latitude", latitude);
			values.put("longitude", longitude);
			values.put("distance", distance);

			loadEvents(values, type);
		}

		@Override
		public void onLoadMore() {
			int start = 0;
			int distance = 0;
			// Load-more starts at the number of rows already held, e.g. after one page of 15 it
			// asks for rows from 15 on, and onSuccess appends them.
			switch (type) {
			case TAB_FOOT:
				distance = 1;
				start = footEvents == null ? 0 : footEvents.size();
				break;
			case TAB_DISTRICT:
				distance = 5;
				start = districtEvents == null ? 0 : districtEvents.size();
				break;
			case TAB_CITY:
				distance = 20;
				start = cityEvents == null ? 0 : cityEvents.size();
				break;
			default:
				break;
			}
			ContentValues values = new ContentValues();
			values.put("start", start);
			values.put("number", PAGE_SIZE);
			values.put("latitude", latitude);
			values.put("longitude", longitude);
			values.put("distance", distance);

			loadEvents(values, type);
		}
	}

	/**
	 * 列表项点击处理
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The row is read back from the clicked list's own adapter, so one listener serves all
			// three tabs.
			Adapter adapter = parent.getAdapter();
			BesideEvent item = (BesideEvent) adapter.getItem(position);
			if (item != null) {
				Intent intent = new Intent(NearbyEventActivity.this,
						ReadEventActivity.class);
				// ReadEventActivity receives the event id as a string extra named event_id.
				intent.putExtra("event_id", String.valueOf(item.getEvent_id()));
				startActivity(intent);
			}
		}
	};

	/**
	 * ViewPage适配器
	 */
	private PagerAdapter pagerAdapter = new PagerAdapter() {
		@Override
		public CharSequence getPageTitle(int position) {
			return distanceTypes[position];
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The stored page view is added and also returned as the page key, which
			// isViewFromObject matches by identity.
			container.addView(pageViews.get(position));
			return pageViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		// Removes the page view from the pager but keeps it in pageViews, so a later
		// instantiateItem adds back the same view with its rows.
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pageViews.get(position));
		}

		@Override
		public int getCount() {
			return distanceTypes.length;
		}
	};

	/**
	 * ViewPage页变化监听处理
	 */
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
			// Updated on every selection so that a later location result refreshes the tab the
			// user is looking at.
			currentPage = arg0;
			switch (arg0) {
			case TAB_FOOT:
				break;
			case TAB_DISTRICT:
				// The flag is cleared before loading, so the lazy load runs only on the first
				// visit; if locating then fails, the tab keeps its retry button and later visits
				// do not load it again.
				if (districtNeedsLoad) {
					districtNeedsLoad = false;
					if (latitude != -1 && longitude != -1) {
						districtRetryButton.setVisibility(View.GONE);
						districtListView.setVisibility(View.VISIBLE);
						districtListView.startRefresh();
					} else {
						requestLocation();
						ProgressDialog.showProgressRes(
								NearbyEventActivity.this,
								R.string.in_locating_user, false, true);
					}
				}
				break;
			case TAB_CITY:
				if (cityNeedsLoad) {
					cityNeedsLoad = false;
					if (latitude != -1 && longitude != -1) {
						cityRetryButton.setVisibility(View.GONE);
						cityListView.setVisibility(View.VISIBLE);
						cityListView.startRefresh();
					} else {
						requestLocation();
						ProgressDialog.showProgressRes(
								NearbyEventActivity.this,
								R.string.in_locating_user, false, true);
					}
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 读取附近活动
	 */
	private void loadEvents(final ContentValues values, final int type) {
		// type tells the callback which tab's list, adapter and views to update, and values is
		// read back there to choose between replacing and appending.
		PublicEventService.getAroundUsers(this, values,
				new ResultCallback() {
					@Override
					public void onFailure(String error) {
						ToastUtil.showToast(NearbyEventActivity.this, error,
								Toast.LENGTH_SHORT);
						// Both the refresh header and the load-more footer are closed, since
						// either may have started the request; the retry button replaces the list
						// only when the tab holds no rows, so rows already loaded stay visible.
						switch (type) {
						case TAB_FOOT:
							footListView.onRefreshComplete();
							footListView.onLoadMoreComplete(false);
							if (footEvents == null || footEvents.size() == 0) {
								footListView.setVisibility(View.GONE);
								footRetryButton.setVisibility(View.VISIBLE);
							}
							break;
						case TAB_DISTRICT:
							districtListView.onRefreshComplete();
							districtListView.onLoadMoreComplete(false);
							if (districtEvents == null
									|| districtEvents.size() == 0) {
								districtListView.setVisibility(View.GONE);
								districtRetryButton.setVisibility(View.VISIBLE);
							}
							break;
						case TAB_CITY:
							cityListView.onRefreshComplete();
							cityListView.onLoadMoreComplete(false);
							if (cityEvents == null || cityEvents.size() == 0) {
								cityListView.setVisibility(View.GONE);
								cityRetryButton.setVisibility(View.VISIBLE);
							}
							break;
						default:
							break;
						}
					}

					@Override
					public void onSuccess(Object result) {
						@SuppressWarnings("unchecked")
						HashMap<String, Object> map = (HashMap<String, Object>) result;
						// The result map carries the number of returned events under "count" and
						// the events themselves under "events".
						int count = (Integer) map.get("count");

						switch (type) {
						case TAB_FOOT:
							footListView.setLastUpdateTime(DateUtil2.formatDateTime(Calendar
									.getInstance().getTimeInMillis()));
							footListView.onRefreshComplete();
							if (count > 0) {
								@SuppressWarnings("unchecked")
								ArrayList<BesideEvent> datas = (ArrayList<BesideEvent>) map
										.get("events");
								if (datas != null) {
									// A request with start 0, that is a refresh, replaces the
									// tab's list with the returned one; any other start appends,
									// and the adapter is then given the whole list.
									if (values.getAsInteger("start") == 0) {
										footEvents = datas;
									} else {
										footEvents.addAll(datas);
									}
									footAdapter.replaceAll(footEvents);
								}
								footListView.onLoadMoreComplete(false);
							}
							// The argument is count < PAGE_SIZE: a full page of 15 passes false,
							// while a short page such as 7, or no rows at all, passes true.
							footListView.onLoadMoreComplete(count < PAGE_SIZE);
							break;
						// The district and city branches repeat the foot branch with their own
						// list, adapter and views.
						case TAB_DISTRICT:
							districtListView.setLastUpdateTime(DateUtil2
									.formatDateTime(Calendar.getInstance().getTimeInMillis()));
							districtListView.onRefreshComplete();
							if (count > 0) {
								@SuppressWarnings("unchecked")
								ArrayList<BesideEvent> datas = (ArrayList<BesideEvent>) map
										.get("events");
								if (datas != null) {
									if (values.getAsInteger("start") == 0) {
										districtEvents = datas;
									} else {
										districtEvents.addAll(datas);
									}
									districtAdapter.replaceAll(districtEvents);
								}
								districtListView.onLoadMoreComplete(false);
							}
							districtListView.onLoadMoreComplete(count < PAGE_SIZE);
							break;
						case TAB_CITY:
							cityListView.setLastUpdateTime(DateUtil2
									.formatDateTime(Calendar.getInstance().getTimeInMillis()));
							cityListView.onRefreshComplete();
							if (count > 0) {
								@SuppressWarnings("unchecked")
								ArrayList<BesideEvent> datas = (ArrayList<BesideEvent>) map
										.get("events");
								if (datas != null) {
									if (values.getAsInteger("start") == 0) {
										cityEvents = datas;
									} else {
										cityEvents.addAll(datas);
									}
									cityAdapter.replaceAll(cityEvents);
								}
								cityListView.onLoadMoreComplete(false);
							}
							cityListView.onLoadMoreComplete(count < PAGE_SIZE);
							break;
						default:
							break;
						}
					}
				});
	}
}
