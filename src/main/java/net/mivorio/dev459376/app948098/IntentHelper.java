/*
 * Intents for links the web screens hand to other apps or to the app's own screens.
 */
package net.mivorio.dev459376.app948098;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntentHelper {

    /**
     * Opens the URL in another app, such as a browser; throws ActivityNotFoundException when no
     * app can view it.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens an in-app link mivorio://&lt;ScreenClass&gt;/&lt;page&gt;: starts the screen of that
     * simple class name, handing it the path as its NAVIGATION_PAGE. Returns false when the link
     * names no screen or the screen cannot be started.
     */
    public static boolean openUri(Context context, Uri uri) {
        String screen = uri.getHost();
        if (screen == null || screen.length() == 0) {
            return false;
        }
        Intent intent = new Intent();
        intent.setClassName(context, context.getPackageName() + "." + screen);
        String page = uri.getPath();
        if (page != null && page.length() > 1) {
            intent.putExtra("net.mivorio.dev459376.app948098.NAVIGATION_PAGE", page);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Builds the intent for an sms/smsto link: compose a message to the number, with the text of
     * a body parameter, e.g. sms:+15550100?body=Hi.
     */
    public static Intent createIntent(Uri uri, String scheme) {
        String part = uri.getEncodedSchemeSpecificPart();
        String number = part;
        String body = null;
        int query = part.indexOf('?');
        if (query >= 0) {
            number = part.substring(0, query);
            body = new Uri.Builder().encodedQuery(part.substring(query + 1)).build().getQueryParameter("body");
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, Uri.decode(number), null));
        if (body != null) {
            intent.putExtra("sms_body", body);
        }
        return intent;
    }
}
