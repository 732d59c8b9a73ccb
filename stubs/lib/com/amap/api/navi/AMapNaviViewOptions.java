// Stand-in for the AMap navigation view settings (com.amap.api.navi).
package com.amap.api.navi;

public class AMapNaviViewOptions {

    private boolean trafficInfoUpdateEnabled;
    private boolean cameraInfoUpdateEnabled;
    private boolean reCalculateRouteForYaw;
    private boolean reCalculateRouteForTrafficJam;
    private boolean naviNight;
    private boolean screenAlwaysBright;

    public void setSettingMenuEnabled(boolean enabled) {
    }

    public void setTrafficInfoUpdateEnabled(boolean enabled) {
        trafficInfoUpdateEnabled = enabled;
    }

    public void setCameraInfoUpdateEnabled(boolean enabled) {
        cameraInfoUpdateEnabled = enabled;
    }

    public void setReCalculateRouteForYaw(boolean enabled) {
        reCalculateRouteForYaw = enabled;
    }

    public void setReCalculateRouteForTrafficJam(boolean enabled) {
        reCalculateRouteForTrafficJam = enabled;
    }

    public void setNaviNight(boolean night) {
        naviNight = night;
    }

    public void setScreenAlwaysBright(boolean bright) {
        screenAlwaysBright = bright;
    }

    public boolean isTrafficInfoUpdateEnabled() {
        return trafficInfoUpdateEnabled;
    }

    public boolean isCameraInfoUpdateEnabled() {
        return cameraInfoUpdateEnabled;
    }

    public boolean isReCalculateRouteForYaw() {
        return reCalculateRouteForYaw;
    }

    public boolean isReCalculateRouteForTrafficJam() {
        return reCalculateRouteForTrafficJam;
    }

    public boolean isNaviNight() {
        return naviNight;
    }

    public boolean isScreenAlwaysBright() {
        return screenAlwaysBright;
    }
}
