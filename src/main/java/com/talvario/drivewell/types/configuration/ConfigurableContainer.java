package com.talvario.drivewell.types.configuration;

import com.google.gson.JsonObject;

/**
 * One named config of the app's dynamic configuration.
 */
public class ConfigurableContainer {
    public String name;
    public JsonObject config;
}
