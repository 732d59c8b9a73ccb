/*
 * Routes taps on the location option list to the owning activity, turning the row position into a
 * LocationOption by declaration order.
 */
package com.melderio.eventship.activity.create;

import android.view.View;
import android.widget.AdapterView;

class LocationOptionItemClickListener implements AdapterView.OnItemClickListener {

    final CreateEventLocationActivity activity;

    LocationOptionItemClickListener(CreateEventLocationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        // List rows must be in the same order as the LocationOption constants; any other constant
        // does nothing.
        switch (CreateEventLocationActivity.LocationOption.values()[position]) {
            case ITEM_CHOOSE_LOCATION:
                activity.chooseLocation();
                break;

            case ITEM_CURRENT_LOCATION:
                activity.useCurrentLocation();
                break;
        }
    }

}
