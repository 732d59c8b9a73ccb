// Stand-in for the AMap navigation engine's route point (com.amap.api.navi.model).
package com.amap.api.navi.model;

public class NaviLatLng {

    public NaviLatLng(double latitude, double longitude) {
    }
}
