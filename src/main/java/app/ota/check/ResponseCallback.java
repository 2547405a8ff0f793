/*
 * Handles OkHttp results for three kinds of request, chosen by type: 0 fetches apps to uninstall,
 * 1 fetches the device location by IP, and any other value fetches the update list. Results are
 * written straight into the shared MyService: its fields, its device object, MyService statics and
 * shared preferences. A failed type-0 call schedules InitTask type 0 to ask again, and a handled
 * update reply posts "check_update_end" on EventBus. Update entries pass MyService.isCheckOk first
 * and are then split into app files (type "1") and OS files (type "2"); other file types are
 * ignored.
 */
package app.ota.check;

import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.alibaba.fastjson2.JSON;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.JsonUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ShellUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.Utils;
import com.valmedex.otaapk.R;
import com.valmedex.otaapk.MyService;
import com.valmedex.otaapk.bean.AsDelApp;
import com.valmedex.otaapk.bean.AsFile;
import com.valmedex.otaapk.bean.ResultBean;

import java.io.IOException;
import java.util.Timer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import org.greenrobot.eventbus.EventBus;

public final class ResponseCallback implements Callback {
    /**
     * 0 is delete-app, 1 is location and anything else is update check. The same values select the
     * branch in both onFailure and onResponse.
     */
    public final int type;

    public ResponseCallback(MyService myService, int type) {
        this.type = type;
        this.service = myService;
    }

    /**
     * For type 1, this service's location fields and device location are overwritten.
     */
    public final MyService service;

    @Override
    public final void onFailure(Call call, IOException e) {
        switch (type) {
            case 0:
                Log.e("MyService", "checkDelApk onFailure: " + Log.getStackTraceString(e));
                MyService myService = this.service;
                // retry in 3 s only when the network answers a ping
                String pingHost = MyService.setting(R.string.ping_host);
                // ShellUtils' result is the exit status, so 0 means one ping reply came back. Each
                // retry uses a new Timer, so retries continue for as long as failures repeat and
                // the ping succeeds.
                if (ShellUtils.execCmd("ping -c 1 ".concat(TextUtils.isEmpty(pingHost) ? "223.5.5.5" : pingHost), false).result == 0) {
                    new Timer().schedule(new InitTask(0, myService), 3000L);
                }
                return;
            case 1:
                // The device keeps its previous location values on this path.
                Log.d("MyService", "getLocationByIp onFailure: " + Log.getStackTraceString(e));
                return;
            default:
                // "check_update_end" is not posted on this path.
                Log.e("MyService", "checkUpdate onFailure: " + Log.getStackTraceString(e));
                return;
        }
    }

    @Override
    public final void onResponse(Call call, Response response) {
        switch (type){
            case 0:{
                MyService myService = this.service;
                try {
                    int code = response.code();
                    // Both the HTTP status and the code field inside the JSON body must be 200;
                    // anything else is only logged.
                    if (code == 200) {
                        String body = response.body().string();
                        Log.d("MyService", "checkDelApk onResponse: " + body);
                        if (!StringUtils.isEmpty(body)) {
                            ResultBean resultBean = GsonUtils.getGson().fromJson(body, ResultBean.class);
                            if (resultBean.getCode() == 200) {
                                // The rows array is parsed with fastjson2. An exception here or
                                // inside the loop jumps to the outer catch and skips the remaining
                                // rows.
                                for (AsDelApp asDelApp : JSON.parseArray(JsonUtils.getString(body, "rows", ""), AsDelApp.class)) {
                                    // An entry that fails the device match is skipped and logged.
                                    if (!MyService.isCheckOk(myService, asDelApp.getAndroidVer(), asDelApp.getChipType(), asDelApp.getMac1(), asDelApp.getMac2())) {
                                        Log.w("MyService", "checkDelApk isCheckOk = false");
                                    } else {
                                        String pkgName = asDelApp.getPkgName();
                                        boolean enabled = false;
                                        // enabled stays false for a blank name, for a package the
                                        // PackageManager does not know, and for an installed but
                                        // disabled app. The last case is also logged as not
                                        // installed.
                                        if (!StringUtils.isSpace(pkgName)) {
                                            PackageManager packageManager = Utils.getApp().getPackageManager();
                                            try {
                                                enabled = packageManager.getApplicationInfo(pkgName, 0).enabled;
                                            } catch (PackageManager.NameNotFoundException ignored) {
                                            }
                                        }
                                        if (enabled) {
                                            MyService.uninstallApp(myService, asDelApp.getPkgName());
                                        } else {
                                            Log.e("MyService", "delete app error, not installed: " + asDelApp.getPkgName());
                                        }
                                    }
                                }
                            } else {
                                Log.e("MyService", "checkDelApk code: " + resultBean.getCode());
                            }
                        }
                    } else {
                        Log.e("MyService", "checkDelApk onResponse code: " + code);
                    }
                } catch (Exception e) {
                    Log.e("MyService", "checkDelApk error: " + Log.getStackTraceString(e));
                }
                break;}
            case 1:{
                try {
                    // Unlike the other branches, the body is read before the status check, so the
                    // body of a non-200 reply is logged too.
                    String body = response.body().string();
                    int code = response.code();
                    Log.d("MyService", "getLocationByIp onResponse: " + code + " " + body);
                    if (code == 200) {
                        if (!StringUtils.isEmpty(body)) {
                            // Missing keys give "" for text and -1.0 for coordinates, and these
                            // replace whatever the service held.
                            this.service.country = JsonUtils.getString(body, "country", "");
                            this.service.province = JsonUtils.getString(body, "province", "");
                            this.service.city = JsonUtils.getString(body, "city", "");
                            this.service.longitude = JsonUtils.getDouble(body, "longitude", -1.0d);
                            this.service.latitude = JsonUtils.getDouble(body, "latitude", -1.0d);
                            Log.d("MyService", "getLocationByIp end: country:" + this.service.country + " province:" + this.service.province + " city:" + this.service.city + " district:" + null);
                            this.service.device.setLongitude(this.service.longitude);
                            this.service.device.setLatitude(this.service.latitude);
                            this.service.device.setNation(this.service.country);
                            this.service.device.setProvince(this.service.province);
                            this.service.device.setCity(this.service.city);
                            // District is always cleared, both here and in preferences.
                            this.service.device.setDistrict(null);
                            // Country, province and city are persisted, and InitTask type 1 reads
                            // them back. Longitude and latitude are not written to preferences
                            // here.
                            SPUtils.getInstance().put("country", this.service.country);
                            SPUtils.getInstance().put("province", this.service.province);
                            SPUtils.getInstance().put("city", this.service.city);
                            SPUtils.getInstance().put("district", (String) null);
                            MyService myService = this.service;
                            Log.d("MyService", "country:" + myService.country + " province:" + myService.province + " city:" + myService.city + " district:" + null + " lon:" + myService.longitude + " lat:" + myService.latitude);
                        }
                    } else {
                        Log.w("MyService", "getLocationByIp onResponse code: " + code);
                    }
                } catch (Exception e) {
                    Log.e("MyService", "getLocationByIp onResponse error: " + Log.getStackTraceString(e));
                }
                break;}
            default:{
                MyService myService = this.service;
                try {
                    int code = response.code();
                    if (code == 200) {
                        String body = response.body().string();
                        Log.d("MyService", "checkUpdate onResponse: " + body);
                        if (!StringUtils.isEmpty(body)) {
                            ResultBean resultBean = GsonUtils.getGson().fromJson(body, ResultBean.class);
                            if (resultBean.getCode() == 200) {
                                // The try inside the loop means a NumberFormatException skips only
                                // that entry. Any other exception leaves the loop through the
                                // outer catch.
                                for (AsFile asFile : JSON.parseArray(JsonUtils.getString(body, "rows", ""), AsFile.class)) {
                                    try {
                                        if (!MyService.isCheckOk(myService, asFile.getAndroidVer(), asFile.getChipType(), asFile.getMac1(), asFile.getMac2())) {
                                            Log.w("MyService", "checkUpdate isCheckOk = false -> " + asFile.getFileName());
                                        } else if ("1".equals(asFile.getFileType())) {
                                            Log.i("MyService", "checkUpdate app: " + asFile.getPkgName() + " ver: " + asFile.getOsVer() + " path:" + asFile.getPath());
                                            String pkgName = asFile.getPkgName();
                                            // A blank package name or version is logged and the
                                            // entry is skipped.
                                            if (pkgName == null || pkgName.trim().length() == 0) {
                                                Log.e("MyService", "包名或者版本号为空!");
                                            } else if (asFile.getOsVer() == null || asFile.getOsVer().trim().length() == 0) {
                                                Log.e("MyService", "包名或者版本号为空!");
                                            } else {
                                                // The version code is the version string with its
                                                // dots removed, so "1.2.10" becomes 1210. Any
                                                // non-digit character throws NumberFormatException,
                                                // which the entry's catch logs.
                                                int newVerCode = Integer.parseInt(asFile.getOsVer().replaceAll("\\.", ""));
                                                // For this app's own package, the new code and
                                                // content are recorded whether or not a download
                                                // follows.
                                                if (asFile.getPkgName().equalsIgnoreCase(Utils.getApp().getPackageName())) {
                                                    MyService.newOtaAppVerCode = newVerCode;
                                                    MyService.updateContent = asFile.getContent();
                                                }
                                                if (StringUtils.isEmpty(asFile.getOsVer())) {
                                                    Log.w("MyService", "app ignore: " + asFile.getPkgName() + " newver is null");
                                                } else {
                                                    // The comparison is against the installed version
                                                    // code of that package.
                                                    int curVer = AppUtils.getAppVersionCode(asFile.getPkgName());
                                                    // This one package is downloaded only on screens
                                                    // whose density is DENSITY_XHIGH or DENSITY_TV.
                                                    if ("com.disney.disneyplus".equals(asFile.getPkgName()) && (myService.screenDensity != DisplayMetrics.DENSITY_XHIGH && myService.screenDensity != DisplayMetrics.DENSITY_TV)) {
                                                        Log.e("MyService", "disneyplus screenDensity != 320|213");
                                                    } else if (newVerCode > curVer) {
                                                        Log.d("MyService", "newVer:" + newVerCode + " > curVer:" + curVer + ", " + " downloadUpdate");
                                                        MyService.downloadUpdate(myService, asFile);
                                                    } else {
                                                        Log.w("MyService", "app ignore: " + asFile.getPkgName() + " newVer: " + newVerCode + " curVer:" + curVer);
                                                    }
                                                }
                                            }
                                        } else if ("2".equals(asFile.getFileType())) {
                                            String newOsVer = asFile.getOsVer();
                                            String curOsVer = MyService.curOsVer;
                                            if (!StringUtils.isEmpty(curOsVer) && !StringUtils.isEmpty(newOsVer)) {
                                                // compare the versions part by part; update only when the current one is older
                                                String[] curParts = curOsVer.split("\\.");
                                                String[] newParts = newOsVer.split("\\.");
                                                // Missing parts count as 0. Comparing current "1.2"
                                                // with new "1.2.1", index 2 gives 0 < 1, so the
                                                // update downloads. Current "1.10" against new "1.9"
                                                // stops at 10 > 9 with no download, and equal
                                                // versions finish the loop without one.
                                                int max = Math.max(curParts.length, newParts.length);
                                                for (int index = 0; index < max; index++) {
                                                    int curPart = index < curParts.length ? Integer.parseInt(curParts[index]) : 0;
                                                    int newPart = index < newParts.length ? Integer.parseInt(newParts[index]) : 0;
                                                    if (curPart < newPart) {
                                                        MyService.downloadUpdate(myService, asFile);
                                                        break;
                                                    } else if (curPart > newPart) {
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    } catch (NumberFormatException e) {
                                        Log.e("MyService", "checkUpdate bad version: " + asFile.getFileName() + " " + e.getMessage());
                                    }
                                }
                            } else {
                                Log.e("MyService", "checkUpdate code: " + resultBean.getCode());
                            }
                        }
                    } else {
                        Log.e("MyService", "checkUpdate onResponse code: " + code);
                    }
                    // This is posted for any HTTP status, but not when an exception reaches the
                    // outer catch first.
                    EventBus.getDefault().post("check_update_end");
                } catch (Exception e) {
                    // Failures such as an unreadable body or a malformed envelope end here, and no
                    // "check_update_end" is posted.
                    Log.e("MyService", "checkUpdate error: " + Log.getStackTraceString(e));
                }
                break;}
        }
    }
}
