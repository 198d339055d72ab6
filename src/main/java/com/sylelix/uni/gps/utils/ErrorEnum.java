package com.sylelix.uni.gps.utils;

/**
 * Failures that JavaScript can tell apart by their code.
 */
public enum ErrorEnum {
    // 定位权限未开启
    LOCATION_PERMISSION_NOT_OPEN(1001),
    // GPS已关闭
    LOCATION_GPS_CLOSED(1002);

    private final int code;

    ErrorEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
