/*
 * Gives push messages handled by the inherited service this package's DwNotificationHelper, built
 * on each call from the supplied context.
 */
package com.talvario.drivewell;

import android.content.Context;

import com.talvario.sdk.NotificationHelper;

public class DwPushMessageIntentService extends com.talvario.drivewell.app.DwPushMessageIntentService {

    @Override
    public NotificationHelper getNotificationHelper(Context context) {
        return new DwNotificationHelper(context);
    }
}
