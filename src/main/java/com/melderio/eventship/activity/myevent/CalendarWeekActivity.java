/*
 * Shows the calendar seven days per page inside MyGroupActivity, with the same long-press event
 * menus, confirm flow and view dropdown as the day view. onCreate first runs registerSensor, which
 * picks the start day and creates the Calendar used by the date picker. It then runs
 * unregisterSensor, which wires the views and installs the page factory that reads that start day.
 * A plain click on the today button goes to today, and a long press opens a date picker whose
 * choice is passed to goToDate. MyGroupActivity can also call goToDate on this activity when a
 * date broadcast arrives.
 */
package com.melderio.eventship.activity.myevent;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.android.datetimepicker.date.DatePickerDialog;
import com.melderio.eventship.R;
import com.melderio.eventship.activity.create.CreateEventActivity;
import com.melderio.eventship.javabean.EventForDraw;
import com.melderio.eventship.util.DateUtil2;
import com.melderio.eventship.util.LogUtils;
import com.melderio.eventship.view.CalendarView;
import com.melderio.eventship.view.ConfirmDialog;
import com.melderio.eventship.view.MenuDialog;
import com.melderio.eventship.view.RefreshableView;
import com.melderio.eventship.viewadapter.QuickActionAdapter;

import java.util.Calendar;
import java.util.Date;

public class CalendarWeekActivity extends CalendarActivity implements OnClickListener, OnLongClickListener{
	private static final String TAG = CalendarWeekActivity.class.getSimpleName();
	/**
	 * These are the same dialog codes as the day view: a confirmed ACTION_FIRST runs
	 * toggleAttendance and ACTION_SECOND runs leaveEvent.
	 */
	private static final int ACTION_FIRST = 0;
	private static final int ACTION_SECOND = 1;
	private ImageView todayImageView;
	private ImageView createImageView;
	private TextView titleTextView;
	/**
	 * Holds the date last picked in the date picker. It is created in registerSensor and reused,
	 * so the picker reopens on the previous choice.
	 */
	private Calendar calendar;
	
	private OnItemClickListener quickActionListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			openView(position);
		}
	};
	
	private RefreshableView.OnRefreshListener refreshListener = new RefreshableView.OnRefreshListener() {
		@Override
		public void onRefresh(RefreshableView view) {
			reloadCurrentView();
		}
	};
	
	/**
	 * The switcher calls this once per child when the factory is set. Each page is a seven-day
	 * CalendarView starting from selectedDay, so registerSensor must have set that day before
	 * unregisterSensor installs this factory.
	 */
	private ViewSwitcher.ViewFactory viewFactory = new ViewSwitcher.ViewFactory() {
		
		@Override
		public View makeView() {
			// seven days per page
			CalendarView view = new CalendarView(CalendarWeekActivity.this, 7);
			view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			view.setOnEventLongPressListener(eventLongPressListener);
			view.setOnCurrentViewDateChangedListener(dateChangedListener);
			view.setSelectedDay(selectedDay);
			return view;
		}
	};
	
	/**
	 * The menu is chosen as in the day view: nothing is shown without userId, and the event type
	 * decides both the item array and which listener reads the clicked position.
	 */
	private CalendarView.EventLongPressListener eventLongPressListener = new CalendarView.EventLongPressListener() {
		@Override
		public void onEventLongPressed(EventForDraw event) {
			selectedEvent = event;
			if(userId!=null)
			{
				AdapterView.OnItemClickListener itemClickListener = null;
				String[] listMenuStr = null;
				switch(selectedEvent.getEvent().getEvent_type()){
					// events the user attends
					case 2:
					case 6:
						listMenuStr = getResources().getStringArray(R.array.event_attend_type_operate);
						itemClickListener = attendeeOperationListener;
						break;
					// events the user created
					case 3:
						listMenuStr = getResources().getStringArray(R.array.event_create_type_operate);
						itemClickListener = creatorOperationListener;
						break;
				}
				MenuDialog.showMenu(getParent(), R.string.choose_operation, listMenuStr, itemClickListener);
			}
		}
	};
	
	private CalendarView.DateChangeListener dateChangedListener = new CalendarView.DateChangeListener() {
		
		@Override
		public void onDateChanged(Date date) {
			// Guards against a page reporting its date before the title view has been found.
			if(titleTextView!=null)
			{
				titleTextView.setText(DateUtil2.formatWeek(date));
			}
		}
	};
	
	/**
	 * Positions must match R.array.event_create_type_operate. Position 4 branches on the series:
	 * an empty one gets one confirm dialog, and any other value gets the repeat-delete menu.
	 */
	private OnItemClickListener creatorOperationListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			switch(position){
				case 0:
					startCreateEventFromDraw(selectedEvent);
					break;
				case 1:
					openReadEventFromDraw(selectedEvent);
					break;
				case 2:
					openReadAttenderEvent(selectedEvent);
					break;
				case 3:
					openUpdateEvent(selectedEvent);
					break;
				case 4:
					if(selectedEvent.getEvent().getSeries().equals("")){
						showConfirmDialog(getString(R.string.prompt), getString(R.string.is_sure_delete), ACTION_SECOND);
					}else{
						String[] listMenuStr = getResources().getStringArray(R.array.repeat_event_delete_operate);
						MenuDialog.showMenu(getParent(), R.string.choose_operation, listMenuStr, repeatDeleteListener);
					}
					break;
			}
		}
	};
	
	/**
	 * Positions match R.array.event_attend_type_operate. Only position 3 asks first, and it then
	 * toggles attendance.
	 */
	private OnItemClickListener attendeeOperationListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			switch(position){
				case 0:
					startCreateEventFromDraw(selectedEvent);
					break;
				case 1:
					openReadEventFromDraw(selectedEvent);
					break;
				case 2:
					openReadAttenderEvent(selectedEvent);
					break;
				case 3:
					showConfirmDialog(getString(R.string.prompt), getString(R.string.is_sure_quit), ACTION_FIRST);
					break;
			}
		}
	};
	
	/**
	 * Reached only from the creator menu for events with a non-empty series. Positions follow
	 * R.array.repeat_event_delete_operate.
	 */
	private OnItemClickListener repeatDeleteListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			switch(position){
				case 0:
					leaveEvent(selectedEvent);
					break;
				case 1:
					deleteEvent(selectedEvent, 1);
					break;
				case 2:
					deleteEvent(selectedEvent, 0);
					break;
			}
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtils.logInfo(TAG, "onCreate");
		// Both calls need this layout. registerSensor must come first so that selectedDay is set
		// when the factory built in unregisterSensor creates its pages.
		setContentView(com.melderio.eventship.R.layout.myevent_calendar_week_view);
		registerSensor();
		unregisterSensor();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		LogUtils.logInfo(TAG, "onResume");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		LogUtils.logInfo(TAG, "onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		LogUtils.logInfo(TAG, "onStop");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtils.logInfo(TAG, "onStop");
	}
	
	/**
	 * Starts at the current time unless the launching intent carries a gototime extra, which
	 * MyGroupActivity.showCurrentView adds when it holds one.
	 */
	private void registerSensor() {
		long now_time = System.currentTimeMillis();
		Intent intent  =  this.getIntent();

		// A value of 0 counts as no extra, so the current time is kept in that case.
		if(intent != null && intent.getLongExtra("gototime", 0)!=0)
			now_time = intent.getLongExtra("gototime", 0);
		selectedDay.set(now_time);
		
		// The calendar holds the current time, not selectedDay, so the first long press opens the
		// picker on today even when a gototime was given.
		calendar = Calendar.getInstance();
	}
	
	/**
	 * Wires the dropdown, the buttons, the refresh view, the progress bar and the page switcher.
	 * The today button gets both click and long-click listeners, and the progress bar starts
	 * hidden. setFactory comes last because it builds the pages at once, and getCurrentView would
	 * be null before it.
	 */
	private void unregisterSensor()
	{
		titleLayout = findViewById(R.id.myevent_calendar_week_view_top_rl);
		ViewGroup quickActionViewGroup = (ViewGroup) View.inflate(this, R.layout.quick_action_view, null);
		ListView listView = (ListView) quickActionViewGroup.findViewById(R.id.quick_action_view_listview);
		listView.setAdapter(new QuickActionAdapter(this, getResources().getStringArray(R.array.calendar_view_switch), MyGroupActivity.VIEW_WEEK));
		listView.setOnItemClickListener(quickActionListener);
		// A transparent background drawable together with outside-touchable lets a touch outside
		// the popup close it.
		popupWindow = new PopupWindow(quickActionViewGroup, titleDropdownWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupWindow.setOutsideTouchable(true);
		
		todayImageView = (ImageView) findViewById(R.id.myevent_calendar_week_view_today_imageview);
		todayImageView.setOnClickListener(this);
		todayImageView.setOnLongClickListener(this);
		createImageView = (ImageView) findViewById(R.id.myevent_calendar_week_view_create_imageview);
		createImageView.setOnClickListener(this);
		
		titleTextView = (TextView) findViewById(R.id.myevent_calendar_week_view_title_textview);
		
		refreshView = (RefreshableView) findViewById(R.id.myevent_calendar_week_view_refreshablview);
		refreshView.setOnRefreshListener(refreshListener);
		
		progressBar = (ProgressBar) findViewById(R.id.myevent_calendar_week_view_progressbar);
		progressBar.setVisibility(View.GONE);
		viewSwitcher = (ViewSwitcher) findViewById(R.id.myevent_calendar_week_view_viewswitcher);
		viewSwitcher.setFactory(viewFactory);
		viewSwitcher.getCurrentView().requestFocus();
	}
	
	public void showQuickAction(View v)
	{
		// Centers the popup under the top bar. For example, screenWidth 1080 and
		// titleDropdownWidth 600 give x = (1080 - 600) / 2 = 240.
		int x = (screenWidth - titleDropdownWidth)/2;
		popupWindow.showAsDropDown(titleLayout, x, 0);
	}
	
	/**
	 * The listener sets only the year, month and day on the shared calendar, so its time-of-day
	 * fields stay as they were, and then it jumps to that instant. Weeks in the picker start on
	 * Monday, and selectable years are limited to the given range. The dialog is a fragment shown
	 * through the parent's FragmentManager, so it attaches to the hosting activity.
	 */
	private void showDatePicker(Calendar cal){
		DatePickerDialog date = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener(){

			@Override
			public void onDateSet(DatePickerDialog datePickerDialog, int year,
					int month, int day) {
				calendar.set(year, month, day);
				goToDate(calendar.getTimeInMillis());
			}
			
		}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH));
		date.setFirstDayOfWeek(Calendar.MONDAY);
		date.setYearRange(1970, 2036);
		date.show(getParent().getFragmentManager(), "");
	}
	
	/**
	 * Works like the day view's switch, except that here the week entry is the one ignored. The
	 * string id position+"" is what MyGroupActivity.onPause parses back into currentView.
	 */
	private void openView(int position) {
		popupWindow.dismiss();
		if(position != MyGroupActivity.VIEW_WEEK)
		{
			Intent intent = new Intent(getApplicationContext(), viewClasses[position]);
	        View v = MyGroupActivity.activeGroup.getLocalActivityManager().startActivity(position+"", intent).getDecorView();
	        MyGroupActivity.activeGroup.setContentView(v);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.myevent_calendar_week_view_create_imageview:
				// Starts the create screen with has_set_time false, using this activity as the
				// context.
				Intent intent = new Intent(this, CreateEventActivity.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean("has_set_time", false);
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			case R.id.myevent_calendar_week_view_today_imageview:
				goToToday();
				break;
			default:
				break;
		}
		
	}
	
	/**
	 * Returning true consumes the long press, so onClick does not also run goToToday.
	 */
	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {
		case R.id.myevent_calendar_week_view_today_imageview:
			showDatePicker(calendar);
			break;
		default:
			break;
		}
		return true;
	}
	
	/**
	 * The dialog is built here through ConfirmDialogBuilder, but it behaves the same way: confirm
	 * dispatches on action using selectedEvent as it is when pressed, and cancel only dismisses.
	 */
	private void showConfirmDialog(String title, String content, final int action){
		ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(getParent());
		builder.setTitle(title);
		builder.setMessage(content);
		builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) 
            {
				switch(action){
					case ACTION_FIRST:
						toggleAttendance(selectedEvent);
						break;
					case ACTION_SECOND:
						leaveEvent(selectedEvent);
						break;
				}
				dialog.dismiss();
            }
        });
		
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
        {
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {                                      
                dialog.dismiss();
            }
        });
		
		builder.create().show();
	}
}
