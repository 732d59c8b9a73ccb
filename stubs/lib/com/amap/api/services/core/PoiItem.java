// Stand-in for the AMap search SDK's place of interest (com.amap.api.services.core).
package com.amap.api.services.core;

public class PoiItem {

    private LatLonPoint point;
    private String title;
    private String snippet;
    private String cityName;
    private String adName;

    public PoiItem(LatLonPoint point, String title, String snippet, String cityName, String adName) {
        this.point = point;
        this.title = title;
        this.snippet = snippet;
        this.cityName = cityName;
        this.adName = adName;
    }

    public LatLonPoint getLatLonPoint() {
        return point;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public String getCityName() {
        return cityName;
    }

    public String getAdName() {
        return adName;
    }
}
