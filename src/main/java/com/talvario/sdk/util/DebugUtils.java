package com.talvario.sdk.util;

import android.content.Context;
import android.widget.Toast;

import com.talvario.sdk.CLog;

public class DebugUtils {

    /// logs the message and, with the debug_toasts setting on, shows it as a toast (main thread)
    public static void toast(Context context, String tag, String msg, boolean longToast) {
        CLog.d(tag, msg);
        if (Sp.getPreferenceAsBoolean(Sp.get(context), "debug_toasts", false)) {
            Toast.makeText(context, tag + ": " + msg, longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        }
    }
}
