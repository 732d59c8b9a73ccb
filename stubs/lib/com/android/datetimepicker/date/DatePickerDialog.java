// Stand-in for the datetimepicker library's date dialog (com.android.datetimepicker.date), under
// the plain and the short names the code calls: a DialogFragment on Android's own DatePicker that
// keeps the year range and the first day of the week and hands the chosen date to the listener.
package com.android.datetimepicker.date;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }

    /** Short name of OnDateSetListener. */
    public interface b {
        void a(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }

    private b listener;
    private int year;
    private int monthOfYear;
    private int dayOfMonth;
    private int minYear = 1900;
    private int maxYear = 2100;
    private int firstDayOfWeek = Calendar.getInstance().getFirstDayOfWeek();

    public static DatePickerDialog newInstance(final OnDateSetListener listener, int year, int monthOfYear,
            int dayOfMonth) {
        return a(new b() {
            @Override
            public void a(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
                listener.onDateSet(dialog, year, monthOfYear, dayOfMonth);
            }
        }, year, monthOfYear, dayOfMonth);
    }

    /** Short name of newInstance. */
    public static DatePickerDialog a(b listener, int year, int monthOfYear, int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.listener = listener;
        dialog.year = year;
        dialog.monthOfYear = monthOfYear;
        dialog.dayOfMonth = dayOfMonth;
        return dialog;
    }

    public void setFirstDayOfWeek(int firstDayOfWeek) {
        this.firstDayOfWeek = firstDayOfWeek;
    }

    /** Short name of setFirstDayOfWeek. */
    public void b(int firstDayOfWeek) {
        setFirstDayOfWeek(firstDayOfWeek);
    }

    public void setYearRange(int minYear, int maxYear) {
        this.minYear = minYear;
        this.maxYear = maxYear;
    }

    /** Short name of setYearRange. */
    public void a(int minYear, int maxYear) {
        setYearRange(minYear, maxYear);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.DatePickerDialog dialog = new android.app.DatePickerDialog(getActivity(),
                new android.app.DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        listener.a(DatePickerDialog.this, year, monthOfYear, dayOfMonth);
                    }
                }, year, monthOfYear, dayOfMonth);
        DatePicker picker = dialog.getDatePicker();
        picker.setMinDate(new GregorianCalendar(minYear, Calendar.JANUARY, 1).getTimeInMillis());
        picker.setMaxDate(new GregorianCalendar(maxYear, Calendar.DECEMBER, 31).getTimeInMillis());
        picker.setFirstDayOfWeek(firstDayOfWeek);
        return dialog;
    }
}
