/*
 * Runs GPS and network location updates for a limited time and rebroadcasts each fix within the
 * app. startTracking arms a delayed stop on a main-looper handler and registers both listeners if
 * they are not already registered. Each fix goes through onLocation, which keeps it as the last
 * location and sends it with LocalBroadcastManager. The handler calls stopTracking when the period
 * ends, or a caller can call it directly; it removes both listeners. getLastLocation gives the
 * last tracked fix or falls back to the system's cached fixes. One instance serves the process
 * through get.
 */
package com.talvario.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.sdk.internal.types.LocationSource;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.util.PermissionUtils;

/**
 * Tracks GPS and network location fixes for a while and broadcasts each one locally, as
 * ACTION_GPS_RECEIVED or ACTION_NETLOC_RECEIVED with the android Location in EXTRA_LOCATION_DATA.
 */
public class LocationTracker {
    public static final String TAG = "LocationTracker";
    public static final String ACTION_GPS_RECEIVED = "com.talvario.action.GPS_RECEIVED";
    public static final String ACTION_NETLOC_RECEIVED = "com.talvario.action.NETLOC_RECEIVED";
    public static final String EXTRA_LOCATION_DATA = "com.talvario.extra.LOCATION_DATA";
    /// fastest interval of the location updates asked for
    public static final long UPDATE_INTERVAL_MS = 1000L;

    public static LocationTracker sInstance;

    public final Context mContext;
    public final LocationManager mLocationManager;
    /**
     * A main-looper handler, so the timed stop runs on the main thread, where the listeners also
     * receive their fixes.
     */
    public final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Guarded by the instance lock; it makes sure the listeners are registered and removed only
     * once.
     */
    public boolean mTracking = false;
    /**
     * Volatile because onLocation writes it on the main thread while getLastLocation reads it
     * without the lock.
     */
    public volatile Location mLastLocation;

    public final LocationListener mGpsListener = location -> onLocation(location, LocationSource.GPS);
    public final LocationListener mNetlocListener = location -> onLocation(location, LocationSource.NETLOC);
    /**
     * The same Runnable object is posted each time, so removeCallbacks can find and cancel the
     * pending stop.
     */
    public final Runnable mStop = this::stopTracking;

    public static synchronized LocationTracker get(Context context) {
        if (sInstance == null) {
            sInstance = new LocationTracker(context);
        }
        return sInstance;
    }

    public LocationTracker(Context context) {
        // The application context, so the process-wide instance keeps no activity or service
        // alive.
        mContext = context.getApplicationContext();
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /// tracks for periodMs from now (a later call extends it), or until stopTracking
    @SuppressLint("MissingPermission")
    public synchronized void startTracking(long periodMs) {
        // Rescheduling before the mTracking check restarts the period on every call:
        // startTracking(60000) at t=0 and then startTracking(30000) at t=50000 stop at t=80000.
        mHandler.removeCallbacks(mStop);
        mHandler.postDelayed(mStop, periodMs);
        if (mTracking) {
            return;
        }
        // Without permission nothing is registered and mTracking stays false, so a later call
        // tries again; the stop already posted finds nothing to remove.
        if (!PermissionUtils.hasMinimalGpsPermission(mContext)) {
            CLog.w(TAG, "startTracking: no location permission");
            return;
        }
        // A minimum distance of 0 delivers each fix even when the phone has not moved; callbacks
        // run on the main looper.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_INTERVAL_MS, 0f, mGpsListener, Looper.getMainLooper());
        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, UPDATE_INTERVAL_MS, 0f, mNetlocListener, Looper.getMainLooper());
        mTracking = true;
        CLog.i(TAG, "startTracking " + periodMs + " ms");
    }

    public synchronized void stopTracking() {
        mHandler.removeCallbacks(mStop);
        if (mTracking) {
            mLocationManager.removeUpdates(mGpsListener);
            mLocationManager.removeUpdates(mNetlocListener);
            mTracking = false;
            CLog.i(TAG, "stopTracking");
        }
    }

    /// the last fix tracked, else the system's last known GPS or network fix, else null
    @SuppressLint("MissingPermission")
    public Location getLastLocation() {
        // The fallback applies only before any fix has been tracked, and it is not stored. A
        // cached GPS fix is used over a network fix, whatever their ages.
        if (mLastLocation == null && PermissionUtils.hasMinimalGpsPermission(mContext)) {
            android.location.Location gps = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            android.location.Location netloc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (gps != null) {
                return new Location(gps, LocationSource.GPS);
            } else if (netloc != null) {
                return new Location(netloc, LocationSource.NETLOC);
            }
        }
        return mLastLocation;
    }

    public void onLocation(android.location.Location location, LocationSource source) {
        // The wrapped SDK Location is kept, but the broadcast carries the platform Location
        // itself.
        mLastLocation = new Location(location, source);
        Intent intent = new Intent(source == LocationSource.GPS ? ACTION_GPS_RECEIVED : ACTION_NETLOC_RECEIVED);
        intent.putExtra(EXTRA_LOCATION_DATA, location);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
