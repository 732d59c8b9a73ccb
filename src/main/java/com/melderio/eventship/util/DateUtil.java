/*
 * Formats and compares Calendars and maps each local day to a schedule row. getDayPosition is the
 * base for daysBetween and for isLightWeek's stripes, and getWeeksOfMonth sizes the month grid
 * from DateUtil2's Monday-based offset. toCalendar turns the server's seconds or the stored text
 * into Calendars. getRepeatPatterns builds the repeat choices from a start date.
 */
package com.melderio.eventship.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Date helpers on Calendars, in the local time zone. The stored and sent forms are "yyyy-MM-dd"
 * (formatDate) and "HH:mm:ss" (formatTime); the others are for display.
 */
public class DateUtil {

    /**
     * A fixed 24 hours; it is only applied to local millis, after the offsets are added, so a day
     * with a DST change still maps to one position.
     */
    private static final long DAY_MILLIS = 24L * 60L * 60L * 1000L;
    /**
     * Index 0 is Sunday, to match Calendar.DAY_OF_WEEK minus 1, where SUNDAY is 1.
     */
    private static final String[] WEEKDAYS = { "日", "一", "二", "三", "四", "五", "六" };

    private static String format(String pattern, Calendar calendar) {
        // A new SimpleDateFormat on every call, since instances are not thread-safe. It uses the
        // default locale, so "EEE" shows the weekday in the device language.
        return new SimpleDateFormat(pattern).format(calendar.getTime());
    }

    public static String formatDate(Calendar calendar) {
        return format("yyyy-MM-dd", calendar);
    }

    public static String formatTime(Calendar calendar) {
        return format("HH:mm:ss", calendar);
    }

    /**
     * e.g. "2014年5月6日 周二".
     */
    public static String formatDisplayDate(Calendar calendar) {
        return format("yyyy年M月d日 EEE", calendar);
    }

    /**
     * e.g. "09:30".
     */
    public static String formatDisplayTime(Calendar calendar) {
        return format("HH:mm", calendar);
    }

    /**
     * e.g. "2014年5月".
     */
    public static String formatMonth(Calendar calendar) {
        return format("yyyy年M月", calendar);
    }

    /**
     * Two days, e.g. "2014.3.1 - 2014.4.30".
     */
    public static String formatDateRange(Calendar start, Calendar end) {
        return format("yyyy.M.d", start) + " - " + format("yyyy.M.d", end);
    }

    /**
     * A time span, e.g. "5月6日 09:30 - 10:30"; the end repeats the day when it is another one.
     */
    public static String formatRange(Calendar start, Calendar end) {
        return format("M月d日 HH:mm", start) + " - "
                + format(isSameDay(start, end) ? "HH:mm" : "M月d日 HH:mm", end);
    }

    /**
     * Whole minutes from start to end, negative when end is earlier.
     */
    public static int getMinutesBetween(Calendar start, Calendar end) {
        // Integer division truncates toward zero: 90 seconds gives 1, and -90 seconds gives -1.
        return (int) ((end.getTimeInMillis() - start.getTimeInMillis()) / (60L * 1000L));
    }

    /**
     * True when start lies after end, which makes the pair an invalid span.
     */
    public static boolean isStartAfter(Calendar start, Calendar end) {
        return start.compareTo(end) > 0;
    }

    public static boolean isSameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Local days since 1970-01-01: 0 for that day, 31 for 1970-02-01. It is the row of the day in
     * the schedule list.
     */
    public static int getDayPosition(Calendar calendar) {
        // Adding the zone and DST offsets to UTC millis puts day boundaries at local midnight: in
        // UTC+8, 1970-01-01 07:00 local is -3600000 UTC, plus 28800000 gives 25200000, which is
        // day 0. floorDiv keeps earlier days negative, so 1969-12-31 is -1, not 0.
        long localMillis = calendar.getTimeInMillis() + calendar.get(Calendar.ZONE_OFFSET)
                + calendar.get(Calendar.DST_OFFSET);
        return (int) Math.floorDiv(localMillis, DAY_MILLIS);
    }

    /**
     * Calendar days from start to end, whatever the times of day: 1 from 23:00 to 01:00 the next
     * day.
     */
    public static int daysBetween(Calendar start, Calendar end) {
        return getDayPosition(end) - getDayPosition(start);
    }

    /**
     * Schedule rows alternate light and dark by week, weeks starting on Sunday. Row 0 is
     * 1970-01-01, a Thursday, in a light week.
     */
    public static boolean isLightWeek(int dayPosition) {
        // The +4 makes Sunday 1970-01-04 (position 3) open a week: positions -4 to 2 fall in week
        // 0 (light), 3 to 9 in week 1 (dark). For negative weeks Java's % gives -1 or 0, so the
        // stripes still alternate.
        return Math.floorDiv(dayPosition + 4, 7) % 2 == 0;
    }

    /**
     * Rows of a month grid whose weeks start on Monday: 4 to 6.
     */
    public static int getWeeksOfMonth(Calendar month) {
        int offset = DateUtil2.getFirstDayOffset(month.get(Calendar.YEAR), month.get(Calendar.MONTH) + 1);
        // This is the ceiling of (blank cells + days) / 7: February 2015 starts on a Sunday, with
        // offset 6 and 28 days, which gives 40 / 7 = 5 rows.
        return (offset + month.getActualMaximum(Calendar.DAY_OF_MONTH) + 6) / 7;
    }

    /**
     * A time given in seconds since the epoch, as the server sends it.
     */
    public static Calendar toCalendar(int seconds) {
        Calendar calendar = Calendar.getInstance();
        // The 1000L forces long arithmetic; an int product would overflow for any time past about
        // 24.8 days after the epoch.
        calendar.setTimeInMillis(seconds * 1000L);
        return calendar;
    }

    /**
     * A stored date and time, e.g. "2014-05-06" and "09:30:00".
     */
    public static Calendar toCalendar(String date, String time) {
        Calendar calendar = Calendar.getInstance();
        // Both parts must parse; otherwise parseDateTime gives null and setTime cannot take it.
        calendar.setTime(DateUtil2.parseDateTime(date, time));
        return calendar;
    }

    /**
     * The repeat choices for an event starting on start, always in this order: once (""),
     * daily, weekly, monthly, yearly. Each map holds "describe", the label, and "repeat_type",
     * the pattern sent as repeatpatten; the day, weekday and month come from the start date.
     */
    public static ArrayList<HashMap<String, Object>> getRepeatPatterns(Calendar start) {
        // Labels are built from start: a Tuesday, 6 May start gives "每周二", "每月6日" and "每年5月6日".
        String[][] patterns = {
                { "一次性活动", "" },
                { "每天", "daily" },
                { "每周" + WEEKDAYS[start.get(Calendar.DAY_OF_WEEK) - 1], "weekly" },
                { "每月" + start.get(Calendar.DAY_OF_MONTH) + "日", "monthly" },
                { "每年" + format("M月d日", start), "yearly" } };
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        for (String[] pattern : patterns) {
            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("describe", pattern[0]);
            item.put("repeat_type", pattern[1]);
            list.add(item);
        }
        return list;
    }
}
