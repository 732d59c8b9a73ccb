/*
 * Lists an array of strings in one row layout and marks the row at selectedIndex through the
 * TextView's selected state. Changing the items or the selected index redraws the list through
 * notifyDataSetChanged.
 */
package com.melderio.eventship.viewadapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melderio.eventship.R;
import com.melderio.eventship.util.ViewUtils;

public class QuickActionAdapter extends BaseAdapter {

    private Context context;
    private String[] items;
    private int selectedIndex;

    public QuickActionAdapter(Context context, String[] items, int selectedIndex) {
        this.context = context;
        // The array is stored as given; a null array makes getCount throw NullPointerException.
        this.items = items;
        this.selectedIndex = selectedIndex;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        // Unlike the other setters this does not redraw, and rows already inflated keep the
        // context they were made with.
        this.context = context;
    }

    public String[] getItems() {
        return items;
    }

    public void setItems(String[] items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = View.inflate(context, R.layout.listview_item_quick_action, null);
        TextView textView = ViewUtils.findViewCached(convertView,
                R.id.listview_item_quick_action_textview);
        textView.setText(items[position]);
        // Both true and false are set because rows are recycled; an index outside the array
        // selects no row.
        textView.setSelected(selectedIndex == position);
        return convertView;
    }

}
