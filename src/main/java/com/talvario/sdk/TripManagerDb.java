/*
 * Owns the local SQLite database of trips and trip labels: the schema, the one shared writable
 * connection, and the migrations between schema versions. getDb opens the file once through this
 * helper, and getWritableDatabase runs onCreate for a new file or onUpgrade for an older version
 * before handing back the connection. onCreate builds both tables, indexes on the geocoding status
 * columns, and triggers that reset those statuses when coordinates change, then zeroes the stored
 * drive-list and label sync sequences. onUpgrade adds columns in steps for versions 1 to 9, always
 * ending by rebuilding the label table, and drops everything for any other version.
 */
package com.talvario.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.talvario.sdk.types.TripLabel;
import com.talvario.sdk.types.UserTransportationMode;
import com.talvario.sdk.util.Sp;

import java.util.HashMap;
import java.util.Map;

public class TripManagerDb extends SQLiteOpenHelper {

    public static final String TAG = "TripManagerDb";

    public static final String DATABASE_NAME = "trips.ui.talvario.db";
    /**
     * Files at a lower version go through onUpgrade. If this rises to 11, a file at 10 matches no
     * case and falls to the default branch, which drops all trips and labels.
     */
    public static final int DATABASE_VERSION = 10;

    // Database creation SQL statement
    public static final String CREATE_DRIVE_LABELS_TABLE_QUERY = "CREATE TABLE drive_labels" +
            "(_id INTEGER not null primary key, drive_id TEXT not null, mode INTEGER default null," +
            "is_dirty INTEGER not null default 0," +
            "business_mode INTEGER default null," +
            "business_note TEXT default null)";
    /**
     * The index is not unique, so the table can hold several rows for one drive_id; _id is the
     * key.
     */
    public static final String CREATE_DRIVE_LABELS_DRIVE_ID_INDEX = "CREATE INDEX " +
            "drive_labels_drive_id_idx on drive_labels(drive_id)";

    /**
     * Already carries the columns that the upgrade steps add (business columns aside, which live
     * in drive_labels), so a new install needs no migration.
     */
    public static final String CREATE_DRIVES_TABLE_QUERY = "CREATE TABLE trips" +
            "(drive_id TEXT not null primary key, state INTEGER default 0, start_ts INTEGER not " +
            "null, start_lat REAL default 0, start_lon REAL default 0, end_ts INTEGER default 0, " +
            "end_lat REAL default 0,end_lon REAL default 0,star_rating real default 0," +
            "processing_sequence INTEGER default -1,trip_distance REAL default -1, tz TEXT not " +
            "null,hide INTEGER default 0,hash TEXT default null,star_rating_accel real default 0," +
            "star_rating_brake real default 0,star_rating_turn real default 0," +
            "star_rating_speeding real default 0,star_rating_motion real default 0,night INTEGER " +
            "default 0,tag_mac_address TEXT default null,primary_driver INTEGER default " +
            "0,passenger_star_rating real default 0,tag_only INTEGER default 0," +
            "classification_label INTEGER default 0,star_rating_night real default 0," +
            "star_rating_smoothness real default 0,star_rating_awareness real default 0," +
            "drive_score REAL DEFAULT 0,passenger_score REAL DEFAULT 0,stop_reason INTEGER " +
            "default 1,star_rating_roads real default 0" +
            ",start_geo_status INTEGER default 0,start_geo_locality TEXT default null," +
            "start_geo_admin_area TEXT default null,start_geo_country_code TEXT default null," +
            "end_geo_status INTEGER default 0,end_geo_locality TEXT default null," +
            "end_geo_admin_area TEXT default null,end_geo_country_code TEXT default null" +
            ")";
    public static final String CREATE_GEOCODING_START_STATUS_INDEX = "CREATE INDEX " +
            "geocode_start_status_idx on trips(start_geo_status)";
    public static final String CREATE_GEOCODING_END_STATUS_INDEX = "CREATE INDEX " +
            "geocode_end_status_idx on trips(end_geo_status)";

    /**
     * Fires only when a coordinate really changes value, and resets the status for that one row.
     * Its inner update touches only start_geo_status, which is not in the UPDATE OF list, so it
     * does not fire itself again.
     */
    public static final String CREATE_GEOCODE_START_TRIGGER = "CREATE TRIGGER " +
            "update_start_geocode UPDATE OF start_lat, start_lon " +
            "ON trips WHEN old.start_lat != new.start_lat OR old.start_lon != new.start_lon " +
            "BEGIN UPDATE trips SET start_geo_status = 0 WHERE drive_id = new.drive_id; END;";
    /**
     * Same rule as the start trigger, applied to the end coordinates and end_geo_status.
     */
    public static final String CREATE_GEOCODE_END_TRIGGER = "CREATE TRIGGER " +
            "update_end_geocode UPDATE OF end_lat, end_lon " +
            "ON trips WHEN old.end_lat != new.end_lat OR old.end_lon != new.end_lon " +
            "BEGIN UPDATE trips SET end_geo_status = 0 WHERE drive_id = new.drive_id; END;";

    /**
     * Used only on upgrades from versions 1 and 2; new installs get both columns from the create
     * statement.
     */
    public static final String ALTER_TABLE_DRIVE_LABELS_ADD_BUSINESS_PRIVATE_1 =
            "ALTER TABLE drive_labels ADD COLUMN business_mode INTEGER default null";
    public static final String ALTER_TABLE_DRIVE_LABELS_ADD_BUSINESS_PRIVATE_2 =
            "ALTER TABLE drive_labels ADD COLUMN business_note TEXT default null";
    /**
     * Run for old versions 1 to 4, since the cases above fall through into it.
     */
    public static final String ALTER_TABLE_DRIVES_ADD_TW_SCORING =
            "ALTER TABLE trips ADD COLUMN star_rating_roads real default 0";

    /**
     * Shared connection that getDb creates on its first call and returns after that; nothing in
     * this class closes it.
     */
    public static SQLiteDatabase sDbInstance;


    public TripManagerDb(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so two first callers cannot each open a helper. The context matters only on
     * that first call; later callers get the same instance whatever context they pass.
     */
    public static synchronized SQLiteDatabase getDb(Context context) {
        if (sDbInstance == null) {
            TripManagerDb openHelper = new TripManagerDb(context);
            sDbInstance = openHelper.getWritableDatabase();
        }
        return sDbInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(CREATE_DRIVE_LABELS_TABLE_QUERY);
        database.execSQL(CREATE_DRIVE_LABELS_DRIVE_ID_INDEX);
        database.execSQL(CREATE_DRIVES_TABLE_QUERY);
        database.execSQL(CREATE_GEOCODING_START_STATUS_INDEX);
        database.execSQL(CREATE_GEOCODING_END_STATUS_INDEX);
        database.execSQL(CREATE_GEOCODE_START_TRIGGER);
        database.execSQL(CREATE_GEOCODE_END_TRIGGER);

        // A new file has no trips or labels, so the stored sync sequences go back to 0 to match
        // the empty tables.
        resetTaskSequences();
    }

    private void resetTaskSequences() {
        SharedPreferences local = Sp.get();
        SharedPreferences.Editor editor = local.edit();

        editor.putInt(GetDriveListTask.DRIVE_LIST_SEQUENCE, 0);
        editor.putInt(GetDriveLabelsTask.DRIVE_LABEL_SEQUENCE, 0);

        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // The constructor always passes DATABASE_VERSION, so this catches any other value reaching
        // here. Throwing inside onUpgrade aborts the open and leaves the file at its old version.
        if (newVersion != DATABASE_VERSION) {
            CLog.w(TAG, "someone updated the sqlite db version without updating OpenHelper");
            throw new SQLiteException("someone updated the sqlite db version without updating OpenHelper");
        }

        CLog.i(TAG, "Upgrading database " + oldVersion + "->" + newVersion);

        // Cases fall through. An old version runs its own step and every later one down to case 9.
        // For example, 3 adds star_rating_roads, then the geocode columns and triggers, then
        // passenger_score, then converts labels. Version 9 only converts labels, and any other
        // old version loses all trips and labels.
        switch (oldVersion) {
            case 1:
            case 2:
                db.execSQL(ALTER_TABLE_DRIVE_LABELS_ADD_BUSINESS_PRIVATE_1);
                db.execSQL(ALTER_TABLE_DRIVE_LABELS_ADD_BUSINESS_PRIVATE_2);
                // Also zeroes the sync sequences, as onCreate does.
                resetTaskSequences();

            case 3:
            case 4:
                db.execSQL(ALTER_TABLE_DRIVES_ADD_TW_SCORING);

            case 5:
            case 6:
                db.execSQL("ALTER TABLE trips ADD COLUMN start_geo_status INTEGER default 0");
                db.execSQL("ALTER TABLE trips ADD COLUMN start_geo_locality TEXT default null");
                db.execSQL("ALTER TABLE trips ADD COLUMN start_geo_admin_area TEXT default null");
                db.execSQL("ALTER TABLE trips ADD COLUMN start_geo_country_code TEXT default null");
                db.execSQL("ALTER TABLE trips ADD COLUMN end_geo_status INTEGER default 0");
                db.execSQL("ALTER TABLE trips ADD COLUMN end_geo_locality TEXT default null");
                db.execSQL("ALTER TABLE trips ADD COLUMN end_geo_admin_area TEXT default null");
                db.execSQL("ALTER TABLE trips ADD COLUMN end_geo_country_code TEXT default null");
                db.execSQL(CREATE_GEOCODE_START_TRIGGER);
                db.execSQL(CREATE_GEOCODE_END_TRIGGER);
            case 7:
            case 8:
                db.execSQL("ALTER TABLE trips ADD COLUMN passenger_score real default 0");
            // Every step-wise path ends here, so the label table is rebuilt after any upgrade from
            // versions 1 to 9.
            case 9:
                convertDriveLabelsTableModeToNull(db);
                break;
            // Covers any old version outside 1 to 9. onCreate recreates the schema and also resets
            // the sync sequences.
            default:
                CLog.i(TAG, "Upgrading database by dropping tables and recreating.");
                db.execSQL("DROP TABLE IF EXISTS " + "drive_labels");
                db.execSQL("DROP TABLE IF EXISTS " + "trips");
                onCreate(db);
                break;
        }
    }

    /**
     * Rebuilds drive_labels from its own contents. It reads every row into memory first, because
     * the table is dropped before the rows are written back into a fresh table.
     */
    private void convertDriveLabelsTableModeToNull(SQLiteDatabase db) {

        CLog.i(TAG, "convertDriveLabelsTableModeToNull");

        // Keyed by drive_id, so when several rows share a drive the last one read wins and only
        // that one is written back. Rows whose read throws are logged and are lost once the table
        // is dropped.
        Map<String,TripLabel> map = new HashMap<String,TripLabel>();

        Cursor cursor = null;
        try {

            String table = "drive_labels";
            String[] columns = new String[]{"drive_id","mode","is_dirty","business_mode","business_note"};
            String selection = null;
            String[] selectionArgs = null;
            String groupBy = null;
            String having = null;
            String orderBy = null;
            String limit = null;

            cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);

            while (cursor.moveToNext()) {

                String driveId = null;

                try {
                    driveId = cursor.getString(0);
                    UserTransportationMode mode = UserTransportationMode.getUserTransportationMode(cursor.getInt(1));
                    // business_mode 1 becomes true and any other number false; for example 2 →
                    // false → stored back as 0. Null stays null.
                    Boolean business = cursor.isNull(3) ? null : cursor.getInt(3) == 1;
                    String businessNote = cursor.isNull(4) ? null : cursor.getString(4);
                    TripLabel label = new TripLabel(driveId, mode, business, businessNote);
                    CLog.i(TAG, "Read " + driveId +"->" + label);
                    map.put(driveId, label);

                } catch (Exception e) {
                    CLog.e(TAG, "Failed to read driveId="+driveId, e);
                }
            }

        } finally {
            if (cursor != null) {
                // The cursor is closed before the drop that follows.
                cursor.close();
            }
        }

        // Drop old table
        db.execSQL("DROP TABLE IF EXISTS " + "drive_labels");

        // Add new table
        db.execSQL(CREATE_DRIVE_LABELS_TABLE_QUERY);

        // Update values
        for (Map.Entry<String, TripLabel> entry : map.entrySet()) {

            // Old _id values are not copied, so SQLite assigns new ones in HashMap iteration
            // order. A failed row is logged and skipped, and the loop goes on.
            try {
                ContentValues values = new ContentValues();
                values.put("drive_id", entry.getKey());
                values.put("mode", UserTransportationMode.getUserTransportationModeCode(entry.getValue().userTransportationMode));
                // A column left out of the values takes the table default of null.
                if (entry.getValue().business != null) { values.put("business_mode", entry.getValue().business ? 1 : 0);}
                if (entry.getValue().businessNote != null) { values.put("business_note", entry.getValue().businessNote); }
                db.insert("drive_labels", null, values);

            } catch (Exception e) {
                CLog.e(TAG, "Failed to read insert=" + entry.getKey(), e);
            }
        }
    }
}
