/*
 * Connects a uni-app JS callback to a background location service. startLocationService checks
 * GPS, stores the callback, registers a receiver for six broadcast actions and starts GpsService
 * with minTime, minDistance and isForeground as extras. The receiver turns each location broadcast
 * into a map of coordinates and reverse-geocoded address fields and returns it as a success; every
 * other action becomes a failure sent to the same callback. stopLocationService stops the service,
 * unregisters the receiver and clears the callback, so start and stop must alternate.
 * requestLastLocation reads the last known fix once through the same map conversion.
 */
package com.sylelix.uni.gps.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;
import com.sylelix.uni.gps.utils.DebugUtils;
import com.sylelix.uni.gps.utils.ErrorEnum;
import com.sylelix.uni.gps.utils.LevenException;
import com.sylelix.uni.gps.utils.ResultJsonObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GpsTools {

    private Context context;
    private String TAG ="GpsTools";
    /**
     * Shared instance created on the first getInstance call; because the constructor is public,
     * separately built instances keep their own callback and receiver state.
     */
    private static GpsTools instance;
    private Intent gpsServiceIntent;

    /**
     * A non-null value marks a running session: start throws while it is set, stop throws while it
     * is null, and the receiver drops broadcasts when it is null.
     */
    private UniJSCallback locationCallback;

    public GpsTools(Context context) {
        this.context = context;
    }

    /**
     * The context given on later calls is ignored once the instance exists; the first caller's
     * context is kept for all service and receiver calls.
     */
    public static GpsTools getInstance(Context context){
        if (instance==null){
            instance =new GpsTools(context);
        }
        return instance;
    }

    /**
     * 开启定位
     * @param callback 回调
     * @throws LevenException 异常
     */
    public void startLocationService(long minTime, float minDistance, boolean isForeground, UniJSCallback callback) throws LevenException{

        // Checked before the callback is stored, so a closed GPS leaves no half-started session
        // behind.
        if (!gpsEnable()){
            throw new LevenException(ErrorEnum.LOCATION_GPS_CLOSED,"GPS定位已关闭");
        }

        if(locationCallback!=null){
            throw new LevenException("定位服务已开启");
        }
        // Stored before the receiver is registered and the service started, so a broadcast sent
        // right after startup already finds a callback to answer.
        locationCallback = callback;

        //注册接收位置信息广播服务
        registerGpsReceiver();

        //开启位置信息服务
        gpsServiceIntent =new Intent(context, GpsService.class);
        // The three settings reach GpsService only as intent extras under these keys; the same
        // intent is kept so stopLocationService can stop that service.
        gpsServiceIntent.putExtra("minTime",minTime);
        gpsServiceIntent.putExtra("minDistance",minDistance);
        gpsServiceIntent.putExtra("isForeground",isForeground);
        context.startService(gpsServiceIntent);

    }

    /**
     * gps回调监听事件
     */
    BroadcastReceiver gpsReceiver =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action =intent.getAction();
            if (action==null) return;


            if (locationCallback!=null){
                ResultJsonObject resultJsonObject = new ResultJsonObject();
                Map<String,Object> data = new HashMap<>();
                JSONObject jsonObject;
                try {

                    // Any action not listed falls through and sends nothing; the cases match the
                    // six actions added in registerGpsReceiver.
                    switch (action){
                        case "android.intent.action.ACTION_LOCATION":
                            DebugUtils.d(TAG,"收到定位广播通知");
                            // The extra may be missing. toLocationData then returns an empty map,
                            // which is still sent as a success.
                            Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
                            data = toLocationData(location);
                            DebugUtils.d(TAG,"定位数据："+data);
                            jsonObject = resultJsonObject.returnSuccess(data,"");

                            locationCallback.invokeAndKeepAlive(jsonObject);
                            break;
                        // Each error action throws so the catch below builds the failure reply; at
                        // that point data is still the empty map created above.
                        case "android.intent.action.ACTION_BEST_PROVIDER_NOT_USE":
                            throw new LevenException("定位提供者不可用");
                        case "android.intent.action.ACTION_OPEN_LOCATION_FAILED":
                            throw new LevenException("开启定位服务失败");
                        case "android.intent.action.ACTION_NO_LOCATION_PERMISSION":
                            throw new LevenException("未开启定位权限");
                        case "android.intent.action.ACTION_LOCATION_ERROR":
                            DebugUtils.d(TAG,"定位异常");
                            String message = intent.getStringExtra("message");
                            throw new LevenException(message);
                        case "android.intent.action.ACTION_LOCATION_CLOSED":
                            DebugUtils.d(TAG,"gps已关闭");
                            throw new LevenException(ErrorEnum.LOCATION_GPS_CLOSED,"gps已关闭");
                    }

                } catch (LevenException e) {
                    // The exception's code and message go into the failure reply, so
                    // ACTION_LOCATION_CLOSED reaches JS with LOCATION_GPS_CLOSED rather than a
                    // generic code.
                    jsonObject = resultJsonObject.returnFailed(e.getCode(), data, e.getMessage());
                    locationCallback.invokeAndKeepAlive(jsonObject);
                } catch (Exception e) {
                    // An IOException from reverse geocoding in toLocationData lands here and is
                    // reported with its message only.
                    jsonObject = resultJsonObject.returnFailed(e.getMessage());
                    locationCallback.invokeAndKeepAlive(jsonObject);
                }

            }

        }
    };

    /**
     * 停止定位
     * @throws LevenException 异常
     */
    public void stopLocationService() throws LevenException {
        if (locationCallback==null){
            throw new LevenException("暂未开启定位监听");
        }

        if (gpsServiceIntent!=null){
            context.stopService(gpsServiceIntent);
        }

        // The receiver was registered in startLocationService, which always ran before
        // locationCallback became non-null, so this pairs with that registration.
        context.unregisterReceiver(gpsReceiver);

        // Clearing the callback lets a later startLocationService call pass its already-started
        // check.
        locationCallback =null;

    }

    /**
     * gps是否开启
     *
     * @return b-是否开启
     */
    public boolean gpsEnable(){

        // Only the GPS provider is checked; network location being on does not count as enabled
        // here.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        //判断定位是否打开
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }



    /**
     * 请求一次定位
     *
     * @throws Exception e
     */
    public Map<String, Object> requestLastLocation() throws Exception {

        if (!gpsEnable()){
            throw new LevenException(ErrorEnum.LOCATION_GPS_CLOSED,"GPS定位已关闭");
        }

        Location location;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Asks for a fine-accuracy, low-power provider that reports altitude and bearing and may
        // cost money; getBestProvider with true only considers enabled providers.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(true);
        criteria.setBearingRequired(true);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);

        //获取定位提供者
        String provider = locationManager.getBestProvider(criteria, true);
        if (!locationManager.isProviderEnabled(provider)) {
            //定位提供者不可用
            throw new Exception("定位提供者不可用");
        }
        //获取定位位置
        location = locationManager.getLastKnownLocation(provider);

        return  toLocationData(location);
    }

    /**
     * Needs both the GPS hardware feature and a listed GPS provider; whether that provider is
     * switched on is checked separately by gpsEnable.
     */
    public boolean hasGpsCapability(Context context) {
        if (context == null) {
            return false;
        }
        PackageManager packageManager = context.getPackageManager();
        boolean featureEnable = packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean providerEnable = locationManager != null && locationManager.getAllProviders()
                .contains(LocationManager.GPS_PROVIDER);
        // 需同时具备GPS硬件特性和GPS定位提供者
        return featureEnable && providerEnable;
    }


    /**
     * 将位置转换为定位数据（含逆地理编码地址）
     * @throws IOException e
     */
    private Map<String, Object> toLocationData(Location location) throws IOException {
        Geocoder gc;
        Map<String, Object> data = new HashMap<>();

        // A null location yields an empty map, which callers still treat as a successful result.
        if(location != null)
        {
            gc = new Geocoder(context, Locale.getDefault());
            // Reverse geocoding with at most one result; the call blocks and its IOException
            // passes up to the caller.
            List<Address> address = gc.getFromLocation(location.getLatitude(), location.getLongitude(),1);

            //拼装数据-1. 经度、纬度、精度、海拔、时间戳、速度
            data.put("longitude", location.getLongitude());
            data.put("latitude", location.getLatitude());
            data.put("accuracy", location.getAccuracy());
            data.put("altitude", location.getAltitude());
            data.put("time", location.getTime());
            data.put("speed", location.getSpeed());

            if(address != null && !address.isEmpty())
            {
                Address mAddress = address.get(0);
                // 获取国家
                String country = mAddress.getCountryName();
                //设施
                String feature = mAddress.getFeatureName();
                // 获取省份
                String province = mAddress.getAdminArea();
                // 获取城市
                String city = mAddress.getLocality();
                // 获取区县
                String area = mAddress.getSubLocality();
                //获取所在道路
                String thoroughfare = mAddress.getThoroughfare();
                //获取所在地点门牌号
                String subThoroughfare = mAddress.getSubThoroughfare();
                //拼接地址方式
                String address_str = province+city+area+feature+thoroughfare+subThoroughfare;
                //拼装数据-2. 地址数据
                data.put("country",country);
                data.put("feature",feature);
                data.put("province",province);
                data.put("city",city);
                data.put("area",area);
                data.put("thoroughfare",thoroughfare);
                data.put("subThoroughfare",subThoroughfare);
                // The combined address joins province, city, area, feature, road and house number
                // with no separators and leaves out country, e.g. parts "A", "B", "C" give "ABC"
                // followed by the rest.
                data.put("address",address_str);

            }
        }
        // Logs the final map, including the empty case when location was null.
        DebugUtils.d(TAG,"定位信息："+data.toString());
        return data;
    }


    /**
     * 注册定位接收广播
     */
    private void registerGpsReceiver(){
        // These action strings must match the switch cases in gpsReceiver; an action added in one
        // place but not the other is either never delivered or silently ignored.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.ACTION_LOCATION");
        intentFilter.addAction("android.intent.action.ACTION_BEST_PROVIDER_NOT_USE");
        intentFilter.addAction("android.intent.action.ACTION_OPEN_LOCATION_FAILED");
        intentFilter.addAction("android.intent.action.ACTION_NO_LOCATION_PERMISSION");
        intentFilter.addAction("android.intent.action.ACTION_LOCATION_ERROR");
        intentFilter.addAction("android.intent.action.ACTION_LOCATION_CLOSED");
        // From Android 13 the receiver is registered as not exported, so other apps cannot deliver
        // these actions to it; older versions use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(gpsReceiver,intentFilter,Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(gpsReceiver,intentFilter);
        }
    }
}
