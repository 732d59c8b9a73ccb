// Stand-in for the datetimepicker library's time dialog (com.android.datetimepicker.time), under
// the plain and the short names the code calls: a DialogFragment holding a RadialPickerLayout
// (Android's TimePicker) that hands the chosen hour and minute to the listener.
package com.android.datetimepicker.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class TimePickerDialog extends DialogFragment {

    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
    }

    /** Short name of OnTimeSetListener. */
    public interface c {
        void a(RadialPickerLayout view, int hourOfDay, int minute);
    }

    private c listener;
    private int hourOfDay;
    private int minute;
    private boolean is24HourMode;

    public static TimePickerDialog newInstance(final OnTimeSetListener listener, int hourOfDay, int minute,
            boolean is24HourMode) {
        return a(new c() {
            @Override
            public void a(RadialPickerLayout view, int hourOfDay, int minute) {
                listener.onTimeSet(view, hourOfDay, minute);
            }
        }, hourOfDay, minute, is24HourMode);
    }

    /** Short name of newInstance. */
    public static TimePickerDialog a(c listener, int hourOfDay, int minute, boolean is24HourMode) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.listener = listener;
        dialog.hourOfDay = hourOfDay;
        dialog.minute = minute;
        dialog.is24HourMode = is24HourMode;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final RadialPickerLayout picker = new RadialPickerLayout(getActivity());
        picker.setIs24HourView(is24HourMode);
        picker.setHour(hourOfDay);
        picker.setMinute(minute);
        return new AlertDialog.Builder(getActivity())
                .setView(picker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.a(picker, picker.getHour(), picker.getMinute());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
