// Stand-in for the AMap location SDK's error (com.amap.api.location.core): error code 0 means a good fix.
package com.amap.api.location.core;

public class AMapLocException extends Exception {

    private int errorCode;

    public AMapLocException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
