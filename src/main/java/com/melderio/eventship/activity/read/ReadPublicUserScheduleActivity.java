/*
 * Shows a public user's events as a swipeable month calendar, with the chosen day's events listed
 * below it. The ViewPager has one page per month counted from MIN_YEAR, but only five GridViews
 * exist: page p uses gridViews[p % 5], and each page change re-dates the current grid and the two
 * grids on each side of it. Selecting a page fetches that month once through PublicEventService
 * and caches the result, grouped by date, under the month index. It then marks the dates that have
 * events and simulates a click on the remembered day, which fills the event list from the cache.
 */
package com.melderio.eventship.activity.read;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melderio.eventship.R;
import com.melderio.eventship.activity.MyBaseActivity;
import com.melderio.eventship.javabean.Events;
import com.melderio.eventship.javabean.PublicUserBrief;
import com.melderio.eventship.service.api.PublicEventService;
import com.melderio.eventship.service.api.ResultCallback;
import com.melderio.eventship.util.CollectionUtil;
import com.melderio.eventship.util.DateUtil;
import com.melderio.eventship.util.DateUtil2;
import com.melderio.eventship.util.LogUtils;
import com.melderio.eventship.util.StringUtil;
import com.melderio.eventship.util.ToastUtil;
import com.melderio.eventship.view.ProgressDialog;
import com.melderio.eventship.viewadapter.BaseItemAdapter;
import com.melderio.eventship.viewadapter.CalendarAdapter;
import com.melderio.eventship.viewadapter.ViewHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ReadPublicUserScheduleActivity extends MyBaseActivity implements View.OnClickListener {
    private static final String TAG = ReadPublicUserScheduleActivity.class.getSimpleName();

    private static final int MIN_YEAR = 1970;
    private static final int MAX_YEAR = 2037;

    /**
     * Number of pooled month grids: the current month plus PAGE_SIZE / 2 (two) on each side.
     */
    private static final int PAGE_SIZE = 5;
    private ImageView backImageView, userInfoImageView;
    private TextView titleTextView;
    private ViewPager viewPager;
    private ListView eventListView;
    private TextView emptyPromptTextView;
    private TextView dateTextView;
    private ImageView preMonthImageView;
    private ImageView nextMonthImageView;
    /**
     * Pool of PAGE_SIZE grids. Pager page p and month index p use entry p % size, so loadGridViews
     * must order the entries to match.
     */
    private List<View> gridViews;
    private ScheduleEventAdapter eventAdapter;

    private PublicUserBrief publicUser;
    /**
     * Per month index, a map with "schedule_date" (the set of start-date strings to mark) and
     * "event_data" (start date to that day's events sorted by begin time). Both keys are absent
     * when the month had no events.
     */
    private SparseArray<Object> monthDataCache;
    // 当前显示月份
    private int currentMonthIndex;
    private boolean fromReadPublicUserInfo = false;
    /**
     * One-based day of month last chosen. It is kept across month changes and clamped by selectDay
     * when the new month is shorter.
     */
    private int selectedDay = -1;
    /**
     * Month indexes whose fetch succeeded. Failed fetches are not added, so revisiting that month
     * retries it.
     */
    private Set<Integer> loadedMonths = new HashSet<Integer>();

    /**
     * Handles both real taps and the simulated click from selectDay. Only cells from getOffset()
     * to getLastIndex() are accepted, with getOffset() mapping to day 1, so other cells are
     * ignored.
     */
    private AdapterView.OnItemClickListener dayClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            LogUtils.logInfo(TAG, "GridView onItemClick:" + position);
            CalendarAdapter adapter = (CalendarAdapter) parent.getAdapter();
            if (position <= adapter.getLastIndex() && position >= adapter.getOffset()) {
                selectedDay = position - adapter.getOffset() + 1;
                adapter.setSelectedIndex(position);
                adapter.notifyDataSetChanged();

                @SuppressWarnings("unchecked")
                HashMap<String, Object> mapInfo = (HashMap<String, Object>) monthDataCache.get(currentMonthIndex);
                // The prompt stays visible unless the cached month has events for this exact day.
                // With no cache entry, the list stays as refreshEventList left it.
                emptyPromptTextView.setVisibility(View.VISIBLE);
                if (mapInfo != null) {
                    @SuppressWarnings("unchecked")
                    HashMap<String, ArrayList<Events>> dateEventsMap = (HashMap<String, ArrayList<Events>>) mapInfo
                            .get("event_data");
                    if (dateEventsMap != null) {
                        // Builds the same key loadMonth groups by: the year-month text plus a
                        // two-digit day, e.g. day 7 gives "-07". Events are found only if this
                        // matches the startdate strings the service returned.
                        String dateString = (Integer.valueOf(selectedDay) < 10) ? "0" + selectedDay : "" + selectedDay;
                        ArrayList<Events> events = dateEventsMap.get(DateUtil2.formatYearMonth(adapter.getMonth().getTime())
                                + "-" + dateString);
                        if (!CollectionUtil.isEmpty(events)) {
                            emptyPromptTextView.setVisibility(View.GONE);
                        }
                        eventAdapter.replaceAll(events);
                    }
                }
            }
        }
    };

    private AdapterView.OnItemClickListener eventClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Events event = (Events) parent.getAdapter().getItem(position);
            Intent intent = new Intent(ReadPublicUserScheduleActivity.this, ReadEventActivity.class);
            intent.putExtra("event_id", String.valueOf(event.getEvent_id()));

            startActivity(intent);
        }
    };

    private PagerAdapter pagerAdapter = new PagerAdapter() {

        @Override
        public int getCount() {
            // 804 equals (MAX_YEAR - MIN_YEAR) * 12, so positions 0 to 803 run from January of
            // MIN_YEAR to December of the year before MAX_YEAR, one month per position.
            return 804;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LogUtils.logInfo(TAG, "instantiateItem:" + position + " " + position % gridViews.size());
            // Positions five apart share one GridView. Its month is set by refreshAdjacentMonths,
            // not here.
            View gridView = gridViews.get(position % gridViews.size());
            // addView throws if the view still has a parent. The exception is printed and the same
            // view is returned anyway.
            try {
                ((ViewPager) container).addView(gridView, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return gridView;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            LogUtils.logInfo(TAG, "destroyItem:" + position + " " + position % gridViews.size());
            ((ViewPager) container).removeView(gridViews.get(position % gridViews.size()));
        }
    };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        // Order matters: the index is updated before the grids are re-dated, the title is read
        // from the re-dated grid, and the list is cleared before data is loaded or the cached
        // month is shown, which ends with a simulated day click.
        @Override
        public void onPageSelected(int position) {
            LogUtils.logInfo(TAG, "onPageSelected:" + position + " " + position % gridViews.size());
            CalendarAdapter adapter = (CalendarAdapter) ((GridView) gridViews.get(position % gridViews.size()))
                    .getAdapter();
            // Clears any highlight left from an earlier month shown in this pooled grid.
            adapter.setSelectedIndex(-1);
            adapter.notifyDataSetChanged();

            currentMonthIndex = position;
            Calendar calendar = getMonthCalendar(currentMonthIndex);
            refreshAdjacentMonths(calendar);

            // Read after refreshAdjacentMonths gave this grid its new month, so the title matches
            // the page.
            adapter = (CalendarAdapter) ((GridView) gridViews.get(position % gridViews.size())).getAdapter();
            dateTextView.setText(DateUtil.formatMonth(adapter.getMonth()));

            refreshEventList();
            loadMonthIfNeeded(position);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.read_publicuser_schedule_view);

        // Must run first, because initViews reads publicUser and fills gridViews.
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

    private void initData() {
        Intent intent = getIntent();
        // publicUser must be present: the title and every month request read it.
        publicUser = (PublicUserBrief) intent.getSerializableExtra("public_user");
        fromReadPublicUserInfo = intent.getBooleanExtra("from_read_public_user_info", false);

        monthDataCache = new SparseArray<Object>();
        loadedMonths = new HashSet<Integer>();
        gridViews = new ArrayList<View>(PAGE_SIZE);
    }

    private void initViews() {
        backImageView = (ImageView) findViewById(R.id.read_publicuser_schedule_view_back_imageview);
        backImageView.setOnClickListener(this);

        titleTextView = (TextView) findViewById(R.id.read_publicuser_schedule_view_title_textview);

        // Falls back to a generic title when the name is blank.
        titleTextView.setText(StringUtil.isBlank(publicUser.getName()) ? getString(R.string.public_schedule)
                : publicUser.getName());
        userInfoImageView = (ImageView) findViewById(R.id.read_publicuser_schedule_view_userinfo_imageview);
        userInfoImageView.setOnClickListener(this);

        eventListView = (ListView) findViewById(R.id.read_publicuser_schedule_view_listview);
        eventAdapter = new ScheduleEventAdapter(this, null);
        eventListView.setAdapter(eventAdapter);
        eventListView.setOnItemClickListener(eventClickListener);

        emptyPromptTextView = (TextView) findViewById(R.id.read_publicuser_schedule_view_empty_prompt_textview);
        emptyPromptTextView.setVisibility(View.GONE);

        preMonthImageView = (ImageView) findViewById(R.id.read_publicuser_schedule_view_pre_month_imageview);
        preMonthImageView.setOnClickListener(this);

        nextMonthImageView = (ImageView) findViewById(R.id.read_publicuser_schedule_view_next_month_imageview);
        nextMonthImageView.setOnClickListener(this);

        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        selectedDay = c.get(Calendar.DATE);
        // Today's pager position, e.g. year MIN_YEAR + 2 and Calendar month 1 give 2 * 12 + 1 =
        // 25. It is computed before loadGridViews, which rotates the pool using it.
        currentMonthIndex = (year - MIN_YEAR) * 12 + month;

        dateTextView = (TextView) findViewById(R.id.read_publicuser_schedule_view_datetime_textview);
        dateTextView.setText(DateUtil.formatMonth(c));

        // 加载当前月份和相邻月份的表格
        loadGridViews(c);

        viewPager = (ViewPager) findViewById(R.id.read_publicuser_schedule_view_viewpager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(pageChangeListener);
        // Called after the adapter and listener are set, so the pager starts on today's month
        // rather than position 0.
        viewPager.setCurrentItem(currentMonthIndex);
        viewPager.setPageMargin(10);
    }

    /**
     * Builds one grid per pooled slot, then rotates the list so the current month's grid sits at
     * currentMonthIndex % PAGE_SIZE, where the pager looks for it.
     */
    private void loadGridViews(Calendar current) {
        // 加载当前月份和相邻月份的表格
        List<GridView> recentViews = new ArrayList<GridView>(PAGE_SIZE);
        Calendar c = (Calendar) current.clone();
        // 获取前两个表格
        for (int i = 0; i < PAGE_SIZE / 2; i++) {
            c.add(Calendar.MONTH, i - PAGE_SIZE / 2);
            recentViews.add(createMonthGrid(c));
        }
        // 当前月份表格
        recentViews.add(createMonthGrid(current));
        // 获取后两个表格
        c = (Calendar) current.clone();
        for (int i = PAGE_SIZE / 2 + 1; i < PAGE_SIZE; i++) {
            c.add(Calendar.MONTH, 1);
            recentViews.add(createMonthGrid(c));
        }

        // 根据初始时的月份，对表格的排列顺序进行调整
        int offset = PAGE_SIZE / 2 - currentMonthIndex % PAGE_SIZE;
        if (offset > 0) {
            gridViews.addAll(recentViews.subList(offset, recentViews.size()));
            gridViews.addAll(recentViews.subList(0, offset));

        } else if (offset < 0) {
            gridViews.addAll(recentViews.subList(recentViews.size() + offset, recentViews.size()));
            gridViews.addAll(recentViews.subList(0, offset + recentViews.size()));
        } else {
            gridViews.addAll(recentViews);
        }
    }

    /**
     * 在滑动页面后，更改前后两页的日历数据
     * 
     * @param current 当前日历时间
     */
    private void refreshAdjacentMonths(Calendar current) {
        CalendarAdapter adapter;
        // Starts at the current month's slot and walks PAGE_SIZE / 2 slots each way with
        // wrap-around. From slot 0, slots 4 and 3 get one and two months back, and slots 1 and 2
        // get one and two months ahead.
        int index = currentMonthIndex % PAGE_SIZE;
        adapter = (CalendarAdapter) ((GridView) gridViews.get(index)).getAdapter();
        adapter.setMonth(current);
        Calendar c = (Calendar) current.clone();
        for (int i = PAGE_SIZE / 2 - 1; i >= 0; i--) {
            c.add(Calendar.MONTH, -1);
            index--;
            // Wraps from below 0 to the last slot; the forward loop wraps past the end back to 0.
            if (index < 0) {
                index = gridViews.size() - 1;
            }
            adapter = (CalendarAdapter) ((GridView) gridViews.get(index)).getAdapter();
            adapter.setMonth(c);
            adapter.notifyDataSetChanged();
        }

        index = currentMonthIndex % PAGE_SIZE;
        c = (Calendar) current.clone();
        for (int i = PAGE_SIZE / 2 - 1; i >= 0; i--) {
            c.add(Calendar.MONTH, 1);
            index++;
            if (index >= gridViews.size()) {
                index = 0;
            }
            adapter = (CalendarAdapter) ((GridView) gridViews.get(index)).getAdapter();
            adapter.setMonth(c);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Seven-column grid. Every grid shares dayClickListener, which reads the adapter from
     * whichever grid was clicked.
     */
    private GridView createMonthGrid(Calendar calendar) {
        GridView gridView = new GridView(this);
        gridView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        gridView.setNumColumns(7);
        gridView.setGravity(Gravity.CENTER_VERTICAL);

        gridView.setSelector(new ColorDrawable(Color.WHITE));
        gridView.setAdapter(new CalendarAdapter(this, calendar));
        gridView.setOnItemClickListener(dayClickListener);

        return gridView;
    }

    private GridView getCurrentGrid() {
        // Returns null only when the pool is empty.
        return gridViews.isEmpty() ? null : (GridView) gridViews.get(currentMonthIndex % gridViews.size());
    }

    /**
     * Inverts the month index: 25 gives year MIN_YEAR + 2 and month 1 (February, as Calendar
     * months start at 0), on day 1. The time of day is left as now.
     */
    private Calendar getMonthCalendar(int index) {
        int year = index / 12;
        int month = index % 12;
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year + MIN_YEAR);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DATE, 1);

        return c;
    }

    /**
     * Does nothing until the current month is cached. schedule_date is null for a month without
     * events.
     */
    private void refreshCurrentView() {
        LogUtils.logInfo(TAG, "refreshCurrentView");
        @SuppressWarnings("unchecked")
        HashMap<String, Object> mapInfo = (HashMap<String, Object>) monthDataCache.get(currentMonthIndex);

        if (mapInfo != null) {
            @SuppressWarnings("unchecked")
            Set<String> dateSet = (Set<String>) mapInfo.get("schedule_date");
            GridView curGrid = getCurrentGrid();
            CalendarAdapter adapter = (CalendarAdapter) curGrid.getAdapter();
            LogUtils.logInfo(TAG, "calendar:" + DateUtil.formatDate(adapter.getMonth()));
            adapter.setMarks(dateSet);
            adapter.notifyDataSetChanged();
            // Maps the remembered day to a cell, e.g. offset 3 and day 10 give cell 12.
            int defaultSelectedIndex = adapter.getOffset() + selectedDay - 1;

            selectDay(curGrid, defaultSelectedIndex);
        }
    }

    /**
     * Clamps to the month's day cells, e.g. day 31 in a shorter month becomes its last day.
     * performItemClick then triggers dayClickListener, so the highlight and the list follow the
     * same path as a tap.
     */
    private void selectDay(GridView grid, int daySelected) {
        CalendarAdapter adapter = (CalendarAdapter) grid.getAdapter();
        if (daySelected < adapter.getOffset()) {
            daySelected = adapter.getOffset();
        } else if (daySelected > adapter.getLastIndex()) {
            daySelected = adapter.getLastIndex();
        }
        grid.performItemClick(grid, daySelected, grid.getAdapter().getItemId(daySelected));
    }

    private void refreshEventList() {
        // Called on every page change. The list is refilled by the simulated day click once the
        // month's data is cached.
        eventAdapter.clear();
    }

    /**
     * Fetches only months not yet loaded. Cached months are redrawn at once.
     */
    private void loadMonthIfNeeded(final int monthIndex) {
        if (!loadedMonths.contains(monthIndex)) {
            loadMonth(monthIndex);
        } else {
            refreshCurrentView();
        }
    }

    private void loadMonth(final int monthIndex) {
        // The progress dialog is dismissed in both callbacks.
        ProgressDialog.showProgressText(this, "加载数据中...", false, true);
        Calendar calendar = getMonthCalendar(monthIndex);
        ContentValues values = new ContentValues();
        values.put("uid", publicUser.getUid());
        // month_day is the first day of the month, as built by getMonthCalendar.
        values.put("month_day", DateUtil.formatDate(calendar));

        PublicEventService.listPublicEvents(this, values, new ResultCallback() {

            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(Object data) {
                ProgressDialog.dismissProgress();
                // Marked loaded even when count is 0, so empty months are not fetched again.
                loadedMonths.add(monthIndex);
                HashMap<String, Object> mapInfo = (HashMap<String, Object>) data;
                HashMap<String, Object> resultMap = new HashMap<String, Object>();
                // Without a positive count and an "events" entry, an empty map is cached and no
                // dates are marked.
                if ((Integer) mapInfo.get("count") > 0) {
                    if (mapInfo.containsKey("events")) {
                        ArrayList<Events> list = (ArrayList<Events>) mapInfo.get("events");

                        Set<String> scheduleDate = new HashSet<String>();
                        ArrayList<Events> array = null;
                        HashMap<String, ArrayList<Events>> mapCache = new HashMap<String, ArrayList<Events>>();

                        for (Events e : list) {
                            String startdate = e.getStartdate();
                            scheduleDate.add(startdate);

                            array = mapCache.get(startdate);
                            if (array == null) {
                                array = new ArrayList<Events>();
                            }

                            // Insertion point after every event whose begin time is not later, so
                            // each day's list stays ordered and ties keep arrival order. For
                            // existing A < C and a new B with A < B < C, the index is 1.
                            int index = 0;
                            for (int i = 0; i < array.size(); i++) {
                                if (array.get(i).getBegintime().compareTo(e.getBegintime()) > 0) {
                                    break;
                                }
                                index = i + 1;
                            }

                            array.add(index, e);
                            mapCache.put(startdate, array);
                        }

                        resultMap.put("schedule_date", scheduleDate);
                        resultMap.put("event_data", mapCache);
                    }
                }

                monthDataCache.put(monthIndex, resultMap);

                // Redraws whichever month is current when the response arrives, which may not be
                // monthIndex if the user has swiped since.
                refreshCurrentView();
            }

            @Override
            public void onFailure(String reason) {
                ProgressDialog.dismissProgress();
                ToastUtil.showToast(ReadPublicUserScheduleActivity.this, reason, Toast.LENGTH_SHORT);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.read_publicuser_schedule_view_back_imageview:
            finish();
            break;
        case R.id.read_publicuser_schedule_view_userinfo_imageview:
            openUserInfo();
            break;

        case R.id.read_publicuser_schedule_view_pre_month_imageview:
            // Arrow taps move the pager, which then runs onPageSelected just as a swipe does.
            viewPager.setCurrentItem(currentMonthIndex - 1, true);
            break;

        case R.id.read_publicuser_schedule_view_next_month_imageview:
            viewPager.setCurrentItem(currentMonthIndex + 1, true);
            break;

        default:
            break;
        }
    }

    private void openUserInfo() {
        // When opened from the user info screen, finishing returns there instead of stacking
        // another copy. Otherwise the info screen gets a flag saying it was opened from here.
        if (fromReadPublicUserInfo) {
            finish();
        } else {
            Intent intent = new Intent(ReadPublicUserScheduleActivity.this, ReadPublicUserInfoActivity.class);
            intent.putExtra("public_user", publicUser);
            intent.putExtra("from_read_public_user_event", true);
            startActivity(intent);
        }
    }

    /**
     * List rows for one day's events, each showing the event text in blue.
     */
    private class ScheduleEventAdapter extends BaseItemAdapter<Events> {

        public ScheduleEventAdapter(Context mContext, ArrayList<Events> list) {
            super(mContext, R.layout.listview_item_default, list);
        }

        @Override
        public void convert(ViewHolder holder, Events event, int position) {
            holder.setText(R.id.listview_item_textview, event.getEvent());
            holder.setTextColor(R.id.listview_item_textview, getResources().getColor(R.color.blue));
        }
    }
}
