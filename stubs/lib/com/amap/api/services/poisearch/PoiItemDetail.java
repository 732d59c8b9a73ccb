// Stand-in for the AMap place detail (com.amap.api.services.poisearch); the code only receives it
// in a listener it leaves empty.
package com.amap.api.services.poisearch;

public class PoiItemDetail {
}
