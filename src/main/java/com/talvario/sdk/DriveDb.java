package com.talvario.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.types.TripSummary;

import java.util.Date;
import java.util.TimeZone;

/**
 * The drives recorded on the phone until they are uploaded (pending_drives: end_ts is 0 until a
 * drive ends; state recording, interrupted or finished) and the tuples queued for upload (tuples,
 * each with the drive it was queued during, if any). The drive recorder reports through
 * startDrive, interruptDrive, resumeDrive and endDrive.
 */
public class DriveDb extends SQLiteOpenHelper {
    public static final String TAG = "DriveDb";
    public static final int STATE_RECORDING = 0;
    public static final int STATE_INTERRUPTED = 1;
    public static final int STATE_FINISHED = 2;

    public static DriveDb sInstance;

    public final Context mContext;

    public static synchronized DriveDb get(Context context) {
        if (sInstance == null) {
            sInstance = new DriveDb(context.getApplicationContext());
        }
        return sInstance;
    }

    public DriveDb(Context context) {
        super(context, "drives.db", null, 1);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE pending_drives (drive_id TEXT PRIMARY KEY, start_ts INTEGER NOT NULL, end_ts INTEGER NOT NULL DEFAULT 0, "
                + "state INTEGER NOT NULL DEFAULT 0, start_lat REAL, start_lon REAL, tz TEXT)");
        db.execSQL("CREATE TABLE tuples (id INTEGER PRIMARY KEY AUTOINCREMENT, drive_id TEXT, qualifier TEXT NOT NULL, ts INTEGER NOT NULL, json TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public SQLiteDatabase getDb() {
        return getWritableDatabase();
    }

    /// the newest drive not ended in the given state, or null
    public String getDriveId(int state) {
        try (Cursor c = getDb().query("pending_drives", new String[]{"drive_id"}, "end_ts = 0 AND state = ?",
                new String[]{String.valueOf(state)}, null, null, "start_ts DESC", "1")) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    public InterruptedDrive getInterruptedDrive() {
        String driveId = getDriveId(STATE_INTERRUPTED);
        return driveId == null ? null : new InterruptedDrive(driveId);
    }

    /// the drive being recorded, or null
    public TripSummary getRecordingDriveSummary() {
        try (Cursor c = getDb().query("pending_drives", new String[]{"drive_id", "start_ts", "start_lat", "start_lon", "tz", "state"},
                "end_ts = 0 AND state = ?", new String[]{String.valueOf(STATE_RECORDING)}, null, null, "start_ts DESC", "1")) {
            if (!c.moveToFirst()) {
                return null;
            }
            TripSummary summary = new TripSummary();
            summary.driveId = c.getString(0);
            summary.start = new TripSummary.TripPoint();
            summary.start.ts = new Date(c.getLong(1));
            summary.start.lat = c.getDouble(2);
            summary.start.lon = c.getDouble(3);
            summary.tz = c.getString(4);
            summary.state = c.getInt(5);
            return summary;
        }
    }

    public void setState(String driveId, int state) {
        ContentValues cvs = new ContentValues();
        cvs.put("state", state);
        getDb().update("pending_drives", cvs, "drive_id = ?", new String[]{driveId});
    }

    /// a drive starts recording; distraction polling goes to its in-drive schedule
    public void startDrive(String driveId, double lat, double lon) {
        ContentValues cvs = new ContentValues();
        cvs.put("drive_id", driveId);
        cvs.put("start_ts", Clock.now());
        cvs.put("start_lat", lat);
        cvs.put("start_lon", lon);
        cvs.put("tz", TimeZone.getDefault().getID());
        getDb().insertOrThrow("pending_drives", null, cvs);
        TupleWriter.write(new StartStopTuple(driveId, StartStopTuple.Kind.START));
        DistractionJobService.schedule(mContext);
    }

    /// recording stopped mid-drive; the drive ends after maxWaitSeconds unless it resumes
    public void interruptDrive(String driveId, int maxWaitSeconds) {
        setState(driveId, STATE_INTERRUPTED);
        EndInterruptedTripJobService.schedule(mContext, driveId, maxWaitSeconds);
    }

    public void resumeDrive(String driveId) {
        setState(driveId, STATE_RECORDING);
        EndInterruptedTripJobService.cancel(mContext, driveId);
    }

    /// the drive ended normally: stop tuple, end_ts, then finished for upload
    public void endDrive(String driveId) {
        TupleWriter.write(new StartStopTuple(driveId, StartStopTuple.Kind.STOP));
        ContentValues cvs = new ContentValues();
        cvs.put("end_ts", Clock.now());
        getDb().update("pending_drives", cvs, "drive_id = ?", new String[]{driveId});
        TickUploader.get(mContext).finishDrive(driveId);
    }
}
