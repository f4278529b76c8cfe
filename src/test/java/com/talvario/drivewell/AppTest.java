/*
 * Robolectric tests of the app's activity DwApp. Each test gets a freshly set-up activity and
 * opens screens through its showFragment routing. They check what lands in the content container:
 * the class, arguments, activity title and row texts. Other tests cover the parcelled vehicles,
 * the push-notification path and the trip-label version bookkeeping. The show helper drains the
 * main looper after routing so fragment transactions have run before the assertions. The text
 * helper reads a row's body only when the row is visible.
 */
package com.talvario.drivewell;

import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.app.DwService;
import com.talvario.drivewell.app.PanicButtonTestFragment;
import com.talvario.drivewell.cards.new_reward.NewRewardFragment;
import com.talvario.drivewell.groups.TripLabelVersion;
import com.talvario.drivewell.types.groups.TripLabel;
import com.talvario.drivewell.widgets.ProfileItem;
import com.talvario.sdk.TagStatusManager;
import com.talvario.sdk.types.TagSummary;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.Sp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    DwApp app;

    @Before
    public void launch() {
        // setup runs create, start and resume, so views exist and the service has been started
        // before each test.
        app = Robolectric.buildActivity(DwApp.class).setup().get();
    }

    /**
     * Routes by tag and returns the fragment now in the content container.
     */
    Fragment show(String tag, Bundle args) {
        app.showFragment(tag, args);
        // Fragment commits are posted to the main looper; idling it runs them, so findFragmentById
        // sees the new screen.
        shadowOf(Looper.getMainLooper()).idle();
        return app.getFragmentManager().findFragmentById(R.id.content);
    }

    String text(Fragment f, int rowId) {
        View row = f.getView().findViewById(rowId);
        // A row that is not VISIBLE gives null, so tests can assert a hidden row with assertNull.
        return row.getVisibility() == View.VISIBLE ? ((TextView) row.findViewById(R.id.body)).getText().toString() : null;
    }

    @Test
    public void startShowsDashboardPostsConfigsAndStartsService() {
        assertTrue(show("DashboardFragment", null) instanceof DashboardFragment);
        assertTrue(DwApplication.mClientConfigManager.mConfigs.containsKey("rewards"));
        // The first service the application started must be DwService.
        assertEquals(DwService.class.getName(), shadowOf(app.getApplication()).getNextStartedService().getComponent().getClassName());
        // job 3: the card of the new rewards card manager
        assertEquals(app.getResources().getStringArray(R.array.new_reward_cards)[0],
                ((TextView) ((android.view.ViewGroup) app.findViewById(R.id.cards)).getChildAt(0)).getText().toString());
    }

    @Test
    public void destroyingTheActivityStopsItsModel() throws Exception {
        // A separate controller is built so it can be destroyed while the app from launch stays
        // alive.
        ActivityController<DwApp> controller = Robolectric.buildActivity(DwApp.class).setup();
        // Called for its side effect: the download manager exists before destroy.
        controller.get().getModel().getTripManager().getDownloadManager();
        File temp = new File(app.getDir("downloads", Context.MODE_PRIVATE), "x.gz");
        assertTrue(temp.createNewFile());
        controller.destroy();
        // Deletion may finish later, so this polls up to 200 times at 10 ms, about two seconds,
        // before asserting.
        for (int i = 0; i < 200 && temp.exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(temp.exists());
    }

    @Test
    public void routingSetsArgumentsFallsBackAndIgnoresUnknownTags() {
        Bundle args = new Bundle();
        Fragment more = show("MoreFragment", args);
        assertTrue(more instanceof MoreFragment);
        // assertSame checks that the exact Bundle passed in is attached, not a copy.
        assertSame(args, more.getArguments());
        assertTrue(show(PanicButtonTestFragment.TAG, null) instanceof PanicButtonTestFragment);
        // This tag routes to the panic button test screen.
        assertTrue(show("VehiclesFragment", null) instanceof PanicButtonTestFragment);
        assertTrue(show("RewardsFragment", null) instanceof NewRewardFragment);
        // Without the fleet_user setting this tag opens the app's VehicleDetailFragment; the class
        // equality rules out subclasses.
        assertTrue(show("VehicleDetailFragment", null).getClass() == com.talvario.drivewell.app.VehicleDetailFragment.class);
    }

    @Test
    public void plainScreensShowUnderConstructionWithTheirTitles() {
        // Each pair is a route tag and the activity title it must set. Each of these screens' root
        // view is a TextView with the under-construction string.
        String[][] screens = {{PanicButtonTestFragment.TAG, "Panic button"}, {"MoreFragment", "More"},
                {"RegistrationFragment", "Register"}, {"LinkTagScanFragment", "Link a tag"},
                {"RewardsFragment", "Rewards"}, {"VehicleDetailFragment", "Vehicles"}};
        for (String[] screen : screens) {
            Fragment f = show(screen[0], null);
            assertEquals(app.getString(R.string.under_construction), ((TextView) f.getView()).getText().toString());
            assertEquals(screen[1], app.getTitle().toString());
        }
    }

    @Test
    public void addVehicleEnablesSaveOnNameAndOpensFleetDetail() {
        // The setting is stored as a string because Sp parses booleans from strings; commit writes
        // it before the screen reads it.
        Sp.get(app).edit().putString("fleet_user", "true").commit();
        Fragment f = show(com.talvario.drivewell.app.AddVehicleFragment.TAG, null);
        Button save = f.getView().findViewById(R.id.save_button);
        EditText name = f.getView().findViewById(R.id.vehicleNameEntry);
        assertFalse(save.isEnabled());
        // A whitespace-only name keeps Save disabled. The saved nickname keeps its leading space
        // (checked below), so trimming applies only to this check.
        name.setText("  ");
        assertFalse(save.isEnabled());
        name.setText(" a");
        assertTrue(save.isEnabled());
        ((EditText) f.getView().findViewById(R.id.vehicleModelEntry)).setText("Focus");
        ((EditText) f.getView().findViewById(R.id.vehicleMakeEntry)).setText(" ");
        save.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment detail = app.getFragmentManager().findFragmentById(R.id.content);
        assertTrue(detail instanceof FleetVehicleDetailFragment);
        // The vehicle reaches the detail screen inside its arguments Bundle, through Vehicle's
        // Parcelable code.
        Vehicle v = detail.getArguments().getParcelable(FleetVehicleDetailFragment.ARG_VEHICLE);
        // A make of one space is saved as null, so its row is hidden, while the model "Focus"
        // becomes the title.
        assertNull(v.make);
        assertEquals(" a", v.nickname);
        assertEquals("Focus", app.getTitle().toString());
        assertNull(text(detail, R.id.make));
        assertEquals("Focus", text(detail, R.id.model));
    }

    @Test
    public void fleetDetailShowsTagRowsOnlyForAKnownTag() {
        Sp.get(app).edit().putString("fleet_user", "true").commit();
        // Only the id, registration, nickname and tag MAC are set; vehicleType is null.
        Vehicle v = new Vehicle(0L, "V-1", "AB12", null, null, null, "Van", 0f, null, true, 0L, 0,
                "AA:BB", null, null, null, false, null, null, null);
        Bundle args = new Bundle();
        args.putParcelable(FleetVehicleDetailFragment.ARG_VEHICLE, v);
        Fragment f = show("VehicleDetailFragment", args);
        assertEquals("AB12", app.getTitle().toString());
        assertEquals("V-1", text(f, R.id.vehicleId));
        // No TagSummary is known yet for AA:BB, so the tag section is GONE and the button offers
        // linking.
        assertEquals(View.GONE, f.getView().findViewById(R.id.tagLayout).getVisibility());
        Button link = f.getView().findViewById(R.id.link_button);
        assertEquals(app.getString(R.string.tagLinkVehicleLinkBigButton), link.getText().toString());

        // A connected summary is reported for the vehicle's MAC, and the screen is shown again
        // with the same arguments.
        TagStatusManager.get(app).onTagSummary(new TagSummary("AA:BB", true, 1000L, "2.1"));
        f = show("VehicleDetailFragment", args);
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.tagLayout).getVisibility());
        assertEquals("AA:BB", text(f, R.id.mac));
        assertEquals("Connected", text(f, R.id.status));
        assertEquals("2.1", text(f, R.id.version));
        link = f.getView().findViewById(R.id.link_button);
        assertEquals(app.getString(R.string.vehicle_detail_button), link.getText().toString());
        // With a tag known, the button opens the scan screen with the same vehicle.
        link.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment scan = app.getFragmentManager().findFragmentById(R.id.content);
        assertTrue(scan instanceof LinkTagScanFragment);
        assertEquals("V-1", ((Vehicle) scan.getArguments().getParcelable(FleetVehicleDetailFragment.ARG_VEHICLE)).vehicleId);
    }

    @Test
    public void usernameEntryIsLimited() {
        Fragment f = show("EditProfileFragment", null);
        ProfileItem username = ((EditProfileFragment) f).mProfileItems.get(0);
        assertEquals(R.string.profile_username, username.getHeaderResourceId());
        // 26 characters are typed; the field keeps only as many as the usernameEditMaxLength
        // integer resource allows.
        username.mEntry.setText("abcdefghijklmnopqrstuvwxyz");
        assertEquals(app.getResources().getInteger(R.integer.usernameEditMaxLength), username.mEntry.getText().length());
    }

    @Test
    public void pushMessageBecomesNotificationOpeningDwApp() {
        DwPushMessageIntentService service = Robolectric.buildService(DwPushMessageIntentService.class).create().get();
        // onHandleIntent is called directly on the test thread, so the notification exists when it
        // returns.
        service.onHandleIntent(new Intent().putExtra("message", "Drive scored"));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Drive scored", shadowOf(n).getContentText().toString());
        // Tapping the notification must start DwApp.
        assertEquals(DwApp.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void tripLabelVersionKeepsNewestPerUserAndRoundTrips() {
        TripLabelVersion versions = new TripLabelVersion();
        // No labels are recorded under key 7 yet.
        assertNull(versions.getNewestTripLabelVersion(7));
        // Versions 3, 7 and 5 are added under key 7; the newest is the maximum, 7, not the last
        // one added, 5.
        versions.updateLabels(Arrays.asList(new TripLabel("d1", 3), new TripLabel("d2", 7), new TripLabel("d3", 5)), 7);
        // A label stored under key 8 must leave key 7's newest unchanged.
        versions.updateDriveLabelVersion(8, new TripLabel("d4", 9));
        assertEquals(Integer.valueOf(7), versions.getNewestTripLabelVersion(7));
        // A JSON round trip through the SDK's Gson with SERIALIZABLE_TYPE must keep both the
        // per-key newest versions and the per-drive versions.
        TripLabelVersion back = GsonHelper.getGson().fromJson(versions.toJSONString(), TripLabelVersion.SERIALIZABLE_TYPE);
        assertEquals(Integer.valueOf(9), back.getNewestTripLabelVersion(8));
        assertEquals(7, back.getDriveCurrentLabelVersion("d2").label.version);
    }
}
