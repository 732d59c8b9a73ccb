/*
 * Turns a zero-based wheel position into the decimal text of min plus that position, so the item
 * count and every text follow from the two bounds alone.
 */
package com.melderio.eventship.datetimepicker;

/**
 * The whole numbers from min to max, both included, as wheel items.
 */
public class WheelAdapter {
    private final int min;
    private final int max;

    public WheelAdapter(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public int getItemsCount() {
        // For min 1 and max 12 this is 12; with max below min it is zero or less, and getItem then
        // returns null for every index.
        return max - min + 1;
    }

    /**
     * The text of the item at index, or null outside the range.
     */
    public String getItem(int index) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        return Integer.toString(min + index);
    }
}
