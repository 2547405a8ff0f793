/*
 * Posts the string event "check_update" on the default EventBus each time the attached view is
 * clicked.
 */
package app.ota.check;

import android.view.View;

import org.greenrobot.eventbus.EventBus;

public final class CheckUpdateClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        EventBus.getDefault().post("check_update");
    }
}
