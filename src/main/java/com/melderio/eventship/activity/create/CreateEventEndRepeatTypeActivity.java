/*
 * Lets the user choose how a repeating event stops, either after a number of occurrences or on a
 * date, and hands that choice back to the calling activity. onCreate reads the incoming type and
 * value into fields, binds the views and paints the two rows. Tapping a row switches endType and
 * opens either a three-wheel count dialog or a date picker. Both pickers write endType and
 * endValue, then call finishWithResult, which returns them under the same extra keys the activity
 * was started with. The digit wheels are shared fields that exist only after the count dialog has
 * been built.
 */
package com.melderio.eventship.activity.create;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.datetimepicker.date.DatePickerDialog;
import com.melderio.eventship.R;
import com.melderio.eventship.activity.MyBaseActivity;
import com.melderio.eventship.util.DateUtil;
import com.melderio.eventship.util.DateUtil2;
import com.melderio.eventship.datetimepicker.WheelView;
import com.melderio.eventship.datetimepicker.WheelAdapter;
import com.melderio.eventship.view.ConfirmDialog;

import java.util.Calendar;
import java.util.Date;

public class CreateEventEndRepeatTypeActivity extends MyBaseActivity implements View.OnClickListener {

    private ImageView backImageView;
    private ImageView saveImageView;
    private RelativeLayout untilByTimesLayout;
    private TextView untilByTimesTextView;
    private RadioButton untilByTimesRadioButton;
    private RelativeLayout untilByDateLayout;
    private TextView untilByDateTextView;
    private RadioButton untilByDateRadioButton;

    /**
     * 0 means the event ends after a count, and any other value means it ends on a date; this
     * decides which row is highlighted and how endValue is read and written.
     */
    private int endType;
    /**
     * Value returned to the caller: the count as a decimal string when endType is 0, otherwise the
     * formatted end date.
     */
    private String endValue;
    /**
     * Count shown in the first row, kept in step with the wheels while the count dialog is open;
     * it starts at 1 when the activity opens in date mode.
     */
    private int repeatTimes;
    /**
     * Date text shown in the second row; showDatePicker parses it back with DateUtil2 to seed the
     * picker, so it must stay in a format that parser accepts.
     */
    private String repeatUntilText;

    private WheelView hundredsWheel, tensWheel, unitsWheel; //百位，十位，个位对应的选择器

    /**
     * Caps on the three digit wheels. The highest count they allow is 365, because adjustWheels
     * applies the MAX_TENS cap only when hundreds is 3, and the MAX_UNITS cap only when the count
     * is 36x.
     */
    private static final int MAX_HUNDREDS = 3;
    private static final int MAX_TENS = 6;
    private static final int MAX_UNITS = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_event_end_repeat_type_view);

        loadArguments();
        initViews();
        refreshViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void loadArguments() {
        Intent intent = getIntent();
        endType = intent.getIntExtra("repeat_end_type", 0);
        endValue = intent.getStringExtra("repeat_end_value");

        // In count mode endValue must be a numeric string. The caller also passes a Calendar under
        // repeat_until_date so the date row has text to show before the user switches to it.
        if (endType == 0) { // repeat count
            repeatTimes = Integer.valueOf(endValue);
            Calendar calendar = (Calendar) intent.getSerializableExtra("repeat_until_date");
            repeatUntilText = DateUtil.formatDate(calendar);
        } else { // repeat until date
            repeatTimes = 1;
            repeatUntilText = endValue; // date string
        }
    }

    private void initViews() {
        backImageView = (ImageView) findViewById(R.id.create_event_end_repeat_type_view_back_imageview);
        backImageView.setOnClickListener(this);
        saveImageView = (ImageView) findViewById(R.id.create_event_end_repeat_type_view_save_imageview);
        saveImageView.setOnClickListener(this);

        untilByTimesLayout = (RelativeLayout) findViewById(R.id.create_event_end_repeat_type_view_until_by_times_rl);
        untilByTimesLayout.setOnClickListener(this);
        untilByTimesTextView = (TextView) findViewById(R.id.create_event_end_repeat_type_view_until_by_times_textview);
        untilByTimesRadioButton = (RadioButton) findViewById(R.id.create_event_end_repeat_type_view_until_by_times_radiobutton);

        untilByDateLayout = (RelativeLayout) findViewById(R.id.create_event_end_repeat_type_view_until_by_date_rl);
        untilByDateLayout.setOnClickListener(this);
        untilByDateTextView = (TextView) findViewById(R.id.create_event_end_repeat_type_view_until_by_date_textview);
        untilByDateRadioButton = (RadioButton) findViewById(R.id.create_event_end_repeat_type_view_until_by_date_radiobutton);
    }

    /**
     * Runs once after the views are bound and again on each row tap, so the highlight colour and
     * the checked radio button follow endType; both rows always show their text, whichever one is
     * active.
     */
    private void refreshViews() {
        untilByTimesTextView.setText(repeatTimes + " 次后" );
        untilByDateTextView.setText(repeatUntilText);

        if (endType == 0) {
            untilByTimesTextView.setTextColor(getResources().getColor(R.color.blue));
            untilByTimesRadioButton.setChecked(true);

            untilByDateTextView.setTextColor(getResources().getColor(R.color.light));
            untilByDateRadioButton.setChecked(false);
        } else {
            untilByTimesTextView.setTextColor(getResources().getColor(R.color.light));
            untilByTimesRadioButton.setChecked(false);

            untilByDateTextView.setTextColor(getResources().getColor(R.color.blue));
            untilByDateRadioButton.setChecked(true);
        }
    }

    /**
     * Runs from every wheel's change listener. It reads the three digits as one number and turns a
     * 000 selection into 1 so the count never ends at zero. adjustWheels then clamps the number,
     * and the clamped result is stored in repeatTimes.
     */
    private void syncTimesFromWheels() {
        int times = hundredsWheel.getCurrentItem() * 100
                + tensWheel.getCurrentItem() * 10
                + unitsWheel.getCurrentItem();
        if (times == 0) {
            unitsWheel.selectItem(1, true);
            times = 1;
        }

        repeatTimes = adjustWheels(times);
    }

    /**
     * Splits times into digits, rebuilds each wheel's adapter for its allowed range and selects
     * the digits, clamping where the caps apply. Example: 372 gives hundreds 3, so tens 7 is
     * clamped to 6; with 3 and 6 the units cap applies, units 2 stays 2, and 362 is returned.
     * Below 300 the tens and units wheels get bounds 0 and 9 again, so moving hundreds down widens
     * them.
     */
    private int adjustWheels(int times) {

        int hundreds, tens, units;

        hundreds = times / 100;
        tens = (times % 100) / 10;
        units = times % 10;

        hundredsWheel.setAdapter(new WheelAdapter(0, MAX_HUNDREDS));
        hundredsWheel.selectItem(hundreds, true);
        if (hundreds == MAX_HUNDREDS) {
            tensWheel.setAdapter(new WheelAdapter(0, MAX_TENS));
            tens = Math.min(tens, MAX_TENS);
        } else {
            tensWheel.setAdapter(new WheelAdapter(0, 9));
        }
        tensWheel.selectItem(tens, true);

        if (hundreds == MAX_HUNDREDS && tens == MAX_TENS) {
            unitsWheel.setAdapter(new WheelAdapter(0, MAX_UNITS));
            units = Math.min(units, MAX_UNITS);
        } else {
            unitsWheel.setAdapter(new WheelAdapter(0, 9));
        }
        unitsWheel.selectItem(units, true);

        return 100 * hundreds + 10 * tens + units;
    }

    /**
     * Builds the count dialog around three digit wheels and assigns them to the shared fields that
     * syncTimesFromWheels and adjustWheels use. The activity finishes only when Done is pressed;
     * cancelling leaves it open, with endType already set by the row tap.
     */
    private void showRepeatTimesDialog(int times) {
        View contentView = View.inflate(this, R.layout.dialog_content_with_number_picker_view, null);
        hundredsWheel = (WheelView) contentView.findViewById(R.id.dialog_content_with_number_picker_view_hundres_wheelview);
        tensWheel = (WheelView) contentView.findViewById(R.id.dialog_content_with_number_picker_view_decade_wheelview);
        unitsWheel = (WheelView) contentView.findViewById(R.id.dialog_content_with_number_picker_view_units_wheelview);
        hundredsWheel.setCyclic(false);
        tensWheel.setCyclic(false);
        hundredsWheel.setCyclic(false);

        // The first layout and selection happen before the change listeners are attached, so this
        // setup does not run syncTimesFromWheels.
        adjustWheels(times);

        hundredsWheel.setChangingListener(new WheelView.OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                syncTimesFromWheels();
            }
        });
        tensWheel.setChangingListener(new WheelView.OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                syncTimesFromWheels();
            }
        });
        unitsWheel.setChangingListener(new WheelView.OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                syncTimesFromWheels();
            }
        });

        // Positions each wheel on the plain digit of times; for example, 25 gives 0, 2 and 5.
        int hundreds, tens, units;
        hundreds = times / 100;
        tens = (times % 100) / 10;
        units = times % 10;
        hundredsWheel.setCurrentItem(hundreds);
        tensWheel.setCurrentItem(tens);
        unitsWheel.setCurrentItem(units);

        final int i = R.string.set_repeat_count;
        android.content.DialogInterface.OnClickListener onClickListener;
        ConfirmDialog.ConfirmDialogBuilder dialogBuilder = new ConfirmDialog.ConfirmDialogBuilder(this);
        dialogBuilder.setTitle(i);
        dialogBuilder.setCustomView(contentView, Gravity.CENTER);
        int stringId;
        // Done commits the count that syncTimesFromWheels has been keeping in repeatTimes,
        // switches to count mode and returns to the caller.
        onClickListener =  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                endType = 0;
                endValue = String.valueOf(repeatTimes);
                finishWithResult();
            }
        };
        stringId = R.string.done;
        dialogBuilder.setPositiveButton(stringId, onClickListener);
        ConfirmDialog alert = dialogBuilder.create();
        // Tapping outside the dialog or pressing back closes it without a result, so the user
        // stays on this screen.
        alert.setCanceledOnTouchOutside(true);
        alert.setCancelable(true);

        alert.show();

    }

    /**
     * Seeds the picker from the current date text. When a day is chosen, it switches to date mode,
     * stores the day as formatted by DateUtil and returns to the caller at once.
     */
    private void showDatePicker() {
        Calendar calendar = Calendar.getInstance();
        Date date = DateUtil2.parseDate(repeatUntilText);
        calendar.setTime(date);
        // The year, month and day seeds come from one Calendar, so the month is zero-based as
        // Calendar.MONTH gives it, matching what the callback hands to Calendar.set.
        DatePickerDialog dp = DatePickerDialog.a(
                new DatePickerDialog.b() {

                    @Override
                    public void a(DatePickerDialog dialog, int year,
                                          int month, int day) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(year, month, day);   // set (year, monthOfYear, dayOfMonth)
                        endType = 1;
                        endValue = DateUtil.formatDate(calendar);
                        finishWithResult();
                    }

                }, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        dp.b(2);
        dp.a(1970, 2036);
        dp.show(getFragmentManager(), "");
    }

    /**
     * Returns endType and endValue under the same extra keys loadArguments reads, so the caller
     * can pass the result straight back in next time; the until-date Calendar is not returned.
     */
    private void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("repeat_end_type", endType);
        intent.putExtra("repeat_end_value", endValue);
        setResult(RESULT_OK, intent);

        finish();
    }

    /**
     * Back closes without setting a result, so the caller gets RESULT_CANCELED, while save returns
     * whatever endType and endValue currently hold. A row tap first switches the mode and
     * repaints, then opens that mode's picker.
     */
    @Override
    public void onClick(View v) {
    	switch (v.getId()) {
    	case R.id.create_event_end_repeat_type_view_back_imageview:
    		finish();
    		break;
    	case R.id.create_event_end_repeat_type_view_save_imageview:
    		finishWithResult();
    		break;
    	case R.id.create_event_end_repeat_type_view_until_by_times_rl:
    		endType = 0;
    		endValue = String.valueOf(repeatTimes);
    		refreshViews();
    		showRepeatTimesDialog(repeatTimes);
    		break;
    	case R.id.create_event_end_repeat_type_view_until_by_date_rl:
    		endType = 1;
    		endValue = repeatUntilText;
    		refreshViews();
    		showDatePicker();
    		break;
    	}
    }

}
