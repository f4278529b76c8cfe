/*
 * Supplies DwApp as the main activity class that the inherited notification helper asks for.
 */
package com.talvario.drivewell;

import android.app.Activity;
import android.content.Context;

public class DwNotificationHelper extends com.talvario.drivewell.app.DwNotificationHelper {

    public DwNotificationHelper(Context context) {
        super(context);
    }

    @Override
    public Class<? extends Activity> getMainActivityClass() {
        return DwApp.class;
    }
}
