// Stand-in for the AMap map's gesture settings (com.amap.api.maps).
package com.amap.api.maps;

public class UiSettings {

    private boolean rotateGesturesEnabled = true;

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }
}
