/*
 * Collects the fields of a new event on one screen and submits them through EventService as either
 * a single or a repeating event. initData fills the start and end calendars, the duration and the
 * default repeat and permission values from the launching intent, and initViews then binds the
 * views and pushes that state into them through the update helpers. Clicks open pickers or
 * sub-activities whose results come back through onActivityResult into the same fields, and each
 * change re-renders its row. Saving copies the fields into ContentValues; on success the screen
 * broadcasts, navigates on and finishes.
 */
package com.melderio.eventship.activity.create;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.datetimepicker.date.DatePickerDialog;
import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;
import com.melderio.eventship.R;
import com.melderio.eventship.activity.MainActivity;
import com.melderio.eventship.activity.MyBaseActivity;
import com.melderio.eventship.activity.read.ReadEventActivity;
import com.melderio.eventship.constants.AuthStore;
import com.melderio.eventship.util.AnimationFactory;
import com.melderio.eventship.util.AppUtil;
import com.melderio.eventship.util.DateUtil;
import com.melderio.eventship.util.LogUtils;
import com.melderio.eventship.util.ToastUtil;
import com.melderio.eventship.util.ViewAnimationHelper;
import com.melderio.eventship.util.VisibilityUtils;
import com.melderio.eventship.javabean.Events;
import com.melderio.eventship.service.api.EventService;
import com.melderio.eventship.service.api.ResultCallback;
import com.melderio.eventship.view.ConfirmDialog;
import com.melderio.eventship.view.ProgressDialog;

import java.util.Calendar;

/**
 * Handles every click on the screen itself, so each clickable view registered in initViews must
 * have a matching case in onClick.
 */
public class CreateEventActivity extends MyBaseActivity implements View.OnClickListener{
	
	private static final String TAG = CreateEventActivity.class.getSimpleName();
	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to know
	 * which field the returned data belongs to.
	 */
	private static final int REQUEST_LOCATION = 0;
	private static final int REQUEST_MEMO = 1;
	
	private static final int REQUEST_REPEAT_PATTERN = 2;
	private static final int REQUEST_REPEAT_END_TYPE = 3;
	
	private static final int REQUEST_VISIBILITY = 4;
	
	/**
	 * The two states of the attender-visibility and relayable toggles; the toggle logic flips
	 * between exactly these values.
	 */
	private static final int VALUE_OFF = 0;
    private static final int VALUE_ON = 1;
	
	private String eventTitle;
	private String userId;
	private Calendar startCalendar;
	private Calendar endCalendar;
	/**
	 * Minutes from start to end, recomputed after every accepted time change, so that moving the
	 * start past the end can shift the end by the same span.
	 */
	private int duration;
	private String location;
	/**
	 * Coordinates of the chosen location, where zero means none was picked; the location watcher
	 * and saveEvent both rely on that.
	 */
	private int latitude;
	private int longitude;
	private String memo;
	
	/**
	 * An empty pattern marks a single event; any other value makes saveEvent take the repeat path
	 * and shows the repeat-end row.
	 */
	private String repeatPattern;
	private int repeatPatternIndex;
	private String repeatPatternString;
	
	/**
	 * 0 means repeatEndValue holds an occurrence count, 1 means it holds an end date; see
	 * updateRepeatText and saveEvent.
	 */
	private int repeatEndType;
	private String repeatEndValue;
	
	private int eventVisibility;
	private int attenderVisibility;
	private int eventRelayable;

	private ImageView backImageView;
	private ImageView saveImageView;
	
	private EditText titleEditText;
	private EditText locationEditText;
	private ImageView setGpsImageView;
	
	private RelativeLayout startDateLayout;
	private RelativeLayout beginTimeLayout;
	private RelativeLayout untilDateLayout;
	private RelativeLayout endTimeLayout;
	
	private TextView startDateTextView;
	private TextView beginTimeTextView;
	private TextView untilDateTextView;
	private TextView endTimeTextView;
	
	private TextView moreInfoTextView;
	private LinearLayout moreInfoLayout;
	
	private LinearLayout memoLayout;
	private TextView memoTextView;
	
	private LinearLayout repeatPatternLayout;
	private TextView repeatPatternTextView;
	
	private LinearLayout repeatEndTypeLayout;
	private TextView repeatEndTypeTextView;
	
	private LinearLayout eventVisibilityLayout;
	private TextView eventVisibilityTextView;
	
	private RelativeLayout attenderVisibilityLayout;
    private CheckBox attenderVisibilityCheckBox;
    private TextView attenderVisibilityStatusTextView;

    private RelativeLayout eventRelayableLayout;
    private CheckBox eventRelayableCheckBox;
    private TextView eventRelayableStatusTextView;
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_event_view);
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
	
	/**
	 * Must run before initViews, because the view setup reads the calendars, title, location, memo
	 * and the repeat and visibility defaults set here.
	 */
	private void initData(){
		userId = AuthStore.getUserId(this);
		Intent intent = getIntent();
		Bundle bundle = null;
		if(intent != null){
			bundle = intent.getExtras();
		}
		startCalendar = Calendar.getInstance();
		endCalendar = Calendar.getInstance();
		
		// An ACTION_INSERT intent carries title, location, description and epoch-millisecond
		// times; the times are applied only when both are non-zero, otherwise both calendars stay
		// at the current time.
		if(intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_INSERT)){
			//insert action
			eventTitle = intent.getStringExtra("title");
			location = intent.getStringExtra("eventLocation");
			memo = intent.getStringExtra("description");
			long beginTime = intent.getLongExtra("beginTime", 0);
			long endTime = intent.getLongExtra("endTime", 0);
			if(beginTime != 0 && endTime != 0){
				startCalendar.setTimeInMillis(beginTime);
				endCalendar.setTimeInMillis(endTime);
			}
			// Rounds down to the half hour, e.g. 14:40 becomes 14:30 and 14:10 becomes 14:00.
			startCalendar.set(Calendar.MINUTE,
              startCalendar.get(Calendar.MINUTE) < 30 ? 0 : 30);
			startCalendar.set(Calendar.SECOND,0);
			
			endCalendar.set(Calendar.MINUTE,
					endCalendar.get(Calendar.MINUTE) < 30 ? 0 : 30);
			endCalendar.set(Calendar.SECOND,0);
		}else if(bundle != null && bundle.getBoolean("has_set_time")){
			//contains time
			startCalendar = (Calendar)bundle.getSerializable("start");
			endCalendar = (Calendar)bundle.getSerializable("end");
			
			startCalendar.set(Calendar.MINUTE,
	              startCalendar.get(Calendar.MINUTE) < 30 ? 0 : 30);
			startCalendar.set(Calendar.SECOND,0);
			
			endCalendar.set(Calendar.MINUTE,
					endCalendar.get(Calendar.MINUTE) < 30 ? 0 : 30);
			endCalendar.set(Calendar.SECOND,0);
			
		}else{
			// Rounds up to the next half hour; setting MINUTE to 60 rolls the lenient Calendar
			// into the next hour, e.g. 14:40 becomes 15:00 and 14:10 becomes 14:30.
			startCalendar.set(Calendar.MINUTE,
					startCalendar.get(Calendar.MINUTE) >= 30 ? 60 : 30);
			startCalendar.set(Calendar.SECOND,0);
			
            // The default end is a clone, not the same object, so later edits to one calendar
            // never move the other; it sits one hour after the start.
            endCalendar = (Calendar)startCalendar.clone();
            endCalendar.add(Calendar.MINUTE, 60);
		}
		//update duration
		duration = DateUtil.getMinutesBetween(startCalendar, endCalendar);
		
		// Defaults describe a single event, with the count end type preset to one occurrence in
		// case a pattern is picked later.
		repeatPattern = "";
		repeatPatternIndex = 0;
		repeatPatternString = "一次性活动";
		
		
		repeatEndType = 0;
		repeatEndValue = "1";
		
		// Event visibility starts at 0, while attender visibility and relaying start switched on.
		eventVisibility = 0;
		attenderVisibility = 1;
		eventRelayable = 1;
		
	}
	
	private void initViews(){
		backImageView = (ImageView)findViewById(R.id.create_event_view_back_imageview);
		backImageView.setOnClickListener(this);
		
		saveImageView = (ImageView)findViewById(R.id.create_event_view_save_imageview);
		saveImageView.setOnClickListener(this);
		
		moreInfoTextView = (TextView)findViewById(R.id.create_event_view_moreinfo_textview);
		moreInfoTextView.setOnClickListener(this);
		moreInfoTextView.setVisibility(View.VISIBLE);
		
		titleEditText = (EditText)findViewById(R.id.set_event_base_layout_event_title_edittext);
		// The title field takes focus so the keyboard goes to it first.
		titleEditText.requestFocus();
		titleEditText.setText(eventTitle);
		
		setGpsImageView = (ImageView)findViewById(R.id.set_event_layout_location_setgps_imageview);
		setGpsImageView.setOnClickListener(this);
		
		locationEditText = (EditText)findViewById(R.id.set_event_layout_location_edittext);
		// The watcher is attached before setText so the initial text passes through it; with no
		// coordinates yet it shows the red GPS icon and keeps latitude and longitude at zero.
		locationEditText.addTextChangedListener(locationWatcher);
		locationEditText.setText(location);
		
		startDateLayout = (RelativeLayout)findViewById(R.id.set_event_time_layout_startdate_rl);
		startDateLayout.setOnClickListener(this);
		startDateTextView = (TextView)findViewById(R.id.set_event_time_layout_startdate_textview);
		
		beginTimeLayout = (RelativeLayout)findViewById(R.id.set_event_time_layout_begintime_rl);
		beginTimeLayout.setOnClickListener(this);
		beginTimeTextView = (TextView)findViewById(R.id.set_event_time_layout_begintime_textivew);
		
		untilDateLayout = (RelativeLayout)findViewById(R.id.set_event_time_layout_untildate_rl);
		untilDateLayout.setOnClickListener(this);
		untilDateTextView = (TextView)findViewById(R.id.set_event_time_layout_untildate_textview);
		
		endTimeLayout = (RelativeLayout)findViewById(R.id.set_event_time_layout_endtime_rl);
		endTimeLayout.setOnClickListener(this);
		endTimeTextView = (TextView)findViewById(R.id.set_event_time_layout_endtime_textivew);
		
		//update date time text
		updateDateTime(0, startCalendar, endCalendar);
		
		memoLayout = (LinearLayout)findViewById(R.id.set_event_memo_layout_ll);
		memoLayout.setOnClickListener(this);
		
		memoTextView = (TextView)findViewById(R.id.set_event_memo_layout_memo_textview);
		memoTextView.setText(memo);
		
		repeatPatternLayout = (LinearLayout)findViewById(R.id.create_event_view_repeat_pattern_ll);
		repeatPatternLayout.setOnClickListener(this);
		
		repeatPatternTextView = (TextView)findViewById(R.id.create_event_view_repeate_pattern_textview);
		
		repeatEndTypeLayout = (LinearLayout)findViewById(R.id.create_event_view_repeat_end_type_ll);
		repeatEndTypeLayout.setOnClickListener(this);
		repeatEndTypeTextView = (TextView)findViewById(R.id.create_event_view_repeate_end_type_textview);
		
		
		//update repeat text view
		updateRepeatText();
		
		eventVisibilityLayout = (LinearLayout)findViewById(R.id.set_event_permission_layout_event_visibility_ll);
		eventVisibilityLayout.setOnClickListener(this);
		eventVisibilityTextView = (TextView)findViewById(R.id.set_event_permission_layout_event_visibility_textview);
		//update event visibility text view
		updateVisibilityText();
		
		//attender visibility
		attenderVisibilityLayout = (RelativeLayout)findViewById(R.id.set_event_permission_layout_attender_visibility_rl);
		attenderVisibilityLayout.setOnClickListener(this);
		
		attenderVisibilityStatusTextView = (TextView)findViewById(R.id.set_event_permission_layout_attender_visibility_status_textview);
		
		attenderVisibilityCheckBox = (CheckBox)findViewById(R.id.set_event_permission_layout_attender_visibility_checkbox);
		//update attender visibility status
		updateAttenderVisibility();
		
		//relayable
		eventRelayableLayout = (RelativeLayout)findViewById(R.id.set_event_permission_layout_event_relayable_rl);
		// The relayable row starts hidden, so its toggle cannot be reached from this screen unless
		// the view is made visible.
		eventRelayableLayout.setVisibility(View.GONE);
		eventRelayableLayout.setOnClickListener(this);
		
		eventRelayableStatusTextView = (TextView)findViewById(R.id.set_event_permission_layout_event_relayable_status_textview);
		eventRelayableCheckBox = (CheckBox)findViewById(R.id.set_event_permission_layout_event_relayable_checkbox);
		//update relayable status
		updateRelayable();
		moreInfoLayout = (LinearLayout)findViewById(R.id.create_event_view_moreinfo_ll);
		// Extra options stay hidden until the "more info" text is tapped.
		moreInfoLayout.setVisibility(View.GONE);
	}
	
	
	/**
	 * Position 0 edits the start date and any other value edits the end date. The picker is seeded
	 * from a clone so the dialog cannot change the fields directly.
	 */
	private void showDatePicker(final int position){
		Calendar calendar = null;
		if(position == 0){
			calendar = (Calendar)startCalendar.clone();
		}else{
			calendar = (Calendar)endCalendar.clone();
		}
		DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
			
			@Override
			public void onDateSet(DatePickerDialog datePickerDialog, int year, int month,
					int day) {
				// Re-clones the current field when the date is set rather than reusing the outer
				// clone, because the other picker may have changed the field while this dialog was
				// open.
				Calendar calendar = null;
				if(position == 0){
					calendar = (Calendar)startCalendar.clone();
				}else{
					calendar = (Calendar)endCalendar.clone();
				}
				calendar.set(Calendar.YEAR, year);
				// The month is zero-based, as in Calendar, so it is passed straight through.
				calendar.set(Calendar.MONTH, month);
				calendar.set(Calendar.DAY_OF_MONTH, day);
				
				if(position == 0){
					//start date
					updateDateTime(position, calendar, endCalendar);
				}else{
					//end date
					updateDateTime(position, startCalendar, calendar);
				}
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		datePickerDialog.b(2);
		datePickerDialog.setYearRange(1970, 2036);
		datePickerDialog.show(getFragmentManager(), "");
	}
	
	/**
	 * Same structure as showDatePicker, but replaces the hour and minute and zeroes the seconds
	 * while keeping the date.
	 */
	private void showTimePicker(final int position){
		Calendar calendar = null;
		if(position == 0){
			calendar = (Calendar)startCalendar.clone();
		}else{
			calendar = (Calendar)endCalendar.clone();
		}
		TimePickerDialog tp = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
			
			@Override
			public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
				Calendar calendar = null;
				if(position == 0){
					calendar = (Calendar)startCalendar.clone();
				}else{
					calendar = (Calendar)endCalendar.clone();
				}
				calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
				calendar.set(Calendar.MINUTE, minute);
				calendar.set(Calendar.SECOND, 0);
				if(position == 0){
					//start time
					updateDateTime(position, calendar, endCalendar);
				}else{
					//end time
					updateDateTime(position, startCalendar, calendar);
				}
			}
		}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
		tp.show(getFragmentManager(), "");
	}
	
	/**
	 * Validates and applies one edited calendar. A start edit (position 0) that lands after the
	 * end pushes the end forward by the old duration, e.g. 10:00–11:00 with the start moved to
	 * 12:00 becomes 12:00–13:00. An end edit that would put it before the start is rejected with a
	 * toast and changes nothing. If the new start is still before the end, e.g. moved to 10:30,
	 * the end stays at 11:00 and duration becomes 30.
	 */
	private void updateDateTime(int position, Calendar start,Calendar end) {
        boolean invalidTime = DateUtil.isStartAfter(start, end);
        
        // Assigning the start first is harmless on the end path, because callers pass the
        // unchanged startCalendar there.
        startCalendar = (Calendar)start.clone();
        if (position == 0) {
        	//点击start
            // Start date/time changed, ensure end is on or after start
            if (invalidTime) {
            	//根据原来的时间差设置endcalendar
            		endCalendar = (Calendar)startCalendar.clone();
            		endCalendar.add(Calendar.MINUTE, duration);
            }
        } else {
            if (invalidTime) {
            	//toast and return
                ToastUtil.showToast(this, "结束时间不能早于开始时间",Toast.LENGTH_SHORT);
                return;
            }else{
            	endCalendar = (Calendar)end.clone();
            }
        }
        // Recomputed only after an accepted change, so the rejected branch keeps the previous span
        // for the next start shift.
        duration = DateUtil.getMinutesBetween(startCalendar, endCalendar);

        startDateTextView.setText(DateUtil.formatDisplayDate(startCalendar));
        beginTimeTextView.setText(DateUtil.formatDisplayTime(startCalendar));
        untilDateTextView.setText(DateUtil.formatDisplayDate(endCalendar));
        endTimeTextView.setText(DateUtil.formatDisplayTime(endCalendar));
    }
	
	/**
	 * With an empty pattern the repeat-end row is hidden; otherwise its label is built from the
	 * end type, and an end type other than 0 or 1 leaves the previous label unchanged.
	 */
	private void updateRepeatText(){
		repeatPatternTextView.setText(repeatPatternString);
		if(repeatPattern.equals("")){
			repeatEndTypeLayout.setVisibility(View.GONE);
		}else{
			repeatEndTypeLayout.setVisibility(View.VISIBLE);
			if(repeatEndType == 0){
				repeatEndTypeTextView.setText("持续 "+ repeatEndValue + " 次后");
			}else if(repeatEndType == 1){
				repeatEndTypeTextView.setText("直到 "+ repeatEndValue);
			}
		}
	}
	
	private void updateVisibilityText(){
		eventVisibilityTextView.setText(VisibilityUtils.getVisibilityText(eventVisibility));
	}
	
	/**
	 * The checkbox only mirrors the field; the toggle itself happens on the row click in onClick.
	 */
	private void updateAttenderVisibility(){
		attenderVisibilityStatusTextView.setText(VisibilityUtils.getAttenderVisibilityText(attenderVisibility));
		attenderVisibilityCheckBox.setChecked(attenderVisibility == VALUE_ON);
	}
	
	private void updateRelayable(){
		eventRelayableStatusTextView.setText(VisibilityUtils.getRelayableText(eventRelayable));
		eventRelayableCheckBox.setChecked(eventRelayable == VALUE_ON);
	}
	
	private void openReadEvent(String eventId){
		Intent intent = new Intent(this,ReadEventActivity.class);
		intent.putExtra("event_id", eventId);
		startActivity(intent);
	}
	
	/**
	 * Location, latitude and longitude are sent as empty or zero whenever the location text is
	 * empty, so stale coordinates are never sent without a place name.
	 */
	private void saveEvent(){
		ContentValues values = new ContentValues();
		
		values.put("begintime",DateUtil.formatTime(startCalendar));
		values.put("endtime", DateUtil.formatTime(endCalendar));
		values.put("startdate", DateUtil.formatDate(startCalendar));
		
		values.put("location",(TextUtils.isEmpty(location))? "" : location);
		values.put("latitude",(TextUtils.isEmpty(location))? 0 : latitude);
		values.put("longitude", (TextUtils.isEmpty(location)) ? 0 : longitude);
		values.put("event", eventTitle);
		values.put("user_id", userId);
		values.put("memo",(TextUtils.isEmpty(memo))? "" : memo);
		
		values.put("visibility", eventVisibility);
		values.put("attendervisibility", attenderVisibility);
        values.put("relayable", eventRelayable);
		
		// A single event also sends the end calendar's date as untildate; a repeating one instead
		// sends either a count or an end date plus the pattern, and goes to a different service
		// call.
		if(repeatPattern.equals("")){
			//single event
			values.put("untildate", DateUtil.formatDate(endCalendar));
			createSingleEvent(values);
		}else{
			//repeat event
			if(repeatEndType == 0){
				//count
				values.put("times", Integer.valueOf(repeatEndValue));
			}else{
				//until_date
				values.put("end_date", repeatEndValue);
			}
			values.put("repeatpatten", repeatPattern);
			createRepeatEvent(values);
		}
	}
	
	/**
	 * A progress dialog is shown before the call and dismissed in both callbacks. On success the
	 * result is cast to Events so its id can open the read screen before this activity finishes.
	 */
	private void createSingleEvent(ContentValues values){
		ProgressDialog.showProgressRes(this, R.string.in_saving);
		EventService.createEvent(this, values,new ResultCallback() {
			
			@Override
			public void onSuccess(Object result) {
				ProgressDialog.dismissProgress();
				ToastUtil.showToast(CreateEventActivity.this, getString(R.string.create_single_event_success), Toast.LENGTH_LONG);
				// Broadcasts the success so other screens listening for this action can react to
				// the new event.
				Intent intent = new Intent("com.melderio.eventship.ACTION_CREATE_EVENT_SUCCESS");
				sendBroadcast(intent);
				Events event = (Events)result;
				openReadEvent(String.valueOf(event.getEvent_id()));
				finish();
			}

			@Override
			public void onFailure(String result) {
				ProgressDialog.dismissProgress();
				ToastUtil.showToast(getApplicationContext(), result, Toast.LENGTH_SHORT);
			}
		});
	}
	
	/**
	 * On success the service's result is shown as the toast text, and both the broadcast and
	 * MainActivity receive the start time in milliseconds under "gototime".
	 */
	private void createRepeatEvent(ContentValues values){
		ProgressDialog.showProgressRes(this, R.string.in_saving);
		EventService.createRepeatEvent(this, values, new ResultCallback() {
			
			@Override
			public void onSuccess(Object result) {
				ProgressDialog.dismissProgress();
				ToastUtil.showToast(CreateEventActivity.this, result.toString(),Toast.LENGTH_LONG);
				Intent intent = new Intent("com.melderio.eventship.ACTION_CREATE_REPEAT_EVENT_SUCCESS");
				intent.putExtra("gototime", startCalendar.getTimeInMillis());
				CreateEventActivity.this.sendBroadcast(intent);
				Intent mainIntent = new Intent(CreateEventActivity.this,MainActivity.class);
				mainIntent.putExtra("gototime", startCalendar.getTimeInMillis());
				startActivity(mainIntent);
				CreateEventActivity.this.finish();
			}

			@Override
			public void onFailure(String result) {
				ProgressDialog.dismissProgress();
				ToastUtil.showToast(CreateEventActivity.this, result, Toast.LENGTH_SHORT);
			}
		});
	}
	
	/**
	 * Called at the top of every click, so any button press also closes the keyboard and drops
	 * focus from both text fields.
	 */
	private void hideKeyboard() {
		AppUtil.hideKeyboard(this);
        titleEditText.clearFocus();
        locationEditText.clearFocus();
    }
	
	/**
	 * Only the confirm button finishes the activity; cancel just closes the dialog and keeps the
	 * entered data.
	 */
	private void confirmQuit() {
		ConfirmDialog.showConfirm(this, R.string.prompt, R.string.is_sure_quit_without_save,
				R.string.cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}, R.string.sure,new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});
	}
	
	
	@Override
	public void onClick(View v) {
		hideKeyboard();
		switch(v.getId()){
		case R.id.create_event_view_back_imageview:
			confirmQuit();
			break;
		case R.id.create_event_view_save_imageview:
			// The title is read from the field only at save time; typing does not update
			// eventTitle.
			eventTitle = titleEditText.getText().toString();
			if(TextUtils.isEmpty(eventTitle)){
				ToastUtil.showToast(this, getString(R.string.event_title_cannot_empty), Toast.LENGTH_SHORT);
			}else if(TextUtils.isEmpty(userId)){
				ToastUtil.showToast(this, getString(R.string.no_login_status), Toast.LENGTH_LONG);
			}else{
				saveEvent();
			}
			break;
		case R.id.create_event_view_moreinfo_textview:
			// Fades the link out over 50 ms, then fades the hidden layout in over 250 ms.
			// fillAfter keeps the layout at its final opacity after the animation.
			Animation alphaOutAni = AnimationFactory.createAlphaOutAnimation(50L);
			moreInfoTextView.setAnimation(alphaOutAni);
			alphaOutAni.startNow();
			moreInfoTextView.setVisibility(View.GONE);
			moreInfoLayout.setVisibility(View.VISIBLE);
			Animation alphaInAni = AnimationFactory.createAlphaInAnimation(250L);
			alphaInAni.setFillAfter(true);
			ViewAnimationHelper.startAnimation(moreInfoLayout, alphaInAni);
			break;
		case R.id.set_event_time_layout_startdate_rl:
			showDatePicker(0);
			break;
		case R.id.set_event_time_layout_begintime_rl:
			showTimePicker(0);
			break;
		case R.id.set_event_time_layout_untildate_rl:
			showDatePicker(1);
			break;
		case R.id.set_event_time_layout_endtime_rl:
			showTimePicker(1);
			break;
		case R.id.set_event_layout_location_setgps_imageview:
			Intent intent = new Intent(CreateEventActivity.this, CreateEventLocationActivity.class);
			startActivityForResult(intent, REQUEST_LOCATION);
			break;
		case R.id.set_event_memo_layout_ll:
			Intent memoIntent = new Intent(CreateEventActivity.this, CreateEventMemoActivity.class);
			memoIntent.putExtra("memo", (TextUtils.isEmpty(memo))? "" : memo);
			startActivityForResult(memoIntent, REQUEST_MEMO);
			break;
		case R.id.create_event_view_repeat_pattern_ll:
			Intent repeatPatternIntent = new Intent(CreateEventActivity.this, CreateEventRepeatPatternActivity.class);
			// The current start calendar and pattern index are passed so the pattern screen can
			// open with the current selection.
			repeatPatternIntent.putExtra("start_date", startCalendar);
			repeatPatternIntent.putExtra("repeat_pattern_index", repeatPatternIndex);
			startActivityForResult(repeatPatternIntent, REQUEST_REPEAT_PATTERN);
			break;
		case R.id.create_event_view_repeat_end_type_ll:
			Intent endRepeatIntent = new Intent(CreateEventActivity.this, CreateEventEndRepeatTypeActivity.class);
			endRepeatIntent.putExtra("repeat_end_type", repeatEndType);
			endRepeatIntent.putExtra("repeat_end_value",repeatEndValue);
			// The end calendar is passed as the suggested date for the "until" end type.
			endRepeatIntent.putExtra("repeat_until_date", endCalendar);
			startActivityForResult(endRepeatIntent, REQUEST_REPEAT_END_TYPE);
			break;
			
		case R.id.set_event_permission_layout_event_visibility_ll:
			Intent eventVisibilityIntent = new Intent(CreateEventActivity.this, CreateEventVisibilityActivity.class);
			eventVisibilityIntent.putExtra("event_visibility", eventVisibility);
			startActivityForResult(eventVisibilityIntent,REQUEST_VISIBILITY);
			break;
		case R.id.set_event_permission_layout_attender_visibility_rl:
			// Any value other than VALUE_ON flips to VALUE_ON, so the field ends up in one of the
			// two states after a tap.
			attenderVisibility = (attenderVisibility == VALUE_ON)? VALUE_OFF : VALUE_ON;
			updateAttenderVisibility();
			break;
		case R.id.set_event_permission_layout_event_relayable_rl:
			eventRelayable = (eventRelayable == VALUE_ON)? VALUE_OFF : VALUE_ON;
			updateRelayable();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Cancelled results or results without data are ignored, leaving every field as it was.
		if(resultCode == RESULT_OK && data != null){
			switch(requestCode){
			case REQUEST_LOCATION:
				// Coordinates are stored before setText because setText fires the location
				// watcher; with non-zero coordinates already set, the watcher shows the green icon
				// instead of clearing them.
				location = data.getStringExtra("location");
				latitude = data.getIntExtra("latitude", 0);
				longitude = data.getIntExtra("longitude", 0);
				locationEditText.setText(location);
				LogUtils.logInfo(TAG, "location:" + location + " ,lati:"+ latitude + " ,long:" + longitude);
				break;
			case REQUEST_MEMO:
				memo = data.getStringExtra("memo");
				memoTextView.setText(memo);
				break;
			case REQUEST_REPEAT_PATTERN:
				repeatPattern = data.getStringExtra("repeat_pattern");
				// The pattern string and index are stored together so reopening the pattern screen
				// preselects the same entry and the label matches.
				repeatPatternIndex = data.getIntExtra("repeat_pattern_index",0);
				repeatPatternString = data.getStringExtra("repeat_pattern_string");
				updateRepeatText();
				break;
			case REQUEST_REPEAT_END_TYPE:
				// The previous end type is the fallback if the extra is absent; the value is
				// replaced unconditionally.
				repeatEndType = data.getIntExtra("repeat_end_type", repeatEndType);
				repeatEndValue = data.getStringExtra("repeat_end_value");
				updateRepeatText();
				break;
			case REQUEST_VISIBILITY:
				eventVisibility = data.getIntExtra("event_visibility", 0);
				updateVisibilityText();
				break;
			}
		}
	}
	
	/**
	 * Keeps location in step with typing. Clearing the text, or having no coordinates, resets both
	 * to zero and shows the red GPS icon. Otherwise coordinates picked earlier are kept and the
	 * icon turns green, even after the text is edited by hand.
	 */
	private TextWatcher locationWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			location = s.toString();
			if(TextUtils.isEmpty(location) || latitude == 0 || longitude == 0){
				setGpsImageView.setImageResource(R.drawable.selector_icon_gps_red);
				latitude = 0;
				longitude = 0;
			}else{
				setGpsImageView.setImageResource(R.drawable.selector_icon_gps_green);
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};

}
