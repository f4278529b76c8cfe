/*
 * Posts one notification per call through a channel it creates first, with a tap action that
 * launches the activity a subclass supplies; getMainActivityClass is the only abstract part, and
 * the context kept is the application context.
 */
package com.talvario.sdk;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Shows the SDK's notifications; a tap opens the app's main activity.
 */
public abstract class NotificationHelper {
    public static final String CHANNEL_ID = "com.talvario.sdk.notifications";

    public final Context mContext;

    public NotificationHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    public abstract Class<? extends Activity> getMainActivityClass();

    public void showNotification(int id, String title, String text) {
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // This runs on every call, and the channel is named after this notification's title.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));

        Intent intent = new Intent(mContext, getMainActivityClass());
        // NEW_TASK is needed to start an activity from the application context; CLEAR_TOP finishes
        // the activities above an existing instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using id as the request code keeps one PendingIntent per notification id; UPDATE_CURRENT
        // makes a repeated id reuse it with the new intent.
        PendingIntent tap = PendingIntent.getActivity(mContext, id, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build();
        // A later call with the same id replaces this notification, and auto-cancel removes it on
        // tap.
        nm.notify(id, notification);
    }
}
