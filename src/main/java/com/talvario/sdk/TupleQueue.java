package com.talvario.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * The tuples waiting for upload (DriveDb's tuples table). A tuple goes with the drive that is
 * recording or interrupted when it is queued, else with none; TickUploader sends them.
 */
public class TupleQueue {
    public final DriveDb mDriveDb;

    /// cheap: the queue lives in DriveDb
    public static TupleQueue get(Context context) {
        return new TupleQueue(DriveDb.get(context));
    }

    public TupleQueue(DriveDb driveDb) {
        mDriveDb = driveDb;
    }

    public void pushJSON(String qualifier, String json) {
        ContentValues cvs = new ContentValues();
        try (Cursor c = mDriveDb.getDb().query("pending_drives", new String[]{"drive_id"}, "end_ts = 0 AND state < ?",
                new String[]{String.valueOf(DriveDb.STATE_FINISHED)}, null, null, "start_ts DESC", "1")) {
            cvs.put("drive_id", c.moveToFirst() ? c.getString(0) : null);
        }
        cvs.put("qualifier", qualifier);
        cvs.put("ts", Clock.now());
        cvs.put("json", json);
        mDriveDb.getDb().insertOrThrow("tuples", null, cvs);
    }
}
