/*
 * Logs package install and uninstall broadcasts, matching the action without regard to case: an
 * added package with its full data URI, a removed one with only the package name from that URI;
 * other actions are ignored.
 */
package app.ota.check;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class PackageChangeReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_PACKAGE_ADDED.equalsIgnoreCase(action)) {
            Log.w("MyService", "安装完成: " + intent.getDataString());
            return;
        }
        if (Intent.ACTION_PACKAGE_REMOVED.equalsIgnoreCase(action)) {
            Log.w("MyService", "卸载完成: " + intent.getData().getSchemeSpecificPart());
        }
    }
}
