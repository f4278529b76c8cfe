/*
 * Broadcast receiver woken by poke, which sends an explicit intent to this class carrying the
 * caller's tag. onReceive initializes the SDK for the process and starts the SDK service under
 * that tag.
 */
package com.talvario.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Wakes the SDK: a poke starts the SDK service.
 */
public class BgTripReceiver extends BroadcastReceiver {
    public static final String EXTRA_TAG = "com.talvario.sdk.extra.TAG";

    public static void poke(String tag, Context context) {
        CLog.i(tag, "poke");
        context.sendBroadcast(new Intent(context, BgTripReceiver.class).putExtra(EXTRA_TAG, tag));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Initialization comes first because this receiver may be the first code to run in the
        // process.
        Sdk.init(context, "BgTripReceiver");
        ServiceUtils.startService(intent.getStringExtra(EXTRA_TAG), context);
    }
}
