/*
 * Runs a panic alert from request to teardown. The public calls start, startDelayed, confirm and
 * cancel post messages to a PanicHandler on its own HandlerThread. That handler moves through
 * idle, recording and sending states, builds an alert on each timer tick and adds it to a blocking
 * queue shared with a NetworkSender thread. The sender posts each alert to the server with
 * retries, and messages the handler when a post succeeds and when the queue drains after
 * recording. For media panics, a TagWifiConnector starts a VideoRecorder thread that pulls cabin
 * media over the tag's WiFi. Status changes reach subscribers through a BehaviorSubject.
 * STOP_SENDING quits the handler's looper and interrupts the sender, so the next start creates
 * both again.
 */
package com.talvario.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Base64;

import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.sdk.internal.types.LocationSource;
import com.talvario.sdk.internal.types.Locations;
import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.internal.types.PanicAlertLocationOnly;
import com.talvario.sdk.internal.types.PanicAlertMedia;
import com.talvario.sdk.internal.types.RosettaClock;
import com.talvario.sdk.internal.types.TagPanicNotification;
import com.talvario.sdk.types.CmtRuntimeException;
import com.talvario.sdk.types.PanicAlert;
import com.talvario.sdk.types.PanicAlertStatus;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.StringUtils;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.SocketFactory;

/**
 * get() creates one shared instance lazily under the class lock, and every component below reaches
 * the rest through that instance's fields. The constructor is public as well, so a directly built
 * instance has its own handler, queue and threads.
 */
@SuppressWarnings("WeakerAccess")
public class PanicAlertManager {

    private static final String LOGTAG = "PanicAlertManager";

    // Maximum time to keep sending queued alerts before giving up
    private static final long SEND_TIMEOUT = 600000L;

    /**
     * Key in the Sp preferences for the tag WiFi network id. An absent key reads as -1, which
     * means the network is unknown.
     */
    private static final String TAG_WIFI_NETWORK_ID_KEY = "TAG_WIFI_NETWORK_ID_KEY";

    /**
     * Application context, taken in the constructor, so the long-lived singleton and its threads
     * hold no shorter-lived context.
     */
    private final Context context;
    private static PanicAlertManager instance;

    private final WifiManager wifiManager;
    private final TagWifiConnector wifiConnector;
    /**
     * Null whenever no panic is running. start creates it, and STOP_SENDING nulls it under the
     * manager's lock. Other threads read it under that lock or copy it once into a local before
     * using it.
     */
    private PanicHandler handler;
    /**
     * Started lazily by enqueue on the handler thread. STOP_SENDING interrupts it and nulls it, so
     * the next enqueue starts a fresh sender.
     */
    private Thread networkThread;
    /**
     * Set by TagWifiConnector.onPanicStart and cleared by onPanicStop. At most one recorder runs
     * per panic.
     */
    private Thread videoThread;
    /**
     * Filled by enqueue on the handler thread and drained by NetworkSender. STOP_SENDING clears
     * it, and anything left is logged as dropped.
     */
    private final LinkedBlockingQueue<PanicAlert> alertQueue = new LinkedBlockingQueue<>();

    /**
     * A BehaviorSubject replays the latest status to each new subscriber. Because the constructor
     * publishes NONE, getCurrentStatus has a value from construction on.
     */
    private final BehaviorSubject<PanicAlertStatus> statusSubject = BehaviorSubject.create();
    /**
     * Previous status, compared with equals in publishStatus so that repeated identical statuses
     * are not re-emitted.
     */
    private PanicAlertStatus lastStatus;

    /**
     * If specified, will associate this source / id with the panic, allowing clients to
     * see additional context about how the panic was generated
     */
    private PanicAlert.SourceDevice panicSourceDevice;

    /**
     * Default gap between alert messages, 10000 ms. startPanicTimers replaces it with the
     * preference value on each activation.
     */
    private static final int PANIC_ALERT_MESSAGE_INTERVAL_DEFAULT_MS = 10000;
    /**
     * Retry interval for notifying the tag of the end of a panic
     */
    private static final int TAG_SESSION_TIMEOUT_MS = 15000;

    /**
     * Handler message codes run from MSG_BASE to MSG_BASE + 9 and are all distinct; only their
     * identity matters, not their numeric order. Every one of them is handled in
     * PanicHandler.handleMessage.
     */
    private static final int MSG_BASE = 1000;
    private static final int MSG_PANIC_SEND_ALERT_MESSAGE = MSG_BASE;
    private static final int MSG_PANIC_STOP_RECORDING = MSG_BASE + 1;
    private static final int MSG_PANIC_STOP_SENDING = MSG_BASE + 2;
    private static final int MSG_PANIC_CANCEL_REQUESTED = MSG_BASE + 5;
    private static final int MSG_PANIC_START_SENDING = MSG_BASE + 4;
    private static final int MSG_PANIC_START_REQUESTED = MSG_BASE + 3;
    private static final int MSG_PANIC_CONFIRM_REQUESTED = MSG_BASE + 7;
    private static final int MSG_PANIC_START_DELAYED = MSG_BASE + 6;
    /**
     * Message from Tag Panic Service Notification
     */
    private static final int MSG_TAG_PANIC_SERVICE_NOTIFICATION = MSG_BASE + 8;
    /**
     * Periodic retries to send end of panic to tag
     */
    private static final int MSG_SEND_TAG_STOP = MSG_BASE + 9;

    /**
     * Returns the single instance.
     */
    public static synchronized PanicAlertManager get(Context context) {
        // Only the first call's context is used; contexts passed to later calls are ignored.
        if (instance == null) {
            instance = new PanicAlertManager(context);
        }

        return instance;
    }

    public PanicAlertManager(Context ctx) {
        context = ctx.getApplicationContext();
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiConnector = new TagWifiConnector();
        // The initial status has state NONE, no panic id, no alerting and end time -1. The first
        // status emitted after a panic ends carries the panic id, so it differs from this one and
        // is always published.
        publishStatus(new PanicAlertStatus(PanicAlertStatus.State.NONE, null, false, -1));
    }

    /**
     * Returns the panic alert duration.
     *
     * @return the duration, in milliseconds
     */
    public long getAlertDurationMs() {
        // Preference in ms, default 300000 (five minutes). The same value sets both the location
        // tracking period and the STOP_RECORDING time in startPanicTimers.
        return Sp.getPreferenceAsLong(Sp.get(), 300000L, "panic_button_alarm_period", "300000");
    }

    /**
     * Activate a panic alert instantly
     */
    public synchronized void start() {
        start(PanicAlert.Type.LOCATION_ONLY, 0L);
    }

    /**
     * Starts a panic after the given delay.
     *
     * @param delayMs The delay in ms before starting the panic (0 or greater)
     */
    public synchronized void startDelayed(long delayMs) {
        // The delay travels in Message.arg2, which is an int, so values from Integer.MAX_VALUE
        // upward are rejected along with negatives. A zero delay is accepted and posts an
        // immediate START_REQUESTED.
        if (delayMs < 0 || delayMs >= Integer.MAX_VALUE) {
            throw new CmtRuntimeException("startDelayed: invalid delay " + delayMs);
        }

        start(PanicAlert.Type.LOCATION_ONLY, delayMs);
    }

    /**
     * Creates the handler and its thread on first use, then posts either START_REQUESTED or
     * START_DELAYED, with the type in arg1 and the delay in arg2. For example, a delay of 30000
     * posts START_DELAYED with arg2 = 30000, while 0 or any negative value posts START_REQUESTED.
     */
    public synchronized void start(PanicAlert.Type panicType, long delayMs) {

        // The handler is also null after STOP_SENDING has ended a panic, so each new panic after
        // teardown gets a new HandlerThread.
        if (handler == null) {
            // Start new thread to run these messages in
            HandlerThread thread = new HandlerThread("PanicAlertHandler");
            thread.start();
            handler = new PanicHandler(thread.getLooper());
        }

        Message msg = Message.obtain();
        msg.what = (delayMs <= 0 ? MSG_PANIC_START_REQUESTED : MSG_PANIC_START_DELAYED);
        msg.arg1 = PanicAlert.getInt(panicType);
        // startDelayed keeps delays inside int range before this cast; this overload passes
        // delayMs through as given.
        msg.arg2 = (int) delayMs;  // value can be only as int

        if (delayMs > 0) {
            CLog.i(LOGTAG, "startDelayed " + panicType + " delay=" + delayMs);
        } else {
            CLog.i(LOGTAG, "start " + panicType);
        }

        handler.sendMessage(msg);
    }

    /**
     * Posts CONFIRM only while a handler exists, meaning during a pending or running panic. With
     * no handler the call is just logged.
     */
    public synchronized void confirm() {
        if (handler != null) {
            CLog.i(LOGTAG, "confirm");
            handler.sendEmptyMessage(MSG_PANIC_CONFIRM_REQUESTED);
        } else {
            CLog.w(LOGTAG, "confirm: no Handler");
        }
    }

    /**
     * Cancels an ongoing panic alert.
     */
    public synchronized void cancel() {
        // Posts CANCEL only while a handler exists. The handler then clears every pending message
        // before acting, so a confirm or tick already queued does not run after the cancel.
        if (handler != null) {
            CLog.i(LOGTAG, "cancel");
            handler.sendEmptyMessage(MSG_PANIC_CANCEL_REQUESTED);
        } else {
            CLog.w(LOGTAG, "cancel: no Handler");
        }
    }

    /**
     * A new subscriber gets the latest status at once, then each later distinct status.
     */
    public void subscribe(Observer<PanicAlertStatus> subscriber) {
        statusSubject.subscribe(subscriber);
    }

    /**
     * Synchronized so that the comparison with lastStatus and the emit happen as one step, even
     * when sessions on the handler thread and the constructor both publish. The emit happens only
     * when PanicAlertStatus.equals reports a change.
     */
    private synchronized void publishStatus(PanicAlertStatus status) {
        if (!status.equals(lastStatus)) {
            CLog.i(LOGTAG, "onNext " + status);
            statusSubject.onNext(status);
            lastStatus = status;
        }
    }

    /**
     * Sends each queued {@link PanicAlert} to the server, until the queue is drained
     * and the handler has moved to the sending state.
     */
    private class NetworkSender implements Runnable {
        /**
         * Runs on its own thread, started by enqueue, until the post-recording queue is drained or
         * the thread is interrupted.
         */
        @Override
        public void run() {
            try {
                PanicAlert alert;
                PanicHandler current;
                // Keeps taking alerts until the queue is empty and the handler is in
                // STATE_SENDING. While the handler is null or still recording, the loop goes on
                // and blocks in take() until the next alert arrives. The handler is read once per
                // check, as STOP_SENDING may null it meanwhile.
                do {
                    // take blocks on an empty queue. The interrupt sent by STOP_SENDING ends the
                    // wait with InterruptedException.
                    alert = alertQueue.take();

                    // Returns only after a success or a 4xx rejection, so alerts go out one at a
                    // time and in queue order.
                    postAlert(alert);

                    // An interrupt that arrives while a request is in flight sets the flag instead
                    // of throwing, and is picked up here once the post returns.
                    if (Thread.interrupted())  // clears interrupted status
                        throw new InterruptedException();

                }
                // drain queue before aborting if there is no new command to come
                while (!alertQueue.isEmpty() || (current = handler) == null || current.getState() != PanicHandler.STATE_SENDING);

                // Ends the panic as soon as the last alert after recording is delivered, instead
                // of waiting out the STOP_SENDING timeout. Locked as in postAlert, since the
                // timeout's STOP_SENDING may have ended it already.
                synchronized (PanicAlertManager.this) {
                    // Under the same lock as STOP_SENDING's teardown, so the handler cannot be
                    // nulled between the check and the send.
                    if (handler != null) {
                        handler.sendEmptyMessage(MSG_PANIC_STOP_SENDING);
                    }
                }

            } catch (InterruptedException e) {
                // forcefully end this thread
            }

            // After a normal exit the networkThread field still points to this thread until the
            // STOP_SENDING it just sent clears it.
            CLog.i(LOGTAG, "NetworkThreadRunnable exit");
        }
    }

    /**
     * Posts an alert to the server and blocks. Retries every 5 seconds in case of failure,
     * and gives up when the server rejects the request with a 4xx code.
     */
    private void postAlert(PanicAlert alert) throws InterruptedException {
        // Starts as a failure so the retry loop condition holds before the first request.
        NetworkResultStatus result = NetworkResultStatus.NETWORK_FAILURE;
        int countParam;
        String idParam;

        AppServerTask task;
        do {
            // Only two alert kinds are built: anything that is not PanicAlertMedia is handled as
            // PanicAlertLocationOnly.
            if (alert instanceof PanicAlertMedia) {
                PanicAlertMedia panicPollMedia = (PanicAlertMedia) alert;
                idParam = panicPollMedia.appPanicInfo.appPanicId;
                countParam = panicPollMedia.appPanicInfo.counter;

                // update the clock reference right before sending
                panicPollMedia.rosetta.onSend();

                CLog.i(LOGTAG, "post_panic_button_alert_request " + panicPollMedia);
                // A new task is built on each attempt, so a retried media alert carries the clock
                // reference set by the onSend call just above.
                task = new AppServerPanicMediaTask(context, panicPollMedia);

            } else {
                PanicAlertLocationOnly panicPollLocationOnly = (PanicAlertLocationOnly) alert;
                idParam = panicPollLocationOnly.phoneAlertId;
                countParam = panicPollLocationOnly.counter;

                CLog.i(LOGTAG, "post_panic_button_alert_request " + panicPollLocationOnly);
                task = new AppServerPanicLocationOnlyTask(context, panicPollLocationOnly);
            }

            // Blocks for the whole request; getCode then reports the HTTP status that the checks
            // below use.
            result = task.makeRequest();
            if (result != NetworkResultStatus.SUCCESS) {
                CLog.w(LOGTAG, "post_panic_button_alert_response " +
                        "panic_id=" + StringUtils.getShortenedString(idParam) +
                        " counter=" + countParam +
                        " http_code=" + task.getCode());

                // A 4xx code drops this alert and the sender moves on to the next. Any other
                // failure, such as 503 or a network error, sleeps and retries the same alert. For
                // example, 404 is given up at once, while 503 is retried every 5 s until it
                // succeeds or the thread is interrupted.
                if (task.getCode() >= 400 && task.getCode() < 500) {
                    // Request invalid - abort
                    return;
                }

                // sleep 5 seconds and try again
                Thread.sleep(5000);

            } else {

                // Sent after every success. markAlerting publishes only on the first one, so
                // status shows alerting from the first delivered alert onward. The lock stops this
                // from racing STOP_SENDING's teardown.
                synchronized (PanicAlertManager.this) {
                    if (handler != null) {
                        handler.sendEmptyMessage(MSG_PANIC_START_SENDING);
                    }
                }

                CLog.i(LOGTAG, "post_panic_button_alert_response " +
                        "panic_id=" + StringUtils.getShortenedString(idParam) +
                        " counter=" + countParam +
                        " OK");
            }
        } while (result != NetworkResultStatus.SUCCESS);
    }

    /**
     * Captures state for a single incident starting when panic is requested, and ending
     * n ms later.
     */
    private class PanicSession {

        /**
         * Wall-clock start time, sent in every location-only alert of this session.
         */
        private final long startTimeMs = System.currentTimeMillis();
        /**
         * Collects the locations posted by the receiver between alerts. buildAlert drains it into
         * each location-only alert.
         */
        private final Locations locations = new Locations(300000L);
        private final PanicAlert.Type type; // never null
        /**
         * The panic id is a random UUID in upper case, with counter 0. buildAlert copies it into
         * every media alert with the running counter.
         */
        private PanicAlertMedia.AppPanicInfo appPanicInfo;   // never null
        private PanicAlertMedia.TagPanicInfo tagInfo;   // may be null
        private int alertCount = 0;
        /**
         * -1 means no end is scheduled. activate sets an uptime-based time from
         * SystemClock.uptimeMillis, not wall-clock time.
         */
        private long endTimeMs = -1;
        /**
         * PENDING from construction until activate, so a delayed start publishes PENDING during
         * its wait.
         */
        private PanicAlertStatus.State state;
        // We only want to try to get the ticks once per incident
        private boolean ticksRetrieved = false;
        /**
         * Cleared on each repeated start so the next tick sends the panic command to the tag
         * again.
         */
        private boolean tagCommandSent = false;
        /**
         * Not reset on extension, so each session asks the tag for at most one cabin image.
         */
        private boolean imageRequested = false;
        /**
         * Set by the first successful post, through START_SENDING, and cleared by reset.
         */
        private boolean isAlerting = false;
        /**
         * Null until cancel or confirm. It is copied onto location-only alerts, so the server sees
         * the user's choice.
         */
        private PanicAlert.UserAction userAction = null;

        /**
         * Reads panicSourceDevice once, here. Changing it later does not alter this session's app
         * info, though tag notifications read it again. The trigger source is always APP_BUTTON.
         * The current tag trip is read only so its absence can be logged.
         */
        PanicSession(Message startMessage) {

            if (panicSourceDevice == null) {
                CLog.w(LOGTAG, "Creating panic with empty panic_source_device");
            }

            appPanicInfo = new PanicAlertMedia.AppPanicInfo(
                    UUID.randomUUID().toString().toUpperCase(Locale.US),
                    0,
                    PanicAlert.TriggerSource.APP_BUTTON,
                    panicSourceDevice);

            type = PanicAlert.getType(startMessage.arg1);

            TagTrip info = TagController.get(context).getCurrentTrip();
            if (info == null) {
                CLog.w(LOGTAG, "No tag information available at beginning of alert");
            }

            state = PanicAlertStatus.State.PENDING;
        }

        /**
         * Moves the session to ACTIVE with the given uptime end and publishes the change. Called
         * on each timer start, so a confirm or a repeated start publishes the new end time.
         */
        void activate(long alertEndTime) {
            endTimeMs = alertEndTime;
            state = PanicAlertStatus.State.ACTIVE;
            publishState();
        }

        /**
         * Publishes only on the first call, so repeated successful posts do not re-emit the
         * status.
         */
        void markAlerting() {
            if (!isAlerting) {
                isAlerting = true;
                publishState();
            }
        }

        void suppress() {
            // Both conditions together mean "not already suppressed", so a second cancel does not
            // publish CANCELED again.
            if (userAction == null || userAction != PanicAlert.UserAction.suppress) {
                userAction = PanicAlert.UserAction.suppress;
                endTimeMs = -1;
                state = PanicAlertStatus.State.CANCELED;
                publishState();
            }
        }

        /**
         * Records the choice without publishing. The ACTIVE status comes from activate in
         * startPanicTimers, which confirm calls first.
         */
        void confirmPanic() {
            if (userAction == null || userAction != PanicAlert.UserAction.confirm) {
                userAction = PanicAlert.UserAction.confirm;
            }
        }

        void refresh() {
            publishState();
        }

        /**
         * Published as NONE with the panic id still attached, which tells subscribers which panic
         * ended.
         */
        void reset() {
            endTimeMs = -1;
            state = PanicAlertStatus.State.NONE;
            isAlerting = false;
            publishState();
        }

        void publishState() {
            // A fresh status object is built on each call; publishStatus drops it when it equals
            // the last one sent.
            publishStatus(new PanicAlertStatus(state, appPanicInfo.appPanicId, isAlerting, endTimeMs));
        }

        @Override
        public String toString() {
            return "panic_id=" + (appPanicInfo != null ? StringUtils.getShortenedString(appPanicInfo.appPanicId) : "null")
                    + " [panicType=" + type
                    + ", appInfo=" + appPanicInfo
                    + ", tagInfo=" + tagInfo
                    + (userAction != null ? ", user_action=" + userAction : "")
                    + ']';
        }

        String getPanicId() {
            return appPanicInfo == null ? null : appPanicInfo.appPanicId;
        }

        /**
         * The first notification in a session is kept and later ones are ignored. If no tag trip
         * exists yet, the notification is dropped, and a later one can still fill tagInfo.
         */
        public void onTagPanicNotification(TagPanicNotification notification) {
            // don't apply to duplicate notifications in the same panic...
            if (this.tagInfo != null) {
                return;
            }

            TagTrip info = TagController.get(context).getCurrentTrip();

            if (info == null) {
                CLog.w(LOGTAG, "onTagPanicNotification: no tag trip");
                return;
            }

            this.tagInfo = new PanicAlertMedia.TagPanicInfo(info.macAddress, info.tripNumber,
                    info.getConnectionCount(), notification.counter, notification.nonce,
                    notification.secondsAgo, panicSourceDevice);

            CLog.i(LOGTAG, "onTagPanicNotification: " + this.tagInfo);
        }
    }


    /**
     * Every handleMessage call runs on the panic HandlerThread. currentPanic, the receiver flag
     * and the interval are touched only there. The state field is guarded by this handler's
     * monitor because isRecording and NetworkSender read it from other threads.
     */
    private class PanicHandler extends Handler {

        /**
         * States run IDLE, then RECORDING in startPanic, then SENDING on STOP_RECORDING, then IDLE
         * on STOP_SENDING. A new start during SENDING returns to RECORDING with the same session.
         */
        private static final int STATE_IDLE = 0;
        private static final int STATE_RECORDING = 1;
        private static final int STATE_SENDING = 2;

        private int state = STATE_IDLE;
        /**
         * Gap between SEND_ALERT_MESSAGE ticks, refreshed from preferences on each
         * startPanicTimers.
         */
        private long messageIntervalMs = PANIC_ALERT_MESSAGE_INTERVAL_DEFAULT_MS;
        private PanicSession currentPanic;
        /**
         * Keeps the receiver registered once per panic, even when start is repeated, and
         * unregistered only if it was registered.
         */
        private boolean locationReceiverRegistered = false;
        /**
         * LocalBroadcastManager delivers these broadcasts on the main thread. The receiver wraps
         * each fix and posts it, so locations are added to the session on the handler thread only.
         */
        private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("com.talvario.action.GPS_RECEIVED") ||
                        action.equals("com.talvario.action.NETLOC_RECEIVED")) {
                    Location location = intent.getParcelableExtra("com.talvario.extra.LOCATION_DATA");
                    if (location == null) {
                        // non-Location available, so ignore
                        return;
                    }
                    // The source follows the action: GPS_RECEIVED gives GPS and NETLOC_RECEIVED
                    // gives NETLOC.
                    final com.talvario.sdk.tuple.Location l = new com.talvario.sdk.tuple.Location(location,
                            action.equals("com.talvario.action.GPS_RECEIVED") ? LocationSource.GPS : LocationSource.NETLOC);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.addLocation(l);
                        }
                    });
                }
            }
        };

        PanicHandler(Looper looper) {
            super(looper);
        }

        /**
         * Synchronized on the handler so that reads from NetworkSender and isRecording see the
         * latest transition.
         */
        public synchronized int getState() {
            return state;
        }

        public void handleMessage(Message msg) {
            switch (msg.what) {

                case MSG_PANIC_START_REQUESTED:
                    // Clearing every pending message turns a repeated start into an extension: the
                    // old STOP_RECORDING, ticks, delayed start, tag-stop retries and any
                    // STOP_SENDING timeout are dropped. With a 300000 ms duration, a second start
                    // 120 s in moves the end to 300 s after that start.
                    removeCallbacksAndMessages(null);
                    startPanic(msg);
                    startPanicTimers();

                    // Only media panics bind to cellular and start the tag video thread.
                    if (currentPanic.type == PanicAlert.Type.MEDIA) {
                        wifiConnector.onPanicStart();
                    }
                    break;

                case MSG_PANIC_START_DELAYED:
                    // startPanic runs first, so the session exists, the state is RECORDING and
                    // locations are collected during the wait, but no timers or ticks start yet. A
                    // cancel during the wait drops the delayed start and ends the session as
                    // canceled.
                    startPanic(msg);
                    removeCallbacksAndMessages(null);

                    // create new message w/o the delay (to avoid building up a backlog)
                    final Message withoutDelay = Message.obtain();
                    // Sent without arg2, so when it arrives it starts the panic at once.
                    withoutDelay.what = MSG_PANIC_START_REQUESTED;
                    withoutDelay.arg1 = msg.arg1; // panic type

                    // send the message later
                    PanicAlertManager.this.handler.sendMessageDelayed(withoutDelay, msg.arg2);
                    // Publishes PENDING with the new panic id and end time -1 for the wait.
                    currentPanic.refresh();
                    break;

                case MSG_PANIC_START_SENDING:
                    if (currentPanic != null) {
                        currentPanic.markAlerting();
                    }
                    break;

                // Runs on each timer tick. For media panics with a tag available, it retries the
                // panic command on every tick until the tag accepts it, and asks for one cabin
                // image per session. It then builds and queues one alert.
                case MSG_PANIC_SEND_ALERT_MESSAGE: {
                    boolean hasTagSendCompleted = false;

                    // start tag if necessary
                    if (currentPanic != null && currentPanic.type == PanicAlert.Type.MEDIA) {
                        if (TagController.isAvailable()) {
                            if (!currentPanic.tagCommandSent) {

                                if (TagController.get(context).sendPanicState(true)) {
                                    CLog.i(LOGTAG, "handleMessage: sent panic command to tag");
                                    currentPanic.tagCommandSent = true;
                                } else {
                                    CLog.w(LOGTAG, "handleMessage: cannot send panic command to tag");
                                }
                            }

                            if (!currentPanic.imageRequested) {

                                // The image is pushed to the filter engine as base64 JSON under
                                // the same qualifier the video thread uses, so both reach the same
                                // list.
                                TagController.get(context).getImage(PanicAlert.Camera.CABIN, new Observer<byte[]>() {
                                    @Override
                                    public void onSubscribe(Disposable d) {}

                                    @Override
                                    public void onNext(byte[] bytes) {
                                        CLog.i(LOGTAG, "Received image from tag");
                                        FilterEngineIF filterEngine = FilterEngineProvider.get();

                                        String qualifier = "tag_media_prio_high";
                                        String data = String.format("{ \"data\": \"%s\" }", Base64.encodeToString(bytes, Base64.DEFAULT));
                                        filterEngine.pushJSONListEntry(qualifier, data);
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        CLog.w(LOGTAG, "Failed to getImage from tag " + e.toString());
                                    }

                                    @Override
                                    public void onComplete() {}
                                });

                                CLog.i(LOGTAG, "handleMessage: image requested");
                                currentPanic.imageRequested = true;
                            }
                        }
                    }

                    // schedule next message if needed
                    synchronized (this) {
                        // While recording, removing any pending tick before scheduling the next
                        // keeps exactly one tick queued. With the 10000 ms default and a 300000 ms
                        // duration, that gives roughly thirty alerts. A tick still queued when
                        // STOP_RECORDING switches to SENDING takes the else branch: it builds the
                        // last alert with the flag set and schedules nothing.
                        if (state == STATE_RECORDING) {
                            removeMessages(MSG_PANIC_SEND_ALERT_MESSAGE);
                            sendEmptyMessageDelayed(MSG_PANIC_SEND_ALERT_MESSAGE, messageIntervalMs);

                        } else {
                            // use isRecording() to check state externally
                            CLog.i(LOGTAG, "Finished creating messages");
                            hasTagSendCompleted = true;
                        }
                    }

                    // The flag reaches buildAlert as supportVideoOrImage. Only media alerts carry
                    // it; location-only alerts ignore it.
                    PanicAlert alert = buildAlert(hasTagSendCompleted);
                    enqueue(alert);
                    break;
                }

                // Reached from the STOP_RECORDING timer set in startPanicTimers, or from CANCEL.
                // Pending ticks are left in the queue, so one may still run and send the final
                // alert.
                case MSG_PANIC_STOP_RECORDING:
                    // end of recording - notify tag that it can stop recording
                    removeMessages(MSG_PANIC_STOP_RECORDING);
                    if (currentPanic != null) {
                        synchronized (this) {
                            // ensure we report state change after it actually occurs
                            if (state != STATE_SENDING) {
                                CLog.i(LOGTAG,
                                        "panic_timer_expired "
                                                + "panic_id=" + StringUtils.getShortenedString(currentPanic.getPanicId())
                                                + " " + stateName(state) + "->STATE_SENDING"
                                );
                            }
                            state = STATE_SENDING;
                        }

                        // Upper bound on the sending phase. NetworkSender sends STOP_SENDING
                        // earlier once it delivers the last alert and finds the queue empty.
                        sendEmptyMessageDelayed(MSG_PANIC_STOP_SENDING, SEND_TIMEOUT);
                        CLog.i(LOGTAG, "Scheduled STOP_SENDING timeout");

                        // Location collection stops with recording; any fix already posted goes to
                        // a session that no later alert reads.
                        LocationTracker.get(context).stopTracking();
                        unregisterLocationReceiver();

                        if (currentPanic.type == PanicAlert.Type.MEDIA) {
                            // Starts tag-stop retries, then stops the video thread and restores
                            // the previous WiFi.
                            sendEmptyMessage(MSG_SEND_TAG_STOP);
                            wifiConnector.onPanicStop();
                        }
                    }
                    break;

                // Can arrive from the timeout or from NetworkSender. Removing the pending timeout
                // first means a drained queue ends the panic without a second stop.
                case MSG_PANIC_STOP_SENDING: {
                    removeMessages(MSG_PANIC_STOP_SENDING);
                    // count remaining unsent
                    int pendingMessages = alertQueue.size();
                    alertQueue.clear();

                    if (currentPanic != null) {
                        if (pendingMessages == 0) {
                            CLog.i(LOGTAG, "panic_ended "
                                    + "panic_id=" + StringUtils.getShortenedString(currentPanic.getPanicId())
                                    + " all messages sent");
                        } else {
                            CLog.i(LOGTAG, "panic_ended "
                                    + "panic_id=" + StringUtils.getShortenedString(currentPanic.getPanicId())
                                    + " dropped " + pendingMessages + " unsent messages");
                        }

                        // Publishes NONE before the handler is dropped, so subscribers see the end
                        // before isRecording and confirm stop responding.
                        currentPanic.reset();
                        currentPanic = null;
                    } else {
                        CLog.w(LOGTAG, "Received STOP_SENDING with no active panic");
                    }

                    synchronized (this) {
                        // ensure we report state change after it actually occurs
                        state = STATE_IDLE;
                    }

                    synchronized (PanicAlertManager.this) {
                        // prevent further messages from being added
                        PanicAlertManager.this.handler.getLooper().quitSafely();
                        PanicAlertManager.this.handler = null;

                        // interrupt the networkThread so that any active posting ends immediately
                        if (PanicAlertManager.this.networkThread != null) {
                            // Ends the sender's blocking take or retry sleep at once, without
                            // waiting for the timeout.
                            PanicAlertManager.this.networkThread.interrupt();
                            PanicAlertManager.this.networkThread = null;
                        }
                    }
                    // Sent at the end of each panic, whether the queue drained or the timeout
                    // fired.
                    Intent i = new Intent("com.talvario.action.ACTION_NOTIFY_LISTENER");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                    break;
                }

                case MSG_PANIC_CANCEL_REQUESTED: {
                    //ignore any pending / queued events (else confirm right after cancel counts)
                    removeCallbacksAndMessages(null);
                    if (currentPanic == null) {
                        CLog.w(LOGTAG, "panic_cancel_requested: no existing panic");
                        break;
                    }
                    CLog.i(LOGTAG, "panic_cancel_requested "
                            + "panic_id=" + StringUtils.getShortenedString(currentPanic.getPanicId()));
                    // Publishes CANCELED once. The final alert built next carries the suppress
                    // action when the panic is location-only.
                    currentPanic.suppress();

                    // block similar to polling messages to ensure cancel command sent
                    PanicAlert alert = buildAlert(true);
                    enqueue(alert);
                    sendEmptyMessage(MSG_PANIC_STOP_RECORDING);
                    break;
                }

                case MSG_PANIC_CONFIRM_REQUESTED: {
                    // Like a new start, this clears every pending message, including a delayed
                    // START_REQUESTED. Confirming during a startDelayed wait therefore activates
                    // the panic at once. startPanic is not called, so the session, state and
                    // receiver stay as they are and no new trigger tuple is written.
                    removeCallbacksAndMessages(null);
                    if (currentPanic == null) {
                        CLog.w(LOGTAG, "Confirm: no existing panic");
                        break;
                    }
                    startPanicTimers();
                    currentPanic.confirmPanic();

                    // continue as if a new start request, then kick off Tag
                    if (currentPanic.type == PanicAlert.Type.MEDIA) {
                        wifiConnector.onPanicStart();
                    }
                    break;
                }

                case MSG_TAG_PANIC_SERVICE_NOTIFICATION: {
                    if (currentPanic != null) {
                        // Handled on this thread so the tag info is set in the same order as
                        // alerts are built.
                        currentPanic.onTagPanicNotification((TagPanicNotification) msg.obj);
                    }
                    break;
                }

                case MSG_SEND_TAG_STOP:
                    if (currentPanic != null) {
                        boolean sent = false;
                        // While the controller is unavailable, nothing is sent and the retry still
                        // runs.
                        if (TagController.isAvailable()) {
                            if (TagController.get(context).sendPanicState(false)) {
                                sent = true;
                                CLog.i(LOGTAG, "notified tag of end of panic");
                            } else {
                                CLog.w(LOGTAG, "failed to notify tag of end of panic");
                            }
                        }

                        if (!sent) {
                            // Retries every 15 s until the tag accepts the stop. The retries end
                            // when the session is cleared, when a new start clears the queue, or
                            // when quitSafely drops them.
                            sendEmptyMessageDelayed(MSG_SEND_TAG_STOP, TAG_SESSION_TIMEOUT_MS);
                        }
                    }

                    break;

                default:
                    CLog.w(LOGTAG, "Received unexpected message " + msg.what);
                    break;
            }
        }

        /**
         * Needs a current session. The end time uses the uptime clock because
         * sendEmptyMessageAtTime measures time in uptime. For example, uptime 1000000 and a 300000
         * ms duration make STOP_RECORDING due at 1300000, which is also the endTimeMs that
         * activate publishes. The first tick is queued after the ACTIVE status is published.
         */
        private void startPanicTimers() {
            // get interval between location messages before starting...
            messageIntervalMs = Sp.getPreferenceAsLong(Sp.get(), PANIC_ALERT_MESSAGE_INTERVAL_DEFAULT_MS, "panic_alert_message_interval_ms", "10000");

            long periodMs = getAlertDurationMs();
            LocationTracker.get(context).startTracking(periodMs);  // enables location tracking for the alert period

            long endTimeMs = SystemClock.uptimeMillis() + periodMs;
            sendEmptyMessageAtTime(MSG_PANIC_STOP_RECORDING, endTimeMs);
            currentPanic.activate(endTimeMs);

            // Force processing MSG_PANIC_SEND_ALERT_MESSAGE before other incoming messages
            sendEmptyMessage(MSG_PANIC_SEND_ALERT_MESSAGE);
        }

        /**
         * A new session is created and its trigger tuple written only when none exists; otherwise
         * the running session is extended with its panic id and alert counter kept. Either way the
         * state ends as RECORDING and the location receiver is registered.
         */
        private void startPanic(Message msg) {

            if (currentPanic == null) {
                currentPanic = new PanicSession(msg);
                CLog.i(LOGTAG, "panic_alert_start_requested " + currentPanic);
                TupleWriter.write(
                        new PanicAlertMedia.PanicTriggerTuple(currentPanic.appPanicInfo.appPanicId, currentPanic.appPanicInfo.triggerSource)
                );

            } else {
                CLog.i(LOGTAG, "panic_alert_extended " + currentPanic);
                // Only the tag command flag is reset, so the extended panic resends the command
                // but does not ask for another image.
                currentPanic.tagCommandSent = false;
            }

            synchronized (this) {
                // ensure we report state change after it actually occurs
                if (state != STATE_RECORDING) {
                    CLog.i(LOGTAG, stateName(state) + "->STATE_RECORDING");
                    state = STATE_RECORDING;
                }
            }

            registerLocationReceiver();
        }

        private void registerLocationReceiver() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.talvario.action.GPS_RECEIVED");
            intentFilter.addAction("com.talvario.action.NETLOC_RECEIVED");
            // The filter is built on every call but used only on the first registration of a
            // panic.
            if (!locationReceiverRegistered) {
                LocalBroadcastManager.getInstance(context).registerReceiver(locationReceiver, intentFilter);
                locationReceiverRegistered = true;
            }
        }

        private void unregisterLocationReceiver() {
            if (locationReceiverRegistered) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(locationReceiver);
                locationReceiverRegistered = false;
            }
        }

        /**
         * Runs on the handler thread through the receiver's post. A fix that arrives after the
         * session has been cleared is logged and dropped.
         */
        private void addLocation(com.talvario.sdk.tuple.Location l) {
            if (currentPanic != null) {
                currentPanic.locations.add(l);
            } else {
                CLog.w(LOGTAG, "addLocation: no panic");
            }
        }

        /**
         * Called only on the handler thread, and STOP_SENDING clears networkThread on that thread
         * too, so the null check and thread start need no lock. A null alert, which buildAlert
         * returns when there is no session, is skipped.
         */
        private void enqueue(PanicAlert alert) {

            if (alert == null) {
                CLog.w(LOGTAG, "enqueue: null alert");
                return;
            }

            alertQueue.add(alert);
            if (networkThread == null) {
                CLog.i(LOGTAG, "Starting NetworkThreadRunnable");
                networkThread = new Thread(new NetworkSender(), "NetworkThreadRunnable");
                networkThread.start();
            }
        }

        /**
         * Returns null with no session. Each alert takes the current alertCount as its counter,
         * starting at 0, and the count is increased for the next one.
         */
        public PanicAlert buildAlert(boolean supportVideoOrImage) {

            if (currentPanic == null) {
                return null;
            }

            if (currentPanic.alertCount == 0) {
                CLog.i(LOGTAG, "panic_alert_started "
                        + "panic_id=" + StringUtils.getShortenedString(currentPanic.getPanicId()));
            }

            // Location-only alerts ignore supportVideoOrImage and carry the connection state, user
            // action and locations collected since the last alert.
            if (currentPanic.type == PanicAlert.Type.LOCATION_ONLY) {

                // refresh existing tag info from the current tag trip, if any
                if (currentPanic.tagInfo != null) {
                    TagTrip info = TagController.get(context).getCurrentTrip();
                    if (info != null) {
                        currentPanic.tagInfo = new PanicAlertMedia.TagPanicInfo(info);
                    }
                }

                PanicAlertLocationOnly message = new PanicAlertLocationOnly(
                        currentPanic.startTimeMs,
                        currentPanic.appPanicInfo,
                        currentPanic.tagInfo,
                        TagController.get(context).getConnectionState(),
                        currentPanic.alertCount);

                // Increased after the message is built, so the first alert carries counter 0 and
                // the next carries 1.
                currentPanic.alertCount += 1;

                if (currentPanic.userAction != null) {
                    message.setUserAction(currentPanic.userAction);
                }

                // draining the collector leaves it ready to receive new locations
                message.addLocations(currentPanic.locations.get());
                // For example, two fixes since the last tick are both attached and collected is 2.
                // With none, collected is 0 and the last known location is sent instead, if there
                // is one.
                int collected = currentPanic.locations.size();
                currentPanic.locations.clear();

                if (collected == 0) {
                    // fall back to the last known location when none were collected
                    com.talvario.sdk.tuple.Location loc = LocationTracker.get(context).getLastLocation();
                    if (loc != null) {
                        Deque<com.talvario.sdk.tuple.Location> deque = new ArrayDeque<>();
                        deque.add(loc);
                        message.addLocations(deque);
                    }
                }

                return message;

            } else {

                // The post-increment passes the current count into this alert's app info and then
                // increases it. The clock is captured at build time and updated again just before
                // each send.
                PanicAlertMedia message = new PanicAlertMedia(
                        new RosettaClock(FilterEngineProvider.get().getClock()),
                        new PanicAlertMedia.AppPanicInfo(currentPanic.appPanicInfo, currentPanic.alertCount++, supportVideoOrImage),
                        currentPanic.tagInfo);

                // Attach the ticks if we haven't done so already
                if (!currentPanic.ticksRetrieved) {
                    message.ticks = FilterEngineProvider.get(context).retrieveTicksHistory(0);
                    CLog.i(LOGTAG, "Retrieve ticks... " + message.ticks.length() + " bytes: " + message.ticks.substring(0, Math.min(20, message.ticks.length())));
                    currentPanic.ticksRetrieved = true;
                } else {
                    message.ticks = FilterEngineProvider.get(context).updateTicksHistory(0);
                    CLog.i(LOGTAG, "Update ticks... " + message.ticks.length() + " bytes: " + message.ticks.substring(0, Math.min(20, message.ticks.length())));
                }

                return message;
            }
        }

        /**
         * Used only in log lines; values outside the three states print as UNKNOWN.
         */
        private String stateName(int state) {
            switch (state) {
                case STATE_IDLE:
                    return "IDLE";
                case STATE_RECORDING:
                    return "RECORDING";
                case STATE_SENDING:
                    return "SENDING";
            }
            return "UNKNOWN";
        }
    }

    /**
     * Runs on its own thread while isRecording is true. On each pass it makes sure a client bound
     * to the tag's WiFi exists, downloads one cabin image or video, and pushes it to the filter
     * engine. There is no pause between successful downloads. The thread ends on interrupt from
     * onPanicStop or once recording stops.
     */
    private class VideoRecorder implements Runnable {

        private OkHttpClient client = null;
        private int uploadCount = 0;

        public void run() {
            // trigger scanning for a short while, so that connectToTagWiFi will have a chance to work
            if (!isConnectedToTagWiFi()) {
                wifiManager.startScan();
                try {
                    Thread.sleep(5000L);
                } catch (InterruptedException e) {
                    // An interrupt during this first wait is only logged; isRecording then decides
                    // whether the loop runs.
                    CLog.w(LOGTAG, e.getMessage());
                }
            }

            while (true) {
                if (isRecording()) {

                    // Connect to cabin wifi
                    if (client == null) {
                        if (isConnectedToTagWiFi()) {

                            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                            Network tagNetwork = null;

                            // The first connected WiFi network is taken as the tag's, because
                            // isConnectedToTagWiFi has just reported the WiFi link as the tag.
                            Network[] allNetworks = cm.getAllNetworks();
                            if (allNetworks != null) {
                                for (Network network : allNetworks) {
                                    NetworkInfo info = cm.getNetworkInfo(network);
                                    if (info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI) {
                                        tagNetwork = network;
                                        break;
                                    }
                                }
                            }

                            if (tagNetwork != null) {
                                CLog.i(LOGTAG, "VideoThreadRunnable: found tags network id=" + tagNetwork);

                                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                                // Sockets from this factory are bound to the tag network, so the
                                // client reaches the tag over WiFi whatever the process default
                                // network is.
                                SocketFactory socketFactory = tagNetwork.getSocketFactory();
                                if (socketFactory == null) {
                                    throw new NullPointerException("socketFactory == null");
                                }
                                builder.socketFactory(socketFactory);
                                client = builder.build();
                            } else {
                                CLog.w(LOGTAG, "VideoThreadRunnable: could not find  tags network");
                                client = null;
                            }
                        } else {
                            // trigger a connection
                            wifiConnector.connectToTagWiFi();
                        }
                    }

                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    InputStream data = null;
                    Response resp = null;
                    try {
                        if (client != null) {
                            String url = null; // default to video

                            // In WiFi-only configuration, the first download is a cabin image and
                            // every later one is video. For example, uploadCount 0 fetches the
                            // image URL, and after one upload /cabin-video is fetched.
                            if (uploadCount == 0 && InternalConfiguration.get(context).isPanicAlertWiFiOnly()) {
                                CLog.i(LOGTAG, "tag_image_request camera=cabin transport=wifi");
                                url = getWiFiCabinImageUrl();
                            } else {
                                CLog.i(LOGTAG, "tag_video_request camera=cabin transport=wifi");
                            }

                            // include the URL we are looking for
                            if (url == null) {
                                url = InternalConfiguration.get(context).getTagWiFiBaseUrl() + "/cabin-video";
                            }

                            Request.Builder builder = new Request.Builder();
                            builder.url(url);
                            Request request = builder.build();

                            Call call = client.newCall(request);

                            resp = call.execute();

                            // The whole body is read into memory before it is encoded and pushed,
                            // and each chunk's size is logged.
                            data = resp.body().byteStream();
                            int len;
                            int total = 0;
                            byte[] tmp = new byte[4096];
                            while ((len = data.read(tmp, 0, tmp.length)) != -1) {
                                total += len;
                                CLog.i(LOGTAG, "VideoThreadRunnable: len=" + len + " total=" + total);
                                buffer.write(tmp, 0, len);
                            }

                            byte[] payload = buffer.toByteArray();

                            String qualifier = "tag_media_prio_high";
                            FilterEngineIF filterEngine = FilterEngineProvider.get();
                            String data64 = String.format("{ \"data\": \"%s\" }", Base64.encodeToString(payload, Base64.DEFAULT));
                            filterEngine.pushJSONListEntry(qualifier, data64);
                            uploadCount++;
                            // The log names the response as video or image by comparing the URL
                            // with the video URL.
                            CLog.i(LOGTAG, (url.equals(InternalConfiguration.get(context).getTagWiFiBaseUrl() + "/cabin-video") ? "tag_video_response" : "tag_image_response") + " camera=cabin transport=wifi size=" + total);

                        } else {
                            CLog.i(LOGTAG, "VideoThreadRunnable: not connected to network");
                            // we need to bail out here and reconnect again, or we may end up spinning frantically
                            Thread.sleep(1000);

                        }
                    } catch (IOException e) {
                        // Dropping the client makes the next pass find the tag network again and
                        // build a new client.
                        CLog.w(LOGTAG, "VideoThreadRunnable " + e.getMessage());
                        client = null;
                    } catch (InterruptedException e) {
                        // forcefully end this thread
                        CLog.i(LOGTAG, "VideoThreadRunnable: Interrupted");
                        // finally will perform cleanup

                        break;
                    } finally {
                        // Closes the stream and response after every pass, including failed and
                        // interrupted ones. An error while closing is only logged.
                        try {
                            if (data != null) {
                                data.close();
                            }
                            if (resp != null) {
                                resp.close();
                            }
                        } catch (Exception e) {
                            CLog.w(LOGTAG, "VideoThreadRunnable (in finally) " + e.getMessage());
                        }
                    }
                } else {
                    CLog.i(LOGTAG, "VideoThreadRunnable: no longer recording");
                    // The loop also ends once the handler has left RECORDING or has been torn
                    // down.
                    break;
                }
            }

            CLog.i(LOGTAG, "VideoThreadRunnable exit");
        }
    }

    /**
     * Returns the stored id only if it is still among the configured networks. Otherwise it
     * returns the first configured network whose SSID passes isTagWiFiSsid, or -1. A detected id
     * is returned but not stored. When the configured list is null, the result is -1 even if an id
     * is stored.
     */
    public int getTagWiFiNetworkId() {

        int tag_wifi_network_id = Sp.get(context).getInt(TAG_WIFI_NETWORK_ID_KEY, -1);
        // check that the stored network is still valid
        List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();

        // no configured networks are available, e.g. while WiFi is off
        if (networks == null) {
            return -1;
        }

        if (tag_wifi_network_id >= 0) {
            boolean has_network = false;
            for (WifiConfiguration config : networks) {
                if (config.networkId == tag_wifi_network_id) {
                    has_network = true;
                    break;
                }
            }

            if (!has_network) {
                tag_wifi_network_id = -1;
            }
        }

        if (tag_wifi_network_id < 0) {
            // Try to auto-detect
            for (WifiConfiguration config : networks) {
                if (isTagWiFiSsid(config.SSID)) {
                    // found it
                    tag_wifi_network_id = config.networkId;
                    break;
                }
            }
        }

        return tag_wifi_network_id;
    }

    /**
     * A negative id removes the stored key, so later reads fall back to auto-detection. apply
     * writes asynchronously.
     */
    public void setTagWiFiNetworkId(int networkId) {
        SharedPreferences.Editor edit = Sp.get(context).edit();

        if (networkId < 0) {
            edit.remove(TAG_WIFI_NETWORK_ID_KEY);
        } else {
            edit.putInt(TAG_WIFI_NETWORK_ID_KEY, networkId);
        }

        edit.apply();
    }

    /**
     * Class for handling Tag WiFi connections
     */
    private class TagWifiConnector {

        // network id for WiFi before we connected to Tag
        private int previousWifiNetworkId = -1;

        /**
         * Connect to Tag's wifi access point
         */
        @SuppressLint("MissingPermission")
        void connectToTagWiFi() {
            // Connects only when a scan result shows a tag SSID and a tag network id can be
            // resolved. It first records the current network id so onPanicStop can return to it.
            // For example, on home WiFi with id 3 and a tag network with id 7, it stores 3 and
            // enables 7 with attemptConnect true.
            if (isConnectedToTagWiFi()) {
                CLog.di(LOGTAG, "connectToTagWiFi", "already connected");
                return;
            }

            if (!wifiManager.isWifiEnabled()) {
                // Scan results may still be empty right after WiFi is turned on, so this call can
                // return early; VideoRecorder calls it again on its next pass.
                wifiManager.setWifiEnabled(true);
            }

            boolean found = false;
            List<ScanResult> scanResults = wifiManager.getScanResults();
            if (scanResults != null) {
                for (ScanResult result : scanResults) {
                    if (isTagWiFiSsid(result.SSID)) {
                        found = true;
                        break;
                    }
                }
            }

            if (!found) {
                return;
            }

            int tag_wifi_network_id = getTagWiFiNetworkId();

            if (tag_wifi_network_id >= 0) {
                CLog.i(LOGTAG, "connectToTagWiFi", "connecting to networkId=" + tag_wifi_network_id);
                WifiInfo previousWiFi = wifiManager.getConnectionInfo();
                if (previousWiFi != null) {
                    previousWifiNetworkId = previousWiFi.getNetworkId();
                }
                wifiManager.enableNetwork(tag_wifi_network_id, true);
            } else {
                CLog.w(LOGTAG, "connectToTagWiFi: tag network is unknown");
            }
        }

        /**
         * Called when a panic starts. Binds to cellular and starts the video thread.
         */
        @SuppressLint("MissingPermission")
        void onPanicStart() {

            // Without the permission the panic continues with no video thread and no cellular
            // binding.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
                CLog.w(LOGTAG, "PanicVideoManager: onPanicStart: missing CHANGE_WIFI_STATE permission");
                return;
            }

            // Binding to cellular comes before the video thread starts.
            ConnectionManager.get(context).bindToCellular();

            // The thread is started once per panic; a confirm or repeated start while it runs
            // leaves it alone.
            if (videoThread == null) {
                // Reset so onPanicStop restores only a network recorded during this panic. A
                // confirm or restart while the thread runs keeps the one already recorded.
                previousWifiNetworkId = -1;
                CLog.i(LOGTAG, "Starting VideoThreadRunnable");
                videoThread = new Thread(new VideoRecorder(), "VideoThreadRunnable");
                videoThread.start();
            }
        }

        /**
         * Called when a panic stops. Re-connects to the previous network if necessary.
         */
        @SuppressLint("MissingPermission")
        void onPanicStop() {

            // Without the permission this returns before unbinding or interrupting, the same gate
            // that onPanicStart applies before binding and starting the thread.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            ConnectionManager.get(context).unbindFromCellular();

            // The interrupt ends the recorder's sleep, or it stops at its next isRecording check.
            if (videoThread != null) {
                videoThread.interrupt();
                videoThread = null;
            }

            // Switches back only when a previous network was recorded and the phone is still on
            // the tag's WiFi. A user who has already moved elsewhere is left there.
            if (previousWifiNetworkId >= 0 && isConnectedToTagWiFi()) {
                CLog.i(LOGTAG, "Re-enabling previous WiFi, id=" + previousWifiNetworkId);
                wifiManager.disconnect();
                wifiManager.enableNetwork(previousWifiNetworkId, true);
            }

            previousWifiNetworkId = -1;
        }
    }

    /**
     * The SSID is lowercased, trimmed and stripped of quotes before a prefix match, so a quoted
     * "ABC-01" is compared as abc-01. Because the SSID is lowercased first, only a lowercase
     * configured prefix can match.
     */
    public boolean isTagWiFiSsid(String ssid) {
        if (ssid == null) {
            return false;
        } else {

            ssid = ssid.toLowerCase().trim();
            ssid = ssid.replaceAll("\"", "");

            return ssid.startsWith(InternalConfiguration.get(context).getSafetyManagerWiFiSsid());
        }
    }

    /**
     * Counts as the tag's WiFi if the current network id equals the resolved tag id, or if the
     * SSID has the tag prefix. When no connection info is available, the result is false.
     */
    public boolean isConnectedToTagWiFi() {
        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        int wifiNetworkId = -1;
        int tagNetworkId = -1;
        boolean isTag = false;
        if (wifiInfo != null) {
            wifiNetworkId = wifiInfo.getNetworkId();

            tagNetworkId = getTagWiFiNetworkId();

            if ((tagNetworkId >= 0 && wifiNetworkId == tagNetworkId) ||
                    isTagWiFiSsid(wifiInfo.getSSID())) {
                isTag = true;
            }
        }

        CLog.di(LOGTAG, "isConnectedToTagWiFi", "connected=" + isTag + " networkId=" + wifiNetworkId + " tagNetworkId=" + tagNetworkId);

        return isTag;
    }

    /**
     * Joins the configured base URL and image path with a slash; VideoRecorder uses it for the
     * first download in WiFi-only mode.
     */
    public String getWiFiCabinImageUrl() {
        return InternalConfiguration.get(context).getTagWiFiBaseUrl() + "/" + InternalConfiguration.get(context).getSafetyManagerWiFiCabinImagePath();
    }

    /**
     * True from startPanic until STOP_RECORDING, including the wait of a delayed start. False once
     * the handler has been torn down.
     */
    public synchronized boolean isRecording() {
        return (handler != null
                ? handler.getState() == PanicHandler.STATE_RECORDING
                : false);
    }

    /**
     * Returns the latest emitted status, the same value a new subscriber would receive first.
     */
    public PanicAlertStatus getCurrentStatus() {
        return statusSubject.getValue();
    }

    /**
     * Sets the panic source device, if any.
     */
    public void setPanicSourceDevice(PanicAlert.SourceDevice panicSourceDevice) {
        // Read when a session is created and again when a tag notification arrives.
        this.panicSourceDevice = panicSourceDevice;
    }

    /**
     * Returns the current panic source device, if any.
     */
    public PanicAlert.SourceDevice getPanicSourceDevice() {
        return panicSourceDevice;
    }

    /**
     * Passes the notification to the handler thread, where the current session keeps only the
     * first one.
     */
    public void onTagPanicNotification(TagPanicNotification message) {

        Message msg = Message.obtain();
        msg.what = MSG_TAG_PANIC_SERVICE_NOTIFICATION;
        msg.obj = message;
        // Locked with STOP_SENDING, so a notification after teardown is dropped and is not posted
        // to a quitting looper.
        synchronized (this) {
            // Ignore if we've already finished sending
            if (handler != null) {
                handler.sendMessage(msg);
            }
        }
    }
}
