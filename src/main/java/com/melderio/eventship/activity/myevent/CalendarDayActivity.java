/*
 * Shows the calendar one day per page inside the group run by MyGroupActivity, and lets the user
 * act on events by long press. onCreate sets the layout and then registerSensor wires the title
 * dropdown, the today and create buttons, pull-to-refresh and a ViewSwitcher whose factory builds
 * single-day CalendarView pages. A long press stores the event in the inherited selectedEvent and
 * opens a menu picked by event type. The menu listeners and the confirm dialog all read
 * selectedEvent when clicked, so the last long-pressed event is the one acted on. Picking another
 * entry in the dropdown swaps the group's content to that view's activity.
 */
package com.melderio.eventship.activity.myevent;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewSwitcher;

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

import java.util.Date;

public class CalendarDayActivity extends CalendarActivity implements OnClickListener {

	private static final String TAG = CalendarDayActivity.class.getSimpleName();
	/**
	 * Codes for showConfirmDialog: a confirmed ACTION_FIRST runs toggleAttendance, a confirmed
	 * ACTION_SECOND runs leaveEvent.
	 */
	private static final int ACTION_FIRST = 0;
	private static final int ACTION_SECOND = 1;
	private ImageView todayImageView;
	private ImageView createImageView;
	private TextView titleTextView;
	
	/**
	 * The tapped row position is passed on as the target view number, so the order of
	 * R.array.calendar_view_switch must match the MyGroupActivity VIEW_ constants.
	 */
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
	 * ViewSwitcher calls this once per child when the factory is set, so every page gets the same
	 * listeners and starts at the selectedDay held at that moment.
	 */
	private ViewSwitcher.ViewFactory viewFactory = new ViewSwitcher.ViewFactory() {
		
		@Override
		public View makeView() {
			// one day per page
			CalendarView view = new CalendarView(CalendarDayActivity.this, 1);
			view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			view.setOnEventLongPressListener(eventLongPressListener);
			view.setOnCurrentViewDateChangedListener(dateChangedListener);
			view.setSelectedDay(selectedDay);
			return view;
		}
	};
	
	/**
	 * No menu appears while userId is null. The event type picks both the string array and the
	 * listener, so each listener's switch positions must stay in step with the item order of its
	 * array.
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
				// getParent() is the hosting group when this activity runs inside MyGroupActivity,
				// so the menu is shown from that window.
				MenuDialog.showMenu(getParent(), R.string.choose_operation, listMenuStr, itemClickListener);
			}
		}
	};
	
	private CalendarView.DateChangeListener dateChangedListener = new CalendarView.DateChangeListener() {
		
		@Override
		public void onDateChanged(Date date) {
			// Guards against a date report arriving before registerSensor has found the title
			// view.
			if(titleTextView!=null)
			{
				titleTextView.setText(DateUtil2.formatDay(date));
			}
			
		}
	};
	
	/**
	 * Positions follow R.array.event_create_type_operate. Only position 4 asks before acting, and
	 * which question it asks depends on the event's series.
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
					// An empty series gets a single yes/no confirm with ACTION_SECOND. Any other
					// series value opens a second menu handled by repeatDeleteListener.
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
	 * Positions follow R.array.event_attend_type_operate. Position 3 confirms first and then
	 * toggles attendance through ACTION_FIRST.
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
	 * R.array.repeat_event_delete_operate, and the two delete rows differ only in the int flag
	 * given to deleteEvent.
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
		// The layout must be set before registerSensor, because every findViewById there reads
		// from it.
		setContentView(com.melderio.eventship.R.layout.myevent_calendar_day_view);
		registerSensor();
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
	
	/**
	 * The order matters here: the popup and buttons are wired first, selectedDay is set to the
	 * current time, and only then is the factory installed. Installing the factory creates the
	 * pages, and those pages read selectedDay.
	 */
	private void registerSensor()
	{
		titleLayout = findViewById(R.id.myevent_calendar_day_view_title_layout);
		ViewGroup quickActionViewGroup = (ViewGroup) View.inflate(this, R.layout.quick_action_view, null);
		ListView listView = (ListView) quickActionViewGroup.findViewById(R.id.quick_action_view_listview);
		listView.setAdapter(new QuickActionAdapter(this, getResources().getStringArray(R.array.calendar_view_switch), MyGroupActivity.VIEW_DAY));
		listView.setOnItemClickListener(quickActionListener);

		// The width comes from the inherited titleDropdownWidth. Focusable plus a transparent
		// background drawable lets a touch outside the popup close it.
		popupWindow = new PopupWindow(quickActionViewGroup, titleDropdownWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupWindow.setOutsideTouchable(true);
		
		todayImageView = (ImageView) findViewById(R.id.myevent_calendar_day_view_today_imageview);
		todayImageView.setOnClickListener(this);
		
		createImageView = (ImageView) findViewById(R.id.myevent_calendar_day_view_create_imageview);
		createImageView.setOnClickListener(this);
		
		titleTextView = (TextView) findViewById(R.id.myevent_calendar_day_view_title_textview);
		
		refreshView = (RefreshableView) findViewById(R.id.myevent_calendar_day_view_refreshablview);
		refreshView.setOnRefreshListener(refreshListener);
		
		selectedDay.set(System.currentTimeMillis());
		viewSwitcher = (ViewSwitcher) findViewById(R.id.myevent_calendar_day_view_viewswitcher);
		viewSwitcher.setFactory(viewFactory);
		// getCurrentView is non-null here only because setFactory has just filled the switcher.
		viewSwitcher.getCurrentView().requestFocus();
	}
	
	public void showQuickAction(View v)
	{
		// Centers the dropdown under the title. With screenWidth 720 and titleDropdownWidth 400, x
		// = (720 - 400) / 2 = 160.
		int x = (screenWidth - titleDropdownWidth)/2;
		popupWindow.showAsDropDown(titleLayout, x, 0);
	}
	
	/**
	 * The popup is closed first so it does not stay over the new content. Choosing the day view
	 * does nothing. Any other position starts viewClasses[position] in the group under the id
	 * position+"", which MyGroupActivity.onPause parses back with Integer.parseInt, so ids must
	 * stay numeric.
	 */
	private void openView(int position) {
		popupWindow.dismiss();
		if(position != MyGroupActivity.VIEW_DAY)
		{
			Intent intent = new Intent(getApplicationContext(), viewClasses[position]);
	        View v = MyGroupActivity.activeGroup.getLocalActivityManager().startActivity(position+"", intent).getDecorView();
	        MyGroupActivity.activeGroup.setContentView(v);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.myevent_calendar_day_view_today_imageview:
				goToToday();
				break;
			case R.id.myevent_calendar_day_view_create_imageview:
				// Opens the create screen with has_set_time false, using the parent activity as
				// the intent's context.
				Intent intent = new Intent(getParent(), CreateEventActivity.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean("has_set_time", false);
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			default:
				break;
		}
	}
	
	/**
	 * The confirm button dispatches on action, and both branches read selectedEvent at click time,
	 * not when the dialog opened. An action value other than the two codes only closes the dialog.
	 * Cancel only dismisses.
	 */
	private void showConfirmDialog(String title, String content, final int action)
	{
		ConfirmDialog.showConfirm(getParent(), title, content, R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();								
			}
		}, R.string.sure, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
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
	}
}
