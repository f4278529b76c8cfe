package com.talvario.sdk.bus;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The SDK's event bus; events may be posted from any thread.
 */
public class BusProvider {
    public static final Bus BUS = new Bus(ThreadEnforcer.ANY);
}
