/*
 * Runs one of four jobs on a Timer thread, chosen by the type given at construction. Type 0 asks
 * the owning MyService to check for apps to delete. Type 1 gathers ROM, Android, model, MAC and
 * serial data into MyService's static fields and the service's device object, then posts
 * "getOsVerDone", reports the device and checks for updates. Type 2 bumps a stored usage counter,
 * and any other type asks the owner's MainActivity for permissions with "onDenied". The owner must
 * match the type, because each branch casts it without checking.
 */
package app.ota.check;

import permission.ActivityHolder;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.RomUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.Utils;
import com.valmedex.otaapk.MainActivity;
import com.valmedex.otaapk.MyService;

import java.io.IOException;
import java.io.InputStream;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public final class InitTask extends TimerTask {
    /**
     * Types 0, 1 and 2 need a MyService owner. Any other value needs an ActivityHolder whose
     * activity is a MainActivity; otherwise the cast throws ClassCastException.
     */
    public final int type;
    public final Object owner;

    public InitTask(int type, Object owner) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (type) {
            // ResponseCallback schedules this type 3 s after a failed delete-app request, so this
            // branch re-sends that request.
            case 0:
                ((MyService)owner).checkDelApk();
                return;
            case 1:
                // The order here is fixed: fill the statics, copy them into the device object,
                // notify, report, then check for updates, all on this timer thread.
                MyService myService = (MyService)owner;
                String romVer = RomUtils.getRomInfo().getVersion();
                String romName = RomUtils.getRomInfo().getName();
                MyService.curOsVer = romVer;
                MyService.manufacturer = Build.MANUFACTURER;
                String model = Build.MODEL;
                // All whitespace is removed before the 20-character cap, so "Pixel 7 Pro" becomes
                // "Pixel7Pro", and a null model becomes "".
                MyService.model = model != null ? model.trim().replaceAll("\\s*", "") : "";
                if (MyService.model.length() > 20) {
                    MyService.model = MyService.model.substring(0, 20);
                }
                String androidVer = Build.VERSION.RELEASE;
                MyService.curAndroidVer = androidVer;
                MyService.curOtaAppVerCode = AppUtils.getAppVersionCode();
                String mac;
                try {
                    // Reads the wired interface's address file through cat. If the process fails
                    // to start, the catch sets "N/A", which is not empty, so the fallbacks below
                    // are skipped.
                    InputStream inputStream = new ProcessBuilder("/system/bin/cat", "/sys/class/net/eth0/address").start().getInputStream();
                    byte[] buffer = new byte[24];
                    // There is only one read of up to 24 bytes. Unused bytes stay zero, and trim
                    // on the next step removes them along with the trailing newline, because trim
                    // drops every character up to space.
                    mac = inputStream.read(buffer) != -1 ? new String(buffer) : "";
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    mac = "N/A";
                }
                MyService.macAddress = mac.trim();
                Log.d("MyService", "getmac: " + MyService.macAddress);
                // This fallback runs when the file gave nothing. It tries the library lookup
                // first. If that is also empty and Wi-Fi is off or unavailable, it cycles Wi-Fi on
                // and off and looks up once more.
                if (StringUtils.isEmpty(MyService.macAddress)) {
                    MyService.macAddress = DeviceUtils.getMacAddress();
                    if (TextUtils.isEmpty(MyService.macAddress)) {
                        WifiManager wifiManager = (WifiManager) Utils.getApp().getSystemService(Context.WIFI_SERVICE);
                        // If Wi-Fi is already enabled, no cycle happens and the address can stay
                        // empty.
                        if (wifiManager == null || !wifiManager.isWifiEnabled()) {
                            // switch Wi-Fi on and off, then read the MAC address again
                            WifiManager wifiManager2 = (WifiManager) Utils.getApp().getSystemService(Context.WIFI_SERVICE);
                            if (wifiManager2 != null && !wifiManager2.isWifiEnabled()) {
                                wifiManager2.setWifiEnabled(true);
                            }
                            WifiManager wifiManager3 = (WifiManager) Utils.getApp().getSystemService(Context.WIFI_SERVICE);
                            if (wifiManager3 != null && wifiManager3.isWifiEnabled()) {
                                wifiManager3.setWifiEnabled(false);
                            }
                            MyService.macAddress = DeviceUtils.getMacAddress();
                        }
                    }
                    Log.d("MyService", "mac: " + MyService.macAddress);
                }
                // Build.getSerial can throw, for example SecurityException without the needed
                // permission. The fallback uses ANDROID_ID unless it is null or equals the
                // excluded constant, and in those cases the serial stays empty.
                try {
                    MyService.serialNumber = Build.getSerial();
                } catch (Exception e) {
                    e.printStackTrace();
                    String serial = "";
                    String androidId = Settings.Secure.getString(Utils.getApp().getContentResolver(), Settings.Secure.ANDROID_ID);
                    if (!"9774d56d682e549c".equals(androidId) && androidId != null) {
                        serial = androidId;
                    }
                    MyService.serialNumber = serial;
                }
                Log.d("MyService", "mac: " + MyService.macAddress + " sn:" + MyService.serialNumber + " manufacturer:" + MyService.manufacturer + " model:" + MyService.model);
                Log.d("MyService", "romVer: " + romVer + " romName:" + romName);
                Log.d("MyService", "curOtaAppVerCode: " + MyService.curOtaAppVerCode + " curOsVer:" + MyService.curOsVer + " curAndroidVer:" + MyService.curAndroidVer + " chipType:" + MyService.chipType);
                myService.device.setDevId(MyService.serialNumber);
                myService.device.setMac(MyService.macAddress);
                myService.device.setAndroidVer(MyService.curAndroidVer);
                myService.device.setOsVer(MyService.curOsVer);
                myService.device.setOtaApkVer(MyService.curOtaAppVerCode);
                myService.device.setChipType(MyService.chipType);
                // -1 means no usage count has been stored yet; type 2 starts counting from 0.
                myService.device.setUseTime(SPUtils.getInstance().getLong("useTime", -1L));
                String lat = SPUtils.getInstance().getString("lat");
                String lon = SPUtils.getInstance().getString("lon");
                // Coordinates are set only when a value is stored. A non-numeric stored string
                // throws NumberFormatException, which is not caught here and ends this run before
                // the report.
                if (!StringUtils.isEmpty(lat)) {
                    myService.device.setLatitude(Double.valueOf(lat));
                }
                if (!StringUtils.isEmpty(lon)) {
                    myService.device.setLongitude(Double.valueOf(lon));
                }
                // These hold the last location that ResponseCallback saved after an IP lookup, or
                // the library default if none was saved.
                myService.device.setNation(SPUtils.getInstance().getString("country"));
                myService.device.setProvince(SPUtils.getInstance().getString("province"));
                myService.device.setCity(SPUtils.getInstance().getString("city"));
                myService.device.setDistrict(SPUtils.getInstance().getString("district"));
                // Subscribers get this before reportDevice runs. The two 2 s sleeps then space out
                // the report and the update check, holding this timer thread for about 4 s.
                EventBus.getDefault().post("getOsVerDone");
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    // An interrupt is rethrown unchecked. An exception that leaves a TimerTask
                    // ends its Timer's thread, so later tasks on that Timer stop too.
                    throw new RuntimeException(e);
                }
                myService.reportDevice();
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                myService.checkUpdate();
                return;
            case 2:
                MyService service = (MyService)owner;
                long currentTimeMillis = System.currentTimeMillis();
                // This is the seconds since the service's startTime and is only logged.
                long runTime = (currentTimeMillis - service.startTime) / 1000;
                long useTime = SPUtils.getInstance().getLong("useTime", 0L);
                // Each run adds 1 to the stored counter, starting from 0 when it is absent. The
                // log prints the value from before the increment, so a stored 5 becomes 6 while
                // the log shows 5.
                SPUtils.getInstance().put("useTime", useTime + 1);
                Log.d("MyService", "runTime(s): " + runTime + " useTime(m):" + useTime);
                return;
            default:
                // This is the branch for any type other than 0, 1 or 2.
                MainActivity mainActivity = (MainActivity) ((ActivityHolder)owner).activity;
                mainActivity.getPermission("onDenied");
                return;
        }
    }
}
