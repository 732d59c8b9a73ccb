// Stand-in for the AMap navigation position (com.amap.api.navi.model); the code only receives it
// in a listener it leaves empty.
package com.amap.api.navi.model;

public class AMapNaviLocation {
}
