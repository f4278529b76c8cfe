/*
 * Process-wide application object: it initializes the SDK once per process start, tagging the call
 * with this class's name, and holds a static config manager.
 */
package com.talvario.drivewell.app;

import android.app.Application;

import com.talvario.drivewell.types.configuration.ClientConfigManager;
import com.talvario.sdk.Sdk;

public class DwApplication extends Application {

    /// receives the app's dynamic configs (DwApp.loadDynamicConfigAndNotifyObservers)
    public static ClientConfigManager mClientConfigManager = new ClientConfigManager();

    @Override
    public void onCreate() {
        super.onCreate();
        Sdk.init(this, "DwApplication");
    }
}
