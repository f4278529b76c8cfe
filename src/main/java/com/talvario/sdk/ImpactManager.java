/*
 * Turns phone and tag impact events from an ImpactDetector into impact alerts posted to the app
 * server, using two Android handler threads. The processor thread (ImpactHandler) subscribes to
 * the detector and keeps at most one active phone impact and one active tag impact. For each
 * active impact it builds an alert with tick history at once, then every 10 seconds, and adds it
 * to pendingAlerts; delayed stop messages end each impact. The network thread (NetworkHandler)
 * drains that shared queue one alert at a time, retrying failures after 5 seconds and dropping
 * alerts older than 15 minutes. It stops itself once the queue stays empty. startProcessor must
 * run before impacts arrive; handlerLock guards the two handler references and stateLock the two
 * subscriptions.
 */
package com.talvario.sdk;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.talvario.sdk.internal.types.CrashDetectorAppNotificationPolicy;
import com.talvario.sdk.internal.types.CrashDetectorSimultaneousCrashesPolicy;
import com.talvario.sdk.internal.types.ImpactAlert;
import com.talvario.sdk.internal.types.ImpactAlertPhone;
import com.talvario.sdk.internal.types.ImpactAlertTag;
import com.talvario.sdk.internal.types.ImpactData;
import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.internal.types.PhoneImpactData;
import com.talvario.sdk.internal.types.TagImpactData;
import com.talvario.sdk.internal.types.TagTripAndImpactData;
import com.talvario.sdk.tuple.AuxiliaryPhoneImpactDataTuple;
import com.talvario.sdk.tuple.AuxiliaryTagImpactDataTuple;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.TripSummary;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.Sp;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.lang.reflect.Type;
import java.util.Deque;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ImpactManager {

    /**
     * Common state for one impact capture. The constructor fixes the start times from the data's
     * seconds-ago value and the clocks at that moment, and takes a location once; subclasses
     * supply the timestamp and location sources. The ring is the filter-engine ring later passed
     * to fetchTicks.
     */
    private abstract class ImpactState {
        public Location location;
        /**
         * Elapsed-realtime millis when this capture began; TagImpact's timeout and extension are
         * measured from it.
         */
        public final long startElapsed;
        public final long startEpochSec;
        public final long impactEpochSec;
        public final long startTimestamp;
        public final ImpactData impactData;
        public final int ring;
        /**
         * Number of alerts built so far for this impact; the alert with sequence 0 is the one that
         * fetches the full tick history.
         */
        public int sequence = 0;
        /**
         * Seconds between the impact and its delivery here, taken from getSecondsAgo; subtracted
         * from each clock below so the times point at the impact itself.
         */
        public int impactTimeDelta;

        public ImpactState(ImpactData data, int ring) {
            impactData = data;
            this.ring = ring;
            impactTimeDelta = data.getSecondsAgo();
            startElapsed = elapsedMillis();
            // Worked example: startElapsed 125000 ms and a delta of 3 s give 125 - 3 = 122 seconds
            // on the elapsed-realtime scale.
            startEpochSec = startElapsed / 1000 - impactTimeDelta;
            // Wall-clock impact time in seconds: Clock.now() millis divided by 1000, minus the
            // same delta.
            impactEpochSec = Clock.now()/1000 - impactTimeDelta;
            startTimestamp = getTimestamp();
            CLog.i(logTag, "start", "new impact phTs=" + impactEpochSec + " sec=" + impactTimeDelta + " fe=" + startTimestamp + " ela=" + startEpochSec + " count=" + data.getCount());
            // Virtual call into the subclass; for PhoneImpact it only needs the outer
            // locationManager, which is already set.
            location = getLocation();

        }

        public abstract long getTimestamp();
        public abstract Location getLocation();

        /**
         * Returns the current value and then increments, so the first call yields 0.
         */
        public int nextSequence() {
            return sequence++;
        }
    }

    /**
     * Phone-only impact; the second constructor argument is stored as the ring, 0 in app-only mode
     * and 2 when a tag drive detector is active (see onPhoneImpact).
     */
    private class PhoneImpact extends ImpactState {

        public PhoneImpact(PhoneImpactData data, int location) {
            super(data, location);
        }

        @Override
        public long getTimestamp() {
            // Phone-side timestamp carried in the impact data itself.
            return ((PhoneImpactData) impactData).getPhoneTs();
        }

        @Override
        public Location getLocation() {
            // Prefers the location manager's current fix and falls back to its last good fix;
            // returns null when neither exists.
            Location reportedLocation = locationManager.getCurrentLocation();

            if (reportedLocation == null && locationManager.getLastGoodLocation() != null) {
                //use last good location if we didn't get a location from current request
                reportedLocation = locationManager.getLastGoodLocation();
            }

            CLog.d(logTag, "Most recent location at time of impact set to " + (reportedLocation != null ? reportedLocation.toString() : "null"));

            return reportedLocation;
        }

        /**
         * Used as the impact identifier in logs and as the count in the auxiliary tuple.
         */
        public long getPhoneImpactId() {
            return ((PhoneImpactData) impactData).getId();
        }
    }

    /**
     * Tag impact tied to the tag trip that reported it; it always uses ring 0 and tracks
     * extendedAt so repeated reports of the same impact can push its stop time out.
     */
    private class TagImpact extends ImpactState {
        public TagImpact(TagTrip tagTrip, TagImpactData data) {
            super(data, 0);
            this.tagTrip = tagTrip;
            location = getLocation();
            // Starting extendedAt at the start time makes the first timeout the later of the
            // lifespan and one extension period, both counted from the start.
            this.extendedAt = startElapsed;
        }

        public final TagTrip tagTrip;
        public long extendedAt;

        @Override
        public long getTimestamp() {
            // Filter-engine clock in millis turned into seconds, minus the impact delta; unlike
            // PhoneImpact it takes no timestamp from the data.
            return env.getFilterEngine().getClock()/1000 - impactTimeDelta;
        }

        /**
         * This also runs from the ImpactState constructor before tagTrip is assigned. tagTrip is
         * null there, and the null checks keep that call from throwing; the constructor then
         * takes the location again with the trip.
         */
        @Override
        public Location getLocation() {
            Location reportedLocation = locationManager.getCurrentLocation();

            if (reportedLocation == null && locationManager.getLastGoodLocation() != null) {
                //use last good location if we didn't get a location from current request
                reportedLocation = locationManager.getLastGoodLocation();
            }
            // Order of fallbacks: current fix, then last good fix, then the trip's last location;
            // when both a manager fix and a trip location exist, the one with the larger epoch
            // wins. Example: manager epoch 100 and trip epoch 105 return the trip's location.
            if (reportedLocation == null && tagTrip != null) {
                reportedLocation = tagTrip.getLastLocation();
            } else if (reportedLocation != null && tagTrip != null && tagTrip.getLastLocation() != null) {
                // keep the more recent location fix
                if (reportedLocation.epoch < tagTrip.getLastLocation().epoch) {
                    reportedLocation = tagTrip.getLastLocation();
                }
            }

            CLog.d(logTag, "Most recent location at time of impact set to " + (reportedLocation != null ? reportedLocation.toString() : "null"));
            return reportedLocation;
        }

        /**
         * The count acts as the tag impact's identity; onTagImpact treats an incoming impact with
         * the same count as a repeat.
         */
        public long getTagImpactCount() {
            return impactData.getCount();
        }

        /**
         * Resets the extension base to now, so computeTimeoutMs pushes the stop time to at least
         * now plus one extension period.
         */
        public void markExtended() {
            this.extendedAt = elapsedMillis();
        }
    }


    /**
     * Guards phoneHandler and networkHandler during creation, teardown and reads through
     * getPhoneHandler.
     */
    public final Object handlerLock = new Object();
    public final ImpactDetector detector;
    public final AnomalyChecker anomalyChecker;
    public final CoreEnv env;
    public final DriveDb driveDb;
    public final CmtLocationManager locationManager;
    /**
     * Processor handler; non-null only between startProcessor and stopProcessor.
     */
    public ImpactHandler phoneHandler;
    /**
     * Network handler; created lazily by enqueue through startNetworkHandler and cleared when the
     * queue drains.
     */
    public NetworkHandler networkHandler;

    // tracks the last versions of app-server-configurable crash-detecor config parameters that we have seen
    //      (so we know when it changes)
    public CrashDetectorAppNotificationPolicy notificationPolicy = null;


    public final Object stateLock = new Object();  // lock for the subscription fields
    public Disposable tagSubscription;
    public Disposable phoneSubscription;

    public static int instanceCount = 0;
    /**
     * Each instance takes the next number from the static counter, so logTag tells instances apart
     * in logs.
     */
    public final int instanceId = instanceCount++;

    public final String logTag = "ImpactManager-" + instanceId;

    /// Queue for pending network messages
    /// This needs to be thread-safe
    public final Deque<ImpactAlert> pendingAlerts = new ConcurrentLinkedDeque<>();

    public ImpactManager(CoreEnv env, DriveDb driveDb, CmtLocationManager cmtLocationManager,
                         AnomalyChecker anomalyChecker, ImpactDetector detector) {
        this.env = env;
        this.driveDb = driveDb;
        this.locationManager = cmtLocationManager;
        this.anomalyChecker = anomalyChecker;
        this.detector = detector;
    }

    // Send initial message to register for impacts
    public void startProcessor() {
        // Only the first call starts a thread; later calls before stopProcessor do nothing.
        // REGISTER is the first message, so the subscriptions are made on the new thread.
        synchronized (handlerLock) {
            if (phoneHandler == null) {
                HandlerThread handlerThread = new HandlerThread("CmtImpactProcessor");
                handlerThread.start();
                phoneHandler = new ImpactHandler(handlerThread.getLooper());
                phoneHandler.sendEmptyMessage(ImpactHandler.REGISTER);
            }
        }
    }

    /**
     * Returns the running handler or starts a new thread; the detector's network-active flag is
     * set in the same locked block, so it matches the handler's existence.
     */
    public NetworkHandler startNetworkHandler() {
        synchronized (handlerLock) {
            if (networkHandler == null) {
                CLog.v(logTag, "startNetworkHandler: starting thread");
                HandlerThread networkThread = new HandlerThread("CmtImpactNetwork");
                networkThread.start();
                networkHandler = new NetworkHandler(networkThread.getLooper());
                detector.setNetworkActive(true);
            } else {
                CLog.v(logTag, "startNetworkHandler: already running");
            }
            return networkHandler;
        }
    }

    public boolean stopNetworkHandler() {
        synchronized (handlerLock) {
            if (networkHandler != null) {
                CLog.v(logTag, "stopNetworkHandler: stopping thread");
                // Pending posts and watchdogs are dropped before quitting, so alerts still in
                // pendingAlerts stay queued for the next network thread instead of being sent now.
                networkHandler.removeCallbacksAndMessages(null);
                networkHandler.getLooper().quitSafely();
                // When called from the network thread itself (the watchdog path), joining would
                // wait on the current thread forever, so the join is skipped by checking the
                // thread name.
                if (!"CmtImpactNetwork".equals(Thread.currentThread().getName())) {
                    try {
                        networkHandler.getLooper().getThread().join();
                    } catch (InterruptedException ie) {
                        CLog.e(logTag, "stopNetworkHandler", ie);
                    }
                }
                networkHandler = null;
                detector.setNetworkActive(false);
                // Listeners get the state-change broadcast only after the detector flag is
                // cleared.
                broadcastNotifyListener();
                return true;
            } else {
                CLog.v(logTag, "stopNetworkHandler: not running");
                return false;
            }
        }
    }

    /**
     * Unsubscribing first stops new impact events from reaching a handler that is about to quit;
     * queued messages are dropped and the looper quits before the thread is joined.
     */
    public void stopProcessor() {
        try {
            ImpactHandler stopped = null;
            synchronized (handlerLock) {
                if (phoneHandler != null) {
                    phoneHandler.unsubscribeReceivers();
                    phoneHandler.removeCallbacksAndMessages(null);
                    phoneHandler.getLooper().quitSafely();
                    stopped = phoneHandler;
                    phoneHandler = null;
                }
            }
            // Joined outside handlerLock: the processor thread may be in enqueue, which takes it.
            if (stopped != null) {
                stopped.getLooper().getThread().join();
            }
        } catch (InterruptedException ex) {
            CLog.e(logTag, "Failed to unregister", ex);
        }
    }

    /**
     * Broadcast with no extras on the local broadcast manager, telling listeners that impact or
     * network state changed.
     */
    private void broadcastNotifyListener() {
        Intent intent = new Intent("com.talvario.action.ACTION_NOTIFY_LISTENER");
        env.getLocalBroadcastManager().sendBroadcast(intent);
    }

    public ImpactHandler getPhoneHandler() {
        synchronized (handlerLock) {
            return phoneHandler;
        }
    }

    private long elapsedMillis() {
        return Clock.elapsedRealtime();
    }

    /**
     * Posts one alert and returns whether it is finished: true for success, a 4xx response or a
     * local failure, false only for other failures, which NetworkHandler retries after 5 seconds.
     * On success with a non-empty JSON body, the app may receive ACTION_IMPACT_DETECTED depending
     * on the notification policy.
     */
    public boolean sendAlert(ImpactAlert msg) {
        final AppServerImpactAlertTask task;
        if (msg.isTagImpact()) {
            task = new AppServerImpactAlertTask(env.getContext(), (ImpactAlertTag) msg);
        } else {
            task = new AppServerImpactAlertTask(env.getContext(), (ImpactAlertPhone) msg);
        }
        msg.updateImpactTimeDelta();
        CLog.d(logTag, "phoneTs tagTimeDelta=" + msg.getImpactTimeDelta());
        final NetworkResultStatus status = task.makeRequest();
        // Read fresh from the internal configuration on every post, so a changed policy applies
        // from the next alert.
        final CrashDetectorAppNotificationPolicy notificationPolicy = env.getInternalConfiguration().getCrashDetectorClientNotificationPolicy();

        // Log app-server config changes for diagnostic breadcrumbs
        if ( notificationPolicy != this.notificationPolicy ) {
            CLog.i(logTag, "crash_detector_app_notification_policy: " + this.notificationPolicy + " -> " + notificationPolicy);
            this.notificationPolicy = notificationPolicy;
        }

        if (status != NetworkResultStatus.SUCCESS) {
            // Client errors are final: returning true stops retries for an alert the server will
            // not accept. Example: a 422 response drops the alert, while a 500 code falls through
            // to the checks below.
            if (task.getCode() >= 400 && task.getCode() < 500) {
                CLog.w(logTag, "server rejected impact, code=" + task.getCode() + " " + msg);
                return true;
            }
            if (status == NetworkResultStatus.LOCAL_FAILURE) {
                // local parsing or formatting error
                // no point trying to re-send the request
                // no point notifying the app client, which we can't do anyway without the JSON
                if ( notificationPolicy != CrashDetectorAppNotificationPolicy.never) {
                    CLog.w(logTag, "error in deserializing the response, not going to send raw data to app");
                }
                return true;
            }
            CLog.v(logTag, "post impact failed, sleeping");
            return false;
        }
        // Successful http response, notify app if application requested

        final JSONObject responseObj = task.getResponse();
        // A null or empty JSON object leaves nothing to log or forward; the alert still counts as
        // delivered.
        if ( responseObj != null && responseObj.length() != 0 ) {
            // we have a body response
            CLog.i(logTag, "impact body response received");

            // The preference picks info-level logging of the full body; otherwise the body goes to
            // debug.
            if ( Sp.getBooleanPreference(env.getSp(), "log_impact_response_body", AppConfiguration.PREF_CRASH_DETECTOR_LOG_RESPONSE_BODY_DEFAULT) ) {
                CLog.i(logTag, "impact response body: " + task.getResponseBody());
            } else {
                // use debug level logging since we expect that the body response bodies may be large
                CLog.d(logTag, "impact response body: " + task.getResponseBody());
            }

            // broadcast the response based on the value of the remote config as well as
            // the backend verification flag
            switch ( notificationPolicy ) {
                case never:
                    // never inform the app
                    CLog.i(logTag, "NOT sending notification for local id " + msg.getImpactId() + " to app");
                    break;
                case always:
                    // always inform the app, regardless of backend verification
                    broadcastImpactDetected(msg, task.getResponseBody());
                    break;
                case backend_verified_only:
                    // only send to the app if not null and is true
                    Boolean backendVerified = null;
                    // A missing key, a value getBoolean cannot read, or false all leave the app
                    // un-notified; only a value read as true forwards the body.
                    if ( responseObj.has("cmt_verified") ) {
                        try {
                            backendVerified = responseObj.getBoolean("cmt_verified");
                        } catch (JSONException e1) { /* backendVerified remains null */ }
                    }

                    if ( backendVerified != null && backendVerified ) {
                        broadcastImpactDetected(msg, task.getResponseBody());
                    } else {
                        CLog.i(logTag, "NOT sending notification for local id " + msg.getImpactId() + " to app: cmt_verified=" + backendVerified);
                    }
                    break;
            }
        } else {
            // no response body
            CLog.i(logTag, "impact body response empty");
        }

        return true;
    }


    /**
     * Measured from the alert's creation time on the wall clock: an alert created 901000 ms ago is
     * expired (over 900000 ms), one created exactly 15 minutes ago is not.
     */
    public boolean isExpired(ImpactAlert msg) {
        long timeSinceCreate = Clock.now() - msg.getCreateTs();
        return timeSinceCreate > TimeUnit.MINUTES.toMillis(15);
    }

    /**
     * Add impact to processing list (phone or tag)
     * @param msg impact alert
     */
    public void enqueue(final ImpactAlert msg) {
        CLog.d(logTag, "enqueue " + msg);
        // The alert is added before POST_MSG is sent, so the network thread finds it when it
        // handles the message; startNetworkHandler starts a new thread if the watchdog had stopped
        // the old one.
        pendingAlerts.add(msg);
        startNetworkHandler().sendEmptyMessage(NetworkHandler.POST_MSG);
    }

    /**
     * Forwards the raw server response body, not the alert, as the extra.
     */
    private void broadcastImpactDetected(ImpactAlert msg, String responseStr) {
        // notify application about an incoming impact
        CLog.i(logTag, "sending notification for local id " + msg.getImpactId() + " to app");
        Intent intent = new Intent("com.talvario.action.ACTION_IMPACT_DETECTED");
        intent.putExtra("com.talvario.extra.EXTRA_IMPACT_JSON", responseStr);
        env.getLocalBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Runs on the CmtImpactProcessor thread. phoneImpact and tagImpact hold the active captures
     * and are null when none is running; its messages drive registration, the repeating alert
     * builds and the stop timers.
     */
    class ImpactHandler extends Handler {

        public PhoneImpact phoneImpact;
        public TagImpact tagImpact;

        public ImpactHandler(Looper looper) {
            super(looper);
        }

        /**
         * REGISTER is sent once by startProcessor, the ENQUEUE codes repeat while an impact lasts,
         * and the STOP codes are delayed timers.
         */
        static final int REGISTER = 1000;
        static final int ENQUEUE_MSG_TAG = 1001;
        static final int ENQUEUE_MSG_PHONE = 1002;
        static final int STOP_RECORDING_TAG = 1003;
        static final int STOP_RECORDING_PHONE = 1004;

        /**
         * Valid only while phoneImpact is non-null; handleMessage checks that before calling. The
         * sequence is taken first so the alert and fetchTicks agree on whether this is the first
         * post.
         */
        public ImpactAlertPhone buildPhoneAlert() {
            final int sequence = phoneImpact.nextSequence();

            ImpactAlertPhone alert = new ImpactAlertPhone(sequence, (PhoneImpactData) phoneImpact.impactData, phoneImpact.startEpochSec,
                    phoneImpact.impactEpochSec, phoneImpact.startTimestamp, phoneImpact.location, getDriveId(), env.getNonStartReasons());
            final boolean first = sequence == 0;

            alert.ticks = fetchTicks(first, true, phoneImpact.impactTimeDelta, phoneImpact.ring);

            return alert;
        }

        /**
         * Same as buildPhoneAlert for the tag capture, also passing the tag trip; the first fetch
         * uses the tag history window setting.
         */
        public ImpactAlertTag buildTagAlert() {
            final int sequence = tagImpact.nextSequence();

            ImpactAlertTag alert = new ImpactAlertTag(sequence, tagImpact.tagTrip, (TagImpactData) tagImpact.impactData, tagImpact.startEpochSec,
                    tagImpact.impactEpochSec, tagImpact.startTimestamp, tagImpact.location, getDriveId(), env.getNonStartReasons());
            final boolean first = sequence == 0;

            alert.ticks = fetchTicks(first, false, tagImpact.impactTimeDelta, tagImpact.ring);

            return alert;
        }

        /**
         * Stop delay in millis: the later of start plus the alert lifespan and the last extension
         * plus the extension period, minus now. Example: start 1000, lifespan 60000, extendedAt
         * 50000, extension 30 s and now 50000 give max(61000, 80000) - 50000 = 30000. A negative
         * result makes the stop due at once, since Handler treats negative delays as zero.
         */
        public long computeTimeoutMs() {
            long impactMaxDuration = env.getInternalConfiguration().getImpactAlertLifespan();
            long tagTimeout = tagImpact.startElapsed + impactMaxDuration;
            long timerExtensionDuration = env.getInternalConfiguration().getImpactTimerExtensionSeconds()*1000;
            long extendedTimeout = tagImpact.extendedAt + timerExtensionDuration;
            long tagDelay = Math.max(tagTimeout, extendedTimeout) - elapsedMillis();
            return tagDelay;
        }

        /**
         * How much time has passed since the start of drive, if that is known.
         * <p/>
         * Use to record delta for the impact
         */
        public Long getDriveElapsedSeconds() {
            // Null when no drive is recording; otherwise whole seconds since the drive start,
            // truncated, so 125900 ms gives 125.
            TripSummary ts = driveDb.getRecordingDriveSummary();
            if (ts != null) {
                return (Clock.now()-ts.start.ts.getTime())/1000;
            }
            return null;
        }

        /**
         * Reads both disposables under stateLock but disposes them outside it; each is checked, so
         * an absent or already disposed subscription is skipped.
         */
        public void unsubscribeReceivers() {
            final Disposable localTagSubscription;
            final Disposable localPhoneSubscription;
            synchronized (stateLock) {
                localTagSubscription = tagSubscription;
                localPhoneSubscription = phoneSubscription;
            }

            if (localTagSubscription != null && !localTagSubscription.isDisposed()) {
                localTagSubscription.dispose();
            }
            if (localPhoneSubscription != null && !localPhoneSubscription.isDisposed()) {
                localPhoneSubscription.dispose();
            }
            CLog.i(logTag, "unregistered impact receivers");
        }

        /**
         * Called on the processor thread for REGISTER. The onSubscribe callbacks store the
         * disposables for unsubscribeReceivers. onNext hands each event straight to onPhoneImpact
         * or onTagImpact without posting it to this handler, and errors and completion are
         * ignored.
         */
        public void subscribeReceivers() {
            detector.subscribePhoneImpacts(new Observer<PhoneImpactData>() {
                @Override
                public void onSubscribe(Disposable d) {
                    synchronized (stateLock) {
                        phoneSubscription = d;
                    }
                }

                @Override
                public void onNext(PhoneImpactData impactData) {
                    CLog.i(logTag, "Received phone-only impact data: " + impactData.toString());
                    onPhoneImpact(impactData);
                }

                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onComplete() {
                }
            });
            detector.subscribeTagImpacts(new Observer<TagTripAndImpactData>() {
                @Override
                public void onSubscribe(Disposable d) {
                    synchronized (stateLock) {
                        tagSubscription = d;
                    }
                }

                @Override
                public void onNext(TagTripAndImpactData impactData) {
                    onTagImpact(impactData);
                }

                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onComplete() {
                }
            });
            CLog.i(logTag, "registered impact receivers");
        }


        /**
         * Check for multiple impact data getting into this routine - keep just stash the first impact data
         */
        public void onPhoneImpact(PhoneImpactData impactData) {
            // With a tag drive detector the simultaneous-crash policy may drop the impact; if it
            // passes, ring 2 is used, while app-only mode keeps ring 0. A phone impact that
            // arrives while one is active is dropped and does not extend it. A started impact arms
            // the stop timer for the alert lifespan, notifies listeners, pushes auxiliary data to
            // the filter engine and sends the first ENQUEUE_MSG_PHONE at once.
            if (impactData == null) {
                // should never happen
                CLog.e(logTag, "Attempting to start or extend impact with null impact data", null);
                return;
            }

            int ring = 0;
            if ( env.getConfiguration().getActiveDriveDetector() == DriveDetectorType.EXTERNAL_WITH_TAG
                    || env.getConfiguration().getActiveDriveDetector() == DriveDetectorType.TAG ) {
                // decide whether to suppress the phone impact
                final CrashDetectorSimultaneousCrashesPolicy simultaneousCrashPolicy = env.getInternalConfiguration().getCrashDetectorSimultaneousCrashesPolicy();
                switch ( simultaneousCrashPolicy ) {
                    case suppress_phone_impacts:
                        CLog.i(logTag, "Received phone-only impact event but muting because tag user with policy " + simultaneousCrashPolicy);
                        return;
                    case allow_phone_impacts:
                        CLog.i(logTag, "Received phone-only impact with policy " + simultaneousCrashPolicy);
                        break;
                    case tag_impacts_preempt_phone_impacts:
                        // Only the tag capture state decides here; with no active tag impact the
                        // phone impact goes ahead as under allow_phone_impacts.
                        if ( this.tagImpact != null ) {
                            CLog.i(logTag, "Received phone-only impact but preempted by existing tag impact with policy " + simultaneousCrashPolicy);
                            return;
                        }
                        CLog.i(logTag, "Received phone-only impact with policy " + simultaneousCrashPolicy);
                        break;
                    default:
                        break;
                }
                // Reached only after the policy lets the impact through; the ring selects where
                // its tick history is read from.
                ring = 2;
            } else {
                CLog.d(logTag, "Received phone impact in app-only mode");
            }

            // Checked after the policy, so a filtered impact never touches the active one.
            if (this.phoneImpact != null) {
                CLog.i(logTag, "Received phone impact event but muting because existing phone-only impact id=" + this.phoneImpact.getPhoneImpactId());
                return;
            }
            this.phoneImpact = new PhoneImpact(impactData, ring);

            long impactDurationMs = env.getInternalConfiguration().getImpactAlertLifespan();
            CLog.i(logTag,"onPhoneImpact: impactDurationMs="+impactDurationMs);

            // Removing first keeps a single stop timer; later phone impacts never extend it,
            // because those return above.
            removeMessages(STOP_RECORDING_PHONE);
            sendEmptyMessageDelayed(STOP_RECORDING_PHONE, impactDurationMs);

            beginImpactMode(); // notify app
            detector.setPhoneImpactActive(true);

            locationManager.onStartOrExtendAlert(impactDurationMs);

            // Emit some auxiliary data around this phone impact.
            final long impactCount = phoneImpact.getPhoneImpactId();
            final Long driveOffsetSec = getDriveElapsedSeconds();
            AuxiliaryPhoneImpactDataTuple auxiliaryTuple = new AuxiliaryPhoneImpactDataTuple(driveOffsetSec, impactCount);

            final GsonBuilder gsonBuilder = GsonHelper.getBuilder();
            gsonBuilder.g = true;
            final Gson gson = gsonBuilder.create();
            Type type = new TypeToken<AuxiliaryPhoneImpactDataTuple>() {
            }.getType();
            String auxiliaryJson = gson.toJson(auxiliaryTuple, type);

            env.getFilterEngine().pushJSON("impact_auxiliary_data", auxiliaryJson);
            CLog.v(logTag, "phone impact_auxiliary_data " + auxiliaryJson);

            // post impact data to server
            removeMessages(ENQUEUE_MSG_PHONE);
            sendEmptyMessage(ENQUEUE_MSG_PHONE);
        }

        /**
         * A report whose count matches the active impact only extends it; any other count, or no
         * active impact, replaces tagImpact with a fresh capture whose sequence restarts at 0. The
         * stop timer and the location-manager extension are re-armed in both cases, while
         * listeners, auxiliary data and the first alert are produced only for a new capture.
         */
        public void onTagImpact(TagTripAndImpactData tagTripAndImpact) {
            if (tagTripAndImpact == null) {
                // should never happen
                CLog.e(logTag, "Attempting to start or extend impact with null impact data", null);
                return;
            }

            if (tagTripAndImpact.getTagTrip() == null) {
                // should never happen
                CLog.e(logTag, "Attempting to start or extend tag-impact with null TagTrip data", null);
                return;
            }
            if (tagTripAndImpact.getImpactData() == null) {
                // should never happen
                CLog.e(logTag, "Attempting to start or extend tag-impact with null impact data", null);
                return;
            }

            boolean restartImpactCapture = true;
            if (this.tagImpact != null) {
                // Example: active count 7 and incoming count 7 extend the capture; incoming count
                // 8 starts a new one.
                if (this.tagImpact.getTagImpactCount() == tagTripAndImpact.getImpactData().getCount()) {
                    CLog.d(logTag, "onTagImpact: received duplicate impact id=" + this.tagImpact.getTagImpactCount());
                    restartImpactCapture = false;
                    tagImpact.markExtended();
                }
            }
            if (restartImpactCapture) {
                this.tagImpact = new TagImpact(tagTripAndImpact.getTagTrip(), tagTripAndImpact.getImpactData());
            }

            // Computed after tagImpact is set or extended, so the delay reflects the capture just
            // updated.
            long tagDelay = computeTimeoutMs();
            CLog.i(logTag,"onTagImpact: extensionMs="+tagDelay);

            locationManager.onStartOrExtendAlert(tagDelay);

            removeMessages(STOP_RECORDING_TAG);
            sendEmptyMessageDelayed(STOP_RECORDING_TAG, tagDelay);

            // Only when a new impact was started.
            if (restartImpactCapture) {
                beginImpactMode(); // notify app
                detector.setTagImpactActive(true);

                String tagMacAddress = tagImpact.tagTrip.tagMacAddress;

                // Emit some auxiliary data around this tag trip.
                AuxiliaryTagImpactDataTuple auxiliaryTuple = new AuxiliaryTagImpactDataTuple(tagMacAddress, getDriveElapsedSeconds(),
                        tagTripAndImpact.getImpactData().getLogOffset(), tagTripAndImpact.getImpactData().getCount());

                final GsonBuilder gsonBuilder = GsonHelper.getBuilder();
                gsonBuilder.g = true;
                final Gson gson = gsonBuilder.create();
                Type type = new TypeToken<AuxiliaryTagImpactDataTuple>() {
                }.getType();
                String auxiliaryJson = gson.toJson(auxiliaryTuple, type);

                env.getFilterEngine().pushJSON("impact_auxiliary_data", auxiliaryJson);
                CLog.v(logTag, "tag impact_auxiliary_data " + auxiliaryJson);

                // post impact data to server
                removeMessages(ENQUEUE_MSG_TAG);
                sendEmptyMessage(ENQUEUE_MSG_TAG);
            }

            // kill any active phone-only impact that might be running
            if ( env.getInternalConfiguration().getCrashDetectorSimultaneousCrashesPolicy() == CrashDetectorSimultaneousCrashesPolicy.tag_impacts_preempt_phone_impacts
                && phoneImpact != null ) {
                CLog.i(logTag, "Tag impact preempting active phone impact");
                stopPhoneImpact();
            }
        }

        /**
         * Called only when a new capture starts; it also asks the anomaly checker for an immediate
         * network-environment check.
         */
        public void beginImpactMode() {
            ImpactManager.this.broadcastNotifyListener(); // notify app the state has changed
            anomalyChecker.checkNetworkEnvironmentNow(true);
        }

        /**
         * Also used by onTagImpact to preempt. It drops the pending timer and alert build so
         * nothing more is built for this impact; alerts already in pendingAlerts are still posted.
         */
        public void stopPhoneImpact() {
            removeMessages(STOP_RECORDING_PHONE);
            removeMessages(ENQUEUE_MSG_PHONE);
            detector.setPhoneImpactActive(false);
            phoneImpact = null;
            broadcastNotifyListener();
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REGISTER:
                    CLog.v(logTag, "handleMessage: REGISTER");
                    subscribeReceivers();
                    break;
                case ENQUEUE_MSG_TAG:
                    CLog.v(logTag, "handleMessage: ENQUEUE_MSG_TAG");
                    // Each build reschedules itself 10 seconds later; removing first collapses
                    // duplicates, and the chain ends once the impact is cleared.
                    removeMessages(ENQUEUE_MSG_TAG);
                    if (tagImpact != null) {
                        ImpactAlertTag msgOut = buildTagAlert();
                        enqueue(msgOut);

                        sendEmptyMessageDelayed(ENQUEUE_MSG_TAG, 10000L);
                    } else {
                        CLog.v(logTag, "ENQUEUE_MSG_TAG: impact finished");
                    }
                    break;

                case ENQUEUE_MSG_PHONE:
                    CLog.v(logTag, "handleMessage: ENQUEUE_MSG_PHONE");
                    removeMessages(ENQUEUE_MSG_PHONE);
                    if (phoneImpact != null) {
                        ImpactAlertPhone msgOut = buildPhoneAlert();
                        enqueue(msgOut);

                        sendEmptyMessageDelayed(ENQUEUE_MSG_PHONE, 10000L);
                    } else {
                        CLog.v(logTag, "ENQUEUE_MSG_PHONE: impact finished");
                    }
                    break;
                // With ENQUEUE_MSG_TAG removed and tagImpact null, no more tag alerts are built
                // until a new tag impact arrives.
                case STOP_RECORDING_TAG:
                    CLog.v(logTag, "handleMessage: STOP_RECORDING_TAG");
                    removeMessages(STOP_RECORDING_TAG);
                    removeMessages(ENQUEUE_MSG_TAG);
                    detector.setTagImpactActive(false);
                    tagImpact = null;
                    broadcastNotifyListener();
                    break;
                case STOP_RECORDING_PHONE:
                    CLog.v(logTag, "handleMessage: STOP_RECORDING_PHONE");
                    stopPhoneImpact();
                    break;
                default:
                    // should never happen
                    CLog.e(logTag, "Received unexpected message " + msg.what, null);
                    break;
            }
        }

        /**
         * The first post fetches history covering the seconds since the impact plus the configured
         * window before it; later posts ask only for an update. Example: a delta of 4 and 30
         * history seconds request 34 seconds. The location argument is the ring.
         */
        public String fetchTicks(boolean first, boolean isPhoneImpact, int impactTimeDelta, int location) {
            String retVal;
            if (first) {

                int windowSecondsBeforeImpact;
                if (isPhoneImpact) {
                    windowSecondsBeforeImpact = env.getInternalConfiguration().getPhoneImpactBufferHistorySeconds();
                } else {
                    windowSecondsBeforeImpact = env.getInternalConfiguration().getTagImpactBufferHistorySeconds();
                }

                int windowSeconds = impactTimeDelta + windowSecondsBeforeImpact;

                // Retrieve history from filterengine
                CLog.i(logTag, String.format(Locale.US, "Fetching %d seconds of historical tick data for for first impact posting (impactBufferHistorySeconds = %d, impactTimeDelta = %d).",
                        windowSeconds,
                        windowSecondsBeforeImpact,
                        impactTimeDelta
                ));
                retVal = env.getFilterEngine().retrieveTicksHistory(location, windowSeconds);
                CLog.i(logTag, "Retrieve ticks... " + retVal.length() + " bytes: " + retVal.substring(0, Math.min(20, retVal.length()))
                        + " ring=" + location);

            } else {
                retVal = env.getFilterEngine().updateTicksHistory(location);
                CLog.i(logTag, "Update ticks... " + retVal.length() + " bytes: " + retVal.substring(0, Math.min(20, retVal.length()))
                        + " ring=" + location);
            }
            return retVal;
        }

        /**
         * Null when no drive is recording, in which case alerts carry no drive id.
         */
        public String getDriveId() {
            final TripSummary recordingDriveSummary = driveDb.getRecordingDriveSummary();
            return recordingDriveSummary != null ? recordingDriveSummary.driveId : null;
        }
    }

    /**
     * Runs on the CmtImpactNetwork thread and posts one alert per POST_MSG, chaining the next
     * POST_MSG itself.
     */
    class NetworkHandler extends Handler {
        public NetworkHandler(Looper looper) {
            super(looper);
        }

        static final int POST_MSG = 2000;
        static final int NETWORK_WATCHDOG = 2001;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case POST_MSG:
                    CLog.v(logTag, "handleMessage: POST_MSG");
                    // Collapsing queued POST_MSG messages and cancelling the watchdog keeps a
                    // single posting loop running.
                    removeMessages(POST_MSG);
                    removeMessages(NETWORK_WATCHDOG);
                    ImpactAlert impact = pendingAlerts.poll();
                    if (impact == null) {
                        CLog.v(logTag, "network queue is empty, scheduling shutdown");
                        // With the queue empty, the watchdog decides 20 seconds later whether to
                        // stop the thread.
                        sendEmptyMessageDelayed(NETWORK_WATCHDOG, 20000);
                    } else if (isExpired(impact)) {
                        // don't process pending message older than 15 mins
                        CLog.i(logTag, "msg " + impact.getSequence() + " expired");
                        // Expired alerts are dropped without a request, and the next one is tried
                        // at once.
                        sendEmptyMessage(POST_MSG);
                    } else if (sendAlert(impact)) {
                        CLog.i(logTag, "msg " + impact.getSequence() + " complete");
                        sendEmptyMessage(POST_MSG);
                    } else {
                        // request failed try again in 5 seconds
                        CLog.i(logTag, "sent msg " + impact.getSequence() + " failed, will try again soon");
                        // Put back at the head to keep the order; the 5 second retry repeats until
                        // the post succeeds or the alert expires 15 minutes after creation.
                        pendingAlerts.addFirst(impact);
                        sendEmptyMessageDelayed(POST_MSG, 5000);
                    }
                    break;

                case NETWORK_WATCHDOG:
                    CLog.v(logTag, "handleMessage: NETWORK_WATCHDOG");
                    removeMessages(NETWORK_WATCHDOG);
                    // A pending POST_MSG means a new alert arrived. Otherwise a non-empty queue
                    // restarts the loop, and an empty one stops this thread through
                    // stopNetworkHandler, which skips the self-join on this thread.
                    if (!hasMessages(POST_MSG)) {
                        if (pendingAlerts.size() > 0) {
                            CLog.w(logTag, "watchdog restarting posts");
                            sendEmptyMessage(POST_MSG);
                        } else {
                            stopNetworkHandler();
                        }
                    }
                    break;
            }
        }
    }
}
