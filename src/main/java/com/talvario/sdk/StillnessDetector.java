package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.talvario.sdk.util.Sp;

/**
 * Tells whether the phone is still: it is when no movement was reported for the stillness window
 * (setting stillness_window_ms, default 10 minutes). While started it hears the phone's motion
 * from its accelerometer: a reading that strays from gravity is movement.
 */
public class StillnessDetector implements SensorEventListener {
    /// how far (m/s^2) the acceleration of a phone at rest may stray from gravity
    public static final double MOVEMENT_THRESHOLD = 1.0;

    public static StillnessDetector sInstance;

    public final Context mContext;
    public boolean mIsStill;

    public static synchronized StillnessDetector get(Context context) {
        if (sInstance == null) {
            sInstance = new StillnessDetector(context.getApplicationContext());
        }
        return sInstance;
    }

    public StillnessDetector(Context context) {
        mContext = context;
    }

    /// reported on each sign of movement (a moving location fix, the motion sensors)
    public void onMovement() {
        Sp.get(mContext).edit().putLong("last_movement_ts", Clock.now()).apply();
    }

    public void start() {
        SensorManager sm = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stop() {
        ((SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] v = event.values;
        if (Math.abs(Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]) - SensorManager.GRAVITY_EARTH) > MOVEMENT_THRESHOLD) {
            onMovement();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /// decides from the last movement whether the phone is still now
    public synchronized void setStill() {
        SharedPreferences sp = Sp.get(mContext);
        long window = Sp.getPreferenceAsLong(sp, 600000L, "stillness_window_ms", "600000");
        mIsStill = Clock.now() - sp.getLong("last_movement_ts", 0L) >= window;
    }

    public synchronized boolean isStill() {
        return mIsStill;
    }
}
