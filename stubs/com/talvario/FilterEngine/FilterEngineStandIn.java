// Stand-in for the native filter engine, which can't be had here: keeps in memory the JSON list
// entries it is given, a clock (ms since the engine started) and a ticks history fed by addTick.
package com.talvario.FilterEngine;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FilterEngineStandIn implements FilterEngineIF {
    public final long mStartElapsed = SystemClock.elapsedRealtime();
    public final Map<String, List<String>> mListEntries = new LinkedHashMap<>();
    public final List<String> mTicks = new ArrayList<>();
    /// per slot, how many ticks it has read
    public final Map<Integer, Integer> mTicksRead = new HashMap<>();

    @Override
    public synchronized void pushJSONListEntry(String qualifier, String json) {
        mListEntries.computeIfAbsent(qualifier, q -> new ArrayList<>()).add(json);
    }

    /// the entries pushed under qualifier, in order
    public synchronized List<String> getListEntries(String qualifier) {
        return new ArrayList<>(mListEntries.getOrDefault(qualifier, new ArrayList<>()));
    }

    @Override
    public long getClock() {
        return SystemClock.elapsedRealtime() - mStartElapsed;
    }

    /// one tick as the engine's sensor pipeline makes it (JSON)
    public synchronized void addTick(String tickJson) {
        mTicks.add(tickJson);
    }

    @Override
    public synchronized String retrieveTicksHistory(int location) {
        mTicksRead.put(location, mTicks.size());
        return "[" + String.join(",", mTicks) + "]";
    }

    @Override
    public synchronized String updateTicksHistory(int location) {
        int from = mTicksRead.getOrDefault(location, 0);
        mTicksRead.put(location, mTicks.size());
        return "[" + String.join(",", mTicks.subList(from, mTicks.size())) + "]";
    }
}
