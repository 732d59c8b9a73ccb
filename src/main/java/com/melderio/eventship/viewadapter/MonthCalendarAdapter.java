/*
 * Builds a month grid of whole weeks starting on a Monday and renders each day with its solar day
 * number, lunar text and colours for today, the selected day, weekends, out-of-month days and
 * cells flagged as dragged. The dates are computed once in the constructor by walking the passed
 * Calendar. getView then styles each cell from its date and from the parallel items list, which
 * must hold a "drag" flag for every position. Each cell's view keeps its date as a tag.
 */
package com.melderio.eventship.viewadapter;

import android.app.Activity;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melderio.eventship.R;
import com.melderio.eventship.util.DateUtil;
import com.melderio.eventship.util.LunarDate;
import com.melderio.eventship.util.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MonthCalendarAdapter extends BaseAdapter {

    private Activity activity;

    private Calendar month = Calendar.getInstance();
    private Calendar selected = Calendar.getInstance();

    ArrayList<Date> dates;
    private int displayMonth = 0;

    private List<HashMap<String, Object>> items;

    private int selectedColor, backgroundColor;

    private float solarSize, lunarSize;

    Resources r;

    /**
     * Captured once when the adapter is built, and compared with each cell by day.
     */
    private Calendar today = Calendar.getInstance();

    public MonthCalendarAdapter(Activity activity, Calendar monthCalendar,
            List<HashMap<String, Object>> items) {
        // The Calendar is kept without copying, so buildDates moves the caller's object, leaving
        // it one day after the last cell.
        month = monthCalendar;
        this.activity = activity;
        r = this.activity.getResources();

        selectedColor = r.getColor(R.color.calendar_selected_color);

        backgroundColor = r.getColor(R.color.color_background);

        solarSize = r.getDimension(R.dimen.calendarview_month_solar_text_fontsize);

        lunarSize = r.getDimension(R.dimen.calendarview_month_lunar_text_fontsize);

        dates = buildDates();
        this.items = items;
    }

    private ArrayList<Date> buildDates() {
        // 每次取一个月天数的时候，把日期定义为1号
        month.set(Calendar.DAY_OF_MONTH, 1);
        // Recorded before the walk backwards so getView can tell in-month days from neighbours.
        displayMonth = month.get(Calendar.MONTH);
        // 总周数
        int totalDays = DateUtil.getWeeksOfMonth(month);
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so subtracting 2 gives the days since
        // Monday, with Sunday's -1 turned into 6; a 1st on a Wednesday (4) gives 2, and the walk
        // starts two days earlier, on Monday.
        int startDay = month.get(Calendar.DAY_OF_WEEK) - 2;
        if (startDay < 0)
            startDay = 6;
        // 从一号所在周的周一开始
        month.add(Calendar.DAY_OF_WEEK, -startDay);

        ArrayList<Date> dates = new ArrayList<Date>();

        // Seven cells per week for the week count from getWeeksOfMonth, one day each.
        for (int i = 0; i < totalDays * 7; i++) {
            Date date = month.getTime();
            dates.add(date);
            month.add(Calendar.DATE, 1);
        }

        return dates;
    }

    public void setSelected(Calendar selected) {
        this.selected = selected;
    }

    public int getCount() {
        return dates.size();
    }

    public Object getItem(int position) {
        return dates.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (null == view)
            view = View.inflate(activity, R.layout.gridview_item_calendar_month, null);

        TextView solarTextView = ViewUtils.findViewCached(view,
                R.id.gridview_item_calendar_month_solar_textview);

        TextView lunarTextView = ViewUtils.findViewCached(view,
                R.id.gridview_item_calendar_month_lunar_textview);

        // 设置ID
        view.setId(position + 5000);

        // Reset for recycled views, because the branches below set a background only for today,
        // the selected day or a dragged cell.
        view.setBackgroundColor(backgroundColor);

        Date date = dates.get(position);

        // A fresh Calendar per cell; the month field can't serve here because it has already been
        // moved past the grid.
        Calendar gc = Calendar.getInstance();
        gc.setTime(date);

        int dateMonth = gc.get(Calendar.MONTH);

        int dateWeek = gc.get(Calendar.DAY_OF_WEEK);

        // 获取农历日期
        LunarDate lunarDateUtil = new LunarDate(gc);
        lunarTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, lunarSize);
        lunarTextView.setText(lunarDateUtil.toString());

        // 今天或选中日期的背景
        if (isSameDay(today.getTime(), date)) {
            // Today takes precedence over the selected day; a drag flag further down overrides
            // both with the selected colour.
            view.setBackgroundDrawable(r.getDrawable(R.drawable.month_today_bg));
        } else if (isSameDay(selected.getTime(), date)) {
            view.setBackgroundColor(selectedColor);
        }

        solarTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, solarSize);

        // 非本月分的字体显示灰色
        if (dateMonth == displayMonth) {
            // 周日，周六的字体显示深蓝色,其他显示为黑色
            if (dateWeek == Calendar.SATURDAY || dateWeek == Calendar.SUNDAY) {
                solarTextView.setTextColor(r.getColor(R.color.blue));
            } else {
                solarTextView.setTextColor(r.getColor(R.color.dark));
            }
            lunarTextView.setTextColor(r.getColor(R.color.light));
        } else {
            // Days of neighbouring months get the hint colour for both texts, whatever the
            // weekday.
            solarTextView.setTextColor(r.getColor(R.color.hint));
            lunarTextView.setTextColor(r.getColor(R.color.hint));
        }
        // Date.getDate() is the day of the month in the default time zone.
        solarTextView.setText(String.valueOf(date.getDate()));

        solarTextView.setId(position + 500);
        view.setTag(R.id.f_calendar_month_view_gridview_item_tag_second, date);

        // Unboxing throws NullPointerException if the map lacks "drag", and an items list shorter
        // than dates throws IndexOutOfBoundsException.
        boolean isDrag = (Boolean) items.get(position).get("drag");
        if (isDrag)
            view.setBackgroundColor(selectedColor);

        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Compares year, month and day through the Date getters, so both dates are read in the default
     * time zone and the time of day is ignored.
     */
    private Boolean isSameDay(Date date1, Date date2) {
        if (date1.getYear() == date2.getYear() && date1.getMonth() == date2.getMonth()
                && date1.getDate() == date2.getDate()) {
            return true;
        }
        return false;
    }
}
