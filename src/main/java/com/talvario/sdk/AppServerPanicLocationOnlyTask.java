/*
 * Sends a PanicAlertLocationOnly to the /mobile/v3/panic_button_alert path through the
 * AppServerTask base. It passes the alert's Gson Type for the request, null as the fourth argument
 * and Void as the result type. Network errors are dropped, and any result handed to handleResult
 * is reported as SUCCESS.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.internal.types.PanicAlertLocationOnly;
import com.talvario.sdk.types.NetworkException;
import com.google.gson.reflect.TypeToken;

public class AppServerPanicLocationOnlyTask extends AppServerTask<PanicAlertLocationOnly, Void> {
    public AppServerPanicLocationOnlyTask(Context context, PanicAlertLocationOnly panicAlertLocationOnly) {
        super(context, panicAlertLocationOnly, new TypeToken<PanicAlertLocationOnly>() {}.getType(), null, "AppServerPanicLocationOnlyTask");
    }

    @Override
    public String getPath() {
        return "/mobile/v3/panic_button_alert";
    }

    @Override
    public String getTag() {
        return "AppServerPanicLocationOnlyTask";
    }

    @Override
    public void handleNetworkError(NetworkException ne) {
        // not doing anything
    }

    @Override
    public NetworkResultStatus handleResult(Void o) {
        return NetworkResultStatus.SUCCESS;
    }
}
