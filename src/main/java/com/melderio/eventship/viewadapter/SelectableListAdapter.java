/*
 * Adds a set of selected positions to BaseItemAdapter for single or multiple selection, filled
 * from the constructor and read by subclasses in convert.
 */
package com.melderio.eventship.viewadapter;

import android.content.Context;

import java.util.HashSet;
import java.util.List;

/**
 * 带选中位置集合的Adapter基类，支持单选或多选
 */
public abstract class SelectableListAdapter<T> extends BaseItemAdapter<T> {

    protected HashSet<Integer> selectedPositions;

    {
        // The instance initializer runs after the super constructor and before each constructor
        // body, so the set exists when the int constructor adds to it.
        selectedPositions = new HashSet<Integer>();
    }

    public SelectableListAdapter(Context context, int layoutId) {
        // null can't be an int, so this picks the HashSet constructor and starts with no
        // selection.
        this(context, layoutId, null, null);
    }

    public SelectableListAdapter(Context context, int layoutId, List<T> data) {
        this(context, layoutId, data, null);
    }

    public SelectableListAdapter(Context context, int layoutId, List<T> data, int selected) {
        super(context, layoutId, data);
        selectedPositions.add(selected);
    }

    public SelectableListAdapter(Context context, int layoutId, List<T> data,
            HashSet<Integer> selected) {
        super(context, layoutId, data);
        // The given set is copied, so later changes to it do not reach the adapter.
        selectedPositions = selected == null ? new HashSet<Integer>() : new HashSet<Integer>(
                selected);
    }

}
