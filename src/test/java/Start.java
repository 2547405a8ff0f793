/*
 * A single Robolectric test used as a runner. The device values are applied before MainActivity is
 * built, so everything the app reads at create time sees them. The service is then built from the
 * intent MainActivity asked for, since Robolectric starts nothing by itself. The loop only sleeps
 * and idles the main looper, so background threads do the network work while their main-thread
 * posts run each turn. Afterwards every result is read back from the shadows and from StubServer.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.valmedex.otaapk.MainActivity;
import com.valmedex.otaapk.MyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * The start: plays Android, the host, for the app (not a test; surefire runs it only when named).
 * mvn -q test -Dtest=Start -Ddata=stubs/sample -Dseconds=20
 * Starts the stand-in server on the data folder, plays the device of its device.properties, opens
 * MainActivity and then MyService as Android would, keeps the main looper running, clicks Check
 * update once half-way, and prints what a person would see and what the host was asked to do.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        // Defaults are stubs/sample and 20 seconds, which gives 20000 ms.
        Path data = Path.of(System.getProperty("data", "stubs/sample"));
        long millis = Long.getLong("seconds", 20) * 1000;
        Properties device = new Properties();
        try (Reader reader = Files.newBufferedReader(data.resolve("device.properties"))) {
            device.load(reader);
        }
        ShadowBuild.setModel(device.getProperty("model"));
        ShadowBuild.setHardware(device.getProperty("hardware"));
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", device.getProperty("display"));
        Application app = RuntimeEnvironment.getApplication();
        // apps is a comma list of pkg:versionCode; com.example.a:5 gives package com.example.a at
        // version 5. An empty property yields one blank item, which is skipped, and an item
        // without a colon throws.
        for (String installed : device.getProperty("apps", "").split(",")) {
            if (installed.isBlank()) {
                continue;
            }
            PackageInfo info = new PackageInfo();
            info.packageName = installed.split(":")[0];
            info.versionCode = Integer.parseInt(installed.split(":")[1].trim());
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // Started before the activity so the first requests find it.
        StubServer server = new StubServer(data, 8099);
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        System.out.println("host: start service " + serviceIntent.getComponent().getClassName());
        // create runs onCreate, then a start command is sent with flags 0 and start id 1.
        Robolectric.buildService(MyService.class, serviceIntent).create().startCommand(0, 1);
        long start = System.currentTimeMillis();
        boolean clicked = false;
        while (System.currentTimeMillis() - start < millis) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            // The flag limits this to one click, a little after half the time.
            if (!clicked && System.currentTimeMillis() - start > millis / 2) {
                clicked = true;
                System.out.println("host: click Check update");
                activity.get().getBinding().getBtnCheckUpdate().performClick();
            }
        }
        // Stopped first so the request list no longer grows while it is printed.
        server.stop();

        System.out.println("\n== screen");
        printTexts(activity.get().getBinding().getRoot());
        System.out.println("\n== toasts");
        for (Toast toast : shadowOf(app).getShownToasts()) {
            System.out.println(((TextView) toast.getView().findViewById(android.R.id.message)).getText());
        }
        System.out.println("\n== activities the host was asked to start (installs, uninstalls, permission requests)");
        // Permission requests start activities without data, so the component's class is printed
        // instead.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println(intent.getAction() + " " + (intent.getData() != null ? intent.getData() : intent.getComponent().getClassName()));
        }
        System.out.println("\n== OS packages handed to recovery");
        ShadowRecoverySystem.installed.forEach(System.out::println);
        System.out.println("\n== stand-in server requests");
        server.requests.forEach(System.out::println);
        System.out.println("\n== app log");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Keeps only items logged under the MyService and MainActivity tags.
            if (item.tag.equals("MyService") || item.tag.equals("MainActivity")) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
    }

    /**
     * Walks the tree depth-first. Buttons are TextViews, so they print too, and
     * getResourceEntryName throws for a TextView without an id.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView) {
            String id = view.getResources().getResourceEntryName(view.getId());
            System.out.println(id + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)")
                    + (view.isEnabled() ? "" : " (disabled)") + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
