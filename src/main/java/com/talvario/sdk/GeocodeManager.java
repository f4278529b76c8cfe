/*
 * Looks up place names for the points in the trips table of TripManagerDb. update first walks the
 * start points, then the end points, whose geo status is still 0. For each point, geocode asks the
 * platform Geocoder for one address and writes the status and the locality, admin area and country
 * code into the columns for that end. Only the database write is held under the lock object the
 * caller passes in.
 */
package com.talvario.sdk;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Fills in the place names of trip starts and ends. Geo status 0: not looked up; 1: found; 2:
 * the geocoder knows no place there. A failed look-up stays 0 and is tried again next time.
 */
public class GeocodeManager {
    public static final String TAG = "GeocodeManager";

    public final Model mModel;
    public final Object mSync;

    public GeocodeManager(Model model, Object sync) {
        mModel = model;
        mSync = sync;
    }

    public void update() {
        // Without a geocoder backend nothing is written, so every row stays at 0.
        if (!Geocoder.isPresent()) {
            CLog.w(TAG, "no geocoder");
            return;
        }
        Geocoder geocoder = new Geocoder(mModel.getContext(), Locale.getDefault());
        // The prefix picks the columns: "start" reads start_lat and start_lon and writes
        // start_geo_status and start_geo_locality.
        for (String end : new String[]{"start", "end"}) {
            try (Cursor cursor = TripManagerDb.getDb(mModel.getContext()).query("trips",
                    new String[]{"drive_id", end + "_lat", end + "_lon"}, end + "_geo_status = 0", null, null, null, null)) {
                while (cursor.moveToNext()) {
                    geocode(geocoder, end, cursor.getString(0), cursor.getDouble(1), cursor.getDouble(2));
                }
            }
        }
    }

    public void geocode(Geocoder geocoder, String end, String driveId, double lat, double lon) {
        List<Address> addresses;
        try {
            // A blocking look-up that asks for at most one address.
            addresses = geocoder.getFromLocation(lat, lon, 1);
        } catch (IOException | IllegalArgumentException e) {
            CLog.w(TAG, "geocode " + driveId + " failed: " + e);
            return;
        }
        ContentValues values = new ContentValues();
        // No address means the place is unknown: status 2 keeps the point from being looked up
        // again.
        if (addresses == null || addresses.isEmpty()) {
            values.put(end + "_geo_status", 2);
        } else {
            values.put(end + "_geo_status", 1);
            values.put(end + "_geo_locality", addresses.get(0).getLocality());
            values.put(end + "_geo_admin_area", addresses.get(0).getAdminArea());
            values.put(end + "_geo_country_code", addresses.get(0).getCountryCode());
        }
        // The slow look-up above runs outside the lock; only the row update holds it.
        synchronized (mSync) {
            TripManagerDb.getDb(mModel.getContext()).update("trips", values, "drive_id = ?", new String[]{driveId});
        }
    }
}
