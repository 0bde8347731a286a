/*
 * Stand-in for the ad network, which is not part of this build: it shows no ad. An interstitial
 * runs its follow-up at once, as after an ad that was closed.
 */
package net.mivorio.dev459376.app948098;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdLoader {

    /**
     * Would place an ad of the placement into the layout; the layout stays empty.
     */
    public static void loadAd(Activity activity, LinearLayout layout, AdConstants.AdPlacement placement) {
    }

    /**
     * Would resume the loaded ads after the screen restarts; there are none.
     */
    public static void resume() {
    }

    /**
     * Would show an interstitial ad and run the follow-up once it closes; runs it at once.
     */
    public static void showInterstitial(Activity activity, Runnable followUp) {
        followUp.run();
    }
}
