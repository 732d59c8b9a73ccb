/*
 * GridView that fixes its own layout when constructed: full width inside a LinearLayout parent,
 * height wrapping its content, seven columns, a 1-pixel gap between rows, no gap between columns,
 * and a custom selector drawable.
 */
package com.melderio.eventship.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.melderio.eventship.R;

public class CalendarGridView extends GridView {

    public CalendarGridView(Context context) {
        super(context);
        setup();
    }

    private void setup() {
        setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setNumColumns(7);
        setVerticalSpacing(1);
        setHorizontalSpacing(0);
        setSelector(R.drawable.calendar_month_grid_selector);
    }
}
