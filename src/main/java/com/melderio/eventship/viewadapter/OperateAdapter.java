/*
 * Lists operation labels in one row layout, showing labels at selected positions in red and the
 * rest in dark; the selection is the parent's selectedPositions set, given at construction as
 * none, one index or a set.
 */
package com.melderio.eventship.viewadapter;

import android.content.Context;

import com.melderio.eventship.R;

import java.util.ArrayList;
import java.util.HashSet;

public class OperateAdapter extends SelectableListAdapter<String> {

    public OperateAdapter(Context context, ArrayList<String> operates) {
        super(context, R.layout.listview_item_operate, operates);
    }

    public OperateAdapter(Context context, ArrayList<String> operates, int selected) {
        super(context, R.layout.listview_item_operate, operates, selected);
    }

    public OperateAdapter(Context context, ArrayList<String> operates, HashSet<Integer> selected) {
        super(context, R.layout.listview_item_operate, operates, selected);
    }

    @Override
    public void convert(ViewHolder holder, String item, int position) {
        holder.setText(R.id.listview_item_operate_textview, item);

        // Both branches set a colour because rows are recycled and would otherwise keep the
        // previous row's colour.
        if (selectedPositions.contains(position)) {
            holder.setTextColor(R.id.listview_item_operate_textview,
                    context.getResources().getColor(R.color.red));
        } else {
            holder.setTextColor(R.id.listview_item_operate_textview,
                    context.getResources().getColor(R.color.dark));
        }
    }

}
