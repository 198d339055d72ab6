/*
 * Keeps the app running as a foreground service while location updates are active, showing a
 * notification that carries the app's label and icon. Each start command goes through
 * startService, which builds the notification only while notificationIntent is null, so repeated
 * starts do not post it again. Tapping the notification relaunches PandoraEntryActivity. onDestroy
 * clears the intent and, on API 24 and later, removes the notification.
 */
package com.sylelix.uni.gps.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import io.dcloud.PandoraEntryActivity;

public class ForegroundService extends Service {
    /**
     * The process id is used as the notification id; startForeground needs a non-zero id, and a
     * pid is always positive.
     */
    private final int pid = android.os.Process.myPid();
    private Intent notificationIntent;

    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startService();
        // START_NOT_STICKY means the system does not recreate this service on its own after
        // killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        notificationIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        }
    }

    private void startService() {
        if (this.notificationIntent == null) {
            this.notificationIntent = new Intent(Intent.ACTION_MAIN);
            this.notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            this.notificationIntent.setClass(this.getApplicationContext(), PandoraEntryActivity.class);
            this.notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // FLAG_IMMUTABLE is required for PendingIntents on API 31 and later; request code 0 is
            // enough here because this is the only PendingIntent built.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            ApplicationInfo applicationInfo = this.getApplication().getApplicationInfo();
            CharSequence appNameCharSequence = applicationInfo.loadLabel(this.getApplicationContext().getPackageManager());
            int icon = applicationInfo.icon;
            // The channel id is the package name, so a channel with that id must already exist on
            // API 26 and later for the notification to show.
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), getApplicationContext().getPackageName())
                    .setContentTitle(appNameCharSequence)
                    .setContentText(appNameCharSequence)
                    //必填内容
                    .setSmallIcon(icon)
                    .setContentIntent(pendingIntent)
                    .build();
            startForeground(pid, notification);
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
