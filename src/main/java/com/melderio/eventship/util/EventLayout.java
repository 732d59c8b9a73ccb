/*
 * Places event blocks in a calendar day column and answers hit tests against the rectangle last
 * stored on each block. computeEventRect must run first for a day: it writes the block's top,
 * bottom, left and right into the EventForDraw, and eventIntersectsRect and pointToEventDistance
 * then read those values back. setHourHeight and setMinEventHeight should be called before any
 * computing, as both start at 0. Every call reuses the single Time object to turn Julian day
 * numbers into milliseconds.
 */
package com.melderio.eventship.util;

import android.graphics.Rect;
import android.text.format.Time;

import com.melderio.eventship.javabean.EventForDraw;

/**
 * Places event blocks in CalendarView's day columns. Hour h starts h * (hourHeight + 1) pixels
 * below the top of the grid, the 1 being the grid line between hours; an event takes the column
 * share EventDrawConverter gave it.
 */
public class EventLayout {

    /** The grid line between two hours, and the gap kept between side-by-side blocks. */
    private static final int CELL_MARGIN = 1;

    private static final int MINUTES_PER_DAY = 24 * 60;

    /**
     * Pixel height of one hour's cell, not counting the grid line below it.
     */
    private float hourHeight;

    /**
     * Least block height, so a very short or zero-length event still gets a visible block.
     */
    private float minEventHeight;

    private final Time time = new Time();

    public void setHourHeight(float hourHeight) {
        this.hourHeight = hourHeight;
    }

    public void setMinEventHeight(float minEventHeight) {
        this.minEventHeight = minEventHeight;
    }

    /**
     * Sets the block's rectangle for the day with the given Julian day number, in a column of
     * cellWidth pixels whose top-left corner is (left, top). Returns false, leaving the block as
     * it is, when the event does not fall on that day.
     */
    public boolean computeEventRect(int date, int left, int top, int cellWidth, EventForDraw event) {
        long dayStart = time.setJulianDay(date);
        long dayEnd = time.setJulianDay(date + 1);
        long start = event.getStartMillis();
        long end = event.getEndMillis();
        // The event is skipped when it starts at or after the next midnight or ends before this
        // one. An event ending exactly at this midnight is skipped too, unless it also starts
        // there, so a zero-length event at midnight still shows.
        if (start >= dayEnd || end < dayStart || (end == dayStart && start < end)) {
            return false;
        }
        // Minutes since the day's start; a block running on past midnight is cut at the day's edges.
        int startMinute = start <= dayStart ? 0 : (int) ((start - dayStart) / 60000L);
        int endMinute = end >= dayEnd ? MINUTES_PER_DAY : (int) ((end - dayStart) / 60000L);
        float minuteHeight = hourHeight / 60.0f;

        // Each full hour above the minute adds one grid line. With hourHeight 40, a 9:30 to 11:00
        // event has startMinute 570, so its top is top + 380 + 9 = top + 389.
        float blockTop = top + startMinute * minuteHeight + (startMinute / 60) * CELL_MARGIN;
        // Lines are counted only up to endMinute - 1, so a block ending exactly on the hour stops
        // at the line under its last hour: endMinute 660 gives top + 440 + 10 = top + 450, where
        // 660 / 60 would give top + 451.
        float blockBottom = top + endMinute * minuteHeight + ((endMinute - 1) / 60) * CELL_MARGIN;
        if (blockBottom < blockTop + minEventHeight) {
            blockBottom = blockTop + minEventHeight;
        }

        int column = 0;
        int columnCount = 1;
        // A plain EventForDraw, with no column from EventDrawConverter, takes the whole cell
        // width.
        if (event instanceof EventDrawConverter.ColumnEvent) {
            column = ((EventDrawConverter.ColumnEvent) event).column;
            columnCount = ((EventDrawConverter.ColumnEvent) event).columnCount;
        }
        // With cellWidth 100 and three columns, each column is about 33.3 pixels wide. Column 0
        // ends at left + 32.3 after the margin, and the last column keeps its full width up to the
        // cell's edge.
        float columnWidth = (float) cellWidth / columnCount;
        float blockLeft = left + column * columnWidth;
        float blockRight = blockLeft + columnWidth;
        if (column < columnCount - 1) {
            blockRight -= CELL_MARGIN;
        }

        event.setTop(blockTop);
        event.setBottom(blockBottom);
        event.setLeft(blockLeft);
        event.setRight(blockRight);
        return true;
    }

    /** Whether the block's last computed rectangle overlaps the given one. */
    public boolean eventIntersectsRect(EventForDraw event, Rect rect) {
        // The comparisons are strict, so a block that only touches the rectangle's edge does not
        // count.
        return event.getLeft() < rect.right && event.getRight() > rect.left
                && event.getTop() < rect.bottom && event.getBottom() > rect.top;
    }

    /** Distance from the point to the block's last computed rectangle; 0 inside it. */
    public float pointToEventDistance(float x, float y, EventForDraw event) {
        // Each axis distance is 0 when the point lies between that axis's edges. With left 10,
        // right 20 and x 25, dx is max(0, max(-15, 5)) = 5.
        float dx = Math.max(0, Math.max(event.getLeft() - x, x - event.getRight()));
        float dy = Math.max(0, Math.max(event.getTop() - y, y - event.getBottom()));
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
