package com.talvario.sdk;

import com.talvario.sdk.bus.BusProvider;

/**
 * A part of the SDK that lives with a Model and hears the bus until onStop.
 */
public abstract class AbstractManager {
    public final Model mModel;

    public AbstractManager(Model model) {
        mModel = model;
        BusProvider.BUS.register(this);
    }

    public Model getModel() {
        return mModel;
    }

    public void onStop() {
        BusProvider.BUS.unregister(this);
    }
}
