/*
 * Drives the SDK's background job services under Robolectric the way the job dispatcher and
 * AlarmManager would: a job is scheduled, its alarm is fired or its NOW start is picked from the
 * started-services list, and the service is then built and run on the main looper. setUp resets
 * static singletons and flags, signs a user in, starts a local app server on a data folder, and
 * sets up Wi-Fi, charging and idle so job constraints hold. Helpers read results back: alarms by
 * the tag in their saved intent, started intents by tag prefix, rows of the DriveDb tables, and
 * the server's recorded calls. Tests then vary sign-in, network and server availability to check
 * recurrence, a 30 s retry when no answer comes, and dropping on rejection.
 */
package com.talvario.sdk;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.Trigger;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talvario.appserver.AppServerStandIn;
import com.talvario.drivewell.app.DwService;
import com.talvario.sdk.internal.types.LocationSource;
import com.talvario.sdk.tuple.FraudTuple.FraudEvent;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.Sp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/// the background jobs, started as the job dispatcher starts them
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * A fixed MAC passed to the live-tracking and SVR jobs; the tests expect it back unchanged in
     * the JSON those jobs post.
     */
    static final String MAC = "AA:BB:CC:00:11:22";
    Application app;
    /**
     * Started fresh in setUp and stopped in tearDown; its recorded calls are what the tests count
     * per endpoint.
     */
    AppServerStandIn server;
    /**
     * Shadow of this test's AlarmManager; findAlarm, alarmIn and fire all read from it.
     */
    ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Static state can carry over from one test to the next, so the cached dispatcher, its set
        // of NOW tags, the singletons and the running or scheduled flags are cleared first; a
        // leftover tag or flag would change whether a job is deduplicated, scheduled or started.
        FirebaseJobSchedulerUtils.jobDispatcher = null;
        FirebaseJobSchedulerUtils.nowJobTags.clear();
        DriveDb.sInstance = null;
        FleetScheduleManager.sInstance = null;
        StillnessDetector.sInstance = null;
        DistractionProcessor.sInstance = null;
        PhoneIsIdleJobService.isScheduled = false;
        CmtService.sRunning = false;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // doInBackground runs in execute()
        // Tests call signIn again with "wrong-secret" to get a rejection (401) and with null to
        // run without credentials (NOAUTH).
        signIn("u1001-7f3c9a");
        server = AppServerStandIn.startFor(app, new File("stubs/appserver-data"));
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // on Wi-Fi, charging and idle: each job's constraints hold unless a test says otherwise
        onNetwork(ConnectivityManager.TYPE_WIFI);
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE)).setIsCharging(true);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsDeviceIdleMode(true);
        // Broadcasts sent during setup are dropped so a test can take index 0 as the first
        // broadcast a job sent.
        shadowOf(app).clearBroadcastIntents();
    }

    @After
    public void tearDown() {
        server.stop();
        // Closes the database this test used before setUp nulls the singleton for the next test.
        DriveDb.get(app).close();
        // Undoes the synchronous executor installed in setUp.
        ShadowPausedAsyncTask.reset();
    }

    /**
     * The jobs read the saved credentials when they run, so calling this between scheduling and
     * running changes only how that run authenticates.
     */
    void signIn(String secret) {
        SdkSecretsProvider.save(app, new TestSecretsProvider("demo-session", secret, 1001));
    }

    void onNetwork(int type) {
        // The network is marked connected either way; only the type differs, which is what the
        // Wi-Fi-only upload checks.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    static String tagOf(Intent intent) {
        // Job tags travel as the scheme-specific part of the intent's data URI; an intent without
        // data gives an empty tag, which matches no tag the tests ask for.
        return intent.getData() == null ? "" : intent.getData().getSchemeSpecificPart();
    }

    ScheduledAlarm findAlarm(String tag) {
        // Linear search over the scheduled alarms, comparing the tag in each alarm's saved
        // PendingIntent; the first match wins and null means the job has no alarm.
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (tagOf(shadowOf(alarm.operation).getSavedIntent()).equals(tag)) {
                return alarm;
            }
        }
        return null;
    }

    /// seconds until the job's alarm, -1 when none
    long alarmIn(String tag) {
        ScheduledAlarm alarm = findAlarm(tag);
        // Integer division truncates toward zero, e.g. an alarm 30 900 ms away reads as 30.
        return alarm == null ? -1 : (alarm.triggerAtTime - SystemClock.elapsedRealtime()) / 1000;
    }

    /// the job services started (NOW jobs, fired alarms) whose tag starts so
    List<Intent> started(String tagPrefix) {
        List<Intent> found = new ArrayList<>();
        // All starts are kept in order for the whole test, so counts only grow and the last match
        // is the newest start.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (tagOf(intent).startsWith(tagPrefix)) {
                found.add(intent);
            }
        }
        return found;
    }

    Intent lastStarted(String tagPrefix) {
        // Throws when nothing matches, so a missing start fails the test right where the job was
        // expected.
        List<Intent> found = started(tagPrefix);
        return found.get(found.size() - 1);
    }

    int sdkServiceStarts() {
        int starts = 0;
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            // Counts DwService starts by component class name, whatever the intent's tag, so a
            // start made by a job and one made by a receiver both count.
            starts += DwService.class.getName().equals(intent.getComponent().getClassName()) ? 1 : 0;
        }
        return starts;
    }

    /// the alarm goes off: AlarmManager starts the job's service
    Intent fire(String tag) {
        // Firing the alarm sends its PendingIntent, which puts the job's service intent in the
        // started list for lastStarted to return.
        alarms.fireAlarm(findAlarm(tag));
        return lastStarted(tag);
    }

    /// the host runs the started service
    @SuppressWarnings("unchecked")
    <T extends Service> T run(Intent intent) throws Exception {
        // The class comes from the intent's component, so the one helper runs any job service.
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // create() and then startCommand with flags 0 and startId 1 mirror a first start by the
        // host; idling the main looper afterwards runs what the service posted there before the
        // test checks it.
        T service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /// a download's temp file, which the cleanup of a stopped model deletes
    File tempDownload() throws Exception {
        // Placed in the downloads directory named by S3DownloadManager, so its deletion shows that
        // a run's model was stopped.
        File temp = new File(app.getDir(S3DownloadManager.DOWNLOADS_DIR_NAME, Context.MODE_PRIVATE), "x.gz");
        assertTrue(temp.createNewFile());
        return temp;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, idling the main looper each round so work
        // posted from background threads is delivered; the final assert fails the test if the
        // condition still does not hold.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /// the queued tuples of a qualifier, each with its drive as "_drive"
    List<JsonObject> tuples(String qualifier) {
        List<JsonObject> found = new ArrayList<>();
        // Ordered by id, so index 0 is the earliest queued tuple; the json column is parsed and
        // the drive_id column is copied in as _drive.
        try (Cursor c = DriveDb.get(app).getDb().query("tuples", new String[]{"drive_id", "json"}, "qualifier = ?",
                new String[]{qualifier}, null, null, "id")) {
            while (c.moveToNext()) {
                JsonObject tuple = JsonParser.parseString(c.getString(1)).getAsJsonObject();
                tuple.addProperty("_drive", c.getString(0));
                found.add(tuple);
            }
        }
        return found;
    }

    int pendingDrives() {
        // Ended drives stay in this table until they are uploaded or dropped; the tests expect it
        // to be empty after a successful upload or a rejection.
        try (Cursor c = DriveDb.get(app).getDb().query("pending_drives", null, null, null, null, null, null)) {
            return c.getCount();
        }
    }

    /// a NOW job with extras, as the SDK schedules one
    void scheduleNow(Class<? extends JobService> service, String tag, Bundle extras) {
        // Trigger.NOW makes the dispatcher start the service at once, so its intent shows up in
        // started() under the given tag.
        FirebaseJobSchedulerUtils.schedule("test", FirebaseJobSchedulerUtils.get(app).newJobBuilder()
                .setService(service).setTag(tag).setTrigger(Trigger.NOW).setExtras(extras).build());
    }

    static android.location.Location location() {
        // A "gps" fix, so reportSvr maps it to LocationSource.GPS; tests look for latitude 51.5 in
        // the posted JSON.
        android.location.Location location = new android.location.Location("gps");
        location.setLatitude(51.5);
        location.setLongitude(-0.12);
        location.setTime(1700000000000L);
        return location;
    }

    @Test
    public void sdkServiceStartSchedulesTheRecurringJobs() {
        // Each create() of DwService schedules from the current preferences, so the later calls
        // show that repeating create() follows changes to the fleet and detector settings.
        Robolectric.buildService(DwService.class).create();
        assertEquals(3 * 3600, alarmIn("SyncJobService"));
        assertEquals(1800, alarmIn("BatteryChargingJobService"));
        assertEquals(3 * 3600, alarmIn("ConfigFetchJobService"));
        assertEquals(3 * 3600, alarmIn("DistractionJobService"));
        assertEquals(-1, alarmIn("FleetScheduleJobService"));
        assertEquals(-1, alarmIn("PhoneIsIdleJobService"));

        // a fleet user with a tag detector: the fleet schedule (fetched now too) and the stillness check
        Sp.get(app).edit().putString("fleet_user", "true").putString("active_drive_detector", "EXTERNAL_WITH_TAG").commit();
        Robolectric.buildService(DwService.class).create();
        assertEquals(3 * 3600, alarmIn("FleetScheduleJobService"));
        // The once tag is a NOW start apart from the recurring FleetScheduleJobService alarm, so
        // each is checked under its own tag.
        assertEquals(1, started("FleetScheduleJobService-once").size());
        assertEquals(300, alarmIn("PhoneIsIdleJobService"));
        // no longer a fleet user: the fleet schedule is cancelled
        Sp.get(app).edit().putString("fleet_user", "false").commit();
        Robolectric.buildService(DwService.class).create();
        assertEquals(-1, alarmIn("FleetScheduleJobService"));
        assertEquals(300, alarmIn("PhoneIsIdleJobService")); // a restart keeps the pending check
    }

    @Test
    public void batteryChargingRestartsTheSdkServiceOnlyWhenStopped() throws Exception {
        // With DwService not marked running, the first run must start it once itself and also send
        // a poke broadcast.
        BatteryChargingJobService.scheduleRecurring(app);
        Service job = run(fire("BatteryChargingJobService"));
        assertEquals(1, sdkServiceStarts());
        // the poke reaches BgTripReceiver, which starts the service as well
        Intent poke = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(BgTripReceiver.class.getName(), poke.getComponent().getClassName());
        new BgTripReceiver().onReceive(app, poke);
        assertEquals(2, sdkServiceStarts());
        assertTrue(shadowOf(job).isStoppedBySelf());
        assertEquals(1800, alarmIn("BatteryChargingJobService")); // recurring

        // Now DwService counts as running: the run must start nothing and send no broadcast, so
        // both counts stay at 2 and 1.
        CmtService.sRunning = true;
        run(fire("BatteryChargingJobService"));
        assertEquals(2, sdkServiceStarts());
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void configFetchStoresTheSettingsTheConfigurationReads() throws Exception {
        // The settings checked below are those the server's data folder serves; the one run must
        // fill both AppConfiguration and InternalConfiguration.
        ConfigFetchJobService.schedule(app);
        Service job = run(fire("ConfigFetchJobService"));
        Configuration configuration = AppConfiguration.getConfiguration(app);
        assertTrue(configuration.isFleetUser());
        assertTrue(configuration.isUploadOnWifiOnly());
        assertEquals(DriveDetectorType.TAG, configuration.getActiveDriveDetector());
        assertTrue(configuration.isPanicButtonEnabled());
        assertEquals(5000, configuration.getPanicButtonDelayBeforeSending());
        assertTrue(InternalConfiguration.get(app).isS3DownloadEnabled());
        assertTrue(shadowOf(job).isStoppedBySelf());
        assertEquals(3 * 3600, alarmIn("ConfigFetchJobService"));
    }

    @Test
    public void configFetchRetriesFailuresButNotRejections() throws Exception {
        ConfigFetchJobService.schedule(app);
        // Set after scheduling, so only the run itself is rejected.
        signIn("wrong-secret");
        run(fire("ConfigFetchJobService"));
        assertEquals(3 * 3600, alarmIn("ConfigFetchJobService")); // 401: next recurring run only
        assertFalse(AppConfiguration.getConfiguration(app).isFleetUser());
        server.stop();
        run(fire("ConfigFetchJobService"));
        assertEquals(30, alarmIn("ConfigFetchJobService")); // no answer: retried
    }

    @Test
    public void networkJobsDropRejectionsAndRetryFailures() throws Exception {
        // Each entry schedules one network job and is paired by index with the tag prefix of the
        // job it starts; the fourth ends a fresh drive, which starts an upload.
        Runnable[] schedule = {
                () -> FleetScheduleJobService.fetch(app),
                () -> LiveTracker.update(app, MAC, location()),
                () -> reportSvr(app, MAC, 1, location()),
                () -> {
                    DriveDb.get(app).startDrive(UUID.randomUUID().toString(), 51.5, -0.12);
                    DriveDb.get(app).endDrive(DriveDb.get(app).getRecordingDriveSummary().driveId);
                }};
        String[] tags = {"FleetScheduleJobService-once", "LiveTracking-", "SvrUploadJobService-", "TickUploadJobService"};
        signIn("wrong-secret");
        for (int i = 0; i < schedule.length; i++) {
            schedule[i].run();
            Intent job = lastStarted(tags[i]);
            assertTrue(shadowOf((Service) run(job)).isStoppedBySelf());
            // alarmIn gets the full tag of the started intent, e.g.
            // SvrUploadJobService-<mac>-<ts>, not the prefix.
            assertEquals(tags[i], -1, alarmIn(tagOf(job)));
        }
        assertEquals(0, pendingDrives()); // the rejected drive is dropped
        server.stop();
        // The same four jobs with the server down: each run must leave a 30 s retry alarm, and the
        // drive must stay pending.
        for (int i = 0; i < schedule.length; i++) {
            schedule[i].run();
            Intent job = lastStarted(tags[i]);
            run(job);
            assertEquals(tags[i], 30, alarmIn(tagOf(job)));
        }
        assertEquals(1, pendingDrives()); // kept for the retry
    }

    @Test
    public void distractionPollsByDriveStateAndProcessesOffTheMainThread() throws Exception {
        Robolectric.buildService(DwService.class).create();
        assertEquals(3 * 3600, alarmIn("DistractionJobService"));
        assertTrue(started("DistractionJobService-now").isEmpty());
        // a drive starts: an immediate run (once while pending) and polls every 5 to 10 minutes
        DriveDb.get(app).startDrive("d1", 51.5, -0.12);
        // With a drive recording, schedule() shortens the poll to 300 s and starts one immediate
        // run.
        DistractionJobService.schedule(app);
        assertEquals(300, alarmIn("DistractionJobService"));
        assertEquals(1, started("DistractionJobService-now").size());

        // the phone is unlocked twice while the SDK service runs
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // A fraud event between the two unlocks; the distraction tuple must still count exactly
        // two unlocks.
        FraudEventRecorder.record(FraudEvent.LOW_BATTERY);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        // Final so the lambda can capture it; the job processes off the main thread, so the test
        // waits for it to stop itself rather than checking at once.
        final Service job = run(lastStarted("DistractionJobService-now"));
        await(() -> shadowOf(job).isStoppedBySelf());
        List<JsonObject> distraction = tuples("distraction");
        assertEquals(1, distraction.size());
        assertEquals(2, distraction.get(0).get("phone_unlocks").getAsInt());
        assertEquals("d1", distraction.get(0).get("_drive").getAsString());

        // Without a secret the run meets NOAUTH: it must cancel the poll and add no tuple.
        signIn(null);
        run(fire("DistractionJobService"));
        assertEquals(-1, alarmIn("DistractionJobService")); // NOAUTH cancels the polls
        assertEquals(1, tuples("distraction").size());
    }

    @Test
    public void endInterruptedTripEndsADriveThatDidNotResume() throws Exception {
        // Reset so this test opens its own TripManagerDb instance.
        TripManagerDb.sDbInstance = null;
        // Creating and destroying DwService leaves it stopped, the state in which the sync job
        // treats a recording drive as interrupted.
        Robolectric.buildService(DwService.class).create().destroy();
        DriveDb db = DriveDb.get(app);
        db.startDrive("d1", 51.5, -0.12);
        // the sync job finds the drive recording with the SDK service stopped: interrupted, and the
        // service that the job starts keeps the end job
        run(fire("SyncJobService"));
        assertEquals(1, sdkServiceStarts());
        Robolectric.buildService(DwService.class).create();
        // The end job's tag carries the drive id, giving one alarm per interrupted drive.
        assertEquals(595, alarmIn("EndInterruptedTripJobService-d1"));
        assertFalse(CmtService.isInDrive());
        db.startDrive("d2", 51.5, -0.12); // a new drive records meanwhile
        run(fire("EndInterruptedTripJobService-d1"));
        List<JsonObject> startStop = tuples("start_stop");
        // Index 2 because tuples are read by id: d1's start and d2's start come first, then d1's
        // interrupted stop.
        assertEquals("INTERRUPTED_STOP", startStop.get(2).get("kind").getAsString());
        assertEquals("d1", startStop.get(2).get("drive_id").getAsString());
        // Ordered by drive_id, so d1's row is read first and d2's second.
        try (Cursor c = db.getDb().query("pending_drives", new String[]{"state", "end_ts"}, null, null, null, null, "drive_id")) {
            assertTrue(c.moveToFirst());
            assertEquals(DriveDb.STATE_FINISHED, c.getInt(0));
            assertTrue(c.getLong(1) > 0);
            assertTrue(c.moveToNext());
            assertEquals(0, c.getLong(1)); // d2 is not ended
        }
        assertEquals(1, started("TickUploadJobService").size()); // finished for upload

        // a resumed drive keeps recording: its job is cancelled, and a stale run changes nothing
        db.interruptDrive("d2", 60);
        // The alarm fires and its intent is kept before the drive resumes; the resume must cancel
        // the alarm, and running the kept intent later must leave d2 recording.
        Intent stale = fire("EndInterruptedTripJobService-d2");
        db.interruptDrive("d2", 60);
        db.resumeDrive("d2");
        assertEquals(-1, alarmIn("EndInterruptedTripJobService-d2"));
        run(stale);
        assertTrue(CmtService.isInDrive());
        assertEquals(3, tuples("start_stop").size()); // d1's start, d2's start, d1's stop
    }

    @Test
    public void fleetScheduleReachesTheManagerAndIsFetchedOnceWhilePending() throws Exception {
        FleetScheduleJobService.fetch(app);
        // The second fetch comes while the first start is still pending and is deduplicated, so
        // one start.
        FleetScheduleJobService.fetch(app);
        assertEquals(1, started("FleetScheduleJobService-once").size());
        Service job = run(lastStarted("FleetScheduleJobService-once"));
        assertTrue(shadowOf(job).isStoppedBySelf());
        assertEquals("Europe/London", FleetScheduleManager.get(app).mSchedule.timezone);
        assertEquals(5, FleetScheduleManager.get(app).mSchedule.shifts.size());
        FleetScheduleJobService.fetch(app); // started, so it may be fetched again
        assertEquals(2, started("FleetScheduleJobService-once").size());

        FleetScheduleJobService.schedule(app);
        assertEquals(3 * 3600, alarmIn("FleetScheduleJobService"));
        FleetScheduleJobService.cancel(app);
        assertEquals(-1, alarmIn("FleetScheduleJobService"));
        FleetScheduleJobService.fetch(app); // the cancelled fetch no longer counts as pending
        assertEquals(3, started("FleetScheduleJobService-once").size());

        signIn(null);
        // The last started fetch runs without credentials; the call count stays at 1 from the
        // first run, since the later starts were not run.
        run(lastStarted("FleetScheduleJobService-once"));
        assertEquals(1, server.callsTo("/mobile/v3/get_drive_recording_schedule").size()); // NOAUTH
    }

    @Test
    public void liveTrackingPostsTheTrackingOfTheMacInTheExtras() throws Exception {
        LiveTracker.update(app, MAC, location());
        run(lastStarted("LiveTracking-" + MAC));
        // json() parses the body of the first recorded call to this endpoint.
        JsonObject posted = server.callsTo("/mobile/v3/live_tracking").get(0).json();
        assertEquals(MAC, posted.get("mac").getAsString());
        assertEquals(51.5, posted.get("lat").getAsDouble(), 1e-9);

        // a MAC with no tracking kept: nothing to post, no retry; NOAUTH: nothing
        Bundle other = new Bundle();
        other.putString("MAC", "00:00:00:00:00:00");
        // Scheduled by hand with a MAC that LiveTracker kept nothing for; the run must post
        // nothing and leave no retry alarm.
        scheduleNow(LiveTrackingJobService.class, "LiveTracking-other", other);
        run(lastStarted("LiveTracking-other"));
        assertEquals(-1, alarmIn("LiveTracking-other"));
        signIn(null);
        LiveTracker.update(app, MAC, location());
        run(lastStarted("LiveTracking-" + MAC));
        // Still one post: the run without credentials sent nothing.
        assertEquals(1, server.callsTo("/mobile/v3/live_tracking").size());
    }

    @Test
    public void phoneIsIdleChecksStillnessForTagDetectorsUntilStill() throws Exception {
        String tag = "PhoneIsIdleJobService";
        // Scheduling twice keeps one alarm; the total count of 1 holds because nothing else in
        // this test scheduled an alarm.
        PhoneIsIdleJobService.scheduleStillnessCheck(app);
        PhoneIsIdleJobService.scheduleStillnessCheck(app);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(300, alarmIn(tag));
        run(fire(tag)); // phone-only detector: no check
        assertEquals(-1, alarmIn(tag));
        assertEquals(0, sdkServiceStarts());

        // a tag detector and a phone that moves while the SDK service runs: not still, checked
        // again after the retry wait
        Sp.get(app).edit().putString("active_drive_detector", "TAG").commit();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // With the TAG detector set, creating DwService must schedule the stillness check, as the
        // next assert shows.
        Robolectric.buildService(DwService.class).create();
        assertTrue(PhoneIsIdleJobService.isScheduled);
        // Sent to every registered listener while DwService runs; the fired check must then find
        // the phone not still and reschedule in 30 s.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{3f, 2f, 11f}).build());
        run(fire(tag));
        assertFalse(PhoneIsIdleJobService.isScheduled);
        assertFalse(StillnessDetector.get(app).isStill());
        assertEquals(30, alarmIn(tag));
        assertEquals(1, sdkServiceStarts());
        // only readings at rest within the stillness window: still, done
        Sp.get(app).edit().putString("stillness_window_ms", "1").commit();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0f, 0.3f, 9.8f}).build());
        Thread.sleep(5);
        run(fire(tag));
        assertTrue(StillnessDetector.get(app).isStill());
        assertEquals(-1, alarmIn(tag));
    }

    @Test
    public void svrUploadSendsTheAlertOfTheExtras() throws Exception {
        // Beacon type 1 is expected back as beacon_type TAG in the posted alert.
        reportSvr(app, MAC, 1, location());
        assertTrue(shadowOf((Service) run(lastStarted("SvrUploadJobService-"))).isStoppedBySelf());
        List<AppServerStandIn.Call> calls = server.callsTo("/mobile/v3/svr_alert");
        JsonObject alert = calls.get(0).json();
        assertEquals(MAC, alert.get("mac").getAsString());
        assertEquals("TAG", alert.get("beacon_type").getAsString());
        assertEquals(51.5, alert.getAsJsonObject("location").get("lat").getAsDouble(), 1e-9);

        // an unparseable location is dropped and the alert still sent; no MAC: rejected, not retried
        Bundle extras = new Bundle();
        // The extras reportSvr writes, but with a location string that is not valid JSON.
        extras.putString("mac", MAC);
        extras.putLong("ts", 1700000000000L);
        extras.putString("location", "{not json");
        scheduleNow(SvrUploadJobService.class, "svr-bad-location", extras);
        run(lastStarted("svr-bad-location"));
        calls = server.callsTo("/mobile/v3/svr_alert");
        assertEquals(MAC, calls.get(1).json().get("mac").getAsString());
        assertFalse(calls.get(1).json().has("location"));
        // Empty extras, so no mac: the count of 3 shows the request is still sent, and the
        // rejection leaves no retry alarm.
        scheduleNow(SvrUploadJobService.class, "svr-no-mac", new Bundle());
        run(lastStarted("svr-no-mac"));
        assertEquals(3, server.callsTo("/mobile/v3/svr_alert").size());
        assertEquals(-1, alarmIn("svr-no-mac"));
    }

    @Test
    public void tickUploadSendsFinishedDrivesWhenNotInADrive() throws Exception {
        // Wi-Fi-only uploads on; with the mobile network set below, each run waits and leaves a 60
        // s alarm.
        Sp.get(app).edit().putString("upload_wifi_only", "true").commit();
        DriveDb db = DriveDb.get(app);
        // on a mobile network only, the Wi-Fi-only upload waits for Wi-Fi, also once a second drive ends
        onNetwork(ConnectivityManager.TYPE_MOBILE);
        FraudEventRecorder.record(FraudEvent.APP_LAUNCHED); // outside any drive
        for (String drive : new String[]{"d1", "d1b"}) {
            db.startDrive(drive, 51.5, -0.12);
            db.endDrive(drive);
            run(lastStarted("TickUploadJobService"));
            assertEquals(60, alarmIn("TickUploadJobService"));
        }
        assertEquals(2, started("TickUploadJobService").size());
        assertTrue(server.callsTo("/mobile/v3/upload_drive").isEmpty());
        onNetwork(ConnectivityManager.TYPE_WIFI);
        // Back on Wi-Fi, one run uploads all that is pending: three calls, one per drive d1 and
        // d1b plus one for the APP_LAUNCHED event recorded outside any drive.
        assertTrue(shadowOf((Service) run(fire("TickUploadJobService"))).isStoppedBySelf());
        assertEquals(3, server.callsTo("/mobile/v3/upload_drive").size());
        assertEquals(0, pendingDrives());

        // a later drive: while it records, the upload waits for it
        db.startDrive("d2", 51.6, -0.13);
        // Called while d2 records: the run must wait, leaving a 30 s alarm, and upload nothing.
        TickUploadJobService.scheduleTripUpload(app, true);
        run(lastStarted("TickUploadJobService"));
        assertEquals(30, alarmIn("TickUploadJobService"));
        assertEquals(3, server.callsTo("/mobile/v3/upload_drive").size());

        db.endDrive("d2");
        assertEquals(-1, alarmIn("TickUploadJobService")); // replaced by an upload now
        assertTrue(shadowOf((Service) run(lastStarted("TickUploadJobService"))).isStoppedBySelf());
        List<AppServerStandIn.Call> calls = server.callsTo("/mobile/v3/upload_drive");
        assertEquals(4, calls.size());
        // Each drive upload must carry START then STOP; the upload without drive_id carries only
        // APP_LAUNCHED.
        for (AppServerStandIn.Call call : calls) {
            JsonObject upload = call.json();
            List<String> kinds = new ArrayList<>();
            for (JsonElement tuple : upload.getAsJsonArray("tuples")) {
                JsonObject data = tuple.getAsJsonObject().getAsJsonObject("data");
                // Start and stop tuples carry kind, fraud tuples carry event.
                kinds.add(data.has("kind") ? data.get("kind").getAsString() : data.get("event").getAsString());
            }
            assertEquals(upload.has("drive_id") ? "[START, STOP]" : "[APP_LAUNCHED]", kinds.toString());
        }
        assertEquals(0, pendingDrives());
        assertEquals(-1, alarmIn("TickUploadJobService"));

        signIn(null);
        TickUploadJobService.scheduleTripUpload(app, true);
        run(lastStarted("TickUploadJobService"));
        assertEquals(4, server.callsTo("/mobile/v3/upload_drive").size()); // NOAUTH
    }

    @Test
    public void fetchNewResultsDownloadsOnceWhilePendingAndDropsRejections() throws Exception {
        TripManagerDb.sDbInstance = null;
        // No AWS tokens cached, so the run must fetch them, which is the one get_aws_tokens call
        // checked below.
        com.talvario.sdk.types.AwsTokens.set(null);
        FetchNewResultsJobService.schedule(app);
        FetchNewResultsJobService.schedule(app);
        assertEquals(1, started(FetchNewResultsJobService.TAG).size()); // deduplicated while pending
        File temp = tempDownload();
        Service job = run(lastStarted(FetchNewResultsJobService.TAG));
        assertTrue(shadowOf(job).isStoppedBySelf());
        // The run finishes off the main thread; the temp download being deleted shows its model
        // stopped.
        await(() -> !temp.exists()); // the run's model is stopped
        assertEquals(-1, alarmIn(FetchNewResultsJobService.TAG));
        // The drive list sequence and the result file both come from the server's data folder.
        assertEquals(3, Sp.get(app).getInt("com.talvario.drivewell.DRIVE_LIST_SEQUENCE", 0));
        assertTrue(new File(app.getDir("results", Context.MODE_PRIVATE), "D20261202B.gz").exists());
        assertEquals(1, server.callsTo("/mobile/v3/get_aws_tokens").size());

        FetchNewResultsJobService.schedule(app); // started, so schedulable again
        signIn("wrong-secret");
        run(lastStarted(FetchNewResultsJobService.TAG));
        assertEquals(2, started(FetchNewResultsJobService.TAG).size());
        assertEquals(-1, alarmIn(FetchNewResultsJobService.TAG)); // 401: not retried
        server.stop();
        FetchNewResultsJobService.schedule(app);
        run(lastStarted(FetchNewResultsJobService.TAG));
        assertEquals(30, alarmIn(FetchNewResultsJobService.TAG)); // no answer: retried
    }

    @Test
    public void syncJobRunsTheSyncherAndRecurs() throws Exception {
        TripManagerDb.sDbInstance = null;
        SyncJobService.scheduleRecurring(app);
        File temp = tempDownload();
        Service job = run(fire("SyncJobService"));
        await(() -> shadowOf(job).isStoppedBySelf() && !temp.exists()); // and the sync's model is stopped
        assertEquals(1, server.callsTo("/mobile/v3/get_drive_labels").size());
        assertEquals(1, server.callsTo("/mobile/v3/get_drive_list").size());
        assertEquals(3 * 3600, alarmIn("SyncJobService"));

        signIn(null);
        assertTrue(shadowOf((Service) run(fire("SyncJobService"))).isStoppedBySelf()); // NOAUTH
        // Still one drive list call: the run without credentials made none.
        assertEquals(1, server.callsTo("/mobile/v3/get_drive_list").size());
    }

    /// schedules SvrUploadJobService with an alert in its extras, as a beacon sighting would
    static void reportSvr(Context context, String mac, int beaconType, android.location.Location location) {
        // The timestamp goes both into the extras and into the tag, so each sighting gets its own
        // job tag.
        long ts = Clock.now();
        Bundle extras = new Bundle();
        extras.putString("mac", mac);
        extras.putLong("ts", ts);
        extras.putInt("beacon", beaconType);
        if (location != null) {
            // Any provider other than GPS is reported as NETLOC.
            LocationSource source = LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? LocationSource.GPS : LocationSource.NETLOC;
            // Serialized with the SDK's Gson into a string extra; the test of a bad string shows
            // the job drops a location it cannot parse and still sends the alert.
            extras.putString("location", GsonHelper.getGson().toJson(new Location(location, source)));
        }
        // Trigger.NOW: the start appears at once in the started list under
        // SvrUploadJobService-<mac>-<ts>, the prefix the tests search for.
        FirebaseJobSchedulerUtils.schedule("SvrReporter", FirebaseJobSchedulerUtils.get(context).newJobBuilder()
                .setService(SvrUploadJobService.class).setTag("SvrUploadJobService-" + mac + "-" + ts).setTrigger(Trigger.NOW)
                .setExtras(extras).build());
    }
}
