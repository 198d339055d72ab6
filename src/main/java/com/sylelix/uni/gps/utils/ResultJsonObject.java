/*
 * Each public method passes a code, a message and optional data to result. Success uses 0, the
 * short failure methods use -1, and one failure method takes the caller's code, such as an
 * ErrorEnum code.
 */
package com.sylelix.uni.gps.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * Builds every reply to JavaScript in one shape: code, message and, where one is given, data.
 */
public class ResultJsonObject {
    public static final int SUCCESS = 0;
    public static final int FAILED = -1;

    public JSONObject returnSuccess(Map<String, Object> data, String message) {
        return result(SUCCESS, data, message);
    }

    public JSONObject returnFailed(int code, Map<String, Object> data, String message) {
        return result(code, data, message);
    }

    public JSONObject returnFailed(Map<String, Object> data, String message) {
        return result(FAILED, data, message);
    }

    public JSONObject returnFailed(String message) {
        return result(FAILED, null, message);
    }

    private JSONObject result(int code, Map<String, Object> data, String message) {
        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("message", message);
        // Null data leaves the key out, so such a reply has no data field at all.
        if (data != null) {
            result.put("data", data);
        }
        return result;
    }
}
