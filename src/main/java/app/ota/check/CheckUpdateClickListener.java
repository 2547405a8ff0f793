package app.ota.check;

import android.view.View;

import events.Tracker;

public final class CheckUpdateClickListener implements View.OnClickListener {
    @Override
    // android.view.View$OnClickListener
    public final void onClick(View view) {
        Tracker.getDefault().post("check_update");
    }
}
