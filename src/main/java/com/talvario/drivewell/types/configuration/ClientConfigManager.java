package com.talvario.drivewell.types.configuration;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the latest posted config of each name.
 */
public class ClientConfigManager {
    public final Map<String, ConfigurableContainer> mConfigs = new HashMap<>();

    public synchronized void postConfig(ConfigurableContainer config) {
        mConfigs.put(config.name, config);
    }
}
