// Stand-in for the AMap navigation view's listener (com.amap.api.navi).
package com.amap.api.navi;

public interface AMapNaviViewListener {
    void onNaviSetting();

    void onNaviCancel();

    void onNaviTurnClick();

    void onNextRoadClick();

    void onScanViewButtonClick();

    void onNaviMapMode(int mapMode);
}
