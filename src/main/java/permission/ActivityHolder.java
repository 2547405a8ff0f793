package permission;

import android.app.Activity;

/** Hands InitTask the activity that asks for permissions again. */
public final class ActivityHolder {
    /**
     * A strong reference: while a holder is kept, its activity cannot be collected.
     */
    public final Activity activity;

    public ActivityHolder(Activity activity) {
        this.activity = activity;
    }
}
