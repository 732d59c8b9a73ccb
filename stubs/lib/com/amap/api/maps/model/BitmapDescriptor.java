// Stand-in for the AMap marker icon (com.amap.api.maps.model): the drawable resource it names.
package com.amap.api.maps.model;

public class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
