// Stand-in for the AMap navigation progress data (com.amap.api.navi.model); the code only
// receives it in a listener it leaves empty.
package com.amap.api.navi.model;

public class AMapNaviInfo {
}
