/*
 * Runs a background location subscription: it reads an update interval, a minimum distance and a
 * foreground flag from the start intent, subscribes the best enabled provider and rebroadcasts
 * each fix as an intent. A receiver for provider-change broadcasts watches the GPS provider.
 * Turning GPS off tears down the updates, the foreground service and the wake lock, while turning
 * it on repeats the subscription with the stored parameters. minTime, minDistance, isForeground,
 * the wake lock and gpsStatusTime are shared between start handling, the receiver and onDestroy.
 * Failures reach callers only as broadcasts with specific actions, never as thrown exceptions.
 */
package com.sylelix.uni.gps.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.annotation.NonNull;

import com.sylelix.uni.gps.utils.DebugUtils;
import com.sylelix.uni.gps.utils.ErrorEnum;
import com.sylelix.uni.gps.utils.LevenException;

public class GpsService extends Service {
    private final String TAG = "GpsService";
    LocationManager locationManager;
    /**
     * Both the receiver's IntentFilter and the action check in onReceive use this string, so
     * changing it changes both together.
     */
    private String GPS_ACTION = "android.location.PROVIDERS_CHANGED";
    /**
     * Holds the time in milliseconds of the last provider-change broadcast that passed the
     * debounce; 0 lets the first one through.
     */
    private long gpsStatusTime = 0;
    private PowerManager.WakeLock wakeLock;

    /**
     * These values are kept between starts, so the GPS-on path in gpsReceiver resubscribes with
     * whatever the last start intent supplied.
     */
    long minTime = 0;
    float minDistance = 0;
    boolean isForeground = false;
    public GpsService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 定位管理类
        locationManager = (LocationManager) this.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The lock is created here but acquired only after a successful subscription in
        // requestLocationUpdate.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getCanonicalName());
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent == null) {
                throw new LevenException(-101, "");
            }
            // Missing extras fall back to 0, 0f and false, meaning the fastest updates, no
            // distance filter and no foreground service.
            minTime = intent.getLongExtra("minTime", 0);
            minDistance = intent.getFloatExtra("minDistance",0f);
            isForeground = intent.getBooleanExtra("isForeground",false);
            // The subscription comes first; the receiver is registered even when subscribing
            // failed, so enabling GPS later can still start updates.
            requestLocationUpdate();
            registerGpsChangedReceiver();
        } catch (LevenException e) {
            // -101 is thrown above only for a null intent; in that case nothing is subscribed or
            // registered.
            if (e.getCode() == -101) {
                Intent openLocationFailedIntent = new Intent("android.intent.action.ACTION_OPEN_LOCATION_FAILED");
                sendBroadcast(openLocationFailedIntent);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * 寻找最佳位置订阅器
     */
    private void requestLocationUpdate() {
        try {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(true);
            criteria.setBearingRequired(true);
            criteria.setCostAllowed(true);
            criteria.setPowerRequirement(Criteria.POWER_LOW);       // 低功耗
            // Passing true limits the choice to enabled providers; null comes back when none
            // matches the criteria.
            String bestProvider = locationManager.getBestProvider(criteria, true);
            if (bestProvider == null || !locationManager.isProviderEnabled(bestProvider)) {
                throw new LevenException(-100, "");
            }
            // The foreground service and the wake lock are started only after this call succeeds,
            // so a missing provider leaves neither running.
            locationManager.requestLocationUpdates(bestProvider, minTime, minDistance, locationListener);
            if (isForeground) {
                startNotification();
            }
            if (!wakeLock.isHeld()) {
                // This is acquired without a timeout and held until GPS turns off or onDestroy.
                wakeLock.acquire();
            }
        } catch (LevenException e) {
            if (e.getCode() == -100) {
                Intent openLocationFailedIntent = new Intent("android.intent.action.ACTION_BEST_PROVIDER_NOT_USE");
                sendBroadcast(openLocationFailedIntent);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers a destroy that happens without onCreate having assigned the lock.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        stopNotification();
        // 移除订阅器
        if (this.locationManager != null) {
            this.locationManager.removeUpdates(locationListener);
        }
        try {
            getApplicationContext().unregisterReceiver(gpsReceiver);
        } catch (IllegalArgumentException e) {
            // 接收器未注册
        }
    }


    Intent foregroundServiceIntent;

    @SuppressLint("NewApi")
    private void startNotification() {
        if (foregroundServiceIntent == null) {
            foregroundServiceIntent = new Intent(getApplicationContext(), ForegroundService.class);
        }

        // From Android O a background start must go through startForegroundService, and the
        // helper's channel is created before that start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = new NotificationManager(getApplicationContext());
            notificationManager.createNotificationChannel();
            getApplicationContext().startForegroundService(foregroundServiceIntent);
        } else {
            getApplicationContext().startService(foregroundServiceIntent);
        }
    }


    private void stopNotification() {
        // A service started while isForeground was true is not stopped here if a later start
        // cleared the flag.
        if (isForeground) {
            if (foregroundServiceIntent != null) {
                getApplicationContext().stopService(foregroundServiceIntent);
            }
        }
    }


    /**
     * Each fix is broadcast with the explicit package of this app, so only its own components
     * receive it.
     */
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(@NonNull Location location) {
            DebugUtils.d(TAG, "定位变化:" + location);
            try {
                Intent intent = new Intent("android.intent.action.ACTION_LOCATION");
                intent.setPackage(getPackageName());
                intent.putExtra("location", location);
                sendBroadcast(intent);
            } catch (Exception e) {
                // Unlike the success broadcast, this error intent has no package set.
                Intent localErrorIntent = new Intent("android.intent.action.ACTION_LOCATION_ERROR");
                localErrorIntent.putExtra("message", e.getMessage());
                sendBroadcast(localErrorIntent);
            }
        }

    };


    BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
        @Override

        /**
         * 监听系统GPS定位
         * @param context
         * @param intent
         */
        public void onReceive(Context context, Intent intent) {
            // Example: broadcasts at 10000, 11500 and 12500 ms; the second is dropped because 1500
            // <= 2000, and the third is handled because 2500 > 2000 from the last accepted one.
            long time = System.currentTimeMillis();
            //2s内的广播不处理
            if (time - gpsStatusTime <= 2000)
                return;
            gpsStatusTime = time;

            String intentAction = intent.getAction();
            // The Handler is created on the thread running onReceive, so the delayed check runs on
            // that thread's looper.
            if (intentAction != null && intentAction.equals(GPS_ACTION)) {
                //延时200ms处理
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Only the GPS provider is checked here, even though
                            // requestLocationUpdate may have chosen a different best provider.
                            if (!gpsEnable()) {
                                // When GPS turns off, updates, the foreground notification and
                                // the wake lock stop, but the stored minTime and minDistance are
                                // kept for resuming.
                                locationManager.removeUpdates(locationListener);
                                stopNotification();
                                if (wakeLock.isHeld()) {
                                    wakeLock.release();
                                }
                                // The throw leads to the catch below, which reports GPS closure
                                // with ACTION_LOCATION_CLOSED.
                                throw new LevenException(ErrorEnum.LOCATION_GPS_CLOSED, "GPS已关闭");
                            }
                            // The same subscription path as a fresh start reacquires the wake lock
                            // and restarts the foreground service when isForeground is set.
                            requestLocationUpdate();
                            DebugUtils.d(TAG, "定位启用，重新开启监听");
                        } catch (LevenException e) {
                            Intent localErrorIntent = new Intent("android.intent.action.ACTION_LOCATION_CLOSED");
                            sendBroadcast(localErrorIntent);
                        } catch (Exception e) {
                            Intent localErrorIntent = new Intent("android.intent.action.ACTION_LOCATION_ERROR");
                            localErrorIntent.putExtra("message", e.getMessage());
                            sendBroadcast(localErrorIntent);
                        }
                    }
                }, 200);
            }

        }
    };

    /**
     * 注册GPS定位监听状态
     */
    private void registerGpsChangedReceiver() {
        // Registration uses the application context, which is why onDestroy unregisters through
        // the same context.
        IntentFilter filter = new IntentFilter(GPS_ACTION);
        getApplicationContext().registerReceiver(gpsReceiver, filter);
    }


    private boolean gpsEnable() {
        // Answers only for the GPS provider, regardless of which provider is currently subscribed.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
