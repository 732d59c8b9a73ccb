// Stand-in for the datetimepicker library's clock face (com.android.datetimepicker.time): here
// Android's own TimePicker.
package com.android.datetimepicker.time;

import android.content.Context;
import android.widget.TimePicker;

public class RadialPickerLayout extends TimePicker {

    public RadialPickerLayout(Context context) {
        super(context);
    }
}
