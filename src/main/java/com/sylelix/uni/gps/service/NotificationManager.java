package com.sylelix.uni.gps.service;

import android.app.NotificationChannel;
import android.content.Context;

/**
 * Creates the channel that ForegroundService posts its notification on. Its id is the package name.
 */
public class NotificationManager {
    private final Context context;

    public NotificationManager(Context context) {
        this.context = context;
    }

    /**
     * Creating a channel that exists already changes nothing.
     */
    public void createNotificationChannel() {
        CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
        NotificationChannel channel = new NotificationChannel(context.getPackageName(), name,
                android.app.NotificationManager.IMPORTANCE_LOW);
        context.getSystemService(android.app.NotificationManager.class).createNotificationChannel(channel);
    }
}
