/*
 * Works out a day's Chinese lunar month, day and leap-month flag once, when the object is built,
 * and formats them as a short Chinese label.
 */
package com.melderio.eventship.util;

import android.icu.util.ChineseCalendar;

import java.util.Calendar;

/**
 * The Chinese lunar date of a day, from the platform's ChineseCalendar.
 */
public class LunarDate {
    private static final String[] MONTHS = { "正月", "二月", "三月", "四月", "五月", "六月", "七月",
            "八月", "九月", "十月", "冬月", "腊月" };
    private static final String[] TENS = { "初", "十", "廿" };
    private static final String[] DIGITS = { "一", "二", "三", "四", "五", "六", "七", "八", "九" };

    private final int month;
    private final int day;
    private final boolean leapMonth;

    public LunarDate(Calendar calendar) {
        ChineseCalendar chinese = new ChineseCalendar(calendar.getTime());
        // ICU's ChineseCalendar counts MONTH from 0, so the value indexes MONTHS as it is.
        month = chinese.get(ChineseCalendar.MONTH);
        day = chinese.get(ChineseCalendar.DAY_OF_MONTH);
        // IS_LEAP_MONTH reads 1 for a leap month and 0 otherwise.
        leapMonth = chinese.get(ChineseCalendar.IS_LEAP_MONTH) == 1;
    }

    /**
     * The month name on its first day ("正月", "闰四月"), else the day: "初一" to "初十", "十一",
     * "二十", "廿一", "三十".
     */
    @Override
    public String toString() {
        if (day == 1) {
            return (leapMonth ? "闰" : "") + MONTHS[month];
        }
        // Days 10, 20 and 30 are handled here because day % 10 - 1 would give index -1 for them.
        if (day == 10) {
            return "初十";
        } else if (day == 20) {
            return "二十";
        } else if (day == 30) {
            return "三十";
        }
        // Day 23 gives TENS[2] + DIGITS[2] = "廿三", and day 7 gives TENS[0] + DIGITS[6] = "初七".
        return TENS[day / 10] + DIGITS[day % 10 - 1];
    }
}
