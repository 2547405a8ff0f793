import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACCESS_WIFI_STATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;
import com.blankj.utilcode.util.UtilsTransActivity;
import com.valmedex.otaapk.MainActivity;
import com.valmedex.otaapk.MyService;
import com.valmedex.otaapk.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import app.ota.check.InitTask;
import databinding.MainBinding;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled from background threads while the test thread reads it, hence a copy-on-write list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Run in list order in tearDown. startService puts its entry first, so the service is
     * destroyed before an activity opened earlier.
     */
    private final List<Runnable> undo = new ArrayList<>();
    private StubServer server;

    @Before
    public void setUp() throws IOException {
        Utils.init(app); // utilcodex keeps the first test's application otherwise
        // Starts each test with empty preferences, so counters such as useTime begin at zero and
        // city is unset.
        SPUtils.getInstance().clear();
        ShadowRecoverySystem.installed.clear();
        // Files.writeString does not create folders, so files must exist before write puts
        // download files into it.
        data.newFolder("files");
        // Binds the fixed port, so tearDown must stop it or the next test's bind fails.
        server = new StubServer(data.getRoot().toPath(), 8099);
        EventBus.getDefault().register(this);
        // MyService keeps the device in static fields. The fixed values here are what the rows in
        // the tests are written against.
        MyService.curAndroidVer = "15";
        MyService.chipType = "rk3566";
        MyService.macAddress = "aa:bb:cc:00:00:10";
        MyService.newOtaAppVerCode = 0;
    }

    @After
    public void tearDown() {
        undo.forEach(Runnable::run);
        EventBus.getDefault().unregister(this);
        server.stop();
    }

    @Subscribe
    public void onEvent(String event) {
        events.add(event);
    }

    /** Writes a data file of the stand-in, with ' for ". */
    private void write(String name, String text) throws IOException {
        // Every apostrophe becomes a double quote, so the data cannot hold a literal apostrophe.
        Files.writeString(data.getRoot().toPath().resolve(name), text.replace('\'', '"'));
    }

    private void install(String pkg, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        // Registered with the shadow package manager, so lookups find the package at this version
        // code.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms for up to 15 s, idling the main looper each turn so that work posted
        // to the main thread, such as screen updates, runs in the meantime.
        for (long end = System.currentTimeMillis() + 15_000; !done.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains(text));
    }

    private boolean asked(String path) {
        // Prefix match on the recorded "METHOD /path body" line.
        return server.requests.stream().anyMatch(request -> request.startsWith(path));
    }

    /** The activities that the app asked the host to start, as action and data. */
    private List<String> started() {
        List<String> intents = new ArrayList<>();
        // Drains the queue, so a later call returns only activities started after this one.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            intents.add(intent.getAction() + " " + intent.getData());
        }
        return intents;
    }

    private MainActivity open() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        undo.add(controller::destroy);
        return controller.get();
    }

    /** Creates MyService and waits until its first InitTask has read, reported and checked. */
    private MyService startService() throws InterruptedException {
        // Only create: onCreate schedules the InitTasks, and no start command is sent.
        ServiceController<MyService> controller = Robolectric.buildService(MyService.class).create();
        undo.add(0, controller::destroy);
        waitFor(() -> asked("POST /update/check"));
        return controller.get();
    }

    private MyService service() {
        // Never created, so there is no timer, receiver or EventBus registration, and only the
        // methods a test calls run.
        return Robolectric.buildService(MyService.class).get();
    }

    private void checkUpdate(MyService service) throws InterruptedException {
        // Cleared first so an end event from an earlier check cannot end the wait.
        events.clear();
        service.checkUpdate();
        waitFor(() -> events.contains("check_update_end"));
    }

    @Test
    public void openingShowsVersionAndStartsService() {
        MainActivity activity = open();
        assertEquals("v1.0.0", activity.getBinding().getTvAppVer().getText().toString());
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void locationPermissionsAreAskedThenBackgroundLocationChecked() {
        MainActivity activity = open();
        // The first activity started is utilcode's permission helper.
        assertEquals(UtilsTransActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        shadowOf(app).grantPermissions(ACCESS_WIFI_STATE, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        ShadowLog.clear();
        activity.getPermission("test");
        assertTrue(logged("requestBgLocationPermission start"));
        ShadowLog.clear();
        // With fine location denied, no background request follows. Once it is granted, the
        // background permission is checked and requested.
        activity.onRequestPermissionsResult(1, new String[]{ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED}, 0);
        assertFalse(logged("requestBgLocationPermission start"));
        activity.onRequestPermissionsResult(1, new String[]{ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED}, 0);
        assertTrue(logged("hasBackgroundLocationPermission? false"));
        assertTrue(logged("requestBgLocationPermission start"));
    }

    @Test
    public void serviceStartFillsScreenAndReportsDevice() throws Exception {
        // Set before the service exists, so onCreate reads mt8167 from Build.HARDWARE over the
        // rk3566 set in setUp.
        ShadowBuild.setHardware("mt8167");
        MainActivity activity = open();
        startService();
        String report = server.requests.stream().filter(r -> r.startsWith("POST /device/report")).findFirst().get();
        assertTrue(report, report.contains("'androidVer':'15'".replace('\'', '"')) && report.contains("'chipType':'mt8167'".replace('\'', '"')));
        MainBinding binding = activity.getBinding();
        assertEquals("mt8167", binding.getTvChipType().getText().toString());
        // Robolectric's default Build.MODEL.
        assertEquals("robolectric", binding.getTvModelName().getText().toString());
        assertFalse(binding.getTvCurrentVersion().getText().toString().isEmpty());
        assertFalse(binding.getTvMac().getText().toString().isEmpty());
    }

    @Test
    public void packageChangesAreLoggedWhileServiceRuns() throws Exception {
        startService();
        // Matches MyService's filter only through its package scheme.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.new")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("package:com.example.new"));
    }

    @Test
    public void locationByIpIsKeptAndSetOnDevice() throws Exception {
        write("location.properties", "127.0.0.1={'country':'NL','province':'North Holland','city':'Amsterdam','longitude':4.9,'latitude':52.4}");
        MyService service = service();
        service.getLocationByIp();
        waitFor(() -> "Amsterdam".equals(SPUtils.getInstance().getString("city")));
        assertEquals("NL", SPUtils.getInstance().getString("country"));
        assertEquals("North Holland", SPUtils.getInstance().getString("province"));
        String device = GsonUtils.toJson(service.device);
        assertTrue(device, device.contains("'city':'Amsterdam'".replace('\'', '"')) && device.contains("'latitude':52.4".replace('\'', '"')));
    }

    @Test
    public void useTimeAddsOneEachRun() {
        MyService service = service();
        new InitTask(2, service).run();
        new InitTask(2, service).run();
        assertEquals(2, SPUtils.getInstance().getLong("useTime", 0));
    }

    @Test
    public void checkUpdateShowsCheckingThenLatestVersionAndAsksForDownload() throws Exception {
        write("update.json", "[{'fileType':'1','pkgName':'com.valmedex.otaapk','osVer':'1.0.1','content':'Notes','path':'files/own.apk'}]");
        write("files/own.apk", "apk");
        MainActivity activity = open();
        startService();
        // The startup check's result is awaited and cleared first, so the wait after the click
        // sees only the new one.
        waitFor(() -> events.contains("download_update"));
        events.clear();
        MainBinding binding = activity.getBinding();
        binding.getBtnCheckUpdate().performClick();
        assertEquals(app.getString(R.string.checking_update), binding.getTvLatestVersion().getText().toString());
        assertFalse(binding.getBtnCheckUpdate().isEnabled());
        waitFor(() -> events.contains("download_update"));
        assertTrue(binding.getBtnCheckUpdate().isEnabled());
        assertEquals("v101", binding.getTvLatestVersion().getText().toString());
        assertEquals("Notes", binding.getTvUpdateInfo().getText().toString());
    }

    @Test
    public void noNewerVersionShowsToastAndHidesDownload() throws Exception {
        MainActivity activity = open();
        // There is no update.json here, so the server answers with an empty rows list.
        checkUpdate(service());
        shadowOf(Looper.getMainLooper()).idle();
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.no_update_ver), toast.getText().toString());
        assertEquals(View.GONE, activity.getBinding().getBtnDownloadUpdate().getVisibility());
        assertFalse(events.contains("download_update"));
    }

    @Test
    public void appRowsInstallOnlyNewerVersionsThatApply() throws Exception {
        String rows = "";
        // Each app is installed at version 5. Row a (osVer 6) installs, and b (osVer 5) is not
        // newer. Row c names another chip, and d's MAC range 20 to 30 excludes the device's 10.
        // Row e matches the chip ignoring case and falls in the inclusive range 00 to 10. Row f
        // has a blank version and logs the empty-field message.
        for (String row : new String[]{"a','osVer':'6'", "b','osVer':'5'", "c','osVer':'6','chipType':'s905x'",
                "d','osVer':'6','mac1':'aa:bb:cc:00:00:20','mac2':'aa:bb:cc:00:00:30'",
                "e','osVer':'6','chipType':'RK3566','mac1':'AA:BB:CC:00:00:00','mac2':'aa:bb:cc:00:00:10'", "f','osVer':' '"}) {
            String name = row.substring(0, 1);
            install("com.example." + name, 5);
            write("files/" + name + ".apk", name);
            rows += ",{'fileType':'1','fileName':'" + name + "','path':'files/" + name + ".apk','pkgName':'com.example." + row + "}";
        }
        write("update.json", "[" + rows.substring(1) + "]");
        checkUpdate(service());
        // Cuts the content URI down to the file name and sorts, since install order is not fixed.
        List<String> installs = started().stream().map(intent -> intent.replaceAll(" content:.*/", " ")).sorted().collect(Collectors.toList());
        assertEquals(List.of("android.intent.action.VIEW a.apk", "android.intent.action.VIEW e.apk"), installs);
        assertTrue(logged("isCheckOk = false -> c") && logged("isCheckOk = false -> d") && logged("包名或者版本号为空!"));
    }

    @Test
    public void osRowNewerThanCurrentOsReachesRecovery() throws Exception {
        write("update.json", "[{'fileType':'2','androidVer':'15','osVer':'16','path':'files/os.zip'}]");
        write("files/os.zip", "os");
        MyService service = service();
        // This equals the row's 16, so nothing is installed. With 15.1 next, the row is newer and
        // the package reaches recovery.
        MyService.curOsVer = "16";
        checkUpdate(service);
        assertTrue(ShadowRecoverySystem.installed.isEmpty());
        MyService.curOsVer = "15.1";
        checkUpdate(service);
        assertEquals("os.zip", ShadowRecoverySystem.installed.get(0).getName());
    }

    @Test
    public void deleteRowsUninstallOnlyInstalledAppsThatApply() throws Exception {
        install("com.example.gone", 1);
        install("com.example.kept", 1);
        // The gone row applies, absent is not installed, and kept names another chip.
        write("delete.json", "[{'pkgName':'com.example.gone'},{'pkgName':'com.example.absent'},{'pkgName':'com.example.kept','chipType':'s905x'}]");
        service().checkDelApk();
        // Waits for the chip mismatch on the kept row before looking at what was started.
        waitFor(() -> logged("checkDelApk isCheckOk = false"));
        assertEquals(List.of("android.intent.action.DELETE package:com.example.gone"), started());
        assertTrue(logged("not installed: com.example.absent"));
    }

    @Test
    public void failedDeleteCheckIsTriedAgainWhenPingAnswers() throws Exception {
        // With nothing listening, the delete check fails.
        server.stop();
        service().checkDelApk();
        waitFor(() -> logged("checkDelApk onFailure"));
        // Same port again. The test passes only if the service asks again on its own once the
        // server answers.
        server = new StubServer(data.getRoot().toPath(), 8099);
        waitFor(() -> asked("POST /app/delete"));
    }
}
