// Stand-in for the interface of the native filter engine, which can't be had here (the engine's
// stand-in is FilterEngineStandIn).
package com.talvario.FilterEngine;

/**
 * The filter engine: records the drive data it is given, keeps its own clock and the history of
 * its ticks (as JSON text).
 */
public interface FilterEngineIF {

    /// appends one JSON entry to the engine's list named by qualifier
    void pushJSONListEntry(String qualifier, String json);

    /// the engine's clock, in milliseconds
    long getClock();

    /// the whole ticks history, as a JSON array; marks it read for the caller's slot
    String retrieveTicksHistory(int location);

    /// the ticks added since the last retrieve or update of the caller's slot, as a JSON array
    String updateTicksHistory(int location);
}
