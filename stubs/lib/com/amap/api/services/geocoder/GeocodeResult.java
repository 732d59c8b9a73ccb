// Stand-in for the AMap forward geocode result (com.amap.api.services.geocoder); the code only
// receives it in a listener it leaves empty.
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
