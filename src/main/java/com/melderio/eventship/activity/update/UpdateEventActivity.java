/*
 * Lets the user edit or delete one stored event. The event is read from EventDao using the id in
 * the launching intent, copied into fields, and shown in editable views. Date and time pickers,
 * the location, memo and visibility screens, and the two toggle rows all write back into those
 * fields, while updateDateTime keeps the start and end ordered and the four date and time texts
 * current. Saving packs the fields into ContentValues for EventService.updateEvent, and deleting
 * sends a single or a repeat request depending on the event's series. loadEvent must run before
 * initViews, because the views are filled from the fields it sets.
 */
package com.melderio.eventship.activity.update;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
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
import com.melderio.eventship.activity.create.CreateEventLocationActivity;
import com.melderio.eventship.activity.create.CreateEventMemoActivity;
import com.melderio.eventship.activity.create.CreateEventVisibilityActivity;
import com.melderio.eventship.constants.AuthStore;
import com.melderio.eventship.javabean.Events;
import com.melderio.eventship.service.api.EventService;
import com.melderio.eventship.service.api.ResultCallback;
import com.melderio.eventship.service.database.EventDao;
import com.melderio.eventship.util.AppUtil;
import com.melderio.eventship.util.DateUtil;
import com.melderio.eventship.util.DateUtil2;
import com.melderio.eventship.util.LogUtils;
import com.melderio.eventship.util.ToastUtil;
import com.melderio.eventship.util.VisibilityUtils;
import com.melderio.eventship.view.ConfirmDialog;
import com.melderio.eventship.view.MenuDialog;
import com.melderio.eventship.view.ProgressDialog;

import java.util.Calendar;

/**
 * Every clickable row is handled by onClick, which switches on the view id. The request codes 0, 1
 * and 2 passed to startActivityForResult there are the same codes onActivityResult switches on.
 */
public class UpdateEventActivity extends MyBaseActivity implements View.OnClickListener {
    private static final int ITEM_DELETE_ALL = 2;
    private static final int ITEM_DELETE_FOLLOWING = 1;
    private static final int ITEM_DELETE_ONE = 0;
    private static final String logTag = UpdateEventActivity.class.getSimpleName();
    private ImageView backImage;
    private CheckBox attenderCheckBox;
    private RelativeLayout attenderVisibilityLayout;
    private TextView attenderStatusText;
    private TextView deleteText;
    private RelativeLayout endDateLayout;
    private RelativeLayout endTimeLayout;
    private TextView endDateText;
    private TextView endTimeText;
    private ImageView gpsImage;
    private EditText locationEdit;
    private LinearLayout memoLayout;
    private TextView memoText;
    /**
     * Flag behind the hidden relayable row. loadEvent always sets it to 1, onClick flips it
     * between 1 and 0, and saveEvent sends it unchanged.
     */
    private int relayable;
    private RelativeLayout relayableLayout;
    private CheckBox relayableCheckBox;
    private TextView relayableStatusText;
    private ImageView saveImage;
    private EditText titleEdit;
    private RelativeLayout startDateLayout;
    private RelativeLayout startTimeLayout;
    private TextView startDateText;
    private TextView startTimeText;
    private LinearLayout visibilityLayout;
    private TextView visibilityText;
    private static final int PICK_START = 0;
    private static final int PICK_END = 1;
    private Events event;
    private String eventId;
    private String eventTitle;
    private Calendar startCalendar;
    private Calendar endCalendar;
    /**
     * Length of the event in minutes from startCalendar to endCalendar, recomputed after every
     * accepted change so a moved start can drag the end along. For example, 10:00 to 11:30 stores
     * 90.
     */
    private int durationMinutes;
    private String location;
    /**
     * Coordinates are held as ints. A 0 in either one counts as no position in locationWatcher,
     * which then resets both to 0.
     */
    private int latitude;
    private int longitude;
    private String memo;
    private int visibility;
    private int attenderVisibility;
    private String userId;
    /**
     * Keeps location in step with the typed text and sets the GPS icon colour. It also fires on
     * setText, so initViews and onActivityResult rely on it after they fill the edit box.
     */
    private TextWatcher locationWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            UpdateEventActivity.this.location = s.toString();
            // Empty text, or either coordinate at 0, turns the icon red and clears both
            // coordinates, so a half-set position never survives. With text and both coordinates
            // non-zero the icon turns green. Editing the text after a position was picked keeps
            // the coordinates.
            if (TextUtils.isEmpty(UpdateEventActivity.this.location) || UpdateEventActivity.this.latitude == 0 || UpdateEventActivity.this.longitude == 0) {
                UpdateEventActivity.this.gpsImage.setImageResource(R.drawable.selector_icon_gps_red);
                UpdateEventActivity.this.latitude = 0;
                UpdateEventActivity.this.longitude = 0;
                return;
            }
            UpdateEventActivity.this.gpsImage.setImageResource(R.drawable.selector_icon_gps_green);
        }
    };
    /**
     * Handles the rows of the menu built from R.array.repeat_event_delete_operate. Row 0 goes to
     * deleteEvent, row 1 calls deleteRepeatEvent with 1, and row 2 calls it with 0. Any other
     * position does nothing.
     */
    private AdapterView.OnItemClickListener deleteOptionListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (position) {
                case 0:
                    UpdateEventActivity.this.deleteEvent();
                    return;
                case 1:
                    UpdateEventActivity.this.deleteRepeatEvent(1);
                    return;
                case 2:
                    UpdateEventActivity.this.deleteRepeatEvent(0);
                    return;
                default:
                    return;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_event_view);
        // Order matters here: initViews reads the title, location, calendars and visibility fields
        // that loadEvent sets.
        loadEvent();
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
     * Looks up the event in EventDao by the "event_id" extra and copies each column into the
     * fields the rest of the activity edits. The extra must parse as a long, otherwise
     * Long.valueOf throws.
     */
    private void loadEvent() {
        this.userId = AuthStore.getUserId(this);
        this.eventId = getIntent().getStringExtra("event_id");
        this.event = EventDao.getInstance(this).find(Long.valueOf(this.eventId).longValue());
        this.eventTitle = this.event.getEvent();
        this.location = this.event.getLocation();
        this.latitude = this.event.getLatitude();
        this.longitude = this.event.getLongitude();
        this.startCalendar = Calendar.getInstance();
        // The start is parsed from separate date and time values. The end joins untildate and
        // endtime with a space into one string and uses the single-argument parseDateTime.
        this.startCalendar.setTime(DateUtil2.parseDateTime(this.event.getStartdate(), this.event.getBegintime()));
        this.endCalendar = Calendar.getInstance();
        this.endCalendar.setTime(DateUtil2.parseDateTime(this.event.getUntildate() + " " + this.event.getEndtime()));
        // Computed here so the very first start change already knows how far to push the end. For
        // example, a start of 09:00 and an end of 10:30 give 90.
        this.durationMinutes = DateUtil.getMinutesBetween(this.startCalendar, this.endCalendar);
        this.memo = this.event.getMemo();
        this.visibility = this.event.getVisibility();
        this.attenderVisibility = this.event.getAttendervisibility();
        // relayable is not read from the stored event; it always starts at 1.
        this.relayable = 1;
    }

    private void initViews() {
        this.backImage = (ImageView) findViewById(R.id.update_event_view_back_imageview);
        this.backImage.setOnClickListener(this);
        this.saveImage = (ImageView) findViewById(R.id.update_event_view_save_imageview);
        this.saveImage.setOnClickListener(this);
        this.titleEdit = (EditText) findViewById(R.id.set_event_base_layout_event_title_edittext);
        this.titleEdit.requestFocus();
        this.titleEdit.setText(this.eventTitle);
        this.gpsImage = (ImageView) findViewById(R.id.set_event_layout_location_setgps_imageview);
        this.gpsImage.setOnClickListener(this);
        this.locationEdit = (EditText) findViewById(R.id.set_event_layout_location_edittext);
        // The watcher is attached before setText so that filling the box runs it once, which sets
        // the GPS icon to green or red from the loaded coordinates.
        this.locationEdit.addTextChangedListener(this.locationWatcher);
        this.locationEdit.setText(this.location);
        this.startDateLayout = (RelativeLayout) findViewById(R.id.set_event_time_layout_startdate_rl);
        this.startDateLayout.setOnClickListener(this);
        this.startDateText = (TextView) findViewById(R.id.set_event_time_layout_startdate_textview);
        this.startTimeLayout = (RelativeLayout) findViewById(R.id.set_event_time_layout_begintime_rl);
        this.startTimeLayout.setOnClickListener(this);
        this.startTimeText = (TextView) findViewById(R.id.set_event_time_layout_begintime_textivew);
        this.endDateLayout = (RelativeLayout) findViewById(R.id.set_event_time_layout_untildate_rl);
        this.endDateLayout.setOnClickListener(this);
        this.endDateText = (TextView) findViewById(R.id.set_event_time_layout_untildate_textview);
        this.endTimeLayout = (RelativeLayout) findViewById(R.id.set_event_time_layout_endtime_rl);
        this.endTimeLayout.setOnClickListener(this);
        this.endTimeText = (TextView) findViewById(R.id.set_event_time_layout_endtime_textivew);
        // Calling with pickType 0 and the loaded calendars fills all four date and time texts. The
        // end is moved only if DateUtil.isStartAfter reports a conflict between the loaded start
        // and end.
        updateDateTime(0, this.startCalendar, this.endCalendar);
        this.memoLayout = (LinearLayout) findViewById(R.id.set_event_memo_layout_ll);
        this.memoLayout.setOnClickListener(this);
        this.memoText = (TextView) findViewById(R.id.set_event_memo_layout_memo_textview);
        this.memoText.setText(this.memo);
        this.visibilityLayout = (LinearLayout) findViewById(R.id.set_event_permission_layout_event_visibility_ll);
        this.visibilityLayout.setOnClickListener(this);
        this.visibilityText = (TextView) findViewById(R.id.set_event_permission_layout_event_visibility_textview);
        refreshVisibilityText();
        this.attenderVisibilityLayout = (RelativeLayout) findViewById(R.id.set_event_permission_layout_attender_visibility_rl);
        this.attenderVisibilityLayout.setOnClickListener(this);
        this.attenderStatusText = (TextView) findViewById(R.id.set_event_permission_layout_attender_visibility_status_textview);
        this.attenderCheckBox = (CheckBox) findViewById(R.id.set_event_permission_layout_attender_visibility_checkbox);
        refreshAttenderVisibility();
        this.relayableLayout = (RelativeLayout) findViewById(R.id.set_event_permission_layout_event_relayable_rl);
        // The row is hidden, yet its views are still bound and refreshed, so relayable keeps a
        // matching status text and checkbox.
        this.relayableLayout.setVisibility(View.GONE);
        this.relayableLayout.setOnClickListener(this);
        this.relayableStatusText = (TextView) findViewById(R.id.set_event_permission_layout_event_relayable_status_textview);
        this.relayableCheckBox = (CheckBox) findViewById(R.id.set_event_permission_layout_event_relayable_checkbox);
        refreshRelayable();
        this.deleteText = (TextView) findViewById(R.id.update_event_view_delete_textview);
        this.deleteText.setOnClickListener(this);
    }

    /**
     * Opens a date dialog seeded with the year, month and day of the start calendar when pickType
     * is 0, or of the end calendar for any other value.
     */
    private void showDatePicker(int pickType) {
        Calendar tempCalendar;
        if (pickType == 0) {
            tempCalendar = (Calendar) this.startCalendar.clone();
        } else {
            tempCalendar = (Calendar) this.endCalendar.clone();
        }
        DatePickerDialog datePickerDialog = DatePickerDialog.a(new DatePickerDialog.b() {
            @Override
            public void a(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
                Calendar tempCalendar2;
                // The stored calendar is cloned again when the callback runs, so the latest value
                // is used, and only the year, month and day of that copy change. The stored
                // calendar stays untouched until updateDateTime accepts the copy.
                if (pickType == 0) {
                    tempCalendar2 = (Calendar) UpdateEventActivity.this.startCalendar.clone();
                } else {
                    tempCalendar2 = (Calendar) UpdateEventActivity.this.endCalendar.clone();
                }
                tempCalendar2.set(1, year);
                tempCalendar2.set(2, monthOfYear);
                tempCalendar2.set(5, dayOfMonth);
                // Only the picked side receives the new date. The other side is passed exactly as
                // currently stored.
                if (pickType == 0) {
                    UpdateEventActivity.this.updateDateTime(pickType, tempCalendar2, UpdateEventActivity.this.endCalendar);
                } else {
                    UpdateEventActivity.this.updateDateTime(pickType, UpdateEventActivity.this.startCalendar, tempCalendar2);
                }
            }
        }, tempCalendar.get(1), tempCalendar.get(2), tempCalendar.get(5));
        datePickerDialog.b(2);
        datePickerDialog.a(1970, 2036);
        datePickerDialog.show(getFragmentManager(), "");
    }

    /**
     * Opens a time dialog seeded with the hour and minute of the start or end calendar, chosen by
     * pickType the same way as in showDatePicker.
     */
    private void showTimePicker(int pickType) {
        Calendar tempCalendar;
        if (pickType == 0) {
            tempCalendar = (Calendar) this.startCalendar.clone();
        } else {
            tempCalendar = (Calendar) this.endCalendar.clone();
        }
        TimePickerDialog.a(new TimePickerDialog.c() {
            @Override
            public void a(RadialPickerLayout view, int hourOfDay, int minute) {
                Calendar tempCalendar2;
                if (pickType == 0) {
                    tempCalendar2 = (Calendar) UpdateEventActivity.this.startCalendar.clone();
                } else {
                    tempCalendar2 = (Calendar) UpdateEventActivity.this.endCalendar.clone();
                }
                // Hour and minute come from the dialog and seconds are cleared, so the picked time
                // is exact to the minute before it reaches updateDateTime.
                tempCalendar2.set(11, hourOfDay);
                tempCalendar2.set(12, minute);
                tempCalendar2.set(13, 0);
                if (pickType == 0) {
                    UpdateEventActivity.this.updateDateTime(pickType, tempCalendar2, UpdateEventActivity.this.endCalendar);
                } else {
                    UpdateEventActivity.this.updateDateTime(pickType, UpdateEventActivity.this.startCalendar, tempCalendar2);
                }
            }
        }, tempCalendar.get(11), tempCalendar.get(12), true).show(getFragmentManager(), "");
    }

    /**
     * The single place where the start and end change. It takes candidate calendars, accepts or
     * rejects them, recomputes durationMinutes and rewrites the four texts. The start is taken
     * from the start argument in every case.
     */
    private void updateDateTime(int pickType, Calendar start, Calendar end) {
        boolean conflict = DateUtil.isStartAfter(start, end);
        this.startCalendar = (Calendar) start.clone();
        // When the start moves and DateUtil.isStartAfter reports a conflict, the end is rebuilt as
        // the new start plus durationMinutes. For example, 10:00 to 11:30 (90 minutes) with the
        // start moved to 12:00 becomes 12:00 to 13:30. Without a conflict the stored end is kept.
        if (pickType == 0) {
            if (conflict) {
                this.endCalendar = (Calendar) this.startCalendar.clone();
                this.endCalendar.add(12, this.durationMinutes);
            }
        } else if (conflict) {
            ToastUtil.showToast(this, "结束时间不能早于开始时间", Toast.LENGTH_SHORT);
            return;
        } else {
            this.endCalendar = (Calendar) end.clone();
        }
        // Recomputed after each accepted change, so a later start move carries the newest length.
        this.durationMinutes = DateUtil.getMinutesBetween(this.startCalendar, this.endCalendar);
        this.startDateText.setText(DateUtil.formatDisplayDate(this.startCalendar));
        this.startTimeText.setText(DateUtil.formatDisplayTime(this.startCalendar));
        this.endDateText.setText(DateUtil.formatDisplayDate(this.endCalendar));
        this.endTimeText.setText(DateUtil.formatDisplayTime(this.endCalendar));
    }

    private void refreshVisibilityText() {
        this.visibilityText.setText(VisibilityUtils.getVisibilityText(this.visibility));
    }

    private void refreshAttenderVisibility() {
        this.attenderStatusText.setText(VisibilityUtils.getAttenderVisibilityText(this.attenderVisibility));
        // Only the value 1 checks the box; any other value leaves it unchecked.
        this.attenderCheckBox.setChecked(this.attenderVisibility == 1);
    }

    private void refreshRelayable() {
        this.relayableStatusText.setText(VisibilityUtils.getRelayableText(this.relayable));
        this.relayableCheckBox.setChecked(this.relayable == 1);
    }

    /**
     * Builds the update request from the fields rather than the views. The one exception is
     * eventTitle, which onClick copies from titleEdit just before calling here.
     */
    private void saveEvent() {
        ProgressDialog.showProgressRes(this, R.string.updating_event, false, true);
        ContentValues values = new ContentValues();
        values.put("event_id", this.eventId);
        values.put("begintime", DateUtil.formatTime(this.startCalendar));
        values.put("endtime", DateUtil.formatTime(this.endCalendar));
        values.put("startdate", DateUtil.formatDate(this.startCalendar));
        values.put("untildate", DateUtil.formatDate(this.endCalendar));
        // With an empty location, the location is sent as "" and both coordinates as 0, whatever
        // the fields hold. An empty memo is sent as "" in the same way.
        values.put("location", TextUtils.isEmpty(this.location) ? "" : this.location);
        values.put("latitude", Integer.valueOf(TextUtils.isEmpty(this.location) ? 0 : this.latitude));
        values.put("longitude", Integer.valueOf(TextUtils.isEmpty(this.location) ? 0 : this.longitude));
        values.put("event", this.eventTitle);
        values.put("user_id", this.userId);
        values.put("memo", TextUtils.isEmpty(this.memo) ? "" : this.memo);
        values.put("visibility", Integer.valueOf(this.visibility));
        values.put("attendervisibility", Integer.valueOf(this.attenderVisibility));
        values.put("relayable", Integer.valueOf(this.relayable));
        // Both callbacks dismiss the progress dialog opened above. Only success sets RESULT_OK and
        // closes the screen, so after a failure the edits stay on screen for another try.
        EventService.updateEvent(this, values, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                ProgressDialog.dismissProgress();
                ToastUtil.showToast(UpdateEventActivity.this, result.toString(), Toast.LENGTH_SHORT);
                UpdateEventActivity.this.setResult(RESULT_OK);
                UpdateEventActivity.this.finish();
            }

            @Override
            public void onFailure(String errMsg) {
                ProgressDialog.dismissProgress();
                ToastUtil.showToast(UpdateEventActivity.this, errMsg, Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Sends the user id and event id for a single delete. On success it goes to MainActivity
     * instead of returning a result to the caller.
     */
    private void deleteEvent() {
        ProgressDialog.showProgressRes(this, R.string.in_deleting_event, false, false);
        ContentValues values = new ContentValues();
        values.put("user_id", this.userId);
        values.put("event_id", this.eventId);
        EventService.deleteEvent(this, values, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                ProgressDialog.dismissProgress();
                ToastUtil.showToast(UpdateEventActivity.this, result.toString(), Toast.LENGTH_SHORT);
                UpdateEventActivity.this.returnToMain();
            }

            @Override
            public void onFailure(String errMsg) {
                ProgressDialog.dismissProgress();
                ToastUtil.showToast(UpdateEventActivity.this, errMsg, Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * deleteWay is passed through as "delete_way". deleteOptionListener sends 1 for its second row
     * and 0 for its third.
     */
    private void deleteRepeatEvent(int deleteWay) {
        ProgressDialog.showProgressRes(this, R.string.in_deleting_event, false, false);
        ContentValues values = new ContentValues();
        values.put("user_id", this.userId);
        values.put("event_id", this.eventId);
        values.put("delete_way", Integer.valueOf(deleteWay));
        EventService.deleteRepeatEvent(this, values, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                ProgressDialog.dismissProgress();
                ToastUtil.showToast(UpdateEventActivity.this, result.toString(), Toast.LENGTH_SHORT);
                // The broadcast is sent before returnToMain, so receivers learn of the change
                // before this screen finishes.
                Intent broadcastIntent = new Intent("com.melderio.eventship.ACTION_CREATE_REPEAT_EVENT_SUCCESS");
                UpdateEventActivity.this.sendBroadcast(broadcastIntent);
                UpdateEventActivity.this.returnToMain();
            }

            @Override
            public void onFailure(String errMsg) {
                ProgressDialog.dismissProgress();
                ToastUtil.showToast(UpdateEventActivity.this, errMsg, Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Cancel only closes the dialog; confirm calls deleteEvent and then dismisses.
     */
    private void showDeleteConfirm(String title, String message) {
        ConfirmDialog.showConfirm(this, title, message, R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, R.string.sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UpdateEventActivity.this.deleteEvent();
                dialog.dismiss();
            }
        });
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP reuses an existing MainActivity in the task by removing the
     * activities above it. This activity then also finishes itself.
     */
    private void returnToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(intent);
        finish();
    }

    /**
     * Runs at the start of every click, so no soft keyboard or focused edit box stays over the
     * dialogs and screens that follow.
     */
    private void hideKeyboard() {
        AppUtil.hideKeyboard(this);
        this.titleEdit.clearFocus();
        this.locationEdit.clearFocus();
    }

    @Override
    public void onClick(View v) {
        // newValue starts at 0 and only the two toggle cases raise it to 1. The toggles therefore
        // flip: 1 becomes 0, and 0 or any other value becomes 1.
        int newValue = 0;
        hideKeyboard();
        switch (v.getId()) {
            case R.id.update_event_view_back_imageview:
                finish();
                return;
            case R.id.update_event_view_delete_textview:
                // An event whose series is the empty string gets a plain confirm dialog. Any other
                // series value offers the repeat-delete menu handled by deleteOptionListener.
                if (this.event.getSeries().equals("")) {
                    showDeleteConfirm(getString(R.string.prompt), getString(R.string.is_sure_delete));
                    return;
                } else {
                    MenuDialog.showMenu(this, R.string.choose_operation, getResources().getStringArray(R.array.repeat_event_delete_operate), this.deleteOptionListener);
                    return;
                }
            case R.id.update_event_view_save_imageview:
                // The title is read from the edit box only here, so typed changes reach saveEvent.
                // An empty title or a missing user id stops the save with a toast.
                this.eventTitle = this.titleEdit.getText().toString();
                if (TextUtils.isEmpty(this.eventTitle)) {
                    ToastUtil.showToast(this, getString(R.string.event_title_cannot_empty), Toast.LENGTH_SHORT);
                    return;
                } else if (TextUtils.isEmpty(this.userId)) {
                    ToastUtil.showToast(this, getString(R.string.no_login_status), Toast.LENGTH_LONG);
                    return;
                } else {
                    saveEvent();
                    return;
                }
            case R.id.set_event_layout_location_setgps_imageview:
                // The returned location, latitude and longitude arrive in onActivityResult under
                // request code 0.
                startActivityForResult(new Intent(this, CreateEventLocationActivity.class), 0);
                return;
            case R.id.set_event_time_layout_startdate_rl:
                showDatePicker(0);
                return;
            case R.id.set_event_time_layout_begintime_rl:
                showTimePicker(0);
                return;
            case R.id.set_event_time_layout_untildate_rl:
                showDatePicker(1);
                return;
            case R.id.set_event_time_layout_endtime_rl:
                showTimePicker(1);
                return;
            case R.id.set_event_memo_layout_ll:
                Intent intent = new Intent(this, CreateEventMemoActivity.class);
                intent.putExtra("memo", TextUtils.isEmpty(this.memo) ? "" : this.memo);
                // The current memo is passed in, or "" when empty, and the edited one comes back
                // under request code 1.
                startActivityForResult(intent, 1);
                return;
            case R.id.set_event_permission_layout_event_visibility_ll:
                Intent intent2 = new Intent(this, CreateEventVisibilityActivity.class);
                intent2.putExtra("event_visibility", this.visibility);
                // The current visibility is passed in, and the chosen value comes back under
                // request code 2.
                startActivityForResult(intent2, 2);
                return;
            case R.id.set_event_permission_layout_attender_visibility_rl:
                if (this.attenderVisibility != 1) {
                    newValue = 1;
                }
                this.attenderVisibility = newValue;
                refreshAttenderVisibility();
                return;
            case R.id.set_event_permission_layout_event_relayable_rl:
                if (this.relayable != 1) {
                    newValue = 1;
                }
                this.relayable = newValue;
                refreshRelayable();
                return;
            default:
                return;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that were cancelled or carry no data are ignored, so the fields keep their
        // values.
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
                case 0:
                    this.location = data.getStringExtra("location");
                    // Both coordinates are assigned before setText, because setText fires
                    // locationWatcher, which reads them. In the reverse order the watcher would
                    // judge the old coordinates and could clear them and leave the icon red.
                    this.latitude = data.getIntExtra("latitude", 0);
                    this.longitude = data.getIntExtra("longitude", 0);
                    this.locationEdit.setText(this.location);
                    LogUtils.logInfo(logTag, "location:" + this.location + " ,lati:" + this.latitude + " ,long:" + this.longitude);
                    return;
                case 1:
                    this.memo = data.getStringExtra("memo");
                    this.memoText.setText(this.memo);
                    return;
                case 2:
                    // A missing extra falls back to visibility 0 before the label is refreshed.
                    this.visibility = data.getIntExtra("event_visibility", 0);
                    refreshVisibilityText();
                    return;
                default:
                    return;
            }
        }
    }
}
