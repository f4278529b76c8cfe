/*
 * Robolectric tests that TripManagerDb creates a version 10 database and upgrades each version
 * from 1 to 9 to the same columns as a fresh one. createOldDb builds an older schema by cutting
 * column clauses out of the current CREATE statements, inserts one label and one trip, and stamps
 * the version. getDb then has to upgrade that file. Resetting sDbInstance makes getDb open the
 * file anew rather than return a cached database.
 */
package com.talvario.sdk;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talvario.sdk.util.Sp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TripManagerDbTest {
    Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        Sdk.init(ctx, "test");
        TripManagerDb.sDbInstance = null;
    }

    /// the schema as it stood at an old version: what the upgrade steps from there add is left out
    static void createOldDb(File file, int version) {
        // v4 example: trips loses passenger_score, everything from start_geo_status on and
        // star_rating_roads, while labels keeps its business columns.
        String labels = TripManagerDb.CREATE_DRIVE_LABELS_TABLE_QUERY;
        String trips = TripManagerDb.CREATE_DRIVES_TABLE_QUERY.replace(",passenger_score REAL DEFAULT 0", "");
        if (version <= 6) {
            // Cuts from ",start_geo_status" to the end and closes the paren, so that clause and
            // all that follow it must be last in the statement.
            trips = trips.substring(0, trips.indexOf(",start_geo_status")) + ")";
        }
        if (version <= 4) {
            trips = trips.replace(",star_rating_roads real default 0", "");
        }
        if (version <= 2) {
            labels = labels.replace(",business_mode INTEGER default null,business_note TEXT default null", "");
        }
        // Version 9 keeps the full current schema; only its stamped version is older.
        if (version == 9) {
            trips = TripManagerDb.CREATE_DRIVES_TABLE_QUERY;
        }
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL(labels);
        db.execSQL(trips);
        // A label with mode 0, so that the label conversion can be checked to turn it to null.
        db.execSQL("insert into drive_labels (drive_id, mode, is_dirty) values ('d1', 0, 1)");
        db.execSQL("insert into trips (drive_id, start_ts, tz) values ('d1', 1, 'UTC')");
        db.setVersion(version);
        db.close();
    }

    static Set<String> columns(SQLiteDatabase db, String table) {
        Set<String> names = new TreeSet<>();
        // The column name is at index 1 of each table_info row. A TreeSet makes the sets compare
        // regardless of column order.
        try (Cursor c = db.rawQuery("pragma table_info(" + table + ")", null)) {
            while (c.moveToNext()) {
                names.add(c.getString(1));
            }
        }
        return names;
    }

    @Test
    public void createsVersion10() {
        SQLiteDatabase db = TripManagerDb.getDb(ctx);
        assertEquals(10, db.getVersion());
        assertTrue(columns(db, "trips").contains("end_geo_country_code"));
        // A fresh creation sets the drive list sequence to 0.
        assertEquals(0, Sp.get().getInt("com.talvario.drivewell.DRIVE_LIST_SEQUENCE", -1));
    }

    @Test
    public void upgradesFromEveryOlderVersion() {
        // The fresh database's column sets are the reference each upgraded one must match.
        SQLiteDatabase fresh = TripManagerDb.getDb(ctx);
        Set<String> trips = columns(fresh, "trips");
        Set<String> labels = columns(fresh, "drive_labels");
        fresh.close();
        for (int version = 1; version <= 9; version++) {
            TripManagerDb.sDbInstance = null;
            File file = ctx.getDatabasePath(TripManagerDb.DATABASE_NAME);
            ctx.deleteDatabase(TripManagerDb.DATABASE_NAME);
            // The parent directory is recreated so openOrCreateDatabase can make the file.
            file.getParentFile().mkdirs();
            createOldDb(file, version);
            // The label sequence is set to 7 before each upgrade. It must read 0 afterwards for
            // versions up to 2, the ones whose label table lacked the business columns.
            Sp.get().edit().putInt("com.talvario.drivewell.DRIVE_LABEL_SEQUENCE", 7).commit();
            SQLiteDatabase db = TripManagerDb.getDb(ctx);
            assertEquals("v" + version, 10, db.getVersion());
            assertEquals("v" + version, trips, columns(db, "trips"));
            assertEquals("v" + version, labels, columns(db, "drive_labels"));
            try (Cursor c = db.rawQuery("select mode from drive_labels where drive_id = 'd1'", null)) {
                assertTrue(c.moveToFirst());
                // every version reaches the label conversion, which turns a mode of 0 to null
                assertTrue("v" + version, c.isNull(0));
            }
            try (Cursor c = db.rawQuery("select count(*) from trips", null)) {
                c.moveToFirst();
                assertEquals(1, c.getInt(0));
            }
            // the label sequence restarts only where the label table was altered
            assertEquals("v" + version, version <= 2 ? 0 : 7, Sp.get().getInt("com.talvario.drivewell.DRIVE_LABEL_SEQUENCE", -1));
            db.close();
        }
    }
}
