package com.talvario.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

/**
 * Keeps the SDK service running: the app's service is the one its manifest declares that extends
 * CmtService.
 */
public class ServiceUtils {

    public static void checkServiceState(String tag, Context context) {
        CLog.i(tag, "checkServiceState", "running=" + CmtService.isRunning());
    }

    public static void restartService(String tag, Context context) {
        CLog.i(tag, "restartService", "running=" + CmtService.isRunning());
        startService(tag, context);
    }

    public static void afterRestart(String tag, Context context) {
        CLog.i(tag, "afterRestart", "running=" + CmtService.isRunning());
    }

    /// a job starts: the SDK service must be running for it
    public static void onJobStart(String tag, Context context) {
        if (!CmtService.isRunning()) {
            startService(tag, context);
        }
    }

    public static void startService(String tag, Context context) {
        Intent service = serviceIntent(context);
        CLog.i(tag, "startService", String.valueOf(service));
        if (service != null) {
            context.startService(service);
        }
    }

    /// the intent that starts the app's CmtService, null when the manifest declares none
    public static Intent serviceIntent(Context context) {
        ServiceInfo[] services;
        try {
            services = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
        } catch (PackageManager.NameNotFoundException e) {
            CLog.e("ServiceUtils", "serviceIntent", e);
            return null;
        }
        for (ServiceInfo service : services != null ? services : new ServiceInfo[0]) {
            try {
                if (CmtService.class.isAssignableFrom(Class.forName(service.name))) {
                    return new Intent().setClassName(context, service.name);
                }
            } catch (ClassNotFoundException e) {
                CLog.w("ServiceUtils", "serviceIntent: no class " + service.name);
            }
        }
        return null;
    }
}
