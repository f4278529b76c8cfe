package com.talvario.sdk.util;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The one Gson of the SDK: field names go to and from the server in snake case, dates in ISO 8601.
 */
public class GsonHelper {
    public static final Gson sGson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX")
            .create();

    public static Gson getGson() {
        return sGson;
    }
}
