/*
 * Gives group code the SDK's shared Gson instance from GsonHelper.
 */
package com.talvario.drivewell.groups;

import com.google.gson.Gson;
import com.talvario.sdk.util.GsonHelper;

public class GroupManager {

    public static Gson getGson() {
        return GsonHelper.getGson();
    }
}
