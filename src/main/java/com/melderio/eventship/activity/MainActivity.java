/*
 * Runs the home screen: a week calendar inherited from CalendarActivity, plus a side drawer with
 * three menu lists, the user's avatar and a notice badge. onCreate schedules a repeating daily
 * alarm, loads the user and drawer data before building views, starts location updates, registers
 * a broadcast receiver and runs a silent version check. The receiver is given uiHandler, and
 * Intent messages on that handler go to handleNoticeIntent, which rebuilds the topic lists and the
 * badge. Long-pressing a calendar event stores it in selectedEvent, and the chained menus and
 * confirm dialogs that follow all act on that shared field.
 */
package com.melderio.eventship.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.android.datetimepicker.date.DatePickerDialog;
import com.melderio.eventship.R;
import com.melderio.eventship.activity.account.LoginActivity;
import com.melderio.eventship.activity.create.CreateEventActivity;
import com.melderio.eventship.activity.find.FriendShareActivity;
import com.melderio.eventship.activity.find.InvitationActivity;
import com.melderio.eventship.activity.find.NearbyEventActivity;
import com.melderio.eventship.activity.find.ScanQRCodeActivity;
import com.melderio.eventship.activity.find.SubscriptionActivity;
import com.melderio.eventship.activity.message.FeedUpdateActivity;
import com.melderio.eventship.activity.more.SystemSettingsActivity;
import com.melderio.eventship.activity.myevent.CalendarActivity;
import com.melderio.eventship.activity.myevent.MyGroupActivity;
import com.melderio.eventship.activity.read.ReadEventActivity;
import com.melderio.eventship.javabean.EventForDraw;
import com.melderio.eventship.javabean.Users;
import com.melderio.eventship.receiver.TTSBasicBroadcastReceiver;
import com.melderio.eventship.receiver.TTSScheduleAlertReceiver;
import com.melderio.eventship.service.LogoutServiceStopper;
import com.melderio.eventship.service.AppConfig;
import com.melderio.eventship.service.api.PublicEventService;
import com.melderio.eventship.service.api.ResultCallback;
import com.melderio.eventship.service.database.FeedUpdateDao;
import com.melderio.eventship.service.database.UsersDao;
import com.melderio.eventship.util.ActivityHelper;
import com.melderio.eventship.util.AppUtil;
import com.melderio.eventship.util.BitmapUtils;
import com.melderio.eventship.util.DateUtil2;
import com.melderio.eventship.util.ListViewUtils;
import com.melderio.eventship.util.LogUtils;
import com.melderio.eventship.util.Md5Utils;
import com.melderio.eventship.util.SettingsPrefs;
import com.melderio.eventship.util.StringUtil;
import com.melderio.eventship.util.ToastUtil;
import com.melderio.eventship.util.UserInfoNavigator;
import com.melderio.eventship.view.CalendarView;
import com.melderio.eventship.view.ConfirmDialog;
import com.melderio.eventship.view.MenuDialog;
import com.melderio.eventship.view.ProgressDialog;
import com.melderio.eventship.view.RefreshableView;
import com.melderio.eventship.viewadapter.BaseItemAdapter;
import com.melderio.eventship.viewadapter.ViewHolder;
import com.gc.materialdesign.views.MySwitch;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 主页面
 * 
 */
public class MainActivity extends CalendarActivity implements View.OnClickListener,View.OnLongClickListener{

	/**
	 * Log tag for this class's lifecycle, notice and location messages.
	 */
	private final static String TAG2=MainActivity.class.getSimpleName();

	//侧边栏相关控件
	private DrawerLayout drawerLayout;
	/**
	 * Opens the drawer on click; see onClick.
	 */
	private ImageView menuToggleImageView;
	/**
	 * Red badge in the title bar, shown by refreshNoticeBadge when any drawer item carries a
	 * notice. It is also used as the "views are ready" check in handleNoticeIntent.
	 */
	private ImageView noticeImageView;
	private RelativeLayout userInfoLayout;
	private ImageView userLogoImageView;
	private TextView userNameView;
	/**
	 * Shows the numeric user id. It is refreshed in initViews and again in onRestart.
	 */
	private TextView userIdView;
	/**
	 * The three drawer lists. Each is bound to its own adapter and click listener, and item
	 * positions match the SLIDE_TOPIC constants for that list.
	 */
	private ListView slideListView1,slideListView2,slideListView3;
	private RelativeLayout bottomLayout;

	//日程视图相关控件
	private TextView weekTitleView;
	/**
	 * Multi-day toggle; its listener switches the calendar mode and reloads or refreshes the view.
	 */
	private MySwitch showInvitedSwitch; 
	/**
	 * A click jumps to today. A long click opens a date picker seeded from calendarNow.
	 */
	private ImageView todayImageView; 
	private ImageView createImageView;

	//其它声明
	private Calendar calendarNow;
	/**
	 * Operation codes passed to showOperationDialog; they pick which action the positive button
	 * runs.
	 */
	private static final int OPERATION_QUIT = 0;
	private static final int OPERATION_DELETE = 1;
	/**
	 * Extra key and values read by handleJumpIntent. They are public so an Intent that targets
	 * this activity can ask it to open the feed screen or one event on start.
	 */
	public static final String JUMP_TYPE_EXTRA = "intent_jump_type";
	public static final int JUMP_TYPE_FEED_UPDATE = 0;
	public static final int JUMP_TYPE_EVENT = 1;

	//列表数据
	private ArrayList<HashMap<String, Object>> topicList1;
	/**
	 * Drawer rows as maps with keys "topic" and "icon_id", and optionally a Boolean "has_notice"
	 * that both the adapter and the badge check read.
	 */
	private ArrayList<HashMap<String, Object>> topicList2;
	private ArrayList<HashMap<String, Object>> topicList3;

	//列表适配器
	private SlideMenuAdapter adapter1;
	private SlideMenuAdapter adapter2;
	private SlideMenuAdapter adapter3;
	/**
	 * Positions within topicList1; they must follow the order of the string array and icon array
	 * in loadTopicLists.
	 */
	private static final int SLIDE_TOPIC_FEED = 0;
	private static final int SLIDE_TOPIC_INVITATION = 1;
	private static final int SLIDE_TOPIC_FRIEND_SHARE = 2;
	/**
	 * Positions within topicList2. SUBSCRIPTION and QRCODE are both 0 but index different lists.
	 */
	private static final int SLIDE_TOPIC_SUBSCRIPTION = 0;
	private static final int SLIDE_TOPIC_NEARBY = 1;
	private static final int SLIDE_TOPIC_QRCODE = 0;

	/**
	 * Position of the version-update row in topicList3, the only row in that list given a
	 * "has_notice" flag.
	 */
	private static final int SLIDE_TOPIC_UPDATE = 1;
	/**
	 * Used both as the loadUserLogo mode and as Message.what, so uiHandler can tell which load
	 * finished.
	 */
	private static final int LOGO_FROM_LOCAL = 1;
	private static final int LOGO_FROM_NETWORK = 2;
	
	private UsersDao userService;
	/**
	 * The logged-in user. It is looked up by the inherited userId and reloaded on restart so that
	 * edits made on other screens show up.
	 */
	private Users currentUser;

	/**
	 * Both are created in initLocation. locationManager is set back to null by releaseLocation so
	 * a second release is harmless.
	 */
	private MainLocationListener locationListener = null;
	private LocationManagerProxy locationManager = null;
	private TTSBasicBroadcastReceiver eventReceiver;
	
	/**
	 * Created on the main thread during construction, so it runs on the main looper; worker
	 * threads and the receiver post here to touch views.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Intent objects come from the notice receiver. Everything else is a logo result whose
			// what is the load mode.
			if(msg.obj != null && msg.obj instanceof Intent){
				Intent intent = (Intent) msg.obj;
				handleNoticeIntent(intent);
			}else{
				// A missing local logo starts a network download, and that download reports back
				// as LOGO_FROM_NETWORK. A null network result leaves the current image unchanged,
				// so there is no retry loop.
				if(msg.what == LOGO_FROM_LOCAL){
					if(msg.obj != null){
						userLogoImageView.setImageBitmap(BitmapUtils.toCircle((Bitmap)msg.obj));
					}else{
						loadUserLogo(currentUser, LOGO_FROM_NETWORK);
					}
				}else if(msg.what == LOGO_FROM_NETWORK && msg.obj != null){
					userLogoImageView.setImageBitmap(BitmapUtils.toCircle((Bitmap)msg.obj));						
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_view);
		LogUtils.logInfo(TAG2, "onCreate");

		// App config and user setup run before any DAO or view work below.
		AppConfig.init(this, false, false, 1);
		AppConfig.setupUser(getApplicationContext(), userId);
		// 每天早上7点的日程提醒
		Calendar alertTime = Calendar.getInstance();
		// Picks the next 07:00:00. At 09:30 the hour is at least 7, so it moves to tomorrow 07:00;
		// at 06:15 it stays today 07:00.
		if (alertTime.get(Calendar.HOUR_OF_DAY) >= 7) {
			alertTime.add(Calendar.DAY_OF_MONTH, 1);
		}
		alertTime.set(Calendar.HOUR_OF_DAY, 7);
		alertTime.set(Calendar.MINUTE, 0);
		alertTime.set(Calendar.SECOND, 0);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on every onCreate.
		// AlarmManager replaces an alarm that has an equal PendingIntent, so the daily alarm is
		// not stacked.
		PendingIntent alertIntent = PendingIntent.getBroadcast(this, 0,
				new Intent(TTSScheduleAlertReceiver.ACTION_SCHEDULE_ALERT).setPackage(getPackageName()),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		((AlarmManager) getSystemService(ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP,
				alertTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alertIntent);

		// Must run before initViews, because initViews reads currentUser and the topic lists that
		// this call fills.
		unregisterSensor();
		initViews();
		initLocation();
		// Registered before the silent version check so the receiver is already in place when its
		// result broadcast is sent.
		registerNoticeReceiver();
		checkNewVersionSilently();

		ActivityHelper.initActivity(this, 6);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		LogUtils.logInfo(TAG2, "onRestart");

		userService = UsersDao.getInstance(this);
		// Re-reads the user from the database so name, id and logo changes made while stopped are
		// shown.
		currentUser = userService.findByUserId(Long.valueOf(userId));

		loadUserLogo(currentUser, LOGO_FROM_LOCAL);
		userNameView.setText(currentUser.getName());
		userIdView.setText(String.valueOf(currentUser.getUser_id()));
	}

	@Override
	public void onStart() {
		super.onStart();
		LogUtils.logInfo(TAG2, "onStart");

		// Handles a jump request carried by the launch Intent or by one delivered through
		// onNewIntent.
		handleJumpIntent(getIntent());
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogUtils.logInfo(TAG2, "onResume");

		// Rebuilds all three lists to pick up fresh notice flags. Only adapter1 is given the new
		// data here; adapter3 gets it through handleNoticeIntent.
		loadTopicLists();
		adapter1.replaceAll(topicList1);
		refreshNoticeBadge();
	}

	@Override
	protected void onPause() {
		super.onPause();
		LogUtils.logInfo(TAG2, "onPause");

		// Stops location updates whenever the screen leaves the foreground. initLocation runs only
		// from onCreate, so updates are not restarted on resume.
		releaseLocation();
	}

	@Override
	public void onStop() {
		super.onStop();
		LogUtils.logInfo(TAG2, "onStop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtils.logInfo(TAG2, "onDestroy");
		releaseLocation();
		// Pairs with registerNoticeReceiver in onCreate.
		unregisterNoticeReceiver();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		LogUtils.logInfo(TAG2, "onNewIntent");
		// Stores the new Intent so the next handleJumpIntent call in onStart reads its jump
		// extras.
		setIntent(intent);
	}

	/**
	 * 初始化选中日期、当前用户和侧边栏数据
	 */
	private void unregisterSensor() {
		// A nonzero "gototime" extra selects that instant; a missing or zero extra selects the
		// current time.
		Intent intent = getIntent();
		if(intent != null && intent.getLongExtra("gototime", 0) != 0){
			selectedDay.set(intent.getLongExtra("gototime", 0));
		}else{
			selectedDay.set(System.currentTimeMillis());
		}
		calendarNow = Calendar.getInstance();

		userService = UsersDao.getInstance(this);
		currentUser = userService.findByUserId(Long.valueOf(userId));

		loadTopicLists();
	}

	/**
	 * Each row takes its icon from the array at the same index, so every icon array must be at
	 * least as long as its string array. A longer string array would throw an index error.
	 */
	private void loadTopicLists() {
		//第一组：新鲜事
		topicList1 = new ArrayList<HashMap<String, Object>>();
		String[] topic1 = getResources().getStringArray(R.array.main_view_slidemenu_topic_array1);
		int[] iconId1 = new int[]{R.drawable.ic_message,R.drawable.friend_status_join,R.drawable.button_share};
		for (int i = 0; i < topic1.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("topic", topic1[i]);
			map.put("icon_id", iconId1[i]);
			if(i == SLIDE_TOPIC_FEED){
				// The feed row is flagged when the feed-update table has at least one new entry.
				map.put("has_notice", FeedUpdateDao.getInstance(this).getNewFeedUpdateCount() > 0);
			}
			topicList1.add(map);
		}

		//第二组：订阅和附近
		topicList2 = new ArrayList<HashMap<String, Object>>();
		String[] topic2 = getResources().getStringArray(R.array.main_view_slidemenu_topic_array2);
		int[] iconId2 = new int[]{R.drawable.ic_subscription,R.drawable.ic_nearby};
		for (int i = 0; i < topic2.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("topic", topic2[i]);
			map.put("icon_id", iconId2[i]);
			topicList2.add(map);
		}

		//第三组：二维码，版本升级
		topicList3 = new ArrayList<HashMap<String, Object>>();
		String[] topic3 = getResources().getStringArray(R.array.main_view_slidemenu_topic_array3);
		int[] iconId3 = new int[]{R.drawable.ic_qrcode,R.drawable.ic_update};
		for (int i = 0; i < topic3.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("topic", topic3[i]);
			map.put("icon_id", iconId3[i]);
			if(i == SLIDE_TOPIC_UPDATE){
				// The update row is flagged from the "new_version_notice" preference. The silent
				// check sets it to true, and tapping the row sets it back to false.
				map.put("has_notice", SettingsPrefs.getBoolean(this, "new_version_notice", false));
			}
			topicList3.add(map);
		}
	}
	
	/**
	 * Binds drawer and calendar views. It relies on currentUser and the topic lists that the
	 * earlier call in onCreate has already loaded.
	 */
	private void initViews(){
		drawerLayout = (DrawerLayout) findViewById(R.id.main_view_drawer_layout);
		drawerLayout.setScrimColor(getResources().getColor(R.color.drawer_scrim_bg));
		menuToggleImageView = (ImageView)findViewById(R.id.main_view_slidemenu_toggle_imageview);
		menuToggleImageView.setOnClickListener(this);
		noticeImageView = (ImageView)findViewById(R.id.main_view_notice_imageview);
		
		userInfoLayout = (RelativeLayout)findViewById(R.id.main_view_slidemenu_userinfo_rl);
		userInfoLayout.setOnClickListener(this);
		userLogoImageView = (ImageView) findViewById(R.id.main_view_slidemenu_userinfo_logo_imageview);
		userNameView = (TextView) findViewById(R.id.main_view_slidemenu_userinfo_name_text);
		userIdView = (TextView) findViewById(R.id.main_view_slidemenu_userinfo_userid_textview);
		loadUserLogo(currentUser, LOGO_FROM_LOCAL);
		userNameView.setText(currentUser.getName());
		userIdView.setText(String.valueOf(currentUser.getUser_id()));

		slideListView1 = (ListView) findViewById(R.id.main_view_slidemenu_listview1);
		adapter1 = new SlideMenuAdapter(this, topicList1);
		slideListView1.setAdapter(adapter1);
		slideListView1.setOnItemClickListener(slideListener1);
		// Sizes each list to its full content height so the three lists can sit one after another
		// in the drawer.
		ListViewUtils.measureAndSetListHeight(slideListView1);

		slideListView2 = (ListView) findViewById(R.id.main_view_slidemenu_listview2);
		adapter2 = new SlideMenuAdapter(this, topicList2);
		slideListView2.setAdapter(adapter2);
		slideListView2.setOnItemClickListener(slideListener2);
		ListViewUtils.measureAndSetListHeight(slideListView2);

		slideListView3 = (ListView) findViewById(R.id.main_view_slidemenu_listview3);
		adapter3 = new SlideMenuAdapter(this, topicList3);
		slideListView3.setAdapter(adapter3);
		slideListView3.setOnItemClickListener(slideListener3);
		ListViewUtils.measureAndSetListHeight(slideListView3);

		bottomLayout = (RelativeLayout)findViewById(R.id.main_view_slidemenu_bottom_rl);
		bottomLayout.setOnClickListener(MainActivity.this);

		weekTitleView = (TextView) findViewById(R.id.myevent_calendar_week_view_title_textview);
		weekTitleView.setOnClickListener(this);
		showInvitedSwitch = (MySwitch) findViewById(R.id.myevent_calendar_week_view_show_invited_switch);
		showInvitedSwitch.setOncheckListener(onSwitchChangedListener);
		todayImageView = (ImageView)findViewById(R.id.myevent_calendar_week_view_today_imageview);
		todayImageView.setOnClickListener(this);
		todayImageView.setOnLongClickListener(this);
		createImageView = (ImageView)findViewById(R.id.myevent_calendar_week_view_create_imageview);
		createImageView.setOnClickListener(this);

		//日程视图刷新控件
		refreshView = (RefreshableView) findViewById(R.id.myevent_calendar_week_view_refreshablview);
		refreshView.setPromptTextColor(getResources().getColor(R.color.white));
		refreshView.setOnRefreshListener(onRefreshListener);

		progressBar = (ProgressBar) findViewById(R.id.myevent_calendar_week_view_progressbar);
		progressBar.setVisibility(View.GONE);

		viewSwitcher = (ViewSwitcher)findViewById(R.id.myevent_calendar_week_view_viewswitcher);
		// ViewSwitcher calls the factory for both of its child views, so both share selectedDay
		// and the same listeners.
		viewSwitcher.setFactory(viewFactory);
		// 让首个创建的视图获得焦点
		viewSwitcher.getCurrentView().requestFocus();
	}
	
	/**
	 * Runs on a plain thread, so the UI is only touched via uiHandler. The cache file name is the
	 * MD5 of the logo URL, so a local load and a network save for the same URL use the same file.
	 */
	private void loadUserLogo(final Users user, final int type) {
		new Thread() {
			@Override
			public void run() {
				String url = StringUtil.toUserLogoUrl(user.getLogo());
				String fileName = Md5Utils.md5(url);
				Bitmap photo = null;
				if(type == LOGO_FROM_LOCAL){
					photo = BitmapUtils.loadLogo(fileName);
				}else{
					photo = BitmapUtils.downloadBitmap(url);
					// Saves only a successful download, so a failed fetch leaves any earlier
					// cached file in place.
					if(photo != null){
						BitmapUtils.saveLogo(photo, fileName);
					}
				}
				// Sends a message even when photo is null; the handler uses null from a local load
				// as the signal to download.
				Message msg = uiHandler.obtainMessage();
				msg.what = type;
				msg.obj = photo;
				uiHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * 初始化经纬度
	 */
	private void initLocation() {
		// The listener only writes fixes to preferences; see MainLocationListener.
		locationListener = new MainLocationListener();
		locationManager = LocationManagerProxy.getInstance(this);
		// 参数依次为定位provider、时间间隔、距离间隔（米）、定位监听者
		locationManager.requestLocationData(
				"lbs", -1L, 15.0F, locationListener);
	}

	private void registerNoticeReceiver(){
		// The receiver gets uiHandler, whose Intent messages are handled by handleNoticeIntent.
		// The filter lists the six notice actions that handleNoticeIntent checks.
		eventReceiver = new TTSBasicBroadcastReceiver(uiHandler);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.melderio.eventship.ACTION_FIND_NEW_VERSION_NOTICE");
		filter.addAction("com.melderio.eventship.ACTION_CLEAR_NEW_VERSION_NOTICE");
		filter.addAction("com.melderio.eventship.ACTION_TOKEN_WRONG_OR_EXPIRES_NOTICE");
		filter.addAction("com.melderio.eventship.ACTION_FEEDUPDATE_DB_CHANGED_NOTICE");
		filter.addAction("com.melderio.eventship.ACTION_EVENT_MESSAGE_DB_CHANGED_NOTICE");
		filter.addAction("com.melderio.eventship.ACTION_KILL_MAINACTIVITY");
		AppUtil.registerAppReceiver(this, eventReceiver, filter);
	}
	
	private void unregisterNoticeReceiver(){
		// The null guard covers onDestroy running when onCreate never reached registration.
		if(eventReceiver != null){
			unregisterReceiver(eventReceiver);
		}
	}
	
	private void handleJumpIntent(Intent intent){
		if(intent != null){
			// -1 means no jump was asked for. A value of 1, for example, opens ReadEventActivity
			// with the "event_id" extra.
			int jumpType = intent.getIntExtra(JUMP_TYPE_EXTRA, -1);
			if(jumpType != -1){
				// Clears the stored Intent first so later onStart calls do not replay the same
				// jump.
				setIntent(null);
				switch (jumpType) {
				case JUMP_TYPE_FEED_UPDATE:
					openFeedUpdate();
					break;
				case JUMP_TYPE_EVENT:
					String eventId = intent.getStringExtra("event_id");
					openReadEvent(eventId);
					break;

				default:
					break;
				}
			}
		}
	}
	
	private void handleNoticeIntent(Intent intent){
		// Skips notices that arrive before the views exist.
		if(noticeImageView != null){
			String action = intent.getAction();
			LogUtils.logInfo(TAG2, "handleNoticeBroadcastIntent:"+intent.getAction());
			
			// Database-change notices only affect the feed row, so only adapter1 is refilled.
			if(action.equals("com.melderio.eventship.ACTION_FEEDUPDATE_DB_CHANGED_NOTICE") || action.equals("com.melderio.eventship.ACTION_EVENT_MESSAGE_DB_CHANGED_NOTICE")){
				loadTopicLists();
				adapter1.replaceAll(topicList1);
				refreshNoticeBadge();
			}else if(action.equals("com.melderio.eventship.ACTION_FIND_NEW_VERSION_NOTICE") || action.equals("com.melderio.eventship.ACTION_CLEAR_NEW_VERSION_NOTICE")){
				loadTopicLists();
				adapter3.replaceAll(topicList3);
				refreshNoticeBadge();
			}else if(action.equals("com.melderio.eventship.ACTION_TOKEN_WRONG_OR_EXPIRES_NOTICE")){
				// A rejected or expired token forces a blocking choice between quitting and
				// logging in again.
				showForcedLogoutDialog();
			}else if(action.equals("com.melderio.eventship.ACTION_KILL_MAINACTIVITY")){
				finish();
			}
		}
	}
	
	/**
	 * The badge is visible if any row in list 1 or list 3 has "has_notice" set to true; list 2
	 * never sets the flag. Each break only ends its own loop, so the second loop still runs but
	 * cannot clear a true result.
	 */
	private void refreshNoticeBadge(){
		boolean has_unread_message = false;
		for(Map<String, Object> map : topicList1){
			if(map.containsKey("has_notice") && (Boolean)map.get("has_notice")){
				has_unread_message = true;
				break;
			}
		}
		
		for(Map<String ,Object> map : topicList3){
			if(map.containsKey("has_notice") && (Boolean)map.get("has_notice")){
				has_unread_message = true;
				break;
			}
		}
		noticeImageView.setVisibility(has_unread_message ? View.VISIBLE : View.GONE);
	}

	private void openFeedUpdate(){
		startActivity(new Intent(MainActivity.this, FeedUpdateActivity.class));
	}
	
	private void openSubscription(){
		startActivity(new Intent(MainActivity.this, SubscriptionActivity.class));
	}
	
	private void openNearby(){
		startActivity(new Intent(MainActivity.this, NearbyEventActivity.class));
	}
	
	private void openUserInfo(){
		UserInfoNavigator.openUserInfo(this, userId);
	}
	
	private void openScanQRCode(){
		startActivity(new Intent(this,ScanQRCodeActivity.class));
	}
	
	/**
	 * User-started check: shows a cancelable progress dialog, then either the new-version dialog
	 * or the error text as a toast. Both outcomes dismiss the progress dialog first.
	 */
	private void checkNewVersion(){
		ProgressDialog.showProgressRes(MainActivity.this, R.string.in_checking, true, true);
		PublicEventService.checkVersion(MainActivity.this, new ResultCallback() {

			@Override
			public void onSuccess(Object result) {
				ProgressDialog.dismissProgress();
				// The success result is expected to be a map holding "version_name",
				// "update_detail" and "down_url".
				HashMap<String, Object> map = (HashMap<String, Object>)result;
				String versionName = (String) map.get("version_name");
				String updateDetail = (String) map.get("update_detail");
				String downloadUrl = (String) map.get("down_url");
				showNewVersionDialog(versionName,updateDetail,downloadUrl);
			}

			@Override
			public void onFailure(String errorMessage) {
				ProgressDialog.dismissProgress();
				ToastUtil.showToast(MainActivity.this, errorMessage, Toast.LENGTH_SHORT);
			}
		});
	}
	
	private void openSystemSettings(){
		startActivity(new Intent(MainActivity.this, SystemSettingsActivity.class));
	}
	
	private void openReadEvent(String eventId){
		Intent intent = new Intent(this, ReadEventActivity.class);
		intent.putExtra("event_id", eventId);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_view_slidemenu_toggle_imageview:
			drawerLayout.openDrawer(Gravity.START);
			break;

		case R.id.myevent_calendar_week_view_create_imageview:
			openCreateEvent();
			break;

		case R.id.myevent_calendar_week_view_today_imageview:
			goToToday();
			break;

		case R.id.myevent_calendar_week_view_title_textview:
			// Opens the group view at the time currently selected in the calendar.
			startActivity(new Intent(this, MyGroupActivity.class).putExtra("gototime", getSelectedTimeMillis()));
			break;
			
		case R.id.main_view_slidemenu_userinfo_rl:
			openUserInfo();
			break;
			
		case R.id.main_view_slidemenu_bottom_rl:
			openSystemSettings();
			break;

		default:
			break;
		}
	}
	
	private void openCreateEvent(){
		Intent intent = new Intent(MainActivity.this, CreateEventActivity.class);
		Bundle bundle = new Bundle();
		// Tells the create screen that no start time is preset.
		bundle.putBoolean("has_set_time", false);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	/**
	 * On confirm, calendarNow itself is changed to the picked date, so the next long press opens
	 * the picker on that date instead of today.
	 */
	private void showDatePicker(Calendar calendar){
		DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePickerDialog dialog,
							int year, int monthOfYear, int dayOfMonth) {
						calendarNow.set(year, monthOfYear, dayOfMonth);
						MainActivity.this.goToDate(calendarNow.getTimeInMillis());
					}
				}, calendar.get(Calendar.YEAR), 
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));

		datePickerDialog.b(2);
		// Limits the selectable years to 1970 through 2036.
		datePickerDialog.setYearRange(1970, 2036);
		datePickerDialog.show(getFragmentManager(), "");
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = true;
		// Only the back key's down event is handled here. An open drawer is closed; otherwise the
		// home screen is started instead of finishing, so this activity stays alive. The event is
		// consumed in both cases.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if(drawerLayout.isDrawerOpen(Gravity.START)){
				drawerLayout.closeDrawer(Gravity.START);
			}else{
				Intent it = new Intent(Intent.ACTION_MAIN);
				it.addCategory(Intent.CATEGORY_HOME);
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				startActivity(it);
			}
		} else {
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}

	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {
		case R.id.myevent_calendar_week_view_today_imageview:
			showDatePicker(calendarNow);
			break;

		default:
			break;
		}
		// Returning true consumes the long click, so the normal click (go to today) does not also
		// fire.
		return true;
	}
	
	/**
	 * 创建显示日程的视图
	 */
	private ViewSwitcher.ViewFactory viewFactory = new ViewSwitcher.ViewFactory(){
		@Override
		public View makeView() {
			// Each calendar view receives the shared selectedDay so both switcher children open on
			// the same date.
			CalendarView view = new CalendarView(MainActivity.this, 7);
			view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
			view.setOnEventLongPressListener(eventLongPressListener);
			view.setOnCurrentViewDateChangedListener(dateChangedListener);
			view.setSelectedDay(selectedDay);
			return (view);
		}
	};

	//定义日历日程长按事件
	
	private CalendarView.EventLongPressListener eventLongPressListener = new CalendarView.EventLongPressListener() {
		@Override
		public void onEventLongPressed(EventForDraw event) {
			// Saved in a field because the menus, confirm dialogs and delete actions that follow
			// all act on it later.
			selectedEvent = event;
			if(userId != null){
				// The event type picks the menu: 3 gives the create-type menu, 2 and 6 the attend
				// menu, and 0 the pending menu. Any other type shows nothing. Nothing is shown
				// when userId is null.
				switch (selectedEvent.getEvent().getEvent_type()) {
				case 3:
					String[] operations1 = getResources().getStringArray(R.array.main_event_create_type_operate);
					MenuDialog.showMenu(MainActivity.this, R.string.choose_operation, operations1, createTypeItemListener,2);
					break;

				case 2:
				case 6:
					String[] operations2 = getResources().getStringArray(R.array.main_event_attend_type_operate);
					MenuDialog.showMenu(MainActivity.this, R.string.choose_operation, operations2, attendTypeItemListener,1);
					break;

				case 0:
					String[] operations3 = getResources().getStringArray(R.array.event_pending_type_operate);
					MenuDialog.showMenu(MainActivity.this, R.string.choose_operation, operations3, pendingTypeItemListener,-1);
					break;
				default:
					break;
				}
			}
		}
	};

	private CalendarView.DateChangeListener dateChangedListener = new CalendarView.DateChangeListener(){
		@Override
		public void onDateChanged(Date date) {
			if(weekTitleView != null){
				// Keeps the title showing the week of whatever date the calendar scrolled to.
				weekTitleView.setText(DateUtil2.formatWeek(date));
			}
		}
	};
	
	// 我创建的、待修改的 查看并删除
	private AdapterView.OnItemClickListener createTypeItemListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			switch (position) {
			case 0:
				openReadAttenderEvent(selectedEvent);
				break;
			case 1:
				openUpdateEvent(selectedEvent);
				break;
			case 2:
				// An empty series string goes to a single delete confirmation. Any other value
				// opens the repeat menu, whose listener handles positions 0 to 2.
				if(selectedEvent.getEvent().getSeries().equals("")){//非重复事件
					showOperationDialog(getString(R.string.prompt), getString(R.string.is_sure_delete),OPERATION_DELETE);
				}else{
					String[] array = getResources().getStringArray(R.array.repeat_event_delete_operate);
					MenuDialog.showMenu(MainActivity.this, R.string.choose_operation, array, repeatDeleteItemListener);
				}
				break;

			default:
				break;
			}
		}
	};
	
	// 我参加的、正常的
	private AdapterView.OnItemClickListener attendTypeItemListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			switch (position) {
			case 0:
				openReadAttenderEvent(selectedEvent);
				break;
			case 1:
				// Quitting goes through a confirmation first; OPERATION_QUIT runs
				// toggleAttendance.
				showOperationDialog(getString(R.string.prompt), getString(R.string.is_sure_quit),OPERATION_QUIT);
				break;
			default:
				break;
			}
		}
	};
	
	// 我参加的、待接受
	private AdapterView.OnItemClickListener pendingTypeItemListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			switch (position) {
			case 0:
				openReadAttenderEvent(selectedEvent);
				break;
			case 1:
				// Accepting an invite runs at once, with no confirmation.
				acceptInvite(selectedEvent);
				break;
			default:
				break;
			}
		}
	};

	
	// 重复事件 删除该事件/将来所有事件
	private AdapterView.OnItemClickListener repeatDeleteItemListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			switch (position) {
			case 0:
				leaveEvent(selectedEvent);
				break;
			case 1:
				// Positions 1 and 2 both call deleteEvent on the same event and differ only in the
				// mode argument, 1 or 0.
				deleteEvent(selectedEvent,1);
				break;
			case 2:
				deleteEvent(selectedEvent,0);
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * The action runs on selectedEvent as it is when the positive button is pressed, not as it was
	 * when the dialog opened.
	 */
	private void showOperationDialog(String title,String msg, final int operationType){
		ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(MainActivity.this);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which) {
				switch (operationType) {
				case OPERATION_QUIT:
					toggleAttendance(selectedEvent);
					break;
				case OPERATION_DELETE:
					leaveEvent(selectedEvent);
					break;

				default:
					break;
				}
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		ConfirmDialog confirmDialog = builder.create();
		confirmDialog.show();
	}
	
	private MySwitch.b onSwitchChangedListener = new MySwitch.b(){
		@Override
		public void a(boolean isChecked) {
			// Sets multi-day mode from the switch. Turning it on reloads the current view; turning
			// it off only refreshes it.
			setMultiDayMode(isChecked);
			if(isChecked){
				reloadCurrentView();
			}else{
				refreshCurrentView();
			}
		}
	};
	
	private RefreshableView.OnRefreshListener onRefreshListener = new RefreshableView.OnRefreshListener(){
		@Override
		public void onRefresh(RefreshableView refreshableView) {
			// Pull-to-refresh reloads the current calendar view.
			reloadCurrentView();
		}
	};
	
	private AdapterView.OnItemClickListener slideListener1 = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
			switch (position) {
			case SLIDE_TOPIC_FEED:
				openFeedUpdate();
				break;
			case SLIDE_TOPIC_INVITATION:
				startActivity(new Intent(MainActivity.this, InvitationActivity.class));
				break;
			case SLIDE_TOPIC_FRIEND_SHARE:
				startActivity(new Intent(MainActivity.this, FriendShareActivity.class));
				break;
			default:
				break;
			}
		}
	};
	
	private AdapterView.OnItemClickListener slideListener2 = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
			switch (position) {
			case SLIDE_TOPIC_SUBSCRIPTION:
				openSubscription();
				break;
			case SLIDE_TOPIC_NEARBY:
				openNearby();
				break;
			default:
				break;
			}
		}
	};
	
	private AdapterView.OnItemClickListener slideListener3 = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
			switch (position) {
			case SLIDE_TOPIC_QRCODE:
				openScanQRCode();
				break;
			case SLIDE_TOPIC_UPDATE:
				// Clears the stored flag before broadcasting, so the loadTopicLists call set off
				// by the clear broadcast reads false and hides the badge. The explicit check then
				// runs with its progress dialog.
				SettingsPrefs.putBoolean(MainActivity.this, "new_version_notice", false);

				Intent intent = new Intent("com.melderio.eventship.ACTION_CLEAR_NEW_VERSION_NOTICE");
				sendBroadcast(intent);
				
				checkNewVersion();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 检查新版本
	 */
	private void checkNewVersionSilently() {
		// Silent check: any success sets the version flag and broadcasts the find notice, which
		// the registered receiver turns into a drawer badge. Failures are ignored.
		PublicEventService.checkVersion(MainActivity.this, new ResultCallback() {
			@Override
			public void onSuccess(Object result) {
				LogUtils.logInfo(TAG2, "checkNewVersion:发现新版本");
				SettingsPrefs.putBoolean(MainActivity.this, "new_version_notice", true);

				Intent intent = new Intent("com.melderio.eventship.ACTION_FIND_NEW_VERSION_NOTICE");
				sendBroadcast(intent);
			}

			@Override
			public void onFailure(String errorMessage) {
			}
		});
	}

	/**
	 * 显示新版本信息对话框
	 * 
	 * @param downloadUrl
	 *            最新版下载地址
	 */
	private void showNewVersionDialog(String versionName,String updateDetail, final String downloadUrl) {
		// Update notes go into a scrollable custom view so long text does not overflow the dialog.
		View dialogContent = View.inflate(this, R.layout.dialog_content_with_scroller_view, null);
		TextView detailTextView = (TextView)dialogContent.findViewById(R.id.dialog_content_with_scroller_view_textview);
		detailTextView.setText(updateDetail);
		
		ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(
				this);
		// The title is the localized prefix followed directly by the version name, with no
		// separator added.
		builder.setTitle(getResources().getString(R.string.find_new_version) + versionName);
		builder.setCustomView(dialogContent, Gravity.CENTER);
		builder.setPositiveButton(R.string.download_now, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 跳转到浏览器下载新版本
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Hands the download URL to whatever app handles ACTION_VIEW, usually a browser.
				intent.setData(Uri.parse(downloadUrl));
				startActivity(intent);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.download_next_time, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		ConfirmDialog confirmDialog = builder.create();
		confirmDialog.show();
	}

	private void showForcedLogoutDialog(){
		ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(
				MainActivity.this);
		builder.setTitle(R.string.prompt);
		builder.setMessage(R.string.your_account_forced_to_logoff);
		builder.setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Stops services before the analytics flush and System.exit(0), which ends the
				// whole process.
				LogoutServiceStopper.stopServicesOnLogout(MainActivity.this);
				MobclickAgent.onKillProcess(MainActivity.this);
				System.exit(0);
			}
		});
		builder.setPositiveButton(R.string.relogin, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				LogoutServiceStopper.stopServicesOnLogout(MainActivity.this);
				relogin();
			}
		});

		ConfirmDialog confirmDialog = builder.create();
		// Not cancelable, so back or an outside tap cannot dismiss it; one of the two buttons must
		// be chosen.
		confirmDialog.setCancelable(false);
		confirmDialog.show();
	}
	
	/**
	 * 重新登录
	 */
	private void relogin(){
		// Broadcasts the logout action first, then opens login with the previous user id and
		// finishes this screen.
		sendBroadcast(new Intent("com.melderio.eventship.ACTION_LOGOUT_SUCCESS"));
		Intent intent =new Intent(this, LoginActivity.class);
		// CLEAR_TOP removes activities that sit above an existing LoginActivity in the task.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		intent.putExtra("user_id", userId);
		startActivity(intent);
		finish();
	}
	
	private class SlideMenuAdapter extends BaseItemAdapter<HashMap<String, Object>> {

		public SlideMenuAdapter(Context context, List<HashMap<String, Object>> datas) {
			super(context, R.layout.listview_item_slidemenu, datas);
		}

		@Override
		public void convert(ViewHolder helper, HashMap<String, Object> item, int position) {
			helper.setImageRes(R.id.listview_item_imageview, (Integer)item.get("icon_id"));
			helper.setText(R.id.listview_item_textview, item.get("topic").toString());
			// The notice dot shows only when "has_notice" is present and true; rows without the
			// key hide it.
			helper.setVisibility(R.id.listview_item_notice_imageview, item.containsKey("has_notice") && (Boolean)item.get("has_notice") ? View.VISIBLE : View.GONE);
		}
	}
	
	//========================================================================================
	private void releaseLocation() {
		// Destroys the proxy and clears the reference, so onPause and onDestroy can both call this
		// safely.
		if (locationManager != null) {
			locationManager.destroy();
		}
		locationManager = null;
	}

	private class MainLocationListener implements AMapLocationListener {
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
		public void onLocationChanged(AMapLocation location) {
			if (location != null) {
				// Only a fix with error code 0 is stored; other fixes are dropped without logging.
				if (location.getAMapException().getErrorCode() == 0) {
					// Coordinates are stored as integer microdegrees. For example, latitude
					// 31.2304 times 1E6 gives 31230400; the cast drops any fraction, and ±180
					// degrees fits well within int range.
					int latitude = (int) (location.getLatitude() * 1E6);
					int longitude = (int) (location.getLongitude() * 1E6);
					String current_city = location.getCity();

					SettingsPrefs.putInt(MainActivity.this.getApplicationContext(), "location_latitude", latitude);
					SettingsPrefs.putInt(MainActivity.this.getApplicationContext(), "location_longitude", longitude);
					// The refresh time is written with every successful fix.
					SettingsPrefs.putLong(MainActivity.this.getApplicationContext(), "location_last_refresh_time", System.currentTimeMillis());
					// An empty city keeps the last stored city rather than overwriting it.
					if(!TextUtils.isEmpty(current_city)){
						SettingsPrefs.putString(MainActivity.this.getApplicationContext(), "location_current_city", current_city);
					}
					LogUtils.logInfo(TAG2, "location lat: " + latitude + " ,long:" + longitude + " ,city:" + current_city);
				}
			}
		}
	}

}
