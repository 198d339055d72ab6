/*
 * Bridges uni-app JavaScript calls to Android location features. Each @UniJSMethod runs its work
 * inside a try block and answers through its callback with a ResultJsonObject success or failure;
 * when a LevenException is thrown, its code is passed along. The permission request and the GPS
 * settings screen finish asynchronously, so their callbacks are kept in fields and answered later
 * from afterRequestPermission and onActivityResult. Location queries and listening go through the
 * GpsTools singleton, and cancelLocationListener calls its stopLocationService.
 */
package com.sylelix.uni.gps;

import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.sylelix.uni.gps.service.GpsTools;
import com.sylelix.uni.gps.utils.ErrorEnum;
import com.sylelix.uni.gps.utils.LevenException;
import com.sylelix.uni.gps.utils.ResultJsonObject;
import com.sylelix.uni.gps.utils.TestUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.HashMap;
import java.util.Map;

public class GpsModule extends BaseModule {
    private String TAG = "GpsModule";

    // 请求权限
    private UniJSCallback openLocationPermissionCallback;
    /**
     * Both coarse and fine location are requested and checked together, so checkPermissions must
     * report both as granted before any location call proceeds.
     */
    private final String[] locationPermissions = {
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION"
    };
    // 位置监听回调
    private UniJSCallback locationListenerCallback;
    /**
     * The requestCode in afterRequestPermission is matched against this value to pick out the
     * location permission result.
     */
    private final int ACTION_REQUEST_PERMISSIONS_LOCATION = 100;

    private LocationManager mLocationMgr;
    private String GPS_ACTION = "android.location.PROVIDERS_CHANGED";
    /**
     * These three values live in the module rather than per call, so an option left out of a later
     * locationListener call keeps the earlier value. For example, a first call with minTime 5000
     * followed by a call with only minDistance 10 still starts with minTime 5000.
     */
    private long minTime = 0;
    private float minDistance = 0f;

    // 打开系统GPS设置回调
    private UniJSCallback openLocationSettingsCallback;
    private final int ACTION_LOCATION_SOURCE_SETTINGS_CODE = 100;

    private long gpsStatusTime = 0;
    private boolean isForeground = false;




    /**
     * request location permissions
     */
    @UniJSMethod
    public void openLocationPermission(UniJSCallback openLocationPermissionCallback) {
        ResultJsonObject resultObj = new ResultJsonObject();
        Map<String, Object> data = new HashMap<>();
        try {
            TestUtils.isTest();
            // The callback is stored before the request because the user's answer arrives later in
            // afterRequestPermission, which reads this field.
            this.openLocationPermissionCallback = openLocationPermissionCallback;
            if (!checkPermissions(locationPermissions)) {
                // Returning here leaves the callback unanswered for now; afterRequestPermission
                // sends the success or failure once the system dialog closes.
                ActivityCompat.requestPermissions(getActivity(), locationPermissions, ACTION_REQUEST_PERMISSIONS_LOCATION);
                return;
            }
            // When both permissions are already granted, the call succeeds at once with empty
            // data.
            JSONObject result = resultObj.returnSuccess(data, "");
            openLocationPermissionCallback.invoke(result);

        } catch (LevenException e) {
            // A LevenException keeps its own error code in the reply, while any other exception is
            // reported through the code-less returnFailed overload.
            JSONObject res = resultObj.returnFailed(e.getCode(), data, e.getMessage());
            openLocationPermissionCallback.invoke(res);
        } catch (Exception e) {
            JSONObject res = resultObj.returnFailed(data, e.getMessage());
            openLocationPermissionCallback.invoke(res);
        }

    }

    /**
     * 打开gps设置页
     *
     * @param openLocationSettingsCallback
     */
    @UniJSMethod
    public void openGpsSettings(UniJSCallback openLocationSettingsCallback) {
        ResultJsonObject resultObj = new ResultJsonObject();
        Map<String, Object> data = new HashMap<>();
        try {
            TestUtils.isTest();
            this.openLocationSettingsCallback = openLocationSettingsCallback;
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // The settings result comes back in onActivityResult under
            // ACTION_LOCATION_SOURCE_SETTINGS_CODE, where the stored callback receives the second
            // reply.
            getActivity().startActivityForResult(intent, ACTION_LOCATION_SOURCE_SETTINGS_CODE);
            data.put("type", 1);
            JSONObject result = resultObj.returnSuccess(data, "");
            // The first reply, with type 1, only confirms that the settings page opened. The
            // callback is kept alive so that onActivityResult can send type 2 with the GPS state
            // afterwards.
            openLocationSettingsCallback.invokeAndKeepAlive(result);

        } catch (LevenException e) {
            JSONObject res = resultObj.returnFailed(e.getCode(), data, e.getMessage());
            openLocationSettingsCallback.invoke(res);
        } catch (Exception e) {
            JSONObject res = resultObj.returnFailed(data, e.getMessage());
            openLocationSettingsCallback.invoke(res);
        }


    }

    /**
     * 检查gps是否开启
     * @param checkGpsEnableCallback
     */
    @UniJSMethod
    public void checkGpsEnable(UniJSCallback checkGpsEnableCallback) {
        ResultJsonObject resultObject = new ResultJsonObject();
        Map<String, Object> data = new HashMap<>();
        try {
            TestUtils.isTest();
           data.put("enable", GpsTools.getInstance(this.getApplicationContext()).gpsEnable());
            checkGpsEnableCallback.invoke(resultObject.returnSuccess(data, ""));
        } catch (LevenException e) {
            checkGpsEnableCallback.invoke(resultObject.returnFailed(e.getCode(), data, e.getMessage()));
        } catch (Exception e) {
            checkGpsEnableCallback.invoke(resultObject.returnFailed(data, e.getMessage()));
        }
    }


    /**
     * 获取最后一次的地址
     *
     * @param lastLocationCallback
     */
    @UniJSMethod
    public void getLastLocation(UniJSCallback lastLocationCallback) {
        ResultJsonObject resultObject = new ResultJsonObject();
        Map<String, Object> data = new HashMap<>();
        try {
            TestUtils.isTest();
//            检查权限
            isOpenLocationPermission();
            // The map is replaced by whatever requestLastLocation returns, and that map becomes
            // the success payload.
            data = GpsTools.getInstance(this.getApplicationContext()).requestLastLocation();
            lastLocationCallback.invoke(resultObject.returnSuccess(data, ""));
        } catch (LevenException e) {
            lastLocationCallback.invoke(resultObject.returnFailed(e.getCode(), data, e.getMessage()));
        } catch (Exception e) {
            lastLocationCallback.invoke(resultObject.returnFailed(data, e.getMessage()));
        }
    }


    @UniJSMethod
    public void locationListener(JSONObject options, UniJSCallback locationListenerCallback) {
        ResultJsonObject resultObject = new ResultJsonObject();
        Map<String, Object> data = new HashMap<>();
        try {
            TestUtils.isTest();
//            检查权限
            isOpenLocationPermission();
            // If options is null, containsKey throws a NullPointerException, which the generic
            // catch turns into a failed reply.
            if (options.containsKey("minTime")) {
                minTime = options.getLong("minTime");
            }
            if (options.containsKey("minDistance")) {
                minDistance = options.getFloat("minDistance");
            }
            if (options.containsKey("isForeground")) {
                isForeground = options.getBoolean("isForeground");
            }

            this.locationListenerCallback = locationListenerCallback;
            // GpsService reads extras with these same three names; the callback is handed on so
            // that later location results can reach the page.
            GpsTools.getInstance(this.getApplicationContext()).startLocationService(minTime, minDistance, isForeground, locationListenerCallback);
            // Keep-alive leaves the callback usable after this first "listening" reply, so it can
            // fire again for each later update.
            locationListenerCallback.invokeAndKeepAlive(resultObject.returnSuccess(data, "监听成功"));
        } catch (LevenException e) {
            locationListenerCallback.invoke(resultObject.returnFailed(e.getCode(), data, e.getMessage()));
        } catch (Exception e) {
            locationListenerCallback.invoke(resultObject.returnFailed(data, e.getMessage()));
        }
    }


    @UniJSMethod
    public void cancelLocationListener(UniJSCallback cancelLocationListenerCallback) {
        ResultJsonObject resultObject = new ResultJsonObject();
        Map<String, Object> data = new HashMap<>();
        try {
            TestUtils.isTest();
            // Nothing here checks whether a listener was running, so it reports success after
            // stopLocationService returns without throwing.
            GpsTools.getInstance(this.getApplicationContext()).stopLocationService();
            cancelLocationListenerCallback.invoke(resultObject.returnSuccess(data, ""));
        } catch (LevenException e) {
            cancelLocationListenerCallback.invoke(resultObject.returnFailed(e.getCode(), data, e.getMessage()));
        } catch (Exception e) {
            cancelLocationListenerCallback.invoke(resultObject.returnFailed(data, e.getMessage()));
        }
    }

    /**
     * 是否有gps硬件
     *
     * @param hasGpsCapabilityCallback
     */
    @UniJSMethod
    public void hasGpsCapability(UniJSCallback hasGpsCapabilityCallback) {
        ResultJsonObject resultObject = new ResultJsonObject();
        Map<String, Object> data = new HashMap<>();
        try {
            TestUtils.isTest();
            data.put("status", GpsTools.getInstance(this.getApplicationContext()).hasGpsCapability(getContext()));
            hasGpsCapabilityCallback.invoke(resultObject.returnSuccess(data, ""));
        } catch (LevenException e) {
            hasGpsCapabilityCallback.invoke(resultObject.returnFailed(e.getCode(), data, e.getMessage()));
        } catch (Exception e) {
            hasGpsCapabilityCallback.invoke(resultObject.returnFailed(data, e.getMessage()));
        }
    }


    @Override
    public void afterRequestPermission(int requestCode, boolean isEnable) {
        // The base hook runs first, and then only the location request code is handled here; other
        // request codes get no callback.
        super.afterRequestPermission(requestCode, isEnable);
        ResultJsonObject resultObject = new ResultJsonObject();
        Map<String, Object> data = new HashMap<>();
        if (requestCode == ACTION_REQUEST_PERMISSIONS_LOCATION) {
            if (openLocationPermissionCallback != null) {
                try {
                    // A denial is turned into an exception so that it reaches the shared failure
                    // path below with the message "permission request not approved".
                    if (!isEnable) {
                        throw new Exception("权限申请未通过");
                    }
                    JSONObject result = resultObject.returnSuccess(data, "");
                    openLocationPermissionCallback.invoke(result);
                } catch (Exception e) {
                    JSONObject err = resultObject.returnFailed(e.getMessage());
                    openLocationPermissionCallback.invoke(err);
                }
            }
        }

    }


    /**
     * Works as a guard: it returns normally when both permissions are granted and throws a coded
     * LevenException otherwise.
     */
    private void isOpenLocationPermission() throws LevenException {
        if (!checkPermissions(locationPermissions)) {
            throw new LevenException(ErrorEnum.LOCATION_PERMISSION_NOT_OPEN, "定位权限未开启");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ResultJsonObject resultObject = new ResultJsonObject();
        Map<String, Object> dataMap = new HashMap<>();
        if (requestCode == ACTION_LOCATION_SOURCE_SETTINGS_CODE) {
            if (openLocationSettingsCallback != null) {
                // Type 2 marks the reply sent after the user leaves the settings page, and it
                // carries the GPS enabled state read at that moment.
                dataMap.put("type", 2);
                dataMap.put("enable", GpsTools.getInstance(this.getApplicationContext()).gpsEnable());
                JSONObject result = resultObject.returnSuccess(dataMap, "");
                openLocationSettingsCallback.invoke(result);
                // The callback is cleared after this final invoke, so a later unrelated activity
                // result with the same code does not reply again.
                openLocationSettingsCallback = null;
            }
        }
    }
}
