/*
 * Builds the URIs the web screens put into intents for other apps.
 */
package net.mivorio.dev459376.app948098;

import android.net.Uri;

public class IntentBuilder {

    /**
     * A tel URI for the number. The option code is the caller's per-scheme code and does not
     * change the URI.
     */
    public static Uri buildUri(String phoneNumber, int options) {
        return Uri.fromParts("tel", phoneNumber, null);
    }

    /**
     * The URI to hand to another app; the option code does not change it.
     */
    public static Uri buildUri(Uri uri, int options) {
        return uri;
    }

    /**
     * The URI to open outside the app, with its scheme in lower case as intent filters expect.
     */
    public static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
