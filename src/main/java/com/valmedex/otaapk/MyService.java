/*
 * Background service that gathers this device's details, reports them to the update server, checks
 * for app and OS updates and for apps to remove, and installs or uninstalls as told. onCreate sets
 * everything up: it registers with EventBus and for package add and remove broadcasts, and queues
 * three InitTask runs on one Timer, the last repeating every minute. Every POST goes through
 * postDevice, so each one carries the current DeviceInfo as JSON to a path under the server_url
 * setting. The update, delete and location calls are asynchronous and hand their replies to
 * ResponseCallback with a kind number, while reportDevice and downloadUpdate block their thread.
 */
package com.valmedex.otaapk;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.RecoverySystem;
import android.util.Log;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.FileIOUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.Utils;
import com.valmedex.otaapk.bean.AsFile;
import com.valmedex.otaapk.bean.DeviceInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.File;
import java.io.IOException;
import java.util.Timer;

import app.ota.check.InitTask;
import app.ota.check.PackageChangeReceiver;
import app.ota.check.ResponseCallback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Reads and reports the device, keeps its apps and OS up to date and removes the apps the server names. */
public class MyService extends Service {
    public static final String TAG = "MyService";
    /**
     * Static so the instance and the static helpers share one client and its connection pool.
     */
    private static final OkHttpClient client = new OkHttpClient();

    // The device, as InitTask reads it.
    public static String curOsVer = "", curAndroidVer = "", model = "", manufacturer, macAddress = "", serialNumber;
    public static String chipType = "";
    public static int curOtaAppVerCode;
    // This app's latest version on the server and its notes.
    public static int newOtaAppVerCode;
    public static String updateContent;

    /**
     * Serialized whole by postDevice at each call, so a request carries whatever the setters have
     * filled in by then.
     */
    public final DeviceInfo device = new DeviceInfo();
    public long startTime;
    public int screenDensity;
    public String country, province, city;
    public Double longitude, latitude;

    /**
     * A Timer cannot take new tasks once cancelled, so each service instance needs its own.
     */
    private final Timer timer = new Timer();
    private final PackageChangeReceiver packageChangeReceiver = new PackageChangeReceiver();

    @Override
    public void onCreate() {
        super.onCreate();
        startTime = System.currentTimeMillis();
        screenDensity = ScreenUtils.getScreenDensityDpi();
        chipType = Build.HARDWARE;
        EventBus.getDefault().register(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: URI as data, and a filter without this scheme would
        // match none of them.
        filter.addDataScheme("package");
        registerReceiver(packageChangeReceiver, filter);
        timer.schedule(new InitTask(1, this), 0L);
        // One timer thread runs its tasks in turn: the delete check waits until the device details are read.
        timer.schedule(new InitTask(0, this), 0L);
        // First run one minute after start, then every minute.
        timer.schedule(new InitTask(2, this), 60_000L, 60_000L);
        getLocationByIp();
    }

    @Override
    public void onDestroy() {
        // Cancelling stops later runs, but a task already running still finishes.
        timer.cancel();
        unregisterReceiver(packageChangeReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Subscribe
    public void onMessageEvent(String event) {
        if ("check_update".equals(event)) {
            checkUpdate();
        }
    }

    /** A setting: the update server's address, the location service's, or the ping target. */
    public static String setting(int id) {
        // Reads a string resource through the application held by utilcode's Utils, which must be
        // initialised first.
        return Utils.getApp().getString(id);
    }

    private Request postDevice(String path) {
        return new Request.Builder().url(buildFileUrl(path))
                .post(RequestBody.create(GsonUtils.toJson(device), MediaType.get("application/json"))).build();
    }

    public void reportDevice() {
        // execute blocks, so this must run off the main thread. Any HTTP status is only logged,
        // and only an IOException counts as an error.
        try (Response response = client.newCall(postDevice("device/report")).execute()) {
            Log.d(TAG, "reportDevice: " + response.code() + " " + response.body().string());
        } catch (IOException e) {
            Log.e(TAG, "reportDevice error: " + Log.getStackTraceString(e));
        }
    }

    public void checkUpdate() {
        // Posted before the request goes out, so subscribers see the start before any reply.
        EventBus.getDefault().post("check_update_start");
        client.newCall(postDevice("update/check")).enqueue(new ResponseCallback(this, 2));
    }

    public void checkDelApk() {
        client.newCall(postDevice("app/delete")).enqueue(new ResponseCallback(this, 0));
    }

    public void getLocationByIp() {
        client.newCall(new Request.Builder().url(setting(R.string.location_url)).build()).enqueue(new ResponseCallback(this, 1));
    }

    /** A row applies when each criterion that it sets matches this device. */
    public static boolean isCheckOk(MyService service, String androidVer, String chip, String mac1, String mac2) {
        // The MAC range is inclusive and compares text ignoring case, so it only holds for
        // addresses written in one format. Example: device aa:bb:cc:00:00:10 with mac1
        // AA:BB:CC:00:00:00 and mac2 aa:bb:cc:00:00:10 passes, while mac1 aa:bb:cc:00:00:20 fails
        // it. The Android version must match exactly, and the chip matches ignoring case.
        return (StringUtils.isEmpty(androidVer) || androidVer.equals(curAndroidVer))
                && (StringUtils.isEmpty(chip) || chip.equalsIgnoreCase(chipType))
                && (StringUtils.isEmpty(mac1) || macAddress.compareToIgnoreCase(mac1) >= 0)
                && (StringUtils.isEmpty(mac2) || macAddress.compareToIgnoreCase(mac2) <= 0);
    }

    public static String buildFileUrl(String path) {
        // Plain concatenation: paths such as device/report have no leading slash, so the setting
        // must end with one.
        return setting(R.string.server_url) + path;
    }

    /** Downloads the row's file into the app's storage and installs it: an app, or an OS package through recovery. */
    public static void downloadUpdate(MyService service, AsFile asFile) {
        EventBus.getDefault().post("download_start");
        // Named after the path's last segment, so files/own.apk lands in filesDir/own.apk, and a
        // later file of that name replaces it.
        File file = new File(service.getFilesDir(), new File(asFile.getPath()).getName());
        Request request = new Request.Builder().url(buildFileUrl(asFile.getPath())).build();
        try (Response response = client.newCall(request).execute()) {
            // A failed status becomes an IOException, so it takes the same log path and nothing is
            // installed.
            if (!response.isSuccessful()) {
                throw new IOException("download " + request.url() + ": " + response.code());
            }
            FileIOUtils.writeFileFromIS(file, response.body().byteStream());
            Log.d(TAG, "downloadUpdate done: " + file);
            // Any other type, null included, goes the app route.
            if ("2".equals(asFile.getFileType())) {
                RecoverySystem.installPackage(service, file);
            } else {
                AppUtils.installApp(file);
            }
        } catch (IOException e) {
            Log.e(TAG, "downloadUpdate error: " + Log.getStackTraceString(e));
        }
    }

    public static void uninstallApp(MyService service, String pkgName) {
        Log.d(TAG, "uninstallApp: " + pkgName);
        AppUtils.uninstallApp(pkgName);
    }
}
