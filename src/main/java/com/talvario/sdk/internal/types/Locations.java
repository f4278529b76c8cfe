package com.talvario.sdk.internal.types;

import com.talvario.sdk.Clock;
import com.talvario.sdk.tuple.Location;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Collects location fixes; fixes older than maxAgeMs (by their epoch) are dropped.
 */
public class Locations {
    public final long maxAgeMs;
    public final Deque<Location> mLocations = new ArrayDeque<>();

    public Locations(long maxAgeMs) {
        this.maxAgeMs = maxAgeMs;
    }

    public synchronized void add(Location location) {
        mLocations.add(location);
    }

    /// a copy of the fixes younger than maxAgeMs, oldest first
    public synchronized Deque<Location> get() {
        long now = Clock.now();
        mLocations.removeIf(l -> now - l.epoch >= maxAgeMs);
        return new ArrayDeque<>(mLocations);
    }

    public synchronized int size() {
        return get().size();
    }

    public synchronized void clear() {
        mLocations.clear();
    }
}
