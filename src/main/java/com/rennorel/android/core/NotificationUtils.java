/*
 * Posts and cancels ongoing notifications under ids chosen by the caller. showStartNotification
 * creates the channel on Android 8 and later and posts the first notice. showProgressNotification
 * replaces that notice with a progress bar under the same id, and cancelNotification removes it.
 * On newer systems a channel must exist before a notification can post to it, so the start call
 * has to come before progress calls that use the same channel id.
 */
package com.rennorel.android.core;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Notifications of a running task (e.g. the app update download).
 */
public class NotificationUtils {

    public static void showStartNotification(Context context, int id, String channelId, String channelName,
                                             int icon, String title, String text) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        // Channels exist only from Android 8; creating a channel with an id that already exists
        // does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance shows the notice without sound.
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            nm.createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .setOngoing(true);
        nm.notify(id, builder.build());
    }

    public static void showProgressNotification(Context context, int id, String channelId, int icon,
                                                String title, String text, int progress, int max) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .setOngoing(progress < max)
                .setProgress(max, progress, false);
        nm.notify(id, builder.build());
    }

    public static void cancelNotification(Context context, int id) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(id);
        }
    }
}
