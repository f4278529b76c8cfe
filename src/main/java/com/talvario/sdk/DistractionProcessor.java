/*
 * Counts the phone unlocks during the drive being recorded and writes them as one distraction
 * tuple per run. Each process call reads the drive's fraud tuples in id order, starting after the
 * last id stored in Sp. It parses each tuple's JSON and counts USER_PRESENT events, keeping the
 * timestamps of the first and last one. It then stores the highest id it read, so the next call
 * starts after it. Callers share one instance through get, and process is synchronized, so two
 * runs cannot read the same tuples at once.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.talvario.sdk.tuple.DistractionTuple;
import com.talvario.sdk.tuple.FraudTuple;
import com.talvario.sdk.types.TripSummary;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.Sp;

/**
 * Sums up phone use during the recording drive: the phone unlocks (USER_PRESENT fraud tuples)
 * queued for the drive since the last run become one distraction tuple.
 */
public class DistractionProcessor {
    public static final String TAG = "DistractionProcessor";
    /// the last tuple a run has looked at
    public static final String PROCESSED_ID = "distraction_processed_tuple_id";

    public static DistractionProcessor sInstance;

    public static synchronized DistractionProcessor get() {
        if (sInstance == null) {
            sInstance = new DistractionProcessor();
        }
        return sInstance;
    }

    public synchronized void process(Context context) {
        DriveDb driveDb = DriveDb.get(context);
        TripSummary drive = driveDb.getRecordingDriveSummary();
        if (drive == null) {
            CLog.i(TAG, "process", "no recording drive");
            return;
        }
        SharedPreferences sp = Sp.get(context);
        // 0 when no run has stored an id yet, so the first run reads all of the drive's fraud
        // tuples; one stored id serves every drive because AUTOINCREMENT ids only grow.
        long lastId = sp.getLong(PROCESSED_ID, 0);
        int unlocks = 0;
        long first = 0;
        long last = 0;
        try (Cursor c = driveDb.getDb().query("tuples", new String[]{"id", "ts", "json"}, "drive_id = ? AND qualifier = ? AND id > ?",
                new String[]{drive.driveId, "fraud", String.valueOf(lastId)}, null, null, "id")) {
            while (c.moveToNext()) {
                // Advanced on every row, unlock or not, so other fraud events are skipped next
                // time too.
                lastId = c.getLong(0);
                if (GsonHelper.getGson().fromJson(c.getString(2), FraudTuple.class).event == FraudTuple.FraudEvent.USER_PRESENT) {
                    unlocks++;
                    // Rows come sorted by id: unlocks at ts 1000, 1500 and 1800 give first 1000,
                    // last 1800, unlocks 3.
                    first = first == 0 ? c.getLong(1) : first;
                    last = c.getLong(1);
                }
            }
        }
        CLog.i(TAG, "process", drive.driveId + " unlocks=" + unlocks);
        // With no new unlock no tuple is written, but the id read so far is still saved below.
        if (unlocks > 0) {
            TupleWriter.write(new DistractionTuple(first, last, unlocks));
        }
        sp.edit().putLong(PROCESSED_ID, lastId).commit();
    }
}
