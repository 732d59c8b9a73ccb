// Stand-in for the AMap map circle (com.amap.api.maps.model), kept by its AMap.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public class Circle {

    private final AMap map;
    private final CircleOptions options;

    public Circle(AMap map, CircleOptions options) {
        this.map = map;
        this.options = options;
    }

    public void setCenter(LatLng center) {
        options.center = center;
    }

    public void remove() {
        map.remove(this);
    }
}
