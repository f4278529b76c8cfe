/*
 * Abstract app-level notification helper that only passes the context on to the SDK's
 * NotificationHelper.
 */
package com.talvario.drivewell.app;

import android.content.Context;

import com.talvario.sdk.NotificationHelper;

public abstract class DwNotificationHelper extends NotificationHelper {

    public DwNotificationHelper(Context context) {
        super(context);
    }
}
