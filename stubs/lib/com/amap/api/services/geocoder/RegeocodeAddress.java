// Stand-in for the AMap reverse geocode address (com.amap.api.services.geocoder).
package com.amap.api.services.geocoder;

public class RegeocodeAddress {

    private String formatAddress;

    public RegeocodeAddress(String formatAddress) {
        this.formatAddress = formatAddress;
    }

    public String getFormatAddress() {
        return formatAddress;
    }
}
