/*
 * Runs as a started foreground service whose ongoing notification keeps the process in the
 * foreground while the stream plays. The static running flag, read through isRunning, is set in
 * onCreate and cleared in onDestroy. Tapping the notification reopens TelriBexPlayerActivity.
 */
package com.telribex.client.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import com.cylara.acsdk.android.R;

/**
 * Foreground service that keeps the stream alive while the player screen is in the background.
 * Tapping its notification brings the player screen back.
 */
public class AcsPlayerForegroundService extends Service {

    private static final int NOTIFICATION_ID = 5554;

    private static final String CHANNEL_ID = "acs_player_foreground";

    private static volatile boolean running = false;

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        Notification notification = buildNotification();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q the media playback service type is passed to startForeground.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not sticky: if the system kills the service, it is not recreated until something starts
        // it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // true also removes the notification.
        stopForeground(true);
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }

    private Notification buildNotification() {
        Intent open = new Intent(this, TelriBexPlayerActivity.class);
        // With SINGLE_TOP, a player screen already on top gets the intent instead of a second
        // instance being created.
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent content = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel that already exists changes nothing, so repeating it on each
            // create is allowed; low importance shows the notification without sound.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.player_foreground_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setContentText(getString(R.string.player_foreground_text))
                .setSmallIcon(getApplicationInfo().icon)
                .setContentIntent(content)
                .setOngoing(true)
                .build();
    }
}
