/*
 * Starts an activity when run; handed to code that starts the screen later, e.g. after an
 * interstitial ad closes.
 */
package net.mivorio.dev459376.app948098;

import android.app.Activity;
import android.content.Intent;

public class ActivityLauncher implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
