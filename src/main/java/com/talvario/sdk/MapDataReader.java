/*
 * Reads the route out of a drive's downloaded results file in the app's private results directory.
 * readRoute decompresses the file, parses it as a JSON object and turns its route array of [lat,
 * lon] pairs into double arrays. Any read or parse failure is logged and gives null, the same as a
 * missing file.
 */
package com.talvario.sdk;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Reads a drive's downloaded results file (results/<driveId>.gz, gzipped JSON) for its map data.
 */
public class MapDataReader {
    public static final String TAG = "MapDataReader";

    public final File mResultsDir;

    public MapDataReader(Context context) {
        // getDir creates the private directory if it does not exist yet.
        mResultsDir = context.getDir("results", Context.MODE_PRIVATE);
    }

    /// the route as [lat, lon] points, null when the file is missing or unreadable
    public List<double[]> readRoute(String driveId) {
        File file = new File(mResultsDir, driveId + ".gz");
        if (!file.exists()) {
            return null;
        }
        try (InputStreamReader in = new InputStreamReader(new GZIPInputStream(new FileInputStream(file)), StandardCharsets.UTF_8)) {
            // A missing route key, a root that is not an object or a point with fewer than two
            // numbers throws and ends in null below; values after the second in a point are
            // ignored.
            JsonArray points = JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("route");
            List<double[]> route = new ArrayList<>();
            for (JsonElement point : points) {
                route.add(new double[]{point.getAsJsonArray().get(0).getAsDouble(), point.getAsJsonArray().get(1).getAsDouble()});
            }
            return route;
        } catch (Exception e) {
            CLog.e(TAG, "readRoute " + driveId, e);
            return null;
        }
    }
}
