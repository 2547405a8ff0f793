/*
 * Shows this device's details and OTA update status, and drives the update check through plain
 * string events on the default EventBus. onCreate registers for events, starts MyService, wires
 * the check button, asks for location permissions and posts "check_update". Progress events then
 * arrive in onMessageEvent on the main thread, which updates the views and may post
 * "download_update". Device fields are read from MyService's static values on each resume and on
 * "getOsVerDone". The EventBus registration made in onCreate is undone in onDestroy.
 */
package com.valmedex.otaapk

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import app.ota.check.CheckUpdateClickListener
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import databinding.MainBinding
import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import androidx.core.content.PermissionChecker

class MainActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "MainActivity"
        /**
         * Request codes that onRequestPermissionsResult compares against to tell the foreground
         * location result from the background one.
         */
        private const val REQUEST_LOCATION = 1
        private const val REQUEST_BACKGROUND_LOCATION = 2
    }

    /**
     * Assigned in onCreate, and every view access in this class goes through it.
     */
    lateinit var binding: MainBinding

    @SuppressLint("SetTextI18n")
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        Log.d(TAG, "onCreate: app v${AppUtils.getAppVersionCode()} screen:${ScreenUtils.getScreenWidth()}*" +
                "${ScreenUtils.getScreenHeight()} density:${ScreenUtils.getScreenDensityDpi()}")

        // Registration comes before the "check_update" post at the end of onCreate, so this
        // activity is already subscribed when that event and its follow-up events are sent.
        EventBus.getDefault().register(this)

        binding = MainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        startService(Intent(this, MyService::class.java))
        enableEdgeToEdge()

        binding.tvAppVer.text = "v" + AppUtils.getAppVersionName()

        binding.btnCheckUpdate.setOnClickListener(CheckUpdateClickListener())
        getPermission("oncreate")
        EventBus.getDefault().post("check_update")

    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: String?) {
        // Null or empty strings are ignored. Any other string that matches none of the four names
        // below has no effect.
        if (StringUtils.isEmpty(event)) return
        Log.d(TAG, "onMessageEvent: $event")
        if ("check_update_start" == event) {
            binding.tvLatestVersion.setText(R.string.checking_update)
            // The button stays disabled until "check_update_end" arrives, so a second check cannot
            // be started while one is running.
            binding.btnCheckUpdate.isEnabled = false
        } else {
            if ("check_update_end" == event) {
                binding.btnCheckUpdate.isEnabled = true
                binding.tvLatestVersion.text = "v" + MyService.newOtaAppVerCode
                binding.tvUpdateInfo.text = MyService.updateContent
                // For example, if the installed code is 5 and MyService.newOtaAppVerCode is 7,
                // "download_update" is posted. If the new code is 5 or lower, a toast is shown and
                // the download button is hidden.
                if (AppUtils.getAppVersionCode() < MyService.newOtaAppVerCode) {
                    EventBus.getDefault().post("download_update")
                }
                else {
                    ToastUtils.showShort(R.string.no_update_ver, 0)
                    binding.btnDownloadUpdate.visibility = View.GONE
                }
            } else if ("download_start" == event) {
                binding.progressBar.visibility = View.VISIBLE
            } else if ("getOsVerDone" == event) {
                refreshInfo()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
        deviceId: Int,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults, deviceId)
        Log.d(
            TAG,
            "onRequestPermissionsResult: ${permissions.contentToString()}${grantResults.contentToString()}"
        )
        if (requestCode == REQUEST_LOCATION) {
            // On API 29 and above, a foreground location grant goes on to
            // requestBackgroundLocation unless background location is already held. A denial, an
            // empty result or an older API level ends the flow here.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !hasBackgroundLocation()) {
                requestBackgroundLocation()
            }
        } else if (requestCode == REQUEST_BACKGROUND_LOCATION) {
            // The background location result is only logged; nothing else depends on it here.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "onRequestPermissionsResult REQUEST_BACKGROUND_LOCATION: true")
            } else {
                Log.d(TAG, "onRequestPermissionsResult REQUEST_BACKGROUND_LOCATION: false")
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume so the device fields show MyService's latest values when the user
        // returns to the screen.
        refreshInfo()
    }

    @SuppressLint("SetTextI18n")
    fun refreshInfo() {
        binding.tvCurrentVersion.text = MyService.curOsVer
        binding.tvModelName.text = MyService.model
        binding.tvChipType.text = MyService.chipType
        binding.tvMac.text = MyService.macAddress
    }

    fun getPermission(reason: String) {
        Log.d(TAG, "getPermission, reason: $reason")
        val requestLocationPer = arrayOf(
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        // If all three permissions are already granted, the flow goes straight to the background
        // step. Otherwise PermissionUtils requests them: the rationale always asks again, a grant
        // leads to the background step, and a denial is only logged.
        if (PermissionUtils.isGranted(*requestLocationPer)) {
            Log.w(TAG, "getPermission isGranted: true")
            requestBackgroundLocation()
        } else {
            PermissionUtils.permission(*requestLocationPer)
                .rationale { _, shouldRequest -> shouldRequest.again(true) }
                .callback(object : PermissionUtils.SimpleCallback {
                override fun onGranted() {
                    Log.w(TAG, "getPermission onGranted")
                    requestBackgroundLocation()
                }

                override fun onDenied() {
                    Log.w(TAG, "getPermission onDenied")
                }
            }).request()
        }
    }

    fun hasBackgroundLocation(): Boolean {
        // Below API 29 there is no separate background location permission, so it counts as
        // granted there.
        val granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
            || PermissionChecker.checkSelfPermission(this@MainActivity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
        Log.w(TAG, "hasBackgroundLocationPermission? $granted")
        return granted
    }

    fun requestBackgroundLocation() {
        Log.d(TAG, "requestBgLocationPermission start")
        // Result is not used; only the direct check and hasBackgroundLocation() decide below
        PermissionUtils.isGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // When background location is held, this only logs the fact and returns.
        if(PermissionChecker.checkSelfPermission(this@MainActivity,Manifest.permission.ACCESS_BACKGROUND_LOCATION)==PackageManager.PERMISSION_GRANTED
            ||hasBackgroundLocation())
        {
            Log.d(TAG, "hasBgLocPer: true")
        }
    }

}
