package com.melderio.eventship.activity.update;

import android.view.View;
import android.widget.AdapterView;

/**
 * Routes taps on the pre-event option list to the activity.
 */
class EditEventRoutePlanLocationActivity$3 implements AdapterView.OnItemClickListener {
    final EditEventRoutePlanLocationActivity activity;

    EditEventRoutePlanLocationActivity$3(EditEventRoutePlanLocationActivity editEventRoutePlanLocationActivity) {
        this.activity = editEventRoutePlanLocationActivity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        // Position i indexes PreEventOption.values(), so the row order must match the enum. Other
        // options do nothing.
        switch (EditEventRoutePlanLocationActivity.PreEventOption.values()[i]) {
            case ITEM_PRE_EVENT_LOCATION:
                this.activity.usePreEventLocation();
                return;
            default:
                return;
        }
    }
}
