/*
 * Base activity for the calendar screens: it drives a ViewSwitcher whose two children are
 * CalendarView pages, and must have viewSwitcher set before onResume, since every lifecycle and
 * gesture method casts both children without a null check. GestureHandler passes touch gestures to
 * whichever page is current. switchWithAnimation swaps pages and finishes the slide over the part
 * of the swipe that is left. Events come from the local EventDao through initEventList, and from
 * EventService range, day and attendance requests whose success callbacks all end in
 * refreshCurrentView. A broadcast receiver registered in onCreate and removed in onDestroy
 * refreshes the page after events are created elsewhere.
 */
package com.melderio.eventship.activity.myevent;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ViewSwitcher;
import android.widget.Toast;

import com.melderio.eventship.R;
import com.melderio.eventship.activity.MyBaseActivity;
import com.melderio.eventship.activity.create.CreateEventActivity;
import com.melderio.eventship.activity.read.ReadEventActivity;
import com.melderio.eventship.activity.read.ReadEventAttenderActivity;
import com.melderio.eventship.activity.update.UpdateEventActivity;
import com.melderio.eventship.constants.AuthStore;
import com.melderio.eventship.javabean.EventForDraw;
import com.melderio.eventship.javabean.Events;
import com.melderio.eventship.receiver.TTSBasicBroadcastReceiver;
import com.melderio.eventship.service.api.EventService;
import com.melderio.eventship.service.api.ResultCallback;
import com.melderio.eventship.service.database.EventDao;
import com.melderio.eventship.util.AppUtil;
import com.melderio.eventship.util.EventDrawConverter;
import com.melderio.eventship.util.LogUtils;
import com.melderio.eventship.util.ToastUtil;
import com.melderio.eventship.util.VibrateUtils;
import com.melderio.eventship.view.CalendarView;
import com.melderio.eventship.view.RefreshableView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class CalendarActivity extends MyBaseActivity implements
		SensorEventListener {

	/**
	 * Bundle key under which onSaveInstanceState stores the selected time in milliseconds and
	 * onRestoreInstanceState reads it back.
	 */
	protected static final String restoreTimeKey = "key_restore_time";
	protected Animation slideLeftIn;
	protected Animation slideLeftOut;
	protected Animation slideRightIn;
	protected Animation slideRightOut;

	protected int titleDropdownWidth;
	protected int screenWidth;
	protected RefreshableView refreshView;
	protected ProgressBar progressBar;
	/**
	 * One Time object reused by goToToday and goToDate, which overwrite it in place and then hand
	 * it to the current page.
	 */
	protected Time selectedDay = new Time();
	protected PopupWindow popupWindow;
	protected ViewSwitcher viewSwitcher;
	protected View overlayView;
	
	public GestureDetector gestureDetector;
	public ScaleGestureDetector scaleGestureDetector;
    private SensorManager sensorManager;

	public String userId;
	private EventDao eventDataManager;
	private ArrayList<Events> events;
	/**
	 * 接受其他activity发过来的广播
	 */
	private TTSBasicBroadcastReceiver receiver;
	/**
	 * Length in milliseconds of a slide that starts from rest; switchWithAnimation shortens it by
	 * the share of the swipe already done.
	 */
	private static final long ANIMATION_DURATION = 400;

	Class<?>[] viewClasses = { MyscheduleActivity.class,
			CalendarDayActivity.class, CalendarWeekActivity.class

	};

	private static final String TAG = CalendarActivity.class.getSimpleName();
	public EventForDraw selectedEvent = null;
	/**
	 * Chooses the DAO query in initEventList: true uses findByDateIncludeInvitedEvent, false uses
	 * findByDate.
	 */
	private boolean multiDayMode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtils.logInfo(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		userId = AuthStore.getUserId(this);
		slideLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		slideLeftOut = AnimationUtils
				.loadAnimation(this, R.anim.slide_left_out);
		slideRightIn = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
		slideRightOut = AnimationUtils.loadAnimation(this,
				R.anim.slide_right_out);
		
        // GestureHandler looks up the current page on every callback, so gestures follow the page
        // that is visible after a switch.
        gestureDetector = new GestureDetector(this, new GestureHandler());
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		screenWidth = metrics.widthPixels;

		titleDropdownWidth = (int) getResources().getDimension(
				R.dimen.title_dropdown_width);
		eventDataManager = EventDao.getInstance(this);
		//先要注册广播 这个broadcastreceiver dakai了才能收到广播
		receiver = new TTSBasicBroadcastReceiver(messageHandler);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.melderio.eventship.ACTION_CREATE_EVENT_SUCCESS");
		intentFilter
				.addAction("com.melderio.eventship.ACTION_CREATE_REPEAT_EVENT_SUCCESS");
		AppUtil.registerAppReceiver(this, receiver, intentFilter);
	}

	/**
	 * Expects msg.obj to be the received Intent and ignores messages without one. Every accepted
	 * broadcast refreshes the page. A repeat-event success also jumps to its "gototime" extra, and
	 * getLongExtra's default of 0 marks that extra as absent.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Intent data = (Intent) msg.obj;
			if (data != null) {
				refreshCurrentView();
				if (data.getAction().equals(
						"com.melderio.eventship.ACTION_CREATE_REPEAT_EVENT_SUCCESS")) {
					long gotoTime = data.getLongExtra("gototime", 0);
					if (gotoTime != 0) {
						goToDate(gotoTime);
					}
				}
			}
		};
	};

	@Override
	protected void onResume() {
		LogUtils.logInfo(TAG,"onResume");
		super.onResume();
		
		// Both children are resumed because either one can become current after a swipe.
		CalendarView nextView = (CalendarView) viewSwitcher.getNextView();
		nextView.resumeRefresh();
		CalendarView currentView = (CalendarView) viewSwitcher.getCurrentView();
		currentView.resumeRefresh();
		currentView.reloadEvents();
		// The current page reloads what it already holds, but fetches its range only on the first
		// visit to a day (see loadedDays).
		ensureEventsLoaded(currentView);
		registerSensor();
	}

	@Override
	protected void onPause() {
		LogUtils.logInfo(TAG,"onPause");
		super.onPause();
		// Pausing both pages and unregistering the accelerometer stops refresh work and sensor
		// callbacks while the activity is hidden.
		CalendarView currentView = (CalendarView) viewSwitcher.getCurrentView();
		currentView.pauseRefresh();
		CalendarView nextView = (CalendarView) viewSwitcher.getNextView();
		nextView.pauseRefresh();
		unregisterSensor();
	}

	private void registerSensor() {
		sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	private void unregisterSensor() {
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onStop() {
		LogUtils.logInfo(TAG,"onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		LogUtils.logInfo(TAG,"onDestroy");
		super.onDestroy();
		if (receiver != null)
			unregisterReceiver(receiver);
	}

	/**
	 * Reads events for the range from the local database, replaces the events field with the
	 * result, and passes the converted draw list to the given page.
	 */
	public void initEventList(String beginTime, String endTime,CalendarView v) {
		LogUtils.logInfo(TAG,"initEventList");
		//加入另外域event
		if (multiDayMode) {
			events = eventDataManager.findByDateIncludeInvitedEvent(beginTime,
					endTime);
		} else {
			events = eventDataManager.findByDate(beginTime, endTime);
		}
		v.setEventForDrawList(EventDrawConverter
				.toEventForDrawList(events));
		
	}




	/**
	 * Asks the server for one day's events for the current user. Either result clears the
	 * pull-to-refresh state and hides the progress bar. Success reloads the current page; failure
	 * shows the server's error text as a toast.
	 */
	public void loadEventsForDay(String day) {
		// 是我的event
		if (refreshView != null) {
			refreshView.setRefreshing(true);
		}
		final ContentValues values = new ContentValues();
		values.put("user_id", userId);
		values.put("day", day);
		EventService.listEventsDay(this, values,
				new ResultCallback() {
					@Override
					public void onSuccess(Object result) {
						refreshCurrentView();
						if (refreshView != null) {
							refreshView.setRefreshing(false);
						}
						if (progressBar != null)
							progressBar.setVisibility(View.GONE);
					}

					@Override
					public void onFailure(String errors) {
						ToastUtil.showToast(
								getApplicationContext(), errors, Toast.LENGTH_SHORT);
						if (refreshView != null) {
							refreshView.setRefreshing(false);
						}
						if (progressBar != null)
							progressBar.setVisibility(View.GONE);
					}

				});
	}



	/**
	 * Same flow as loadEventsForDay, but sends begin and end values and shows the progress bar
	 * first. A failure only clears the indicators and shows no toast.
	 */
	public void loadEventsInRange(String beginTime, String endTime) {
		// 是我的event
		if (refreshView != null) {
			refreshView.setRefreshing(true);
		}
		if (progressBar != null)
			progressBar.setVisibility(View.VISIBLE);
		ContentValues values = new ContentValues();
		values.put("user_id", userId);
		values.put("begin", beginTime);
		values.put("end", endTime);
		EventService.listEventPeriod(this, values,
				new ResultCallback() {
					@Override
					public void onSuccess(Object result) {
						refreshCurrentView();
						if (refreshView != null) {
							refreshView.setRefreshing(false);
						}
						if (progressBar != null)
							progressBar.setVisibility(View.GONE);
					}

					@Override
					public void onFailure(String errors) {
						if (refreshView != null) {
							refreshView.setRefreshing(false);
						}
						if (progressBar != null)
							progressBar.setVisibility(View.GONE);
					}

				});
	}

	/**
	 * Forwards the detected gestures to the current calendar view.
	 */
	class GestureHandler extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Returning true from onDown lets GestureDetector go on to report scroll, fling and tap
		 * for the rest of this touch sequence.
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			LogUtils.logInfo(TAG,"onDown");
			((CalendarView) viewSwitcher.getCurrentView()).handleDown(e);
			return true;
		}
	
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			LogUtils.logInfo(TAG,"onFling");
			((CalendarView) viewSwitcher.getCurrentView()).handleFling(e1, e2,
					velocityX, velocityY);
			return true;
		}
		

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				final float distanceX, float distanceY) {
			LogUtils.logInfo(TAG,"onScroll");
			((CalendarView) viewSwitcher.getCurrentView()).handleScroll(e1, e2,
					distanceX, distanceY);
			return true;
		}
	
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			LogUtils.logInfo(TAG,"onSingleTapUp");
			((CalendarView) viewSwitcher.getCurrentView()).handleSingleTapUp(e);
			return true;
		}
	
		@Override
		public void onLongPress(MotionEvent e) {
			LogUtils.logInfo(TAG,"onLongPress");
			((CalendarView) viewSwitcher.getCurrentView()).handleLongPress(e);
		}
	}

	/**
	 * Sets selectedDay to the present moment and normalizes its derived fields. It then resets the
	 * current page's cell height and reloads it without starting a range fetch.
	 */
	public void goToToday() {
		LogUtils.logInfo(TAG,"goToToday");
		Calendar calendar = Calendar.getInstance();
		selectedDay.set(calendar.getTimeInMillis());
		selectedDay.normalize(true);
		CalendarView currentView = (CalendarView) viewSwitcher.getCurrentView();
			currentView.setSelectedDay(selectedDay);
		currentView.resetCellHeight();
		currentView.reloadEvents();
	}

	/**
	 * Unlike goToToday, this also calls loadEventsForRange directly, so the fetch happens even if
	 * loadedDays already holds that day.
	 */
	public void goToDate(long time) {
		// 跳到这一天，首先要确定view type
		LogUtils.logInfo(TAG,"goToSomeDay");
		selectedDay.set(time);
		selectedDay.normalize(true);
		CalendarView currentView = (CalendarView) viewSwitcher.getCurrentView();
			currentView.setSelectedDay(selectedDay);
		currentView.resetCellHeight();
		currentView.reloadEvents();
		currentView.loadEventsForRange();
	}



	/**
	 * Days are Julian day numbers and hours are whole hours. The pair is ordered so start comes
	 * first, and the end is pushed one hour later so the event covers the last touched hour.
	 * Example: start day 2456001 at 14, end day 2456000 at 9 gives 2456000 09:00 to 2456001 15:00.
	 * On one day, hours 15 and 10 give 10:00 to 16:00, and 9 and 9 give 9:00 to 10:00.
	 */
	public void startCreateEvent(int startHour, int endHour, int startDay,
			int endDay) {
		LogUtils.logInfo(TAG, "CreateEvent:startTime=" + startHour + " endTime="
				+ endHour + " startDate=" + startDay + "endJulianDate="
				+ endDay);
		int tempDay;
		int tempHour;
		if (startDay > endDay) {
			tempDay = endDay;
			tempHour = endHour;
			endDay = startDay;
			endHour = startHour + 1;
			startHour = tempHour;
			startDay = tempDay;
		} else if (startDay < endDay) {
			endHour += 1;
		} else {
			tempHour = startHour;
			if (startHour > endHour) {
				startHour = endHour;
				endHour = tempHour + 1;
			}
			if (startHour == endHour) {
				endHour += 1;
			}
		}

		// setJulianDay puts the Time at local midnight of that day. Its millis are copied into a
		// Calendar before the same Time is reused for the end day.
		Time begin = new Time();
		begin.setJulianDay(startDay);
		Calendar startDate = Calendar.getInstance();
		startDate.setTimeInMillis(begin.toMillis(true));

		begin.setJulianDay(endDay);
		Calendar endDate = Calendar.getInstance();
		endDate.setTimeInMillis(begin.toMillis(true));
		startDate.set(Calendar.HOUR_OF_DAY, startHour);
		startDate.set(Calendar.MINUTE, 0);
		startDate.set(Calendar.SECOND, 0);

		// An end hour of 24 is allowed here; a lenient Calendar rolls it to 00:00 of the following
		// day.
		endDate.set(Calendar.HOUR_OF_DAY, endHour);
		endDate.set(Calendar.MINUTE, 0);
		endDate.set(Calendar.SECOND, 0);
		Intent intent = new Intent(this, CreateEventActivity.class);
		Bundle bundle = new Bundle();
		// The range goes to the create screen as Serializable Calendar objects under "start" and
		// "end", with "has_set_time" set to true.
		bundle.putBoolean("has_set_time", true);
		bundle.putSerializable("start", startDate);
		bundle.putSerializable("end", endDate);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	public void openReadEvent(Events event) {
		Intent intent = new Intent(this, ReadEventActivity.class);
		// The event id is sent as a String, not as its numeric type.
		intent.putExtra("event_id", String.valueOf(event.getEvent_id()));
		startActivity(intent);
	}

	public long getSelectedTimeInMillis() {
		return ((CalendarView) viewSwitcher.getCurrentView())
				.getSelectedTimeInMillis();
	}

	/**
	 * Same value as getSelectedTimeInMillis, taken from the current page.
	 */
	public long getSelectedTimeMillis() {
		return getSelectedTimeInMillis();
	}
	
	public EventForDraw getSelectedEvent(){
	return	((CalendarView) viewSwitcher.getCurrentView())
			.getSelectedEvent();
	}

	/**
	 * Returns the current page's hasSelectedEvent result.
	 */
	public boolean isCurrentViewLoaded(){
		return  ((CalendarView) viewSwitcher.getCurrentView())
				.hasSelectedEvent();
	}
	
	public boolean isMultiDayMode() {
		return multiDayMode;
	}

	public void setMultiDayMode(boolean multiDayMode) {
		this.multiDayMode = multiDayMode;
	}

	public CalendarView getNextView() {
		CalendarView v = (CalendarView) viewSwitcher.getNextView();

		return v;
	}

	public CalendarView getCurrentView() {
		CalendarView v = (CalendarView) viewSwitcher.getCurrentView();

		return v;
	}

	/**
	 * Used by the broadcast handler and by every successful server callback here. It clears the
	 * page's loaded range, resumes and reloads it, but unlike reloadCurrentView it keeps the cell
	 * height and does not call loadEventsForRange.
	 */
	public void refreshCurrentView() {
		CalendarView currentView = getCurrentView();
		currentView.clearLoadedRange();
		currentView.resumeRefresh();
		currentView.reloadEvents();
	}

	/**
	 * The fraction already swiped is capped at 1. Example: diffX -270 over 1080 gives 0.25, so a
	 * "next" slide moves the new page from 0.75 to 0 and the old one from -0.25 to -1, in 400 ×
	 * 0.75 = 300 ms. The other direction mirrors the signs. Both directions call showNext, which
	 * alternates between the two children; only the animation direction changes.
	 */
	public View switchWithAnimation(boolean isNextAnimation, float diffX,
			float totalWidth) {
		float startFraction = Math.abs(diffX) / totalWidth;
		if (startFraction > 1.0f) {
			startFraction = 1.0f;
		}

		float slideInFrom;
		float slideInTo = 0.0f;
		float slideOutFrom;
		float slideOutTo;

		if (isNextAnimation) {
			slideInFrom = 1.0f - startFraction;
			slideOutFrom = -startFraction;
			slideOutTo = -1.0f;
		} else {
			slideInFrom = startFraction - 1.0f;
			slideOutFrom = startFraction;
			slideOutTo = 1.0f;
		}

		TranslateAnimation slideIn = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, slideInFrom,
				Animation.RELATIVE_TO_SELF, slideInTo,
				Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE,
				0.0f);
		TranslateAnimation slideOut = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, slideOutFrom,
				Animation.RELATIVE_TO_SELF, slideOutTo,
				Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE,
				0.0f);

		// the remaining part of the swipe gets a proportionally shorter animation
		long duration = (long) (ANIMATION_DURATION * (1.0f - startFraction));

		slideIn.setDuration(duration);
		slideOut.setDuration(duration);

		viewSwitcher.setInAnimation(slideIn);
		viewSwitcher.setOutAnimation(slideOut);

		CalendarView currentView = (CalendarView) viewSwitcher
				.getCurrentView();
		// The outgoing page stops refreshing before the switch. The incoming page then takes
		// focus, reloads, and fetches its range if its day is new.
		currentView.pauseRefresh();
		viewSwitcher.showNext();
		currentView = getCurrentView();
		currentView.requestFocus();
		currentView.reloadEvents();
		ensureEventsLoaded(currentView);
		return currentView;
	}


	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		float valueX = event.values[0];
		float valueY = event.values[1];
		float valueZ = event.values[2];
		// 横向 X轴
		if ((Math.abs(valueX) > 15) || (Math.abs(valueY) > 15)
				|| (Math.abs(valueZ) > 15)) {

		}
	}

	/**
	 * Full reset of the current page: it forgets the loaded range and cell height, then reloads
	 * and fetches its range again.
	 */
	public void reloadCurrentView() {
		CalendarView currentView = (CalendarView) viewSwitcher.getCurrentView();
		currentView.clearLoadedRange();
		currentView.resetCellHeight();
		currentView.reloadEvents();
		currentView.loadEventsForRange();
	}

	/**
	 * Day strings, from format3339 with allDay true, for which ensureEventsLoaded has already
	 * asked for a fetch. Entries are only ever added, so each day triggers at most one fetch
	 * through that method for the life of the activity.
	 */
	private Set<String> loadedDays = new HashSet<String>();

	private void ensureEventsLoaded(CalendarView cv) {
		String currentDay = cv.currentTime.format3339(true);
		if (!loadedDays.contains(currentDay)) {
			loadedDays.add(currentDay);
			cv.loadEventsForRange();
		}
	}

	public void vibrateFeedback() {
		// Short 50 ms vibration used as touch feedback.
		VibrateUtils.vibrate(this, 50);
	}

	/**
	 * Opens the create screen with the same extras as startCreateEvent, taking start and end from
	 * an existing drawn event's millis.
	 */
	protected void startCreateEventFromDraw(EventForDraw event) {
		Calendar startDate = Calendar.getInstance();
		startDate.setTimeInMillis(event.getStartMillis());
		Calendar endDate = Calendar.getInstance();
		endDate.setTimeInMillis(event.getEndMillis());
		Intent intent = new Intent(this, CreateEventActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("has_set_time", true);
		bundle.putSerializable("start", startDate);
		bundle.putSerializable("end", endDate);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	protected void openReadEventFromDraw(EventForDraw event) {
		Intent intent = new Intent(this, ReadEventActivity.class);
		intent.putExtra("event_id", String.valueOf(event.getEvent().getEvent_id()));
		startActivity(intent);
	}

	protected void openUpdateEvent(EventForDraw event) {
		Intent intent = new Intent(this, UpdateEventActivity.class);
		intent.putExtra("event_id", String.valueOf(event.getEvent().getEvent_id()));
		startActivity(intent);
	}
	/**
	 * Sends the full Events object along with its id, which depends on Events being Serializable.
	 */
	protected void openReadAttenderEvent(EventForDraw event) {
		Intent intent = new Intent(this, ReadEventAttenderActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("event_id", String.valueOf(event.getEvent().getEvent_id()));
		bundle.putSerializable("event", event.getEvent());
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Uses the plain deleteEvent request with no delete_way value. On success the toast shows the
	 * result's toString, so the callback needs a non-null result.
	 */
	protected void leaveEvent(EventForDraw event) {
		ContentValues values = new ContentValues();
		values.put("user_id", userId);
		values.put("event_id", String.valueOf(event.getEvent().getEvent_id()));
		EventService.deleteEvent(this,
				values, new ResultCallback() {
					@Override
					public void onFailure(String errors) {
						ToastUtil.showToast(
								getApplicationContext(), errors, Toast.LENGTH_SHORT);
					}
					
					@Override
					public void onSuccess(Object result) {
						refreshCurrentView();
						 ToastUtil.showToast(getApplicationContext(), result.toString(), Toast.LENGTH_SHORT);
					}

				});
	}

	/**
	 * deleteWay goes unchanged into the delete_way field of the repeat-event delete request.
	 * Success refreshes the page and shows the server's result text.
	 */
	protected void deleteEvent(EventForDraw event,
			int deleteWay) {
		ContentValues values = new ContentValues();
		values.put("user_id", userId);
		values.put("event_id", String.valueOf(event.getEvent().getEvent_id()));
		values.put("delete_way", deleteWay);
		EventService.deleteRepeatEvent(this,
				values, new ResultCallback() {
					@Override
					public void onFailure(String errors) {
						ToastUtil.showToast(
								getApplicationContext(), errors, Toast.LENGTH_SHORT);
					}
					
					@Override
					public void onSuccess(Object result) {
						refreshCurrentView();
						 ToastUtil.showToast(getApplicationContext(), result.toString(), Toast.LENGTH_SHORT);
						
					}

				});
	}

	/**
	 * Sends action "invite_accept" for the current user. Success refreshes the page and shows a
	 * fixed string resource instead of the server result.
	 */
	protected void acceptInvite(EventForDraw eventd){
		//邀请event accept
		ContentValues values = new ContentValues();
		values.put("user_id", userId);
		values.put("event_id", String.valueOf(eventd.getEvent().getEvent_id()));
		values.put("action", "invite_accept");
		EventService.updateAttendStatus(this,
				values, new ResultCallback() {
					@Override
					public void onFailure(String errors) {
						ToastUtil.showToast(
								getApplicationContext(), errors, Toast.LENGTH_SHORT);
					}
					
					@Override
					public void onSuccess(Object result) {
						refreshCurrentView();
						 ToastUtil.showToast(getApplicationContext(), getString(R.string.invite_event_attend_success), Toast.LENGTH_SHORT);
						
					}

				});
	}
	
	/**
	 * Only event types 2 and 6 send a request. Type 2 sends "invite_deny", type 6 sends
	 * "join_cancel", and any other type returns without a call.
	 */
	protected void toggleAttendance(EventForDraw eventd){
		ContentValues values = new ContentValues();
		values.put("user_id", userId);
		values.put("event_id", String.valueOf(eventd.getEvent().getEvent_id()));
		//undo attend 
		if (eventd.getEvent().getEvent_type() == 2) {
			values.put("action", "invite_deny");

		} else if(eventd.getEvent().getEvent_type() == 6){
			values.put("action", "join_cancel");
		}
		else{
			return;
		}
		EventService.updateAttendStatus(this,
				values, new ResultCallback() {
					@Override
					public void onFailure(String errors) {
						ToastUtil.showToast(
								getApplicationContext(), errors, Toast.LENGTH_SHORT);
					}
					
					@Override
					public void onSuccess(Object result) {
						refreshCurrentView();
						 ToastUtil.showToast(getApplicationContext(), getString(R.string.undo_attend_event_success), Toast.LENGTH_SHORT);
						
					}

				});
	}
	/**
	 * A missing key makes getLong return 0. The restored time goes straight to the current page
	 * and does not update the selectedDay field.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		CalendarView currentView = (CalendarView) viewSwitcher.getCurrentView();
		long selectedDayMillis = savedInstanceState.getLong(restoreTimeKey);
		Time selectedTime = new Time();
		selectedTime.set(selectedDayMillis);
		currentView.setSelectedDay(selectedTime);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the current page's selected time, not selectedDay, so the restore reflects what
		// the page last showed.
		outState.putLong(restoreTimeKey, getSelectedTimeInMillis());
	}
}
