// Stand-in for the AMap search SDK's error (com.amap.api.services.core).
package com.amap.api.services.core;

public class AMapException extends Exception {
}
