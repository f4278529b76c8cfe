/*
 * Exercises the SDK's trip sync under Robolectric against a local app server started from
 * stubs/appserver-data: the drive list and result downloads, how server answers map to statuses,
 * label upload and fetch, download retries, cleanup on stop and deregistration, and the combined
 * sync. setUp clears the static database instance and AWS tokens, saves credentials for user 1001,
 * builds a Model and registers Events on the bus, so tests do not inherit that state from one
 * another. tearDown undoes the registration and stops the server. Tasks run inline through run,
 * and tests check the trips and drive_labels tables directly.
 */
package com.talvario.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;

import com.squareup.otto.Subscribe;
import com.talvario.appserver.AppServerStandIn;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.AuthStateChange;
import com.talvario.sdk.types.AwsTokens;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.NetworkException;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.types.TripLabelsResponse;
import com.talvario.sdk.types.TripListChange;
import com.talvario.sdk.types.TripListResponse;
import com.talvario.sdk.util.Sp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TripSyncTest {
    Context ctx;
    AppServerStandIn server;
    Model model;
    Events events = new Events();

    /**
     * Collects each TripListChange posted on the bus while registered, in posting order; tests
     * compare the whole list and clear it between steps.
     */
    public static class Events {
        public final List<Object> posted = new ArrayList<>();

        @Subscribe
        public void on(TripListChange change) {
            posted.add(change);
        }
    }

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        Sdk.init(ctx, "test");
        // The static database instance is cleared so that state from an earlier test is not
        // carried over.
        TripManagerDb.sDbInstance = null;
        // AwsTokens is static as well; cleared so that no test starts with tokens fetched in
        // another.
        AwsTokens.set(null);
        server = AppServerStandIn.startFor(ctx, new File("stubs/appserver-data"));
        SdkSecretsProvider.save(ctx, new TestSecretsProvider("demo-session", "u1001-7f3c9a", 1001));
        model = new Model(ctx);
        BusProvider.BUS.register(events);
    }

    @After
    public void tearDown() {
        BusProvider.BUS.unregister(events);
        server.stop();
    }

    /**
     * The direct executor runs the background work on the calling thread, idling the main looper
     * then runs onPostExecute and whatever it posted, and get returns at once because the task has
     * already finished.
     */
    static <T> T run(AsyncTask<Void, Void, T> task) throws Exception {
        task.executeOnExecutor(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        return task.get();
    }

    SQLiteDatabase db() {
        return TripManagerDb.getDb(ctx);
    }

    /**
     * Reads the hash column of the trip row for driveId; the row must exist, since moveToFirst's
     * result is not checked.
     */
    String hash(String driveId) {
        try (Cursor c = db().rawQuery("select hash from trips where drive_id = ?", new String[]{driveId})) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    File results() {
        return ctx.getDir("results", Context.MODE_PRIVATE);
    }

    @Test
    public void driveListWithDelayNoneRecordsDrivesAndDownloadsResults() throws Exception {
        // Nothing is stored yet, so the first request sends processing_sequence 0, and the
        // server's answer sets the stored sequence to 3.
        run(new GetDriveListTask(Delay.NONE, null, model));
        assertEquals("0", server.callsTo("/mobile/v3/get_drive_list").get(0).query.get("processing_sequence"));
        assertEquals(3, Sp.get(ctx).getInt(GetDriveListTask.DRIVE_LIST_SEQUENCE, 0));
        assertEquals(Integer.valueOf(0), model.getTripManager().getTripState("D20261201A"));
        assertTrue(new File(results(), "D20261201A.gz").exists() && new File(results(), "D20261201A.polyline").exists());
        assertTrue(new File(results(), "D20261202B.gz").exists());
        // the route (51.5234,-0.1587) (51.5181,-0.1602) (51.5128,-0.1613) in the encoded polyline format
        assertEquals("gdnyHz~]b`@jHb`@zE", new String(Files.readAllBytes(new File(results(), "D20261202B.polyline").toPath())));
        assertEquals("MISSING", hash("D20261203C"));
        try (Cursor c = db().rawQuery("select end_geo_status from trips where drive_id = 'D20261202B'", null)) {
            c.moveToFirst();
            assertEquals(2, c.getInt(0)); // looked up; the test's geocoder knows no places
        }
        // Exactly two changes, in this order; a repeated or extra post would fail the equality.
        assertEquals(Arrays.asList(TripListChange.REMOTE_METADATA, TripListChange.REMOTE), events.posted);
        // the stored sequence goes with the next request, which brings no change and no download
        events.posted.clear();
        GetDriveListTask again = new GetDriveListTask(Delay.NORMAL, null, model);
        run(again);
        assertEquals("3", server.callsTo("/mobile/v3/get_drive_list").get(1).query.get("processing_sequence"));
        // The repeat brings nothing new, so mChange stays false and no change is posted.
        assertFalse(again.mChange);
        assertTrue(events.posted.isEmpty());
    }

    @Test
    public void serverAnswersMapToStatusAndCode() throws Exception {
        AppServerAwsTokensTask tokens = new AppServerAwsTokensTask(ctx);
        // Valid credentials give SUCCESS and fill the static AwsTokens read on the next line.
        assertEquals(NetworkResultStatus.SUCCESS, tokens.makeRequest());
        assertTrue(AwsTokens.get().accessKey.startsWith("AKIA"));
        java.util.Map<String, Object> body = new java.util.HashMap<>();
        // Posts the body map to set_drive_labels; the handlers do nothing, so only makeRequest's
        // status and getCode are checked.
        AppServerTask<Object, Object> broken = new AppServerTask<Object, Object>(ctx, body, java.util.Map.class, null, "t") {
            public String getPath() { return "/mobile/v3/set_drive_labels"; }
            public String getTag() { return "t"; }
            public void handleNetworkError(NetworkException ne) { }
            public NetworkResultStatus handleResult(Object o) { return NetworkResultStatus.SUCCESS; }
        };
        // The body has no drive_labels yet, and the 400 answer maps to CLIENT_ERROR.
        assertEquals(NetworkResultStatus.CLIENT_ERROR, broken.makeRequest());
        assertEquals(400, broken.getCode());
        // The task holds the same map object, so adding the key changes the next request; the
        // server then answers 500, which maps to NETWORK_FAILURE rather than a client error.
        body.put("drive_labels", new ArrayList<>());
        assertEquals(NetworkResultStatus.NETWORK_FAILURE, broken.makeRequest());
        assertEquals(500, broken.getCode());
        // Same user with a wrong secret: 401, which also maps to CLIENT_ERROR.
        SdkSecretsProvider.save(ctx, new TestSecretsProvider("s", "wrong", 1001));
        assertEquals(NetworkResultStatus.CLIENT_ERROR, tokens.makeRequest());
        assertEquals(401, tokens.getCode());
        // With the server stopped there is no HTTP answer, so the status is NETWORK_FAILURE and
        // getCode gives -1.
        server.stop();
        assertEquals(NetworkResultStatus.NETWORK_FAILURE, tokens.makeRequest());
        assertEquals(-1, tokens.getCode());
    }

    /**
     * Adds a drive_labels row with is_dirty 1, a label changed locally and not yet sent.
     */
    void dirtyLabel(String driveId, int mode) {
        ContentValues v = new ContentValues();
        v.put("drive_id", driveId);
        v.put("mode", mode);
        v.put("is_dirty", 1);
        db().insert("drive_labels", null, v);
    }

    @Test
    public void labelsAreSentOnceAndFetchedSinceTheStoredSequence() throws Exception {
        // A one-element array lets the anonymous callback record the status it is given.
        final NetworkResultStatus[] status = new NetworkResultStatus[1];
        QueuedNetworkCallback<TripLabelsResponse> cb = new QueuedNetworkCallback<TripLabelsResponse>() {
            public void onComplete(NetworkResultStatus s, TripLabelsResponse r) { status[0] = s; }
        };
        dirtyLabel("D20261201A", 2);
        run(new SetDriveLabelsTask(cb, model));
        // No label sequence is stored yet, so the upload carries 0; afterwards no dirty label is
        // left and the stored sequence is 1.
        assertTrue(server.callsTo("/mobile/v3/set_drive_labels").get(0).bodyString().contains("\"label_sequence\":0"));
        assertTrue(model.getTripManager().getChangedDriveLabels().isEmpty());
        assertEquals(1, Sp.get(ctx).getInt(GetDriveLabelsTask.DRIVE_LABEL_SEQUENCE, 0));
        // With nothing dirty the second run reports NO_ACTION and sends no request, so the call
        // count stays at 1.
        run(new SetDriveLabelsTask(cb, model));
        assertEquals(NetworkResultStatus.NO_ACTION, status[0]);
        assertEquals(1, server.callsTo("/mobile/v3/set_drive_labels").size());

        // a label set elsewhere arrives; a label changed here and not yet sent is kept
        server.driveRoutes.setLabels(new AppServerStandIn.Call("POST", "/", null,
                "{\"label_sequence\":1,\"drive_labels\":[{\"drive_id\":\"D20261202B\",\"user_transportation_mode\":\"BUS\"},{\"drive_id\":\"D9\",\"user_transportation_mode\":\"TRAIN\"}]}".getBytes()) {
            { user = server.authenticate("Basic MTAwMTp1MTAwMS03ZjNjOWE="); }
        });
        // D9 is changed locally after the server got TRAIN for it, and stays dirty, so the fetch
        // must not overwrite it.
        dirtyLabel("D9", 5);
        run(new GetDriveLabelsTask(cb, model));
        assertEquals("1", server.callsTo("/mobile/v3/get_drive_labels").get(0).query.get("label_sequence"));
        assertEquals(3, Sp.get(ctx).getInt(GetDriveLabelsTask.DRIVE_LABEL_SEQUENCE, 0));
        // Ordered by drive_id: D20261201A keeps 2, D20261202B gets 3 for the BUS label, and D9
        // keeps its local 5.
        try (Cursor c = db().rawQuery("select drive_id, mode from drive_labels order by drive_id", null)) {
            c.moveToNext();
            assertEquals(2, c.getInt(1));
            c.moveToNext();
            assertEquals(3, c.getInt(1));
            c.moveToNext();
            assertEquals(5, c.getInt(1));
        }
    }

    @Test
    public void downloadRequeuesChangedFilesAndReportsFailures() throws Exception {
        // A FetchNewResultsModel whose TripManager drives the refresh calls below.
        FetchNewResultsModel jobModel = new FetchNewResultsModel(ctx);
        TripManager trips = jobModel.getTripManager();
        run(new GetDriveListTask(Delay.NONE, null, jobModel));
        String etag = hash("D20261201A");
        // a changed remote file gets a new ETag and is downloaded again
        ContentValues v = new ContentValues();
        // A hash that differs from the server's ETag makes refresh download the file again and
        // store the ETag back.
        v.put("hash", "old");
        db().update("trips", v, "drive_id = ?", new String[]{"D20261201A"});
        int gets = server.callsTo("/cmt-prod-mobile-results/u1001-7f3c9a/D20261201A.gz").size();
        trips.getDownloadManager().refresh();
        assertEquals(etag, hash("D20261201A"));
        assertEquals(gets + 1, server.callsTo("/cmt-prod-mobile-results/u1001-7f3c9a/D20261201A.gz").size());

        // the move into the results dir fails: the drive stays queued
        v.putNull("hash");
        db().update("trips", v, "drive_id = ?", new String[]{"D20261202B"});
        File blocked = new File(results(), "D20261202B.gz");
        assertTrue(blocked.delete() && blocked.mkdir());
        trips.getDownloadManager().refresh();
        assertNull(hash("D20261202B"));
        // Removing the empty directory lets the later steps write the file.
        assertTrue(blocked.delete());

        // expired credentials: nothing downloaded, the drive stays queued
        server.driveRoutes.expireTokens();
        db().update("trips", v, "drive_id = ?", new String[]{"D20261202B"});
        new File(results(), "D20261202B.gz").delete();
        assertTrue(trips.isS3DownloadRequired());
        trips.getDownloadManager().refresh();
        assertNull(hash("D20261202B"));
        assertFalse(new File(results(), "D20261202B.gz").exists());

        // downloads disabled: only the change is posted
        Sp.get(ctx).edit().putString("s3_download_enabled", "false").commit();
        events.posted.clear();
        trips.getDownloadManager().refresh();
        assertEquals(Arrays.asList(TripListChange.REMOTE), events.posted);
        assertFalse(trips.isS3DownloadRequired());
    }

    @Test
    public void stopCleansFilesAndDeregistrationDeletesResults() throws Exception {
        run(new GetDriveListTask(Delay.NONE, null, model));
        // A pending file for a drive already downloaded, one for a drive not in the list, a result
        // for a drive not in the list, and a loose file in downloads.
        File pending = new File(ctx.getDir("pending", Context.MODE_PRIVATE), "D20261201A.gz");
        File stillPending = new File(ctx.getDir("pending", Context.MODE_PRIVATE), "D20261299Z.gz");
        File expired = new File(results(), "D20250101X.gz");
        File temp = new File(ctx.getDir("downloads", Context.MODE_PRIVATE), "x.gz");
        for (File f : new File[]{pending, stillPending, expired, temp}) {
            assertTrue(f.createNewFile());
        }
        model.getTripManager().getDownloadManager().onStop();
        // Waits up to 200 times 10 ms for the temp file to go, since the checks below need the
        // cleanup to be finished.
        for (int i = 0; i < 200 && temp.exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(pending.exists() || expired.exists() || temp.exists());
        // The pending file of the unknown drive is kept, and so is the result downloaded earlier.
        assertTrue(stillPending.exists() && new File(results(), "D20261201A.gz").exists());

        S3DownloadManager manager = new TripManager(model).getDownloadManager();
        // The assertion right after the post relies on the bus delivering the event on the posting
        // thread.
        BusProvider.BUS.post(AuthStateChange.DEREGISTERED);
        assertEquals(0, results().listFiles().length);
        manager.onStop();
    }

    @Test
    public void syncRunsLabelsThenDriveListAndReports() throws Exception {
        final Boolean[] result = new Boolean[1];
        dirtyLabel("D20261201A", 1);
        Syncher.get(ctx).sync(new SyncCallback() {
            public void finished(boolean success) { result[0] = success; }
        });
        // Idles the main looper and sleeps, up to 500 rounds of 10 ms, until the callback has set
        // a result.
        for (int i = 0; i < 500 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(result[0]);
        List<String> paths = new ArrayList<>();
        for (AppServerStandIn.Call call : server.calls) {
            if (call.path.startsWith("/mobile")) paths.add(call.path);
        }
        // Only /mobile calls count: labels are sent, then fetched, then the drive list is
        // requested.
        assertEquals(Arrays.asList("/mobile/v3/set_drive_labels", "/mobile/v3/get_drive_labels", "/mobile/v3/get_drive_list"), paths.subList(0, 3));
        assertEquals(Integer.valueOf(0), model.getTripManager().getTripState("D20261202B"));

        // With the server stopped the same sync reports false.
        server.stop();
        result[0] = null;
        Syncher.get(ctx).sync(new SyncCallback() {
            public void finished(boolean success) { result[0] = success; }
        });
        for (int i = 0; i < 500 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(result[0]);
    }
}
