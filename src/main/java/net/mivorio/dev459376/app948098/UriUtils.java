/*
 * Tests and display texts for the links the web screens route.
 */
package net.mivorio.dev459376.app948098;

import android.net.Uri;

public class UriUtils {

    /**
     * True for the app's own links, scheme mivorio.
     */
    public static boolean isAppLink(Uri uri) {
        return "mivorio".equalsIgnoreCase(uri.getScheme());
    }

    /**
     * The link as shown in messages, with escapes decoded.
     */
    public static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /**
     * The number of a tel link, e.g. "+1 555 0100" for tel:+1%20555%200100.
     */
    public static String getPhoneNumber(Uri uri) {
        return uri.getSchemeSpecificPart();
    }

    /**
     * True for local content the WebView shows itself (files, about:, data: and javascript:
     * links) even when other links are opened outside the app.
     */
    public static boolean shouldLoadInWebView(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null) {
            return false;
        }
        scheme = scheme.toLowerCase();
        return scheme.equals("file") || scheme.equals("about") || scheme.equals("data")
                || scheme.equals("javascript");
    }

    /**
     * Shortens a display URL for a message by dropping its "scheme://" prefix.
     */
    public static String sanitize(String url) {
        int start = url.indexOf("://");
        return start < 0 ? url : url.substring(start + 3);
    }
}
