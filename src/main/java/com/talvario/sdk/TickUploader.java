/*
 * Reads the finished drives from DriveDb, then sends one request per drive plus one for the tuples
 * without a drive, and deletes on the phone what each request covered. finishDrive marks a drive
 * finished and schedules the jobs; sync runs upload off the main thread through SyncTask and hands
 * its retry flag to the callback.
 */
package com.talvario.sdk;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.NetworkException;

import java.util.ArrayList;
import java.util.List;

/**
 * Uploads the finished drives, each with its queued tuples, and the tuples queued outside any
 * drive to the app server (upload_drive). What was sent, or rejected (4xx), leaves the phone;
 * other failures keep it for a retry.
 */
public class TickUploader {
    public static final String TAG = "TickUploader";

    public final Context mContext;

    /// cheap: the drives and tuples live in DriveDb
    public static TickUploader get(Context context) {
        return new TickUploader(context.getApplicationContext());
    }

    public TickUploader(Context context) {
        mContext = context;
    }

    /// the drive is complete: it goes with the next upload, scheduled now
    public void finishDrive(String driveId) {
        CLog.i(TAG, "finishDrive " + driveId);
        // This makes the drive visible to upload, which picks only rows in this state.
        DriveDb.get(mContext).setState(driveId, DriveDb.STATE_FINISHED);
        DistractionJobService.schedule(mContext);
        TickUploadJobService.scheduleTripUpload(mContext, true);
    }

    /// uploads in the background; the callback hears on the main thread whether to retry
    public void sync(final TickUploadCallback callback) {
        new SyncTask(this, callback).execute();
    }

    /**
     * Runs upload on a background thread; onPostExecute delivers the result on the main thread.
     */
    public static class SyncTask extends AsyncTask<Void, Void, Boolean> {
        public final TickUploader uploader;
        public final TickUploadCallback callback;

        public SyncTask(TickUploader uploader, TickUploadCallback callback) {
            this.uploader = uploader;
            this.callback = callback;
        }

        @Override
        public Boolean doInBackground(Void... params) {
            return uploader.upload();
        }

        @Override
        public void onPostExecute(Boolean needsReschedule) {
            callback.finished(needsReschedule);
        }
    }

    /// true when something is left for a retry
    public boolean upload() {
        List<DriveUpload> drives = new ArrayList<>();
        // Drives are listed first, ordered by start time, so each is sent in the order it began.
        try (Cursor c = DriveDb.get(mContext).getDb().query("pending_drives", new String[]{"drive_id", "start_ts", "end_ts", "tz"},
                "state = ?", new String[]{String.valueOf(DriveDb.STATE_FINISHED)}, null, null, "start_ts")) {
            while (c.moveToNext()) {
                DriveUpload drive = new DriveUpload();
                drive.driveId = c.getString(0);
                drive.startTs = c.getLong(1);
                drive.endTs = c.getLong(2);
                drive.tz = c.getString(3);
                drives.add(drive);
            }
        }
        // The loose tuples go first; |= keeps sending the rest after a failure, and any failure
        // makes the whole run ask for a retry.
        boolean retry = send(new DriveUpload(), "drive_id IS NULL", new String[0]);
        for (DriveUpload drive : drives) {
            retry |= send(drive, "drive_id = ?", new String[]{drive.driveId});
        }
        return retry;
    }

    /// sends the drive (none for driveId null) with the queued tuples the selection picks
    public boolean send(DriveUpload drive, String selection, String[] selectionArgs) {
        SQLiteDatabase db = DriveDb.get(mContext).getDb();
        // Highest tuple id read; the delete below removes only up to it, so tuples queued while
        // the request was in flight stay for the next run.
        long lastId = 0;
        try (Cursor c = db.query("tuples", new String[]{"id", "qualifier", "ts", "json"}, selection, selectionArgs, null, null, "id")) {
            while (c.moveToNext()) {
                JsonObject tuple = new JsonObject();
                tuple.addProperty("qualifier", c.getString(1));
                tuple.addProperty("ts", c.getLong(2));
                tuple.add("data", JsonParser.parseString(c.getString(3)));
                drive.tuples.add(tuple);
                lastId = c.getLong(0);
            }
        }
        // With no drive and no tuples there is nothing to send; a drive is sent even without
        // tuples.
        if (drive.driveId == null && drive.tuples.size() == 0) {
            return false;
        }
        UploadDriveTask task = new UploadDriveTask(mContext, drive);
        if (task.makeRequest() != NetworkResultStatus.SUCCESS) {
            // Only a 4xx code drops the data: e.g. 404 falls through to the delete, while 503
            // keeps everything and returns true.
            if (task.getCode() < 400 || task.getCode() >= 500) {
                CLog.i(TAG, "upload " + drive.driveId + " failed, code=" + task.getCode());
                return true;
            }
            CLog.w(TAG, "upload " + drive.driveId + " rejected, code=" + task.getCode() + ", dropped");
        }
        // The args are the selection's own plus lastId: [lastId] for the loose tuples, [driveId,
        // lastId] for a drive.
        String[] args = new String[selectionArgs.length + 1];
        System.arraycopy(selectionArgs, 0, args, 0, selectionArgs.length);
        args[selectionArgs.length] = String.valueOf(lastId);
        db.delete("tuples", selection + " AND id <= ?", args);
        if (drive.driveId != null) {
            // The drive row goes only after its tuples, once they were sent or rejected.
            db.delete("pending_drives", "drive_id = ?", new String[]{drive.driveId});
        }
        return false;
    }

    /// what upload_drive is sent
    public static class DriveUpload {
        public String driveId;
        /**
         * Boxed so they stay null in the upload of loose tuples.
         */
        public Long startTs;
        public Long endTs;
        public String tz;
        public JsonArray tuples = new JsonArray();
    }

    public static class UploadDriveTask extends AppServerTask<DriveUpload, Void> {
        public UploadDriveTask(Context context, DriveUpload drive) {
            super(context, drive, DriveUpload.class, null, TAG);
        }

        @Override
        public String getPath() {
            return "/mobile/v3/upload_drive";
        }

        @Override
        public String getTag() {
            return TAG;
        }

        @Override
        public void handleNetworkError(NetworkException ne) {
        }

        @Override
        public NetworkResultStatus handleResult(Void response) {
            // The response body is Void, so any completed request counts as success.
            return NetworkResultStatus.SUCCESS;
        }
    }
}
