/*
 * Parses and formats the stored date and time text and builds display labels. Most methods go
 * through parseDate or parseDateTime, which return null on bad text; callers either pass the
 * original text through or treat it as not past. Also provides calendar arithmetic for month
 * grids, and filterTimeLabels, which thins out chat timestamps in one forward pass.
 */
package com.melderio.eventship.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers on Date, text and millisecond values. The stored forms are "yyyy-MM-dd" for dates
 * and "HH:mm:ss" for times, as in the events table; DateUtil works on Calendars.
 */
public class DateUtil2 {

    private static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * "2014-05-06", or null when the text is not such a date.
     */
    public static Date parseDate(String date) {
        try {
            // SimpleDateFormat is lenient by default and reads only a prefix, so "2014-13-01"
            // rolls over to 2015-01-01 and trailing text is ignored instead of giving null.
            return new SimpleDateFormat("yyyy-MM-dd").parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * "2014-05-06 09:30:00", or null when the text is not such a date and time.
     */
    public static Date parseDateTime(String dateTime) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateTime);
        } catch (ParseException e) {
            return null;
        }
    }

    public static Date parseDateTime(String date, String time) {
        // A null part becomes the text "null", which fails to parse, so the result is null.
        return parseDateTime(date + " " + time);
    }

    /**
     * True when the stored start lies before now. A start that does not parse is not past.
     */
    public static boolean isPastTime(String date, String time) {
        Date start = parseDateTime(date, time);
        // Compared with the device clock at the moment of the call.
        return start != null && start.before(new Date());
    }

    /**
     * Milliseconds as "2014-05-06 09:30".
     */
    public static String formatDateTime(long millis) {
        return format("yyyy-MM-dd HH:mm", new Date(millis));
    }

    /**
     * "刚刚" within a minute, then "5分钟前", "3小时前", and the date and time from a day on.
     */
    public static String formatRelativeTime(long millis) {
        long seconds = (System.currentTimeMillis() - millis) / 1000L;
        // A future time gives negative seconds and also shows "刚刚".
        if (seconds < 60) {
            return "刚刚";
        } else if (seconds < 60 * 60) {
            // Truncated: 150 seconds gives "2分钟前", and 7300 seconds gives "2小时前".
            return seconds / 60 + "分钟前";
        } else if (seconds < 24 * 60 * 60) {
            return seconds / 3600 + "小时前";
        }
        return formatDateTime(millis);
    }

    /**
     * A stored "yyyy-MM-dd" date as "2014年5月6日"; text that does not parse is returned as is.
     */
    public static String formatDate(String date) {
        Date d = parseDate(date);
        return d == null ? date : format("yyyy年M月d日", d);
    }

    /**
     * A stored "yyyy-MM-dd HH:mm:ss" start as "5月6日 09:30"; text that does not parse is returned
     * as is.
     */
    public static String formatEventTime(String dateTime) {
        Date d = parseDateTime(dateTime);
        return d == null ? dateTime : format("M月d日 HH:mm", d);
    }

    /**
     * Title of the day view, e.g. "2014年5月6日 周二".
     */
    public static String formatDay(Date date) {
        return format("yyyy年M月d日 EEE", date);
    }

    /**
     * Title of the week view, e.g. "2014年5月 第19周".
     */
    public static String formatWeek(Date date) {
        return format("yyyy年M月 第w周", date);
    }

    /**
     * "2014-05": with "-" and a two-digit day it is the stored date of a day in that month.
     */
    public static String formatYearMonth(Date date) {
        return format("yyyy-MM", date);
    }

    public static boolean isLeapYear(int year) {
        // Gregorian rule: 1900 is not a leap year, 2000 is.
        return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
    }

    /**
     * month runs 1 to 12.
     */
    public static int getDaysOfMonth(boolean isLeapYear, int month) {
        // Any month outside 1 to 12 falls through to 31.
        switch (month) {
        case 2:
            return isLeapYear ? 29 : 28;
        case 4:
        case 6:
        case 9:
        case 11:
            return 30;
        default:
            return 31;
        }
    }

    /**
     * Days before the 1st in a week that starts on Monday: 0 when the 1st is a Monday, 6 when it
     * is a Sunday. month runs 1 to 12.
     */
    public static int getFirstDayOffset(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the time fields and leaves only the date set. DAY_OF_WEEK runs from
        // Sunday = 1 to Saturday = 7, so + 5 mod 7 maps Monday (2) to 0 and Sunday (1) to 6.
        calendar.clear();
        calendar.set(year, month - 1, 1);
        return (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }

    /**
     * Chat time labels. times are message times in seconds, oldest first. A time keeps its label
     * when it is at least gapSeconds after the last kept one; the others become 0, which hides
     * the label. The first always keeps it. null gives null.
     */
    public static long[] filterTimeLabels(long[] times, int gapSeconds) {
        if (times == null) {
            return null;
        }
        long[] labels = new long[times.length];
        // The 0 here is never compared for the first time, because i == 0 always keeps it.
        long lastShown = 0;
        for (int i = 0; i < times.length; i++) {
            // With times 100, 130, 200 and a gap of 60: 130 is only 30 after 100 and becomes 0;
            // 200 is 100 after 100 and is kept.
            if (i == 0 || times[i] - lastShown >= gapSeconds) {
                labels[i] = times[i];
                lastShown = times[i];
            }
        }
        return labels;
    }
}
