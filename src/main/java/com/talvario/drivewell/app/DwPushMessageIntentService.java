/*
 * Runs each intent on the IntentService's worker thread. Subclasses supply the NotificationHelper
 * that actually shows the notification.
 */
package com.talvario.drivewell.app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.talvario.drivewell.R;
import com.talvario.sdk.NotificationHelper;

/**
 * Turns a push message (extras "title" and "message") into a notification.
 */
public abstract class DwPushMessageIntentService extends IntentService {
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_MESSAGE = "message";

    /**
     * Static counter shared by all instances, so each notification in this process gets a new id
     * (the first is 1) and does not replace the previous one. It restarts at 0 with the process.
     */
    public static int sNotificationId = 0;

    public DwPushMessageIntentService() {
        super("DwPushMessageIntentService");
    }

    public abstract NotificationHelper getNotificationHelper(Context context);

    @Override
    public void onHandleIntent(Intent intent) {
        // A push without a message is dropped; the title is optional.
        if (intent == null || intent.getStringExtra(EXTRA_MESSAGE) == null) {
            return;
        }
        String title = intent.getStringExtra(EXTRA_TITLE);
        // A missing title falls back to the app name.
        getNotificationHelper(this).showNotification(++sNotificationId,
                title != null ? title : getString(R.string.app_name), intent.getStringExtra(EXTRA_MESSAGE));
    }
}
