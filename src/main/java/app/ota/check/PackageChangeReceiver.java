package app.ota.check;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class PackageChangeReceiver extends BroadcastReceiver {
    @Override
    // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        boolean removed = false;
        if (action != null ? action.equalsIgnoreCase("android.intent.action.PACKAGE_ADDED") : false) {
            Log.w("MyService", "安装完成: " + intent.getDataString());
            return;
        }
        String secondAction = intent.getAction();
        if (secondAction != null) {
            removed = secondAction.equalsIgnoreCase("android.intent.action.PACKAGE_REMOVED");
        }
        if (removed) {
            Log.w("MyService", "卸载完成: " + intent.getData().getSchemeSpecificPart());
        }
    }
}
