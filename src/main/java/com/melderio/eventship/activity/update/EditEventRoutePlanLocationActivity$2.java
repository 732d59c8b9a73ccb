package com.melderio.eventship.activity.update;

import android.view.View;
import android.widget.AdapterView;

/**
 * Routes taps on the location option list to the activity.
 */
class EditEventRoutePlanLocationActivity$2 implements AdapterView.OnItemClickListener {
    final EditEventRoutePlanLocationActivity activity;

    EditEventRoutePlanLocationActivity$2(EditEventRoutePlanLocationActivity editEventRoutePlanLocationActivity) {
        this.activity = editEventRoutePlanLocationActivity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        // Position i is taken as a LocationOption ordinal, so the list rows must follow the enum's
        // declaration order.
        switch (EditEventRoutePlanLocationActivity.LocationOption.values()[i]) {
            case ITEM_CHOOSE_LOCATION:
                this.activity.chooseLocation();
                return;
            case ITEM_CURRENT_LOCATION:
                this.activity.useCurrentLocation();
                return;
            default:
                return;
        }
    }
}
