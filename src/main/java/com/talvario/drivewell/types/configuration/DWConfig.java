package com.talvario.drivewell.types.configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's dynamic configuration: a list of named configs.
 */
public class DWConfig {
    public List<ConfigurableContainer> configs = new ArrayList<>();

    public List<ConfigurableContainer> getConfigs() {
        return configs;
    }
}
