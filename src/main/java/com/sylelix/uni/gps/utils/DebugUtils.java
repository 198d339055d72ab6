/*
 * Writes the message to Android's log at debug level.
 */
package com.sylelix.uni.gps.utils;

import android.util.Log;

public class DebugUtils {
    /**
     * 输出调试日志
     */
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
