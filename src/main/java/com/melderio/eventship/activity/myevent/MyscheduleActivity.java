/*
 * Shows a scrolling schedule where each row is one day counted from 1970-01-01, with three
 * horizontal strips holding that day's locally stored events for morning, afternoon and night.
 * Tapping an event opens its details. Long-pressing one stores it in selectedEvent and opens a
 * menu chosen by its event type; the menu's listeners then start the create, read, attender or
 * update screens, or send delete and invitation-status requests through EventService. A successful
 * request calls notifyDataSetChanged, so visible rows query EventDao again. A dropdown switches to
 * day or week views inside the hosting group activity, and the today button or a strong shake
 * scrolls back to today's row.
 */
package com.melderio.eventship.activity.myevent;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melderio.eventship.R;
import com.melderio.eventship.activity.MyBaseActivity;
import com.melderio.eventship.activity.create.CreateEventActivity;
import com.melderio.eventship.activity.read.ReadEventActivity;
import com.melderio.eventship.activity.read.ReadEventAttenderActivity;
import com.melderio.eventship.activity.update.UpdateEventActivity;
import com.melderio.eventship.constants.AuthStore;
import com.melderio.eventship.util.ToastUtil;
import com.melderio.eventship.util.ViewUtils;
import com.melderio.eventship.util.DateUtil;
import com.melderio.eventship.util.DateUtil2;
import com.melderio.eventship.javabean.Events;
import com.melderio.eventship.service.database.EventDao;
import com.melderio.eventship.service.api.EventService;
import com.melderio.eventship.service.api.ResultCallback;
import com.melderio.eventship.view.HorizonView;
import com.melderio.eventship.view.MyscheduleListView;
import com.melderio.eventship.view.MenuDialog;
import com.melderio.eventship.view.ConfirmDialog.ConfirmDialogBuilder;
import com.melderio.eventship.viewadapter.BaseItemAdapter;
import com.melderio.eventship.viewadapter.QuickActionAdapter;
import com.melderio.eventship.viewadapter.ViewHolder;

import java.util.ArrayList;
import java.util.Calendar;

public class MyscheduleActivity extends MyBaseActivity implements  SensorEventListener, View.OnClickListener{
	
    /**
     * Dropdown holding the view-switch list; it is built in initViews and shown centered under
     * topLayout by showQuickAction.
     */
    private PopupWindow quickActionPopup;
    private int screenWidth;                        // Screen width
    /**
     * Popup width in pixels, read from a dimension resource and truncated to int; initData must
     * set it before initViews builds the popup with it.
     */
    private int popupWidth;
    private View topLayout;
    private MyscheduleListView scheduleListView;
    private SensorManager sensorManager;
    private Vibrator vibrator;                      // Vibrator
    private ScheduleAdapter scheduleAdapter;
    /**
     * Scratch list that getView reassigns three times per row, once for each time slot; it holds
     * no state between rows.
     */
    private ArrayList<Events> slotEvents = new ArrayList<Events>();
    /**
     * Day names indexed by Calendar.DAY_OF_WEEK minus one, so the resource array must list seven
     * names starting with Sunday.
     */
    String[] weekNames;
    /**
     * Refreshed from AuthStore on every resume; while it is null, rows show no events and the
     * service calls do nothing.
     */
    public String userId;
	/**
	 * Event of the last long-pressed item; the menu listeners and the delete confirmation all act
	 * on it, so it must be set before any of them runs.
	 */
	private Events selectedEvent;
	

    /**
     * Indexed by the quick-action row position in switchView; index 0 is this activity, which
     * switchView never starts.
     */
    Class<?>[] activityClasses = {
            MyscheduleActivity.class,
            CalendarDayActivity.class,
            CalendarWeekActivity.class
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myevent_myschedule_view);
		// initData runs first because initViews sizes the popup with popupWidth.
		initData();
		initViews();
		Calendar calendar = Calendar.getInstance();	// in fact always current time
		scheduleAdapter = new ScheduleAdapter(this);
		scheduleListView.setAdapter(scheduleAdapter);
		// Starts the list on today's row, using the position DateUtil computes for the current
		// date.
		scheduleListView.setSelection(DateUtil.getDayPosition(calendar));
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	}


	@Override
    protected void onResume() {
        super.onResume();
        // Accelerometer readings drive the shake-to-today jump in onSensorChanged; the listener is
        // removed again in onStop.
        sensorManager.registerListener(this,
                            sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_NORMAL);
        userId = AuthStore.getUserId(getApplicationContext());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

	@Override
	public void onStop() {
		super.onStop();
		sensorManager.unregisterListener(this);
	}	

	private void initViews(){
		scheduleListView = (MyscheduleListView) findViewById(R.id.myevent_myschedule_view_myschedulelistview);
		topLayout = findViewById(R.id.myevent_myschedule_view_top_rl);
		
        // init popup window
        ViewGroup menuGroup = (ViewGroup) getLayoutInflater().inflate(
                R.layout.quick_action_view, null);
        String[] quickActionArr = getResources().getStringArray(R.array.calendar_view_switch);
        ListView quickActionListView = (ListView) menuGroup.findViewById(R.id.quick_action_view_listview);
        quickActionListView.setAdapter(new QuickActionAdapter(this, quickActionArr, 0));
        quickActionListView.setSelector(R.drawable.list_view_click);
        quickActionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                switchView(position);
            }
        });
        
        // init popup window
        quickActionPopup = new PopupWindow(menuGroup, popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        quickActionPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        quickActionPopup.setOutsideTouchable(true);
        
        ImageView imageview = (ImageView) findViewById(R.id.myevent_myschedule_view_today_imageview);
        imageview.setOnClickListener(this);
        
        imageview = (ImageView) findViewById(R.id.myevent_myschedule_view_create_imageview);
        imageview.setOnClickListener(this);
	}
	
	private void initData() {
		weekNames = getResources().getStringArray(R.array.myschedule_week_name);
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		popupWidth = (int) getResources().getDimension(R.dimen.title_dropdown_width);		
	}
	

	
	/**
	 * Combines the event's start date and begin time, then its until date and end time, each
	 * joined by a space, and parses them into Calendars. They are passed as "start" and "end" with
	 * has_set_time true, so the create screen opens with this event's times already filled in.
	 */
	protected void openCreateEvent(Events event) {
		// start create event model
		Calendar startCa = Calendar.getInstance();
		String startTime = event.getStartdate() + " " + event.getBegintime();
		startCa.setTime(DateUtil2.parseDateTime(startTime));
		Calendar endCa = Calendar.getInstance();
		String endTime = event.getUntildate() + " " + event.getEndtime();
		endCa.setTime(DateUtil2.parseDateTime(endTime));
		Intent intent = new Intent(this, CreateEventActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("has_set_time", true);
    	bundle.putSerializable("start", startCa);
    	bundle.putSerializable("end", endCa);
    	intent.putExtras(bundle);
        startActivity(intent);		
	}

	protected void openReadEvent(Events event) {
		Intent intent = new Intent(this, ReadEventActivity.class);
    	intent.putExtra("event_id",  String.valueOf(event.getEvent_id()));
		startActivity(intent);
	}

	/**
	 * Passes the event id as a string and also the whole event as a serializable extra.
	 */
	protected void openAttenders(Events event) {
		Intent intent = new Intent(this, ReadEventAttenderActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("event_id",  String.valueOf(event.getEvent_id()));
    	bundle.putSerializable("event", event);
		intent.putExtras(bundle);
		startActivity(intent);		
	}

	protected void openUpdateEvent(Events event) {
		// start update event model
		Intent intent = new Intent(this, UpdateEventActivity.class);
		intent.putExtra("event_id",  String.valueOf(event.getEvent_id()));
		startActivity(intent);		
	}



   	/**
   	 * Menu for events of type 3; the positions follow the order of
   	 * R.array.event_create_type_operate. Position 4 only asks for confirmation, and the request is
   	 * sent from the dialog's positive button.
   	 */
   	protected AdapterView.OnItemClickListener createOperationListener = new AdapterView.OnItemClickListener() {
   		@Override
   		public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) {
   			switch(position){
   			case 0:
   				// create event with this event's times
   				openCreateEvent(selectedEvent);
   				break;
   			case 1:
   				// read event
   				openReadEvent(selectedEvent);
   				break;
   			case 2:
   				// attender
   				openAttenders(selectedEvent);
   				break;
   			case 3:
   				// update event
   				openUpdateEvent(selectedEvent);
   				break;
   			case 4:
   				// delete event
   				showConfirmDialog(getString(R.string.prompt),getString(R.string.is_sure_delete));
   				break;   				
   			}
   		}
   	};

   	/**
   	 * Menu for events of types 2 and 6; positions follow R.array.event_attend_type_operate.
   	 */
   	protected AdapterView.OnItemClickListener attendOperationListener = new AdapterView.OnItemClickListener() {
   		@Override
   		public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) {
   			switch(position){
   			case 0:
   				// create event with this event's times
   				openCreateEvent(selectedEvent);
   				break;
   			case 1:
   				// read event
   				openReadEvent(selectedEvent);
   				break;
   			case 2:
   				openAttenders(selectedEvent);
   				break;
   			case 3:
   				// unmark attend
   				cancelAttendance(selectedEvent);
   				break;
   			}
   		}
   	};
   	
   	/**
   	 * Registered on every slot strip, so the item comes from an EventRowAdapter and casts to
   	 * Events. Types 2 and 6 get the attend menu and type 3 gets the create menu; any other type
   	 * reaches showMenu with a null array and listener. The menu and dialogs use getParent(), the
   	 * hosting activity, as their context.
   	 */
   	protected AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long arg3) {
			String[] menuArray=null;
			AdapterView.OnItemClickListener listener = null;
			selectedEvent = (Events) parent.getAdapter().getItem(position);
			switch(selectedEvent.getEvent_type()){
			case 2:
			case 6:
				menuArray = getResources().getStringArray(R.array.event_attend_type_operate);
				listener = attendOperationListener;
				break;
			case 3:
				menuArray = getResources().getStringArray(R.array.event_create_type_operate);
				listener = createOperationListener;
				break;
			}
			MenuDialog.showMenu(getParent(),R.string.choose_operation,menuArray,listener);
			return false;
		}
   		
   	}; 	
	/**
	 * Row adapter for the day list; it has no backing list, because each row's date is computed
	 * from its position and its events are loaded from EventDao while the row is drawn.
	 */
	class ScheduleAdapter extends BaseAdapter {

		private Context context;
		
		public ScheduleAdapter(Context context) {
			super();
			this.context = context;
		}

		@Override
		public int getCount() {
			// Fixed row count; each position is a day offset from 1970-01-01, so the largest
			// position fixes the last day that can be reached.
			return 47847;
		}

		@Override
		public Object getItem(int position) {
			// Returns null because rows have no item object; only the slot strips' adapters return
			// events.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = View.inflate(context, R.layout.listview_item_myschedule, null);
			}
    		TextView weekTextView = (TextView) ViewUtils.findViewCached(view, R.id.listview_item_myschedule_left_datetime_textview);
    		TextView timeTextView = (TextView) ViewUtils.findViewCached(view, R.id.listview_item_myschedule_right_datetime_textview);
    		HorizonView amHorizonView = (HorizonView) ViewUtils.findViewCached(view, R.id.listview_item_myschedule_right_am_horizonview);
    		HorizonView pmHorizonView = (HorizonView) ViewUtils.findViewCached(view, R.id.listview_item_myschedule_right_pm_horizonview);
    		HorizonView nightHorizonView = (HorizonView) ViewUtils.findViewCached(view, R.id.listview_item_myschedule_right_night_horizonview);
    		RelativeLayout leftRelativeLayout = (RelativeLayout) ViewUtils.findViewCached(view, R.id.listview_item_myschedule_left_rl);
    		
			// each row is one day counted from 1970-01-01
			Calendar calendar = Calendar.getInstance();
			// Only the date fields are reset, so the time of day from getInstance stays. Position
			// 0 is 1970-01-01, a Thursday: DAY_OF_WEEK is 5 and the name shown is weekNames[4].
			calendar.set(1970, 0, 1);
			calendar.add(Calendar.DATE, position);
			int weekOfDay = calendar.get(Calendar.DAY_OF_WEEK);
			weekTextView.setText(weekNames[weekOfDay-1]);
			timeTextView.setText(DateUtil.formatDisplayDate(calendar));
			
            // Alternate weeks get different background colors; setAlpha takes 0 to 255, so 128 is
            // about half opaque and 153 is 60 percent opaque.
            if (DateUtil.isLightWeek(position)) {
            	leftRelativeLayout.setBackgroundColor(getResources().getColor(R.color.myschedule_week_light));
            	leftRelativeLayout.getBackground().setAlpha(128);
            } else {
            	leftRelativeLayout.setBackgroundColor(getResources().getColor(R.color.myschedule_week_dark));
            	leftRelativeLayout.getBackground().setAlpha(153);
            }
            
            // events of this day in morning, afternoon and night slots
            EventDao eventDao = EventDao.getInstance(context);
            slotEvents = new ArrayList<Events>();
            if (userId != null){
	            String dateStr = DateUtil.formatDate(calendar);
	            // Slot ranges are passed as text to findByTime: 06:00 to 12:00, 12:00 to 18:00,
	            // then 18:00 to 23:59:59.
	            slotEvents = eventDao.findByTime(dateStr, "06:00", "12:00");
	    		amHorizonView.setAdapter(new EventRowAdapter(context, slotEvents));
	    		amHorizonView.setOnItemClickListener(readEventClickListener);
	    		amHorizonView.setOnItemLongClickListener(itemLongClickListener);
	    		slotEvents = eventDao.findByTime(dateStr, "12:00", "18:00");
	    		pmHorizonView.setAdapter(new EventRowAdapter(context, slotEvents));
	    		pmHorizonView.setOnItemClickListener(readEventClickListener);
	    		pmHorizonView.setOnItemLongClickListener(itemLongClickListener);
	    		// The night slot runs to the end of the day.
	    		slotEvents = eventDao.findByTime(dateStr, "18:00", "23:59:59");
	    		nightHorizonView.setAdapter(new EventRowAdapter(context, slotEvents));
	    		nightHorizonView.setOnItemClickListener(readEventClickListener);
	    		nightHorizonView.setOnItemLongClickListener(itemLongClickListener);
            }
			return view;
		}
		
	}

    /**
     * Binds each event in a slot strip to one item layout that shows only the event's name text.
     */
    class EventRowAdapter extends BaseItemAdapter<Events> {

    	public EventRowAdapter(Context context, ArrayList<Events> dataArrayList) {
        	super(context, R.layout.horizonview_item_myschedule, dataArrayList);
        }

        @Override
        public void convert(ViewHolder helper, Events item, int position) {
        	helper.setText(R.id.horizonview_item_myschedule_detail_textview, item.getEvent());
        }
    }

	/**
	 * Opens the details of the tapped event, passing its id as a string the same way openReadEvent
	 * does.
	 */
	protected AdapterView.OnItemClickListener readEventClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {
			Events event = (Events) parent.getAdapter().getItem(position);
			Intent intent = new Intent();
			intent.setClass(MyscheduleActivity.this, ReadEventActivity.class);
			intent.putExtra("event_id",  String.valueOf(event.getEvent_id()));
        	MyscheduleActivity.this.startActivity(intent);
		}
		
	};
	
    /**
     * Sends the user and event ids through EventService.deleteEvent; the delete confirmation
     * dialog calls it. On success, notifyDataSetChanged rebinds visible rows, which queries
     * EventDao again, and the result text is shown as a toast.
     */
    protected void signUpEvent(Events event) {
        if (userId != null) {
        	ContentValues values = new ContentValues();
        	values.put("user_id", userId);
        	values.put("event_id", String.valueOf(event.getEvent_id()));
            EventService.deleteEvent(this, values, new ResultCallback() {

                @Override
				public void onFailure(String errorMessage) {
                    ToastUtil.showToast(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT);
				}

                @Override
				public void onSuccess(Object resultObj) {
            		// refresh
					scheduleAdapter.notifyDataSetChanged();
                    ToastUtil.showToast(getApplicationContext(), resultObj.toString(), Toast.LENGTH_SHORT);
				}
            });
        }
    }


    /**
     * Sends status 2 for this user and event through updateInvitationStatus, with the same refresh
     * and toast handling as the other requests.
     */
    protected void markAttending(Events event) {
        if (userId != null) {
        	ContentValues values = new ContentValues();
        	values.put("user_id", userId);
        	values.put("status", Integer.valueOf(2));
        	values.put("event_id", String.valueOf(event.getEvent_id()));
            EventService.updateInvitationStatus(this, values, new ResultCallback() {

                @Override
				public void onFailure(String errorMessage) {
                    ToastUtil.showToast(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT);
				}

                @Override
				public void onSuccess(Object resultObj) {
            		// refresh
					scheduleAdapter.notifyDataSetChanged();
                    ToastUtil.showToast(getApplicationContext(), resultObj.toString(), Toast.LENGTH_SHORT);
				}
            });
        }
    }
    
    protected void cancelAttendance(Events event) {
        if (userId != null) {
        	ContentValues values = new ContentValues();
        	values.put("user_id", userId);
        	// Status -1 is sent for this user and event; this is the attend menu's fourth action.
        	values.put("status", Integer.valueOf(-1));
        	values.put("event_id", String.valueOf(event.getEvent_id()));
            EventService.updateInvitationStatus(this, values, new ResultCallback() {

                @Override
				public void onFailure(String errorMessage) {
                    ToastUtil.showToast(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT);
				}

                @Override
				public void onSuccess(Object resultObj) {
            		// refresh
					scheduleAdapter.notifyDataSetChanged();
                    ToastUtil.showToast(getApplicationContext(), resultObj.toString(), Toast.LENGTH_SHORT);
				}
            });
        }
    }	

    /**
     * show quick action dropdown
     */
    public void showQuickAction(View v){
        // The x offset centers the popup under topLayout; for example, a 1080-pixel screen and a
        // 400-pixel popup give (1080 - 400) / 2 = 340.
        quickActionPopup.showAsDropDown(topLayout, (screenWidth - popupWidth)/2, 0);
    }
    
    /**
     * show confirm dialog
     */
    private void showConfirmDialog(String title, String message){
        // Built on the parent activity, like the long-press menu; only the positive button sends
        // the request for selectedEvent.
        ConfirmDialogBuilder builder = new ConfirmDialogBuilder(this.getParent());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.sure, new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
        		signUpEvent(selectedEvent);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Same jump to today's row as at start-up and on shake.
		case R.id.myevent_myschedule_view_today_imageview:
	    	Calendar calendar = Calendar.getInstance();
	    	scheduleListView.setSelection(DateUtil.getDayPosition(calendar));
			break;
		case R.id.myevent_myschedule_view_create_imageview:
	        Intent intent = new Intent(this, CreateEventActivity.class);
	        Bundle bundle = new Bundle();
	        // has_set_time false tells the create screen that no times are preset, unlike
	        // openCreateEvent.
	        bundle.putBoolean("has_set_time", false);
	        intent.putExtras(bundle);
	        startActivity(intent);
			break;
		}
	}
	

    private void switchView(int position) {
        // Position 0 is this view, so choosing it does nothing and leaves the popup open.
        if (position != 0) {
            quickActionPopup.dismiss();
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), activityClasses[position]);
            // The group's LocalActivityManager starts the chosen activity under the id made from
            // its position, then its window's decor view replaces the group's content.
            Window window = MyGroupActivity.activeGroup.getLocalActivityManager().startActivity(position + "", intent);
            View view = window.getDecorView();
            MyGroupActivity.activeGroup.setContentView(view);
        }
    }


	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}


	@Override
	public void onSensorChanged(SensorEvent event) {
        float[] values = event.values;  
        float x = values[0];  
        float y = values[1];  
        float z = values[2];
        // Any axis past 15 m/s² in either direction counts as a shake; gravity alone gives about
        // 9.8, so a device at rest does not trigger it. On a shake the device vibrates for 50 ms
        // and the list jumps back to today's row.
        if( Math.abs(x) > 15 || Math.abs(y) > 15  || Math.abs(z) > 15){
        	vibrator.vibrate(50);
        	Calendar calendar = Calendar.getInstance();
        	scheduleListView.setSelection(DateUtil.getDayPosition(calendar));  
        }			
	}

}
