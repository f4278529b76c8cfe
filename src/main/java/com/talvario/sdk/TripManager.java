/*
 * Writes the server's drive list and labels into the trips and drive_labels tables, reads back the
 * labels changed locally, and stores each drive's route as an encoded polyline file. The writes
 * here run under mSync, which is also handed to the geocode and download managers made lazily;
 * onStop stops only the download manager. recordDriveList checks each row with isSameRow before
 * writing, and the label methods keep local edits, marked is_dirty, until clearChangedDriveLabels.
 */
package com.talvario.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talvario.sdk.types.TripLabel;
import com.talvario.sdk.types.TripSummary;
import com.talvario.sdk.types.UserTransportationMode;
import com.talvario.sdk.util.Sp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The user's trips and their labels, kept in TripManagerDb's tables, with the parts that fill in
 * place names and download results.
 */
public class TripManager {
    public static final String TAG = "TripManager";

    public final Model mModel;
    /// lock of every write to the trips table
    public final Object mSync = new Object();
    public GeocodeManager mGeocodeManager;
    public S3DownloadManager mDownloadManager;

    public TripManager(Model model) {
        mModel = model;
    }

    /**
     * Obtained through TripManagerDb on each call with the model's context.
     */
    public SQLiteDatabase getDb() {
        return TripManagerDb.getDb(mModel.getContext());
    }

    /**
     * Inserts new drives and updates changed ones; returns true when any row changed. The
     * processing sequence is stored as the one to send next.
     */
    public boolean recordDriveList(List<TripSummary> drives, int processingSequence, String tag) {
        boolean changed = false;
        // With null drives no row is written, yet the sequence below is still stored and false
        // returned.
        if (drives != null) {
            synchronized (mSync) {
                for (TripSummary drive : drives) {
                    ContentValues values = new ContentValues();
                    values.put("drive_id", drive.driveId);
                    values.put("state", drive.state);
                    values.put("start_ts", drive.start.ts.getTime());
                    values.put("start_lat", drive.start.lat);
                    values.put("start_lon", drive.start.lon);
                    values.put("end_ts", drive.end.ts.getTime());
                    values.put("end_lat", drive.end.lat);
                    values.put("end_lon", drive.end.lon);
                    values.put("tz", drive.tz);
                    values.put("hide", drive.hidden ? 1 : 0);
                    values.put("tag_only", drive.tagOnly ? 1 : 0);
                    values.put("trip_distance", drive.distance);
                    values.put("processing_sequence", processingSequence);
                    // An unchanged row is skipped and doesn't count as a change;
                    // processing_sequence isn't compared, so a new sequence alone doesn't rewrite
                    // rows.
                    if (isSameRow(drive.driveId, values)) {
                        continue;
                    }
                    // Update first; zero rows updated means the drive is new, so it is inserted.
                    if (getDb().update("trips", values, "drive_id = ?", new String[]{drive.driveId}) == 0) {
                        getDb().insert("trips", null, values);
                    }
                    changed = true;
                }
            }
        }
        // Stored under GetDriveListTask's key even when nothing changed.
        Sp.get(mModel.getContext()).edit().putInt(GetDriveListTask.DRIVE_LIST_SEQUENCE, processingSequence).apply();
        CLog.i(TAG, tag + " recordDriveList drives=" + (drives == null ? 0 : drives.size()) + " changed=" + changed);
        return changed;
    }

    /// true when the stored row holds these values, the processing sequence aside
    public boolean isSameRow(String driveId, ContentValues values) {
        String[] columns = {"state", "start_ts", "start_lat", "start_lon", "end_ts", "end_lat", "end_lon", "tz", "hide", "tag_only", "trip_distance"};
        try (Cursor cursor = getDb().query("trips", columns, "drive_id = ?", new String[]{driveId}, null, null, null)) {
            // No row for the drive means it is new and must be written.
            if (!cursor.moveToFirst()) {
                return false;
            }
            for (int i = 0; i < columns.length; i++) {
                // Values compare as text, e.g. hide 1 against the stored "1"; for a REAL column
                // whose text differs, the numbers are compared instead.
                if (!String.valueOf(values.get(columns[i])).equals(cursor.getString(i))
                        && !(cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT && cursor.getDouble(i) == values.getAsDouble(columns[i]))) {
                    return false;
                }
            }
            return true;
        }
    }

    /// the server's labels replace the stored ones, except labels changed here and not yet sent
    public void recordDriveLabels(List<TripLabel> labels) {
        if (labels == null) {
            return;
        }
        synchronized (mSync) {
            for (TripLabel label : labels) {
                ContentValues values = labelValues(label);
                values.put("is_dirty", 0);
                // Only clean rows are overwritten; the insert happens only when no row exists, so
                // a dirty row keeps its local edit untouched.
                if (getDb().update("drive_labels", values, "drive_id = ? and is_dirty = 0", new String[]{label.driveId}) == 0
                        && !hasLabel(label.driveId)) {
                    getDb().insert("drive_labels", null, values);
                }
            }
        }
    }

    public boolean hasLabel(String driveId) {
        try (Cursor cursor = getDb().query("drive_labels", new String[]{"drive_id"}, "drive_id = ?", new String[]{driveId}, null, null, null)) {
            return cursor.moveToFirst();
        }
    }

    public ContentValues labelValues(TripLabel label) {
        ContentValues values = new ContentValues();
        values.put("drive_id", label.driveId);
        values.put("mode", UserTransportationMode.getUserTransportationModeCode(label.userTransportationMode));
        // An unknown business flag stays NULL rather than 0.
        values.put("business_mode", label.business == null ? null : (label.business ? 1 : 0));
        values.put("business_note", label.businessNote);
        return values;
    }

    /// the labels changed here and not yet sent
    public List<TripLabel> getChangedDriveLabels() {
        List<TripLabel> labels = new ArrayList<>();
        try (Cursor cursor = getDb().query("drive_labels", new String[]{"drive_id", "mode", "business_mode", "business_note"},
                "is_dirty = 1", null, null, null, null)) {
            while (cursor.moveToNext()) {
                labels.add(new TripLabel(cursor.getString(0),
                        UserTransportationMode.getUserTransportationMode(cursor.getInt(1)),
                        cursor.isNull(2) ? null : cursor.getInt(2) == 1,
                        cursor.getString(3)));
            }
        }
        return labels;
    }

    public void clearChangedDriveLabels(List<TripLabel> labels) {
        // Marks each given label as sent; no other column changes.
        ContentValues values = new ContentValues();
        values.put("is_dirty", 0);
        synchronized (mSync) {
            for (TripLabel label : labels) {
                getDb().update("drive_labels", values, "drive_id = ?", new String[]{label.driveId});
            }
        }
    }

    public boolean isS3DownloadRequired() {
        return getDownloadManager().isS3DownloadRequired();
    }

    public synchronized GeocodeManager getGeocodeManager() {
        if (mGeocodeManager == null) {
            // Both managers get mSync, so they share this class's lock.
            mGeocodeManager = new GeocodeManager(mModel, mSync);
        }
        return mGeocodeManager;
    }

    public synchronized S3DownloadManager getDownloadManager() {
        if (mDownloadManager == null) {
            mDownloadManager = new S3DownloadManager(mModel, mSync);
        }
        return mDownloadManager;
    }

    /// the model is done: its managers stop
    public synchronized void onStop() {
        // Only the download manager is stopped; the geocode manager isn't touched.
        if (mDownloadManager != null) {
            mDownloadManager.onStop();
        }
    }

    /// the drive's state, null when there is no such trip
    public Integer getTripState(String driveId) {
        try (Cursor cursor = getDb().query("trips", new String[]{"state"}, "drive_id = ?", new String[]{driveId}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : null;
        }
    }

    /// the results dir's file of the drive's route, encoded as a polyline
    public File getPolylineFile(String driveId) {
        // getDir makes the private results directory if needed; the file is named
        // driveId.polyline.
        return new File(mModel.getContext().getDir("results", Context.MODE_PRIVATE), driveId + ".polyline");
    }

    /**
     * Stores the route of the drive's downloaded results as an encoded polyline; an existing one
     * is kept unless overwrite. Nothing is stored when the results can't be read.
     */
    public void putPolylineEncoding(String driveId, MapDataReader reader, boolean overwrite) {
        File file = getPolylineFile(driveId);
        // An existing file is kept unless overwrite, which saves reading the results again.
        if (!overwrite && file.exists()) {
            return;
        }
        List<double[]> route = reader.readRoute(driveId);
        if (route == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The encoding uses only characters 63..126, so ASCII bytes hold it exactly.
            out.write(encodePolyline(route).getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            // The error is logged, not thrown.
            CLog.e(TAG, "putPolylineEncoding " + driveId, e);
        }
    }

    /// the encoded polyline format: each coordinate's change at 1e-5 degrees, zigzag, 5-bit groups
    public static String encodePolyline(List<double[]> route) {
        StringBuilder encoded = new StringBuilder();
        // Each point is encoded as its change from the previous one, the first from 0,0.
        long lastLat = 0;
        long lastLon = 0;
        for (double[] point : route) {
            // Rounds to 1e-5 degrees: 52.12345678 becomes 5212346.
            long lat = Math.round(point[0] * 1e5);
            long lon = Math.round(point[1] * 1e5);
            encodeValue(lat - lastLat, encoded);
            encodeValue(lon - lastLon, encoded);
            lastLat = lat;
            lastLon = lon;
        }
        return encoded.toString();
    }

    public static void encodeValue(long value, StringBuilder encoded) {
        // Zigzag: doubling leaves the low bit free for the sign, and a negative value is inverted,
        // so -1 gives 1 and 1 gives 2.
        value = value < 0 ? ~(value << 1) : value << 1;
        // Emits 5 bits at a time, lowest first; every group but the last carries 0x20, and 63 is
        // added to make it printable. E.g. 100 zigzags to 200: 200&31 = 8 gives 'g' (8|32 plus 63
        // = 103), then 6 gives 'E' (69).
        while (value >= 0x20) {
            encoded.append((char) ((0x20 | (value & 0x1f)) + 63));
            value >>= 5;
        }
        encoded.append((char) (value + 63));
    }
}
