/*
 * Posts a local notification when this receiver is called, taking the title, text and id from the
 * intent's extras. On Android 8 and later it first makes sure the channel exists and binds the
 * notification to it. Tapping the notification opens the Password screen and dismisses the
 * notification.
 */
package com.mivedor.quinceanera.planner.organizer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.mivedor.quinceanera.planner.organizer.Password.Password;

/**
 * MyNotificationPublisher.java - Posts the local notifications that CommonUtils schedules, on the
 * channel that Password creates. A tap opens the app.
 */
public class MyNotificationPublisher extends BroadcastReceiver {
    /**
     * The action string that scheduled intents carry for this receiver.
     */
    public static final String ACTION = "localnotifation";
    public static final String CHANNEL = "com.mivedor.quinceanera.channelId";
    /**
     * Keys of the intent extras read in onReceive.
     */
    public static final String TITLE = "title", TEXT = "text", ID = "id";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);
        // Channels exist only from API 26. Creating a channel that already exists does not make a
        // second one, so calling this on every broadcast is harmless.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Important notifications", NotificationManager.IMPORTANCE_HIGH));
            builder.setChannelId(CHANNEL);
        }
        // FLAG_IMMUTABLE is required for PendingIntents when targeting Android 12 and later.
        PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, Password.class), PendingIntent.FLAG_IMMUTABLE);
        String id = intent.getStringExtra(ID);
        builder.setSmallIcon(R.drawable.notification)
                .setContentTitle(intent.getStringExtra(TITLE))
                .setContentText(intent.getStringExtra(TEXT))
                .setContentIntent(open)
                .setAutoCancel(true);
        // The notification id is the hash of the ID extra, so a second notification with the same
        // id replaces the first. Every notification without an id shares id 0 and replaces the
        // others.
        manager.notify(id == null ? 0 : id.hashCode(), builder.build());
    }
}
