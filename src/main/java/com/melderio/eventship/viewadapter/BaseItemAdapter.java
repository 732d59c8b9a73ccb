/*
 * Keeps a private list of items behind an Android list adapter and builds each row through
 * ViewHolder, leaving the filling of a row to the subclass's convert. Every mutator changes the
 * list and then calls notifyDataSetChanged, so the attached list view redraws. getView asks
 * ViewHolder for a reused or new holder, passes it with the item and position to convert, and
 * returns the holder's root view.
 */
package com.melderio.eventship.viewadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter基类, 继承于BaseAdapter, 使用数据集合items, 通过ViewHolder填充每一项
 */
public abstract class BaseItemAdapter<T> extends BaseAdapter {

    /**
     * Called once for each newly inflated row view, before any convert call; recycled rows do not
     * trigger it again.
     */
    public interface ViewInitListener {
        public void onViewCreated(View view);
    }

    protected Context context;

    protected LayoutInflater inflater;

    protected List<T> items;

    protected int layoutId;

    private ViewInitListener listener;

    public ViewInitListener getListener() {
        return listener;
    }

    public void setListener(ViewInitListener listener) {
        this.listener = listener;
    }

    public BaseItemAdapter(Context context, int layoutId) {
        this(context, layoutId, null);
    }

    public BaseItemAdapter(Context context, int layoutId, List<T> items) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.layoutId = layoutId;
        // The list is copied, so later changes to the caller's list do not reach the adapter; null
        // gives an empty list.
        this.items = items == null ? new ArrayList<T>() : new ArrayList<T>(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void add(T item) {
        items.add(item);
        notifyDataSetChanged();
    }

    public void addAll(List<T> items) {
        // A null list throws NullPointerException from ArrayList.addAll, whereas replaceAll
        // accepts null.
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * An item not in the list gives index -1, and ArrayList.set then throws
     * IndexOutOfBoundsException.
     */
    public void replace(T oldItem, T newItem) {
        set(items.indexOf(oldItem), newItem);
    }

    public void set(int position, T item) {
        items.set(position, item);
        notifyDataSetChanged();
    }

    public void remove(T item) {
        // Removes the first element equal to item; because the parameter is the generic T, this
        // calls List.remove(Object) even for Integer items, unlike removeAt, which removes by
        // index.
        items.remove(item);
        notifyDataSetChanged();
    }

    public void removeAt(int position) {
        items.remove(position);
        notifyDataSetChanged();
    }

    public void replaceAll(List<T> items) {
        this.items.clear();
        if (items != null && items.size() > 0)
            this.items.addAll(items);
        notifyDataSetChanged();
    }

    public boolean contains(T item) {
        return items.contains(item);
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The listener is read here, so setListener only affects rows inflated after it is called.
        ViewHolder holder = ViewHolder.get(context, convertView, parent, layoutId, position,
                listener);
        convert(holder, getItem(position), position);
        return holder.getRootView();
    }

    public abstract void convert(ViewHolder holder, T item, int position);

}
