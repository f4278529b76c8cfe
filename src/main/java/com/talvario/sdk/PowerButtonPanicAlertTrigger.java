package com.talvario.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.talvario.sdk.tuple.FraudTuple;
import com.talvario.sdk.types.PanicAlert;
import com.talvario.sdk.types.TagConnectionStatus;
import com.talvario.sdk.util.PermissionUtils;
import com.talvario.sdk.util.Sp;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class PowerButtonPanicAlertTrigger implements SensorEventListener {
    private static final String TAG = "PowerButtonPanicAlertTrigger";
    public final long[] screenTimes = new long[20];
    public PowerButtonMessageHandler handler;
    public boolean proximityRegistered = false;
    public float proximity = -1;
    public int panicCountThreshold = 3;
    public long panicWindowMillis = 8000; // 8s.
    public long minElapsedScreenChange = 100;
    private static final int MSG_UNREGISTER_RECEIVER = 1000;
    private static final int MSG_REGISTER_RECEIVER = 1001;
    private static final int MSG_STOP_PROXIMITY = 1002;
    public Boolean panicButtonEnabled;
    public final Context appContext;

    public static PowerButtonPanicAlertTrigger sharedInstance;

    /**
     * Lazily creates one instance per process. Creating it subscribes to tag connection status.
     */
    public synchronized static PowerButtonPanicAlertTrigger get(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new PowerButtonPanicAlertTrigger(context);
        }
        return sharedInstance;
    }

    public PowerButtonPanicAlertTrigger(Context context) {
        appContext = context.getApplicationContext();
        TagConnectionStatusObserver.get().subscribe(new Observer<TagConnectionStatus>() {
            @Override
            public void onSubscribe(Disposable tagSubscription) {
                setTagSubscription(tagSubscription);
            }

            @Override
            public void onNext(TagConnectionStatus value) {
                if (value == TagConnectionStatus.CONNECTED) {
                    onTagConnected();
                } else if (value == TagConnectionStatus.DISCONNECTED) {
                    onTagDisconnected();
                }
            }

            @Override
            public void onError(Throwable e) {
                CLog.w(TAG, "TagConnectionStatus " + e);
            }

            @Override
            public void onComplete() {
                CLog.w(TAG, "TagConnectionStatus Complete");
            }
        });
    }

    /** Tag connection status change should trigger changes in the listeners */
    public synchronized void onTagConnected() {
        CLog.i(TAG, "onTagConnection");
        // register monitors and listeners
        loadPreferences();
        // Reloaded on every connect, so a configuration change takes effect at the next tag
        // connection. When disabled, no handler is created and no receiver is registered.
        if (!panicButtonEnabled) {
            return; // nothing to do
        }

        // Create the handler, see onTagDisconnected
        if (handler == null) {
            HandlerThread headlessEventsThread = new HandlerThread("PowerButtonHandler");
            headlessEventsThread.start();
            handler = new PowerButtonMessageHandler(headlessEventsThread.getLooper());

            // the screen receiver is registered on the handler thread, see PowerButtonMessageHandler
        }
        handler.sendEmptyMessage(MSG_REGISTER_RECEIVER);
    }

    /** Tag connection status change should trigger changes in the listeners
     *
     * Releases the resources associated with an active Tag connection.
     */
    public synchronized void onTagDisconnected() {
        CLog.i(TAG, "onTagConnection");
        /**
         * Since we are going to discard these resources, the unregister message
         * also quits the handler thread
         */
        if (handler != null) {
            // The old handler still processes this message after the field is cleared. The next
            // connect therefore builds a fresh thread and handler.
            handler.sendEmptyMessage(MSG_UNREGISTER_RECEIVER);
            handler = null;
        }
    }

    private class PowerButtonMessageHandler extends Handler {
        public PowerButtonMessageHandler(Looper looper) {
            super(looper);
        }

        public boolean receiverRegistered = false;

        private void registerScreenReceiver() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            if (!receiverRegistered) {
                // The handler is passed as the scheduler, so onReceive and recordScreenChange run
                // on the handler thread. The flag prevents a second registration when
                // MSG_REGISTER_RECEIVER arrives again.
                appContext.registerReceiver(screenReceiver, filter, null, this);
                receiverRegistered = true;
            }
        }

        private void unregisterScreenReceiver() {
            if (receiverRegistered) {
                appContext.unregisterReceiver(screenReceiver);
                receiverRegistered = false;
            }
        }

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_UNREGISTER_RECEIVER:
                    // The receiver and the proximity listener must be unregistered before the
                    // looper quits. quitSafely lets only messages already due run, so a pending
                    // delayed MSG_STOP_PROXIMITY is discarded and its work is done here.
                    unregisterScreenReceiver();
                    stopProximityListener();
                    Looper.myLooper().quitSafely();
                    // History is reset on both register and unregister, so changes from an earlier
                    // session never count.
                    clearScreenTimes();
                    break;
                case MSG_REGISTER_RECEIVER:
                    registerScreenReceiver();
                    clearScreenTimes();
                    break;
                case MSG_STOP_PROXIMITY:
                    stopProximityListener();
                    break;
            }
        }
    }

    public Disposable tagSubscription;
    private void setTagSubscription(Disposable tagSubscription) {
        this.tagSubscription = tagSubscription;
    }

    private void clearScreenTimes() {
        for (int i = 0; i < 20; i++) {
            screenTimes[i] = 0;
        }
    }

    private void loadPreferences() {
        boolean newActive = AppConfiguration.getConfiguration(appContext).isPanicButtonEnabled();
        SharedPreferences sp = Sp.get();
        // These defaults replace the field initializers as soon as the preferences are first
        // loaded.
        panicCountThreshold = Sp.getPreferenceAsPositiveInteger(sp, 5,"panic_button_count_for_alarm", "5");
        panicWindowMillis = Sp.getPreferenceAsLong(sp, 8000, "panic_button_millis_for_alarm", "8000");
        minElapsedScreenChange = Sp.getPreferenceAsLong(sp, 40, "panic_button_min_elapsed_screen_change", "40");

        // The fraud event is recorded only on a change of state, and also on the first load, when
        // the previous value is still null.
        if (panicButtonEnabled == null || panicButtonEnabled != newActive) {
            CLog.i(TAG, "active:"+panicButtonEnabled + "->" + newActive);
            panicButtonEnabled = newActive;
            FraudEventRecorder.record(newActive? FraudTuple.FraudEvent.PANIC_ALERT_ON: FraudTuple.FraudEvent.PANIC_ALERT_OFF);
        }
    }

    private void startProximityListener() {
        if (handler == null) {
            CLog.e(TAG, "startProximityListener: no handler", null);
            return;
        }
        // Drops any pending stop and schedules a new one, so the sensor stops 10 s after the last
        // accepted change rather than the first.
        handler.removeMessages(MSG_STOP_PROXIMITY);
        handler.sendEmptyMessageDelayed(MSG_STOP_PROXIMITY, 10000);
        if (proximityRegistered) {
            return;
        }
        SensorManager sm = (SensorManager)appContext.getSystemService(Context.SENSOR_SERVICE);
        // Sensor events are delivered on the handler thread, the same thread as the screen
        // broadcasts. Updates to screenTimes therefore stay on one thread.
        sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL, handler);
        proximityRegistered = true;
        CLog.i(TAG, "ProximityListener: started");
    }

    private void stopProximityListener() {
        if (!proximityRegistered) {
            return;
        }

        SensorManager sm = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
        sm.unregisterListener(this);
        proximityRegistered = false;
        CLog.i(TAG, "ProximityListener: stopped");
    }

    /**
     * Handle proximity changed events.
     * @param event the current sensor status
     */
    // Called on the headless handler thread
    @Override
    public void onSensorChanged(SensorEvent event) {
        proximity = event.values.length > 0 ? event.values[0] : -1;
        // A reading in [0, 1) counts as something covering the sensor. This wipes the history so
        // that presses made in that state cannot reach the threshold.
        if (proximity >= 0 && proximity < 1) {
            CLog.i(TAG, "onSensorChanged: too proximate");
            // Clear the counts when something is close to the sensor
            clearScreenTimes();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void onScreenChanged() {
        // panicButtonEnabled is set by loadPreferences before the receiver is registered.
        if (!panicButtonEnabled) {
            return;
        }
        if (PanicAlertManager.get(appContext).isRecording()) {
            // don't start recording if already recording
            return;
        }

        if( !TagStatusManager.get(appContext).isConnected() ) {
            // don't start recording if not connected to tag
            return;
        }
        if( !PermissionUtils.hasMinimalGpsPermission( appContext ) ) {
            // don't start recording if cmt does not have permissions for GPS
            return;
        }
        // Only accepted, counted screen changes reach this point. Earlier checks return without
        // recording, so they leave the history untouched.
        if (recordScreenChange(Clock.now())) {
            PanicAlertManager.get(appContext).start(PanicAlert.Type.LOCATION_ONLY,
                AppConfiguration.getConfiguration(appContext).getPanicButtonDelayBeforeSending());
        }
    }

    /**
     * Records a SCREEN_ON or SCREEN_OFF change.
     *
     * @param time - time of the screen change
     * @return true if the user sent a Panic Alert
     */
    private boolean recordScreenChange(long time) {
        // new screen change - determine time and discard if too close together
        long elapsed = time - screenTimes[0];
        // Dropped changes never enter screenTimes, so the gap is measured from the last accepted
        // change. A value of zero or less turns this filter off.
        if (minElapsedScreenChange > 0 && elapsed < minElapsedScreenChange) {
            CLog.i(TAG, "Dropping screen change "+elapsed);
            return false;
        }

        // add to queue
        for (int i = 19; i > 0; i--) {
            // Shifts the history one slot older; the oldest of the 20 entries is discarded.
            screenTimes[i] = screenTimes[i-1];
        }
        screenTimes[0] = time;

        // check for N screen changes within panicWindowMillis
        long elapsedTimes[] = new long[20];
        for (int i = 0; i < 20; i++) {
            elapsedTimes[i] = time - screenTimes[i];
        }
        // Runs for every accepted change, even when the early return below follows. This keeps the
        // proximity sensor armed while the user is pressing.
        startProximityListener();
        // log screen situation when in a panic
        if (elapsedTimes[1] > 10000) {
            // previous screen change more than 10 seconds ago, no panic
            return false;
        }
        // Reached only when the previous change is at most 10 s old. Only entries younger than 5
        // minutes are logged.
        StringBuilder b = new StringBuilder();
        b.append("elapsed: ");
        for (int i = 0; i < elapsedTimes.length; i++) {
            if (elapsedTimes[i] < 300000) {
                b.append(elapsedTimes[i]);
                b.append(" ");
            }
        }
        b.append("prox=");
        b.append(proximity);
        int i=0;
        // Counts consecutive entries, newest first, whose age is within panicWindowMillis. Index 0
        // is the current change (age 0), so it counts toward the threshold. Cleared slots hold 0
        // and stop the count unless the current time itself is within the window.
        for (i=0; i < 20 && elapsedTimes[i] <= panicWindowMillis; i++) {
            // just counting
        }
        // Worked example with threshold 5 and window 8000: changes at 1000, 2000, 3000, 4000 and
        // 5000 ms give ages 0, 1000, 2000, 3000 and 4000, so i reaches 5 and panic is true.
        boolean panic = (i >= panicCountThreshold);
        b.append(" panic=").append(panic);
        CLog.i(TAG, b.toString());
        return panic;
    }

    public final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                onScreenChanged();
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                onScreenChanged();
            }
        }
    };

}
