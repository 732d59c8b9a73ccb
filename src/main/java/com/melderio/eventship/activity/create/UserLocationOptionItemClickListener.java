/*
 * Handles taps on the saved-places list. The row position picks a UserLocationOption by
 * declaration order, and the matching stored string of the activity's userLocation is split by
 * LocationUtils into a coordinate and an address text. When both are present it opens the
 * activity's navigation map, and otherwise it shows a toast.
 */
package com.melderio.eventship.activity.create;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.melderio.eventship.util.CoordinateConverter;
import com.melderio.eventship.util.LocationUtils;
import com.melderio.eventship.util.ToastUtil;
import com.melderio.eventship.javabean.LocationCoordinate;

class UserLocationOptionItemClickListener implements AdapterView.OnItemClickListener {

    final CreateEventLocationActivity activity;

    UserLocationOptionItemClickListener(CreateEventLocationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        // address stays null for any option not handled below, so the check further down cannot
        // pass for it.
        LocationCoordinate coordinate = null;
        String address = null;

        switch (CreateEventLocationActivity.UserLocationOption.values()[position]) {
            case ITEM_USER_LOCATION_HOME:
                coordinate = LocationUtils.parseCoordinate(activity.userLocation.getLocation1());
                address = LocationUtils.getThirdField(activity.userLocation.getLocation1());
                break;

            case ITEM_USER_LOCATION_COMPANY:
                coordinate = LocationUtils.parseCoordinate(activity.userLocation.getLocation2());
                address = LocationUtils.getThirdField(activity.userLocation.getLocation2());
                break;

            case ITEM_USER_LOCATION_COMMAN:
                coordinate = LocationUtils.parseCoordinate(activity.userLocation.getLocation3());
                address = LocationUtils.getThirdField(activity.userLocation.getLocation3());
                break;
        }

        // The map opens only when the stored string yields a coordinate that CoordinateConverter
        // accepts and a non-empty address.
        if (CoordinateConverter.isValid(coordinate) && !TextUtils.isEmpty(address)) {
            activity.showUserNavigationMapActivity(coordinate.getLatitude(), coordinate.getLongitude(),
                    address);
        } else {
            ToastUtil.showToast(activity, "尚未设置该地址", Toast.LENGTH_SHORT);
        }
    }

}
