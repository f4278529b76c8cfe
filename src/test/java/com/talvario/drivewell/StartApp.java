package com.talvario.drivewell;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvario.appserver.AppServerStandIn;
import com.talvario.sdk.SdkSecretsProvider;
import com.talvario.sdk.TestSecretsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the app-server stand-in on loopback and points the app at it,
 * launches DwApp in Robolectric as Android would, starts the services it starts, lets each job it
 * scheduled come due once (printing the app-server calls they made), opens the screen named by -Dscreen, prints the screen's texts and writes a PNG of it
 * under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // the app server's stand-in on loopback, and the signed-in user of its data folder
        AppServerStandIn server = AppServerStandIn.startFor(RuntimeEnvironment.getApplication(), new File("stubs/appserver-data"));
        System.out.println("app server stand-in: " + server.url());
        SdkSecretsProvider.save(RuntimeEnvironment.getApplication(), new TestSecretsProvider("demo-session", "u1001-7f3c9a", 1001));
        DwApp app = Robolectric.buildActivity(DwApp.class).setup().get();
        startServices(app);
        runScheduledJobs(app);
        System.out.println("app server calls: " + paths(server));
        String screen = System.getProperty("screen", "");
        if (screen.equals("VehicleDetailFragment")) {
            // the vehicle screen shows a vehicle: Add vehicle's save hands one in, as in the app
            app.showFragment(com.talvario.drivewell.app.AddVehicleFragment.TAG, null);
            shadowOf(Looper.getMainLooper()).idle();
            View add = app.getFragmentManager().findFragmentById(R.id.content).getView();
            ((TextView) add.findViewById(R.id.vehicleNameEntry)).setText("My car");
            ((TextView) add.findViewById(R.id.vehicleMakeEntry)).setText("Ford");
            ((TextView) add.findViewById(R.id.vehicleModelEntry)).setText("Focus");
            add.findViewById(R.id.save_button).performClick();
        } else if (!screen.isEmpty()) {
            app.showFragment(screen, null);
        }
        shadowOf(Looper.getMainLooper()).idle();

        View root = app.getWindow().getDecorView();
        System.out.println("screen: " + app.getFragmentManager().findFragmentById(R.id.content).getClass().getName());
        System.out.println("title: " + app.getTitle());
        printTexts(root);

        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen-" + (screen.isEmpty() ? "DashboardFragment" : screen) + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
        server.stop();
    }

    /// builds and starts each service that the app asked for, as the host would
    static void startServices(DwApp app) throws Exception {
        Intent intent;
        while ((intent = shadowOf(app.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            System.out.println("started service: " + cls.getName());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /// the host's alarm manager: each job the app scheduled comes due once and its service runs
    static void runScheduledJobs(DwApp app) throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            alarms.fireAlarm(alarm);
        }
        startServices(app);
        for (int i = 0; i < 300; i++) { // the jobs' background work
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static List<String> paths(AppServerStandIn server) {
        List<String> paths = new ArrayList<>();
        synchronized (server.calls) {
            for (AppServerStandIn.Call call : server.calls) {
                paths.add(call.path);
            }
        }
        return paths;
    }

    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
