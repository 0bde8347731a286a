/*
 * Robolectric tests for the web-content screens, each of which loads an HTML page from its own
 * assets folder into webView1. The WebViewClient each screen installs decides whether a link stays
 * in the WebView or becomes an Intent, a toast or another screen. startScreen builds a
 * Website720101 and caches its WebView and client in fields, so any test that uses those fields
 * must call it first. The tests call the client's callbacks directly and read the results back
 * from Robolectric shadows: the last URL loaded, the next started activity, the latest toast or
 * the latest dialog.
 */
package net.mivorio.dev459376.app948098;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    /**
     * Intent extra holding a page path, relative to a screen's assets folder, to load instead of
     * index.html.
     */
    private static final String NAVIGATION_PAGE = "net.mivorio.dev459376.app948098.NAVIGATION_PAGE";
    private static final String START = "file:///android_asset/Website720101/index.html";
    private static final String PAGE2 = "file:///android_asset/Website720101/page2.html";

    private Website720101 screen;
    private WebView webView;
    private WebViewClient client;

    /**
     * getWebViewClient returns the client the activity set during setup, so calls on it exercise
     * the screen's own link handling.
     */
    private void startScreen() {
        screen = Robolectric.buildActivity(Website720101.class).setup().get();
        webView = (WebView) screen.findViewById(R.id.webView1);
        client = shadowOf(webView).getWebViewClient();
    }

    /**
     * Robolectric loads nothing, so the URL the WebView was last asked to load is the only record
     * of navigation.
     */
    private static String loadedUrl(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl();
    }

    /**
     * Looks up a string resource by name at runtime, because the title resource differs per screen
     * and its name is built from the screen's name.
     */
    private static String string(Activity activity, String name) {
        return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
    }

    @Test
    public void eachScreenLoadsItsShippedStartPageUnderItsTitle() throws Exception {
        // Each class name here is also the name of its assets folder and the prefix of its title
        // resource.
        String[] screens = {"Website720101", "Website720104", "Website720105", "Website720106", "Website732504"};
        for (String name : screens) {
            // asSubclass throws ClassCastException if a listed screen does not extend
            // MivorioActivity.
            Class<? extends MivorioActivity> type = Class.forName(getClass().getPackage().getName() + "." + name)
                    .asSubclass(MivorioActivity.class);
            MivorioActivity activity = Robolectric.buildActivity(type).setup().get();
            assertEquals("file:///android_asset/" + name + "/index.html", loadedUrl(activity));
            InputStream page = activity.getAssets().open(name + "/index.html");
            // read() returns -1 on an empty file, so a result above zero shows the page has
            // content.
            assertTrue(page.read() > 0);
            page.close();
            ActionBar actionBar = activity.getSupportActionBar();
            assertEquals(string(activity, name + "_activity_title"), actionBar.getTitle());
            // Top-level screens show no Up arrow, so the bitwise AND must be zero.
            assertEquals(0, actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        }
    }

    @Test
    public void inAppLinkOpensTheScreenOnItsNavigationPage() {
        startScreen();
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://Website720104/page2.html"));
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Website720104.class.getName(), intent.getComponent().getClassName());
        assertEquals("/page2.html", intent.getStringExtra(NAVIGATION_PAGE));

        // Building the target from the intent it was sent shows the extra round-trips:
        // "/page2.html" is appended to the Website720104 assets folder.
        Activity opened = Robolectric.buildActivity(Website720104.class, intent).setup().get();
        assertEquals("file:///android_asset/Website720104/page2.html", loadedUrl(opened));
    }

    @Test
    public void website720105RejectsNavigationPagesLeavingItsFolder() {
        // "%2e" is a percent-encoded dot, so this path decodes to "/../Website720101/index.html".
        // Website720105 must fall back to its own index.html rather than load another screen's
        // page.
        Intent escaping = new Intent().putExtra(NAVIGATION_PAGE, "/%2e%2e/Website720101/index.html");
        Activity activity = Robolectric.buildActivity(Website720105.class, escaping).setup().get();
        assertEquals("file:///android_asset/Website720105/index.html", loadedUrl(activity));

        Intent inside = new Intent().putExtra(NAVIGATION_PAGE, "/page2.html");
        activity = Robolectric.buildActivity(Website720105.class, inside).setup().get();
        assertEquals("file:///android_asset/Website720105/page2.html", loadedUrl(activity));
    }

    @Test
    public void linksStartTheIntentsBuiltForThem() {
        startScreen();
        // Each handled link returns true and starts one intent. getNextStartedActivity removes
        // that intent, so the next call sees the following one.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+15550100"));
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());
        assertEquals("+15550100", dial.getData().getSchemeSpecificPart());

        // The body query parameter is decoded, "%20" becoming a space, and moved into the sms_body
        // extra, while the data URI keeps only the number.
        assertTrue(client.shouldOverrideUrlLoading(webView, "sms:+15550100?body=Hello%20there"));
        Intent sms = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("+15550100", sms.getData().getSchemeSpecificPart());
        assertEquals("Hello there", sms.getStringExtra("sms_body"));

        // Mail, map, store and video links all become ACTION_VIEW with the unchanged URI as data.
        String[] viewed = {"mailto:listeners@example.com", "geo:0,0?q=Broadcasting+House",
                "market://details?id=net.mivorio.dev459376.app948098", "vnd.youtube:trailer"};
        for (String url : viewed) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url));
            Intent view = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse(url), view.getData());
        }
        // None of these links reached the WebView, which still holds the start page.
        assertEquals(START, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void linksThatNoAppOpensShowTheirToasts() {
        startScreen();
        // With checkActivities(true), startActivity throws ActivityNotFoundException when no
        // activity resolves the intent. The screen must catch that exception and show the matching
        // toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // LinkedHashMap keeps insertion order, and each key doubles as the assertion message, so a
        // failure names the link that failed.
        Map<String, Integer> toasts = new LinkedHashMap<>();
        toasts.put("tel:+15550100", R.string.dialer_not_available);
        toasts.put("sms:+15550100", R.string.no_app_found_to_open_url);
        toasts.put("mailto:listeners@example.com", R.string.no_email_clients_configured);
        toasts.put("geo:0,0", R.string.no_app_found_to_open_map_location);
        toasts.put("market://details?id=x", R.string.no_app_found_to_open_market_link);
        toasts.put("vnd.youtube:x", R.string.no_app_found_to_open_url);
        for (Map.Entry<String, Integer> entry : toasts.entrySet()) {
            assertTrue(client.shouldOverrideUrlLoading(webView, entry.getKey()));
            assertEquals(entry.getKey(), screen.getString(entry.getValue()), ShadowToast.getTextOfLatestToast());
        }
        // A mivorio link naming a screen that does not exist shows failed_to_open_url, formatted
        // with the full link.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://NoSuchScreen/page.html"));
        assertEquals(screen.getString(R.string.failed_to_open_url, "mivorio://NoSuchScreen/page.html"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherLinksStayInTheWebViewAndBlankPageReplaysTheLastLink() {
        startScreen();
        // An empty URL is consumed and returns true. An unknown scheme and a plain asset page
        // return false, which leaves the WebView to load them on its own.
        assertTrue(client.shouldOverrideUrlLoading(webView, ""));
        assertFalse(client.shouldOverrideUrlLoading(webView, "whatsapp://send?text=hi"));
        assertFalse(client.shouldOverrideUrlLoading(webView, PAGE2));
        // Returning false neither starts an activity nor calls loadUrl, so the last loaded URL is
        // still the start page.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(START, shadowOf(webView).getLastLoadedUrl());

        // about:blank after a web link loads that link again
        assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
        // The screen remembers the last link it was asked about, here PAGE2, and loads it again
        // through loadUrl.
        assertEquals(PAGE2, shadowOf(webView).getLastLoadedUrl());

        // about:blank after a dispatched link dispatches it again
        client.shouldOverrideUrlLoading(webView, "tel:+15550100");
        // Removes the dial intent so the next assertion sees only the intent that the blank page
        // replays.
        shadowOf(screen).getNextStartedActivity();
        assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void mainPageErrorShowsOfflineDialogWhoseRetryReloads() {
        startScreen();
        String url = "https://example.com/show";
        // onPageStarted records the main page URL. An error on a different URL, such as an image
        // on that page, is ignored and shows no dialog.
        client.onPageStarted(webView, url, null);
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://example.com/logo.png");
        assertNull(ShadowDialog.getLatestDialog());

        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", url);
        // An error on the main page replaces it with about:blank and shows the offline dialog.
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Please check your connection and try again.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any work the Retry button posted before the URL is checked.
        shadowOf(screen.getMainLooper()).idle();
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void refreshReloadsThePageWhileItsSpinnerRuns() {
        startScreen();
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        shadowOf(screen.getMainLooper()).idle();
        assertNotNull(toolbar.getMenu().findItem(R.id.refresh));

        client.onPageStarted(webView, PAGE2, null);
        // refreshItem is read directly from the screen. Its action view is expanded while a page
        // loads and collapsed once the page finishes.
        assertTrue(screen.refreshItem.isActionViewExpanded());
        client.onPageFinished(webView, PAGE2);
        assertFalse(screen.refreshItem.isActionViewExpanded());

        // Loading about:blank first changes the last loaded URL, so finding PAGE2 afterwards shows
        // that refresh reloads the page that last started and finished.
        webView.loadUrl("about:blank");
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertEquals(PAGE2, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backGoesThroughThePageHistory() {
        startScreen();
        ShadowWebView shadow = shadowOf(webView);
        // Two history entries make goBack possible, so Back should step back a page instead of
        // finishing the screen.
        shadow.pushEntryToHistory(START);
        shadow.pushEntryToHistory(PAGE2);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadow.getGoBackInvocations());
        assertEquals(START, webView.getUrl());
        assertFalse(screen.isFinishing());

        // after the renderer died, Back no longer reaches the destroyed WebView
        client.onRenderProcessGone(webView, null);
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // The goBack count stays at 1, so the second Back press did not touch the WebView.
        assertEquals(1, shadow.getGoBackInvocations());
        // Repeats the crash-then-Back sequence on three more screens. The loop asserts nothing and
        // passes as long as no exception is thrown.
        for (Class<? extends Activity> type : Arrays.asList(Website720105.class, Website720106.class, Website732504.class)) {
            Activity other = Robolectric.buildActivity(type).setup().get();
            WebView view = (WebView) other.findViewById(R.id.webView1);
            shadowOf(view).getWebViewClient().onRenderProcessGone(view, null);
            other.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        }
    }

    @Test
    public void episodeScreenUpReturnsToTheList() {
        Application app = RuntimeEnvironment.getApplication();
        // Declaring both services unbindable stops bindService from connecting them, so the
        // episode screen starts without its audio services.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        Podcast_1580881094_acec5876d8_Episode episode =
                Robolectric.buildActivity(Podcast_1580881094_acec5876d8_Episode.class).setup().get();
        Toolbar toolbar = (Toolbar) episode.findViewById(R.id.toolbar);
        View up = null;
        // The Up arrow is the toolbar's navigation ImageButton, found by type because it has no
        // id. The last match wins, and if there is none, up stays null and the click throws.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                up = toolbar.getChildAt(i);
            }
        }
        up.performClick();
        Intent intent = shadowOf(episode).getNextStartedActivity();
        assertEquals(Podcast_1580881094_acec5876d8.class.getName(), intent.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP brings back the list already in the back stack instead of
        // stacking a new one, while the episode screen finishes itself.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(episode.isFinishing());
    }
}
