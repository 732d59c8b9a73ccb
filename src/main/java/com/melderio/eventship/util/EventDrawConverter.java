/*
 * toEventForDrawList parses each event's stored start and end into millis and wraps them as
 * ColumnEvents. assignColumns sorts a copy and sweeps it once, setting column on each block as it
 * goes. closeGroup then writes the shared columnCount when a group ends. The list is returned in
 * input order, and each block carries its column and count.
 */
package com.melderio.eventship.util;

import com.melderio.eventship.javabean.EventForDraw;
import com.melderio.eventship.javabean.Events;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Turns stored events into the blocks CalendarView draws, and shares each day column among
 * overlapping events: events whose times overlap, directly or through others, form a group; each
 * gets the first column free at its start, and the whole group divides the width by the number
 * of columns it needs. EventLayout turns column and column count into pixels.
 */
public class EventDrawConverter {

    /** An EventForDraw with its column within its group of overlapping events. */
    static class ColumnEvent extends EventForDraw {
        /**
         * Zero-based column within the group; set during the sweep.
         */
        int column;
        /**
         * closeGroup always overwrites this, since every block ends up in exactly one group.
         */
        int columnCount = 1;
    }

    /** A null list gives an empty one; events whose times do not parse are left out. */
    public static ArrayList<EventForDraw> toEventForDrawList(List<Events> events) {
        ArrayList<ColumnEvent> blocks = new ArrayList<ColumnEvent>();
        if (events != null) {
            for (Events event : events) {
                Date start = DateUtil2.parseDateTime(event.getStartdate(), event.getBegintime());
                Date end = DateUtil2.parseDateTime(event.getUntildate(), event.getEndtime());
                if (start == null || end == null) {
                    continue;
                }
                ColumnEvent block = new ColumnEvent();
                block.setEvent(event);
                block.setStartMillis(start.getTime());
                // An end earlier than the start is clamped to the start, which makes a zero-length
                // block.
                block.setEndMillis(Math.max(start.getTime(), end.getTime()));
                blocks.add(block);
            }
        }
        assignColumns(blocks);
        return new ArrayList<EventForDraw>(blocks);
    }

    private static void assignColumns(ArrayList<ColumnEvent> blocks) {
        ArrayList<ColumnEvent> sorted = new ArrayList<ColumnEvent>(blocks);
        // Earlier start first; of two with the same start the longer one takes the left column.
        Collections.sort(sorted, new Comparator<ColumnEvent>() {
            @Override
            public int compare(ColumnEvent a, ColumnEvent b) {
                if (a.getStartMillis() != b.getStartMillis()) {
                    return a.getStartMillis() < b.getStartMillis() ? -1 : 1;
                }
                return a.getEndMillis() > b.getEndMillis() ? -1 : (a.getEndMillis() == b.getEndMillis() ? 0 : 1);
            }
        });
        ArrayList<ColumnEvent> group = new ArrayList<ColumnEvent>();
        // End of each column's last event within the current group.
        ArrayList<Long> columnEnds = new ArrayList<Long>();
        // No group exists yet; the isEmpty check stops this value from closing anything on the
        // first block.
        long groupEnd = Long.MIN_VALUE;
        for (ColumnEvent block : sorted) {
            // >= makes touching events separate groups: one ending at 10:00 and the next starting
            // at 10:00 each get the full width.
            if (!group.isEmpty() && block.getStartMillis() >= groupEnd) {
                closeGroup(group, columnEnds.size());
                columnEnds.clear();
            }
            int column = 0;
            // Takes the first column whose last event has ended by this start. A 9-11 takes column
            // 0 and B 10-12 takes column 1. C 11-13 reuses column 0, and because 11 is before the
            // group end of 12 it stays in the group, with 2 columns.
            while (column < columnEnds.size() && columnEnds.get(column) > block.getStartMillis()) {
                column++;
            }
            // A zero-length event still takes its column up to its start minute.
            long end = Math.max(block.getEndMillis(), block.getStartMillis() + 1);
            if (column == columnEnds.size()) {
                columnEnds.add(end);
            } else {
                columnEnds.set(column, end);
            }
            block.column = column;
            group.add(block);
            // When the group has just been cleared, this block's end starts the new group end.
            groupEnd = group.size() == 1 ? end : Math.max(groupEnd, end);
        }
        // Closes the last group; for an empty list the group is empty and nothing changes.
        closeGroup(group, columnEnds.size());
    }

    private static void closeGroup(ArrayList<ColumnEvent> group, int columnCount) {
        for (ColumnEvent block : group) {
            block.columnCount = columnCount;
        }
        // Cleared so the same list collects the next group.
        group.clear();
    }
}
