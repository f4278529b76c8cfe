/*
 * Sends a PanicAlertMedia to /mobile/v3/panic_alert_media through the AppServerTask base, ignores
 * network errors and reports any handled result as SUCCESS.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.internal.types.PanicAlertMedia;
import com.talvario.sdk.types.NetworkException;
import com.google.gson.reflect.TypeToken;

public class AppServerPanicMediaTask extends AppServerTask<PanicAlertMedia, Void> {

    public AppServerPanicMediaTask(Context context, PanicAlertMedia panicAlertMedia) {
        super(context, panicAlertMedia, new TypeToken<PanicAlertMedia>() {}.getType(), null, "AppServerPanicMediaTask");
    }

    @Override
    public String getPath() {
        return "/mobile/v3/panic_alert_media";
    }

    @Override
    public String getTag() {
        return "AppServerPanicMediaTask";
    }

    @Override
    public void handleNetworkError(NetworkException ne) {
        // not doing anything
    }

    @Override
    public NetworkResultStatus handleResult(Void aVoid) {
        return NetworkResultStatus.SUCCESS;
    }

    @Override
    public String postProcessJson(String json, PanicAlertMedia requestor) {
        // Splices the ticks string into the serialized object as raw JSON: for json {"a":1} and
        // ticks [1,2], the result is {"a":1, "ticks": [1,2] }. The ticks text must already be
        // valid JSON, and json must contain a closing brace, because otherwise lastIndexOf returns
        // -1 and substring throws.
        String pathBins = requestor.ticks;
        // hack by adding pre-existing json string
        if (pathBins!=null) {
            int lastBracketPos = json.lastIndexOf('}');
            json = json.substring(0, lastBracketPos) + ", \"ticks\": " + pathBins + " }";
        }
        return json;
    }

}
