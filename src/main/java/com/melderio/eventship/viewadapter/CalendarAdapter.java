/*
 * Fills a fixed 42-cell month grid, six rows of seven, with dates starting offset days before the
 * first of the month. Each cell is drawn with its Gregorian day, lunar text, colour, selection
 * background and a dot for marked days. The constructor or setMonth picks the month, and fillDates
 * walks a shared Calendar across the grid, recording which cell is today. Cells from offset to
 * getLastIndex belong to the month; the others show only grey day and lunar text. Marks are
 * strings compared against a key built from the month and the two-digit day.
 */
package com.melderio.eventship.viewadapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melderio.eventship.R;
import com.melderio.eventship.util.DateUtil;
import com.melderio.eventship.util.DateUtil2;
import com.melderio.eventship.util.LogUtils;
import com.melderio.eventship.util.LunarDate;
import com.melderio.eventship.util.ViewUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * 月视图adpter
 */
public class CalendarAdapter extends BaseAdapter {

    private static final String TAG = CalendarAdapter.class.getSimpleName();

    private Context context;

    private Calendar month;

    /**
     * Stays -1 when today is not among the 42 dates.
     */
    private int todayIndex = -1;

    /**
     * Either -1 or a position clamped into the month's cells by setSelectedIndex.
     */
    private int selectedIndex = -1;

    /**
     * dayCount is the number of days in the month; offset is the grid index of its first day,
     * which is also the count of leading days from the month before.
     */
    private int dayCount, offset;

    private Calendar today = Calendar.getInstance();
    /**
     * Scratch calendar shared by fillDates and getView; each use sets it before reading, so its
     * value between calls carries no meaning.
     */
    private Calendar cursor = (Calendar) today.clone();
    /**
     * Always 42 entries, so getCount is the same for every month and the cells not in the month
     * hold neighbouring days.
     */
    private Date[] dates = new Date[42];

    private Set<String> marks = new HashSet<String>();

    private int selectedColor, normalColor, weekendColor, todayColor;

    private Drawable selectedBg;

    private Resources resources;

    public CalendarAdapter() {
    }

    public CalendarAdapter(Context context, Calendar month) {
        this();
        this.context = context;

        resources = this.context.getResources();
        selectedBg = resources.getDrawable(R.drawable.month_calendar_item_selected_bg);
        selectedColor = Color.WHITE;
        normalColor = resources.getColor(R.color.light_dark);
        weekendColor = resources.getColor(R.color.blue);
        todayColor = resources.getColor(R.color.red);

        // The clone keeps later changes to the caller's Calendar from moving this adapter's month;
        // MONTH is zero-based, hence the +1 that fillDates undoes.
        this.month = (Calendar) month.clone();
        setYearMonth(this.month.get(Calendar.YEAR), this.month.get(Calendar.MONTH) + 1);
    }

    public void setYearMonth(int year, int month) {
        dayCount = DateUtil2.getDaysOfMonth(DateUtil2.isLeapYear(year), month);
        offset = DateUtil2.getFirstDayOffset(year, month);
        fillDates(year, month);
    }

    private void fillDates(int year, int month) {
        LogUtils.logInfo(TAG, "year:month=" + year + "--" + month);
        // month is one-based here, so month - 1 restores Calendar's zero-based field; stepping
        // back offset days lands on the date for cell 0, e.g. with offset 3, cell 0 is three days
        // before the 1st and cell 3 is the 1st.
        cursor.set(year, month - 1, 1);
        cursor.add(Calendar.DATE, -offset);

        for (int i = 0, len = dates.length; i < len; i++) {
            dates[i] = cursor.getTime();
            // 判断对应日期是否今天
            if (DateUtil.isSameDay(today, cursor))
                todayIndex = i;
            cursor.add(Calendar.DATE, 1);
        }
    }

    public Date getDate(int position) {
        return dates[position];
    }

    public int getOffset() {
        return offset;
    }

    public int getLastIndex() {
        // Grid index of the month's last day; with offset 3 and 31 days it is 33, so cells 34 to
        // 41 belong to the next month.
        return offset + dayCount - 1;
    }

    public Calendar getMonth() {
        return month;
    }

    public void setMonth(Calendar month) {
        this.month = (Calendar) month.clone();
        // Both are cleared before refilling because fillDates assigns todayIndex only when today
        // lies inside the new grid. The marks belong to the old month and go too.
        todayIndex = -1;
        selectedIndex = -1;
        marks.clear();
        setYearMonth(this.month.get(Calendar.YEAR), this.month.get(Calendar.MONTH) + 1);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        // -1 clears the selection; any other value is clamped into the month's cells, so with
        // offset 3 and last index 33, a request for 1 selects 3, 40 selects 33, and -2 also
        // becomes 3.
        if (selectedIndex == -1)
            this.selectedIndex = -1;
        else if (selectedIndex < getOffset()) {
            this.selectedIndex = getOffset();
        } else if (selectedIndex > getLastIndex()) {
            this.selectedIndex = getLastIndex();
        } else
            this.selectedIndex = selectedIndex;
    }

    public Set<String> getMarks() {
        return marks;
    }

    /**
     * Copies into the existing set, so the set returned by getMarks stays the same object; null or
     * empty just clears it.
     */
    public void setMarks(Set<String> marks) {
        this.marks.clear();
        if (marks != null && marks.size() > 0)
            this.marks.addAll(marks);
    }

    private int colorFor(int position) {
        int color = normalColor;
        // 红色:今天cell的公历日字体; 蓝色:双休日的日期字体; 灰色:非双休日的日期字体
        if (position == todayIndex) {
            color = todayColor;
        } else if (position % 7 == 5 || position % 7 == 6) {
            color = weekendColor;
        }
        return color;
    }

    @Override
    public int getCount() {
        return dates.length;
    }

    @Override
    public Object getItem(int position) {
        return dates[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (null == convertView) {
            view = LayoutInflater.from(context).inflate(R.layout.month_calendarview_item, null);
        }

        RelativeLayout llLayout = ViewUtils.findViewCached(view,
                R.id.month_calendarview_item_ll);

        TextView gregorianTextView = ViewUtils.findViewCached(view,
                R.id.month_calendarview_item_gregorian_textview);

        TextView lunarTextView = ViewUtils.findViewCached(view,
                R.id.month_calendarview_item_lunar_textview);

        ImageView tipImageView = (ImageView) ViewUtils.findViewCached(view,
                R.id.month_calendarview_item_notice_imageview);

        // 清空
        tipImageView.setVisibility(View.INVISIBLE);

        // 清空选择背景
        llLayout.setBackgroundDrawable(null);

        // A recycled view may carry the previous cell's selection background, dot and colour, so
        // these are reset before the early return below leaves neighbour cells untouched.
        llLayout.setBackgroundColor(Color.WHITE);

        // 清空
        gregorianTextView.setTextColor(Color.LTGRAY);

        Date date = dates[position];

        // Reuses the shared cursor to read the day number and to feed LunarDate.
        cursor.setTime(date);
        String day = String.valueOf(cursor.get(Calendar.DATE));
        gregorianTextView.setText(day);
        // 设置农历
        lunarTextView.setText(new LunarDate(cursor).toString());

        // 如果当前cell为下一个或者上一个月的日期，则不再设置颜色和圆点
        if (position > getLastIndex() || position < getOffset()) {
            // Cells of the previous or next month stop here with light grey text, no dot and no
            // selection background.
            return view;
        }

        // 设置显示的公历字体颜色
        gregorianTextView.setTextColor(colorFor(position));

        // 设置被选中cell的背景
        if (position == selectedIndex) {
            llLayout.setBackgroundDrawable(selectedBg);
            // 设置被选中cell的公历字体颜色
            gregorianTextView.setTextColor(selectedColor);
        }

        // 设置圆点（有日程
        String mark = String.format("%02d", Integer.valueOf(day));
        mark = DateUtil2.formatYearMonth(month.getTime()) + "-" + mark;
        // Only in-month cells reach this point, so the adapter's month supplies the right year and
        // month for the key; day 5 becomes "05" after a hyphen, and the key must match the strings
        // given to setMarks exactly.
        boolean shouldMark = marks.contains(mark);
        tipImageView.setVisibility(shouldMark ? View.VISIBLE : View.INVISIBLE);

        return view;
    }
}
