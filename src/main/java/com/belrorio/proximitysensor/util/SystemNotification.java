/*
 * Builds the notification for the foreground service. On API 26 and up it first creates a silent
 * high-importance channel with the given id. It then builds a notification that opens MainActivity
 * when tapped, through the PendingIntent from getPendingIntent. The small icon is resolved by name
 * at run time from Constants.
 */
package com.belrorio.proximitysensor.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.belrorio.proximitysensor.MainActivity;

public class SystemNotification {

    public static Notification getForegroundServiceNotification(Context context, String notificationTitle,
                                                                String notificationMessage, int requestCode,
                                                                String notificationChannel) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android doesn't let the app change a channel's behaviour once its id exists on the
            // device, so importance and sound edits here reach only devices where this channel id
            // is new.
            NotificationChannel notifyChannel = new NotificationChannel(notificationChannel,
                    "Foreground Service Channel", NotificationManager.IMPORTANCE_HIGH);
            // Disable sound on the channel
            notifyChannel.setSound(null, null);
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(notifyChannel);
        }

        Intent showTaskIntent = new Intent(context, MainActivity.class);
        showTaskIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // requestCode tells apart PendingIntents that would otherwise match on the same intent.
        // With FLAG_UPDATE_CURRENT, a matching one is reused and its extras are replaced.
        PendingIntent contentIntent = getPendingIntent(context, requestCode, showTaskIntent);

        // getIdentifier returns 0 when no mipmap of that name exists in the app package.
        int drawableId = context.getResources().getIdentifier(
                Constants.APP_PACKAGE_NAME + ":mipmap/" + Constants.NOTIFICATION_ICON_DEFAULT,
                null, null
        );

        // Priority, the default lights and the null sound only take effect below API 26. From
        // API 26 the channel settings govern. Default sound and vibration are left out, as they
        // would play despite the null sound.
        return new NotificationCompat.Builder(context, notificationChannel)
                .setContentTitle(notificationTitle)
                .setContentText(notificationMessage)
                .setSmallIcon(drawableId)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setContentIntent(contentIntent)
                .setSound(null)
                .build();
    }

    public static PendingIntent getPendingIntent(Context context, int requestCode, Intent showTaskIntent) {
        // FLAG_IMMUTABLE exists only from API 23, hence the version split; below that the
        // PendingIntent is created without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PendingIntent.getActivity(
                    context,
                    requestCode,
                    showTaskIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        } else {
            return PendingIntent.getActivity(
                    context,
                    requestCode,
                    showTaskIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
        }
    }

}
