package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.NetworkException;
import com.talvario.sdk.util.Sp;

import java.util.Map;

/**
 * Fetches the user's configuration from the app server and stores each setting as a string in
 * Sp, where AppConfiguration and InternalConfiguration read it (a null value removes a setting).
 * Blocking; run it off the main thread.
 */
public class ConfigFetcher {
    public static final String TAG = "ConfigFetcher";

    public final Context mContext;

    /// cheap: keeps only the application context
    public static ConfigFetcher get(Context context) {
        return new ConfigFetcher(context.getApplicationContext());
    }

    public ConfigFetcher(Context context) {
        mContext = context;
    }

    /// a rejected request (4xx) is not tried again, any other failure is
    public ConfigFetchResult fetch() {
        ConfigTask task = new ConfigTask(mContext);
        NetworkResultStatus status = task.makeRequest();
        boolean rejected = task.getCode() >= 400 && task.getCode() < 500;
        return new ConfigFetchResult(status, task.getCode(), task.mStored,
                status != NetworkResultStatus.SUCCESS && !rejected);
    }

    public static class ConfigTask extends AppServerTask<Void, JsonObject> {
        public int mStored;

        public ConfigTask(Context context) {
            super(context, null, null, JsonObject.class, TAG);
        }

        @Override
        public String getPath() {
            return "/mobile/v3/get_configuration";
        }

        @Override
        public String getTag() {
            return TAG;
        }

        @Override
        public void handleNetworkError(NetworkException ne) {
        }

        @Override
        public NetworkResultStatus handleResult(JsonObject configuration) {
            if (configuration == null) {
                return NetworkResultStatus.LOCAL_FAILURE;
            }
            SharedPreferences.Editor editor = Sp.get(mContext).edit();
            for (Map.Entry<String, JsonElement> setting : configuration.entrySet()) {
                JsonElement value = setting.getValue();
                if (value.isJsonNull()) {
                    editor.remove(setting.getKey());
                } else {
                    editor.putString(setting.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
                }
            }
            editor.commit();
            mStored = configuration.size();
            return NetworkResultStatus.SUCCESS;
        }
    }
}
