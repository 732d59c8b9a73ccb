package com.melderio.eventship.activity.update;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.melderio.eventship.javabean.LocationCoordinate;
import com.melderio.eventship.util.CoordinateConverter;
import com.melderio.eventship.util.LocationUtils;
import com.melderio.eventship.util.ToastUtil;

/**
 * Fills the location from one of the user's three saved addresses.
 */
class EditEventRoutePlanLocationActivity$4 implements AdapterView.OnItemClickListener {
    final EditEventRoutePlanLocationActivity activity;

    EditEventRoutePlanLocationActivity$4(EditEventRoutePlanLocationActivity editEventRoutePlanLocationActivity) {
        this.activity = editEventRoutePlanLocationActivity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        String str;
        LocationCoordinate locationCoordinate;
        // Position i indexes UserLocationOption.values(). Home, company and
        // ITEM_USER_LOCATION_COMMAN read location1, location2 and location3.
        switch (EditEventRoutePlanLocationActivity.UserLocationOption.values()[i]) {
            case ITEM_USER_LOCATION_HOME:
                locationCoordinate = LocationUtils.parseCoordinate(this.activity.userLocations.getLocation1());
                str = LocationUtils.getThirdField(this.activity.userLocations.getLocation1());
                break;
            case ITEM_USER_LOCATION_COMPANY:
                locationCoordinate = LocationUtils.parseCoordinate(this.activity.userLocations.getLocation2());
                str = LocationUtils.getThirdField(this.activity.userLocations.getLocation2());
                break;
            case ITEM_USER_LOCATION_COMMAN:
                locationCoordinate = LocationUtils.parseCoordinate(this.activity.userLocations.getLocation3());
                str = LocationUtils.getThirdField(this.activity.userLocations.getLocation3());
                break;
            default:
                locationCoordinate = null;
                str = null;
                break;
        }
        // The address is applied only when the parsed coordinate passes
        // CoordinateConverter.isValid and the third field is non-empty. Otherwise a "not set"
        // toast is shown, and this includes any unhandled option.
        if (CoordinateConverter.isValid(locationCoordinate) && !TextUtils.isEmpty(str)) {
            this.activity.applyLocation(locationCoordinate.getLatitude(), locationCoordinate.getLongitude(), str);
        } else {
            ToastUtil.showToast(this.activity, "尚未设置该地址", Toast.LENGTH_SHORT);
        }
    }
}
