/*
 * Robolectric tests that run PanicAlertManager against a local app server built from
 * stubs/appserver-data and the engine returned by FilterEngineProvider. setUp clears the static
 * instances the manager and its trigger reach, so each test gets new objects tied to this test's
 * Application. It then signs in, shortens the message interval and the alarm period, and points
 * the tag camera URL at the server. Tests read what the manager posted from the server's recorded
 * calls, and move time with advance and await, which both run the main looper. tearDown must quit
 * the manager's and the trigger's looper threads and interrupt its worker threads, or they keep
 * running into the next test. The later tests go through PowerButtonPanicAlertTrigger, which turns
 * repeated screen changes into a panic.
 */
package com.talvario.sdk;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talvario.FilterEngine.FilterEngineStandIn;
import com.talvario.appserver.AppServerStandIn;
import com.talvario.appserver.PanicRoutes;
import com.talvario.sdk.types.CmtRuntimeException;
import com.talvario.sdk.types.PanicAlert;
import com.talvario.sdk.types.PanicAlertStatus;
import com.talvario.sdk.types.PanicAlertStatus.State;
import com.talvario.sdk.util.Sp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PanicAlertTest {
    /**
     * Path of the location and tag alert endpoint; alerts(ALERT) parses the bodies the server
     * recorded for it.
     */
    static final String ALERT = "/mobile/v3/panic_button_alert";
    /**
     * Path that media panics post to instead of ALERT.
     */
    static final String MEDIA = "/mobile/v3/panic_alert_media";
    /**
     * The tag MAC passed to TagController.connect; the tag tests expect it back in
     * tag_mac_address.
     */
    static final String MAC = "AA:BB:CC:00:11:22";

    Application app;
    AppServerStandIn server;
    FilterEngineStandIn engine;
    PanicAlertManager pam;
    /**
     * The states seen by the observer from subscribe, with repeats of the same state collapsed.
     * The list is synchronized so that the callback and the test thread share one lock.
     */
    final List<State> states = Collections.synchronizedList(new ArrayList<State>());

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each static instance is cleared so the get calls below build new objects for this test
        // rather than reuse ones bound to an earlier Application.
        DriveDb.sInstance = null;
        FirebaseJobSchedulerUtils.jobDispatcher = null;
        // PanicAlertManager keeps its instance in a private field, so it is cleared through
        // reflection.
        Field instance = PanicAlertManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        PowerButtonPanicAlertTrigger.sharedInstance = null;
        TagController.sInstance = null;
        TagConnectionStatusObserver.sInstance = null;
        TagStatusManager.sInstance = null;
        LocationTracker.sInstance = null;
        ConnectionManager.sInstance = null;
        FilterEngineProvider.sInstance = null;
        // FilterEngineProvider was cleared just above, so get builds a new engine, and the tests
        // add ticks to it and read its lists.
        engine = (FilterEngineStandIn) FilterEngineProvider.get();
        server = AppServerStandIn.startFor(app, new File("stubs/appserver-data"));
        signIn();
        // A 1000 ms message interval makes each advance(1000) yield one more alert. A 5000 ms
        // alarm period ends recording five seconds after the start.
        Sp.get(app).edit().putString("panic_alert_message_interval_ms", "1000")
                .putString("panic_button_alarm_period", "5000")
                .putString("tag_wifi_base_url", server.url() + PanicRoutes.TAG_CAMERA).commit();
        // blockedTriggerRecordsNothingAndEnablingIsAFraudEvent denies fine location later to show
        // the trigger then ignores screen changes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CHANGE_WIFI_STATE);
        // Fetched after the resets and settings, so get creates a new manager.
        pam = PanicAlertManager.get(app);
    }

    @After
    public void tearDown() throws Exception {
        // The handler field is null when no panic was started, hence the check.
        Handler handler = (Handler) field(pam, "handler");
        if (handler != null) {
            handler.getLooper().quit();
        }
        for (String thread : new String[]{"networkThread", "videoThread"}) {
            if (field(pam, thread) != null) {
                ((Thread) field(pam, thread)).interrupt();
            }
        }
        PowerButtonPanicAlertTrigger trigger = PowerButtonPanicAlertTrigger.sharedInstance;
        if (trigger != null && trigger.handler != null) {
            ((Handler) trigger.handler).getLooper().quit();
        }
        server.stop();
    }

    /**
     * Reads a field declared on the object's own class only; an inherited field throws
     * NoSuchFieldException.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    void signIn() {
        SdkSecretsProvider.save(app, new TestSecretsProvider("demo-session", "u1001-7f3c9a", 1001));
    }

    /// waits (at most 10 s) for the condition, running the main looper meanwhile
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Each pass idles the main looper to run posted work, then sleeps so background threads
        // can progress. The assertion fails with the awaited thing's name once 10 s have passed.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Runs main-looper tasks due within ms on Robolectric's clock, so delayed posts such as the
     * next alert fire without real waiting.
     */
    static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * One parsed JSON body per recorded call to path, in the order the server recorded them.
     */
    List<JsonObject> alerts(String path) {
        List<JsonObject> alerts = new ArrayList<>();
        for (AppServerStandIn.Call call : server.callsTo(path)) {
            alerts.add(call.json());
        }
        return alerts;
    }

    void subscribe() {
        pam.subscribe(new Observer<PanicAlertStatus>() {
            public void onSubscribe(Disposable d) {}
            public void onNext(PanicAlertStatus s) {
                // Only a change of state is added, so a run of statuses with the same state counts
                // once; the first test's expected list depends on this.
                if (states.isEmpty() || states.get(states.size() - 1) != s.state) {
                    states.add(s.state);
                }
            }
            public void onError(Throwable e) {}
            public void onComplete() {}
        });
    }

    /**
     * A GPS fix at the given latitude, a fixed longitude, 5 m accuracy and the current time.
     */
    android.location.Location fix(double lat) {
        android.location.Location l = new android.location.Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(-0.12);
        l.setAccuracy(5f);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test
    public void locationOnlyPanicGoesPendingActiveCanceledNoneAndPostsItsAlerts() throws Exception {
        // A negative delay and Integer.MAX_VALUE must both throw before any subscription, so
        // neither adds to states.
        for (long bad : new long[]{-1, Integer.MAX_VALUE}) {
            try {
                pam.startDelayed(bad);
                fail();
            } catch (CmtRuntimeException expected) {
            }
        }
        subscribe();
        pam.startDelayed(2000);
        await("pending", () -> pam.getCurrentStatus().state == State.PENDING);
        // During the 2000 ms delay the state is PENDING and nothing has been posted yet.
        assertTrue(alerts(ALERT).isEmpty());
        // Passing the delay sends the first alert, counter 0. No fix has come in yet, so it has no
        // locations.
        advance(2000);
        await("first alert", () -> alerts(ALERT).size() == 1);
        // The simulated fix is delivered on the main looper, and one more interval brings the
        // second alert, which carries it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(51.5));
        shadowOf(Looper.getMainLooper()).idle();
        advance(1000);
        await("second alert", () -> alerts(ALERT).size() == 2);
        // confirm and cancel each post one more alert at once, with user_action confirm and then
        // suppress, making four in all.
        pam.confirm();
        await("confirm alert", () -> alerts(ALERT).size() == 3);
        pam.cancel();
        await("end", () -> pam.getCurrentStatus().state == State.NONE && alerts(ALERT).size() == 4);

        assertEquals(Arrays.asList(State.NONE, State.PENDING, State.ACTIVE, State.CANCELED, State.NONE), states);
        List<JsonObject> a = alerts(ALERT);
        String[] actions = {null, null, "confirm", "suppress"};
        // Every alert carries its index as counter and the phone_alert_id of the first, so all
        // four belong to one panic.
        for (int i = 0; i < 4; i++) {
            assertEquals(i, a.get(i).get("counter").getAsInt());
            assertEquals(a.get(0).get("phone_alert_id"), a.get(i).get("phone_alert_id"));
            assertEquals(actions[i], a.get(i).has("user_action") ? a.get(i).get("user_action").getAsString() : null);
        }
        assertNull(a.get(0).get("locations"));
        // the fix collected, then as the last known location when none came since
        for (int i = 1; i < 4; i++) {
            // Alerts 3 and 4 came after no new fix, so they repeat the 51.5 fix as the last known
            // location.
            JsonArray locations = a.get(i).getAsJsonArray("locations");
            assertEquals(1, locations.size());
            assertEquals(51.5, locations.get(0).getAsJsonObject().get("lat").getAsDouble(), 1e-4);
        }
    }

    @Test
    public void failedAlertsRetryEvery5sRejectedOnesDropAndSendingTimesOut() throws Exception {
        // a server that takes the connection and hangs up
        ServerSocket down = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        AtomicInteger hangUps = new AtomicInteger();
        // The loop accepts and closes until down.close() makes accept throw, which ends the
        // thread.
        new Thread(() -> {
            try {
                while (true) {
                    down.accept().close();
                    hangUps.incrementAndGet();
                }
            } catch (Exception e) {
                // closed
            }
        }).start();
        // A session of null means the first alert goes out with no Authorization header, and the
        // server rejects it.
        SdkSecretsProvider.save(app, new TestSecretsProvider(null, null, -1));
        pam.start();
        await("rejected alert", () -> server.callsTo(ALERT).size() == 1);

        // Signed in again but pointed at the hanging socket, so the next interval's send fails.
        signIn();
        Sp.get(app).edit().putString("app_server_url", "http://127.0.0.1:" + down.getLocalPort()).commit();
        advance(1000);
        await("failed attempt", () -> hangUps.get() > 0);
        // The time of the failure. The retry to the real server must come over 4 s later, in line
        // with a 5 s retry.
        long failed = System.currentTimeMillis();
        Sp.get(app).edit().putString("app_server_url", server.url()).commit();
        await("retry", () -> server.callsTo(ALERT).size() == 2);
        assertTrue(System.currentTimeMillis() - failed > 4000);
        List<AppServerStandIn.Call> calls = server.callsTo(ALERT);
        assertNull(calls.get(0).headers.get("Authorization"));
        // The rejected alert is dropped, not resent. The failed one is resent with its own counter
        // 1, rather than taking a new counter.
        assertEquals(0, calls.get(0).json().get("counter").getAsInt());
        assertEquals(1, calls.get(1).json().get("counter").getAsInt());

        // the server goes away: recording ends with the period, sending 10 minutes later
        Sp.get(app).edit().putString("app_server_url", "http://127.0.0.1:" + down.getLocalPort()).commit();
        // With 1000 ms already passed, 4000 ms reaches the 5000 ms period: recording stops but the
        // panic stays ACTIVE while sends still fail.
        advance(4000);
        await("recording stopped", () -> !pam.isRecording());
        assertEquals(State.ACTIVE, pam.getCurrentStatus().state);
        // 600000 ms is the 10 minutes after which sending gives up; the state returns to NONE and
        // no alert past the second arrived.
        advance(600000);
        await("sending stopped", () -> pam.getCurrentStatus().state == State.NONE);
        assertEquals(2, server.callsTo(ALERT).size());
        down.close();
    }

    @Test
    public void tagPanicNotificationPutsTheTagIntoAlertsTillThePeriodEnds() throws Exception {
        // A 3000 ms period gives the first alert plus three more at one-second steps, four in all.
        Sp.get(app).edit().putString("panic_button_alarm_period", "3000").commit();
        // Trip number 7; the alerts after the tag panic report it in trip_number.
        TagController.get(app).connect(MAC, 7);
        pam.start();
        await("first alert", () -> alerts(ALERT).size() == 1);
        // The tag panic comes after the first alert. That alert has no MAC and trip -1 but already
        // reports the tag as CONNECTED.
        TagController.get(app).notifyPanic(4, 99, 2);
        for (int n = 2; n <= 4; n++) {
            final int count = n;
            advance(1000);
            await("alert " + n, () -> alerts(ALERT).size() == count);
        }
        await("end", () -> pam.getCurrentStatus().state == State.NONE);

        List<JsonObject> a = alerts(ALERT);
        assertEquals(4, a.size());
        assertNull(a.get(0).get("tag_mac_address"));
        assertEquals(-1, a.get(0).get("trip_number").getAsInt());
        assertEquals("CONNECTED", a.get(0).get("tag_connection_state").getAsString());
        for (int i = 1; i < 4; i++) {
            assertEquals(MAC, a.get(i).get("tag_mac_address").getAsString());
            assertEquals(7, a.get(i).get("trip_number").getAsInt());
            // The first connection in this test, so tag_connection_number is 1.
            assertEquals(1, a.get(i).get("tag_connection_number").getAsInt());
        }
    }

    @Test
    public void mediaPanicCommandsTheTagFetchesItsCameraAndSendsTicks() throws Exception {
        // Media is fetched only over Wi-Fi with this set, which is why the connected Wi-Fi network
        // is added below.
        Sp.get(app).edit().putString("panic_alert_wifi_only", "true").commit();
        // the phone is on the tag's Wi-Fi
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // WifiInfo reports the SSID in quotes, so it is set quoted.
        shadowOf(wifi).setSSID("\"talvario-tag-0112\"");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).addNetwork(ShadowNetwork.newInstance(42),
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        TagController tag = TagController.get(app);
        tag.connect(MAC, 7);
        // Ticks queued before the start all go into the first media alert.
        engine.addTick("{\"t\":1}");
        engine.addTick("{\"t\":2}");

        // A media panic with no delay.
        pam.start(PanicAlert.Type.MEDIA, 0);
        // the tag's image, then the cabin image and a video over Wi-Fi
        await("alert and media", () -> alerts(MEDIA).size() == 1 && engine.getListEntries("tag_media_prio_high").size() >= 3);
        // The tag panic and tick 3 come before the second interval, so the second alert carries
        // both.
        tag.notifyPanic(4, 99, 2);
        engine.addTick("{\"t\":3}");
        advance(1000);
        await("second alert", () -> alerts(MEDIA).size() == 2);
        // Cancel posts a third alert, marked last_message, with no ticks left to send.
        pam.cancel();
        await("end", () -> pam.getCurrentStatus().state == State.NONE);

        // The tag was commanded into panic at the start and out of it at the end.
        assertEquals(Arrays.asList(true, false), tag.mPanicStates);
        List<JsonObject> a = alerts(MEDIA);
        assertEquals(3, a.size());
        assertEquals("[{\"t\":1},{\"t\":2}]", a.get(0).get("ticks").toString());
        assertEquals("[{\"t\":3}]", a.get(1).get("ticks").toString());
        assertEquals("[]", a.get(2).get("ticks").toString());
        assertNull(a.get(0).get("tag_panic_info"));
        JsonObject tagInfo = a.get(1).getAsJsonObject("tag_panic_info");
        assertEquals(MAC, tagInfo.get("tag_mac_address").getAsString());
        assertEquals(4, tagInfo.get("tag_panic_id").getAsInt());
        assertEquals(99, tagInfo.get("tag_panic_nonce").getAsInt());
        for (int i = 0; i < 3; i++) {
            assertEquals(i, a.get(i).getAsJsonObject("app_panic_info").get("counter").getAsInt());
            assertTrue(a.get(i).getAsJsonObject("rosetta").get("send_ts").getAsLong() > 0);
        }
        assertTrue(a.get(2).getAsJsonObject("app_panic_info").get("last_message").getAsBoolean());

        // The camera route serves this file. Each entry's decoded size divided by its length
        // counts images: a single image gives 1, and a clip of PanicRoutes.CLIP_FRAMES copies
        // gives that count.
        byte[] image = Files.readAllBytes(new File("stubs/appserver-data/tag-camera/cabin-image.jpg").toPath());
        List<Integer> frames = new ArrayList<>();
        for (String entry : engine.getListEntries("tag_media_prio_high").subList(0, 3)) {
            String data = JsonParser.parseString(entry.replace("\n", "")).getAsJsonObject().get("data").getAsString();
            frames.add(Base64.getDecoder().decode(data).length / image.length);
        }
        // Sorted, since the three entries may arrive in any order.
        Collections.sort(frames);
        assertEquals(Arrays.asList(1, 1, PanicRoutes.CLIP_FRAMES), frames);
        assertFalse(server.callsTo(PanicRoutes.TAG_CAMERA + "/cabin-video").isEmpty());
        // The video thread field is cleared once the panic ends.
        assertNull(field(pam, "videoThread"));
    }

    @Test
    public void mediaPanicConfirmedOnTheTagWiFiSwitchesBackAtTheEnd() throws Exception {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration tagConfig = new WifiConfiguration();
        tagConfig.SSID = "\"talvario-tag-0112\"";
        // The tag network's id; the home network below is given tagId + 7 so that the two ids
        // differ.
        int tagId = wm.addNetwork(tagConfig);
        // A scan result for the tag's SSID at 2412 MHz lets the manager find the tag network.
        shadowOf(wm).setScanResults(Collections.singletonList(ShadowScanResult.newInstance("talvario-tag-0112", "", "", 0, 2412)));
        // the phone is on its home Wi-Fi when the panic starts
        WifiInfo home = ShadowWifiInfo.newInstance();
        shadowOf(home).setSSID("\"home\"");
        shadowOf(home).setNetworkId(tagId + 7);
        shadowOf(wm).setConnectionInfo(home);

        pam.start(PanicAlert.Type.MEDIA, 0);
        // The manager enables the tag network, and the connection is then switched to it by hand.
        await("switch to the tag", () -> shadowOf(wm).getLastEnabledNetwork() != null && shadowOf(wm).getLastEnabledNetwork().first == tagId);
        WifiInfo tag = ShadowWifiInfo.newInstance();
        shadowOf(tag).setSSID("\"talvario-tag-0112\"");
        shadowOf(tag).setNetworkId(tagId);
        shadowOf(wm).setConnectionInfo(tag);
        await("first alert", () -> alerts(MEDIA).size() == 1);
        pam.confirm();
        await("confirm alert", () -> alerts(MEDIA).size() == 2);
        // 5000 ms reaches the alarm period's end, after which the manager must enable the home
        // network again.
        advance(5000);
        await("switch back", () -> shadowOf(wm).getLastEnabledNetwork().first == tagId + 7);
    }

    // -- power button trigger

    void connectTag() throws InterruptedException {
        // Trip number 1. The await holds until the trigger has registered its screen receiver,
        // which happens once the tag is connected.
        TagController.get(app).connect(MAC, 1);
        PowerButtonPanicAlertTrigger trigger = PowerButtonPanicAlertTrigger.sharedInstance;
        await("screen receiver", () -> registered(trigger.screenReceiver));
    }

    boolean registered(Object receiver) {
        // Matched by identity against the receivers registered on the application.
        return shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver == receiver);
    }

    List<String> fraudEvents() {
        List<String> events = new ArrayList<>();
        // Fraud rows of the tuples table ordered by id, so events come out in insertion order.
        try (android.database.Cursor c = DriveDb.get(app).getDb().query("tuples", new String[]{"json"}, "qualifier = 'fraud'", null, null, null, "id")) {
            while (c.moveToNext()) {
                events.add(JsonParser.parseString(c.getString(0)).getAsJsonObject().get("event").getAsString());
            }
        }
        return events;
    }

    @Test
    public void fiveScreenChangesWithTheTagConnectedStartALocationOnlyPanic() throws Exception {
        // Creating CmtService must make PowerButtonPanicAlertTrigger.sharedInstance available,
        // since connectTag reads it and this test never calls get.
        Sp.get(app).edit().putString("panic_button_enabled", "true").commit();
        Robolectric.buildService(CmtService.class).create();
        connectTag();
        // screenTimes[0] changes when a screen change is handled, so the loop waits on it before
        // sending the next.
        long[] screenTimes = PowerButtonPanicAlertTrigger.sharedInstance.screenTimes;
        for (int i = 0; i < 5; i++) {
            long last = screenTimes[0];
            app.sendBroadcast(new Intent(i % 2 == 0 ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON));
            // each change is handled before the next is sent, so they are handled 100 ms apart at least
            await("screen change " + i, () -> screenTimes[0] != last);
            Thread.sleep(100);
        }
        // Five alternating off and on changes with the default settings start a panic with one
        // alert, and the only fraud event is the PANIC_ALERT_ON from enabling.
        await("panic alert", () -> alerts(ALERT).size() == 1);
        assertEquals(State.ACTIVE, pam.getCurrentStatus().state);
        assertEquals(Collections.singletonList("PANIC_ALERT_ON"), fraudEvents());
    }

    @Test
    public void screenChangesCountInTheWindowApartEnoughAndUncovered() throws Exception {
        // A panic takes three changes within 1000 ms.
        Sp.get(app).edit().putString("panic_button_enabled", "true").putString("panic_button_count_for_alarm", "3")
                .putString("panic_button_millis_for_alarm", "1000").commit();
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sm).addSensor(proximity);
        PowerButtonPanicAlertTrigger trigger = PowerButtonPanicAlertTrigger.get(app);
        connectTag();

        // The first change is at 0 ms, and two more come at about 600 ms. The third is dropped as
        // closer than 40 ms to the one before, so screenTimes[2] stays 0.
        trigger.onScreenChanged();
        Thread.sleep(600);
        trigger.onScreenChanged();
        trigger.onScreenChanged();
        assertEquals(0, trigger.screenTimes[2]); // closer than 40 ms
        Thread.sleep(600);
        // The recorded changes at about 0, 600 and 1200 ms span over 1000 ms, so no panic starts
        // and the manager's handler stays unset.
        trigger.onScreenChanged(); // three, but over 1200 ms
        assertNull(field(pam, "handler"));
        // A proximity value of 0 marks the sensor as covered.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{0f}).build());
        Thread.sleep(100);
        trigger.onScreenChanged(); // three within 1000 ms but for the covered sensor
        assertNull(field(pam, "handler"));
        Thread.sleep(100);
        trigger.onScreenChanged();
        Thread.sleep(100);
        trigger.onScreenChanged();
        await("panic", () -> pam.getCurrentStatus().state == State.ACTIVE);
        // the tag goes within 10 s of the last change: the proximity listener goes with it
        TagController.get(app).disconnect();
        // Both the trigger's flag and the sensor manager's listener must be gone.
        await("proximity listener stopped", () -> !trigger.proximityRegistered && !shadowOf(sm).hasListener(trigger));
    }

    @Test
    public void blockedTriggerRecordsNothingAndEnablingIsAFraudEvent() throws Exception {
        Sp.get(app).edit().putString("panic_button_enabled", "true").commit();
        PowerButtonPanicAlertTrigger trigger = PowerButtonPanicAlertTrigger.get(app);
        TagController tag = TagController.get(app);
        connectTag();
        // Without fine location, a change is ignored, leaving screenTimes[0] at 0.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        trigger.onScreenChanged();
        assertEquals(0, trigger.screenTimes[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // Once the tag disconnects, the receiver is unregistered and a change is ignored.
        tag.disconnect();
        await("unregistered", () -> !registered(trigger.screenReceiver));
        trigger.onScreenChanged();
        assertEquals(0, trigger.screenTimes[0]);

        // With the setting off, even a connected tag neither registers the receiver nor records
        // changes. The switch to false is recorded as PANIC_ALERT_OFF.
        Sp.get(app).edit().putString("panic_button_enabled", "false").commit();
        tag.connect(MAC, 1);
        trigger.onScreenChanged();
        assertEquals(0, trigger.screenTimes[0]);
        assertFalse(registered(trigger.screenReceiver));

        // Enabled again, giving the second PANIC_ALERT_ON, and reconnected; only now is a change
        // recorded.
        Sp.get(app).edit().putString("panic_button_enabled", "true").commit();
        tag.disconnect();
        connectTag();
        trigger.onScreenChanged();
        assertNotEquals(0, trigger.screenTimes[0]);

        // Cleared so the next check sees whether a change is recorded while a panic is recording;
        // it is not.
        Arrays.fill(trigger.screenTimes, 0);
        pam.start();
        await("recording", () -> pam.isRecording());
        trigger.onScreenChanged();
        assertEquals(0, trigger.screenTimes[0]);
        assertEquals(Arrays.asList("PANIC_ALERT_ON", "PANIC_ALERT_OFF", "PANIC_ALERT_ON"), fraudEvents());
    }
}
