/*
 * Shows one web page in an embedded WebView inside the app's toolbar activity. The page comes from
 * a bundled asset named in the launching intent, from saved browsing state, or from a default URL
 * string resource. onCreate configures the view and installs two inner clients. ChromeClient
 * grants storage quota and handles location requests through the runtime permission flow, which
 * finishes in onRequestPermissionsResult using the pending callback and origin fields.
 * WebPageClient tracks the current URL, shows an offline dialog on load errors and sends links
 * with special schemes to other apps. The loading flag and refreshItem link page callbacks to the
 * options menu, and resumed limits dialogs to times the activity is on screen.
 */
package net.mivorio.dev459376.app948098;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website732504 extends MivorioActivity {

    /**
     * Shared by every instance of this activity; used here only to ask whether the parent screen
     * can be reached.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();
    /**
     * Both location permissions are requested together under request code 1, and
     * onRequestPermissionsResult treats location as allowed only when every entry is granted.
     */
    private static String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * -1 means not yet resolved; onCreate resolves it only while it still holds this value, so a
     * value set earlier is kept.
     */
    int parentIndex = -1;
    WebView webView;
    MenuItem refreshItem;
    /**
     * URL of the last main-frame load that started, never about:blank; refresh and the offline
     * Retry button reload it, and showOfflineError ignores errors for any other URL.
     */
    private String currentUrl;
    private int pendingRequestCode = -1;
    /**
     * When true, handleUrl leaves web URIs to the WebView and opens every other URI outside the
     * app; sms links then skip their own branch and take this path.
     */
    private boolean openExternally = false;
    /**
     * Set true in onPageStarted and false in onPageFinished, so a menu built in the middle of a
     * load can still show the refresh state.
     */
    private boolean loading = false;
    /**
     * Controls both the WebView geolocation setting in onCreate and whether ChromeClient answers
     * location prompts or denies them outright.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and the wide viewport together.
     */
    private boolean zoomEnabled = true;
    /**
     * True only between onResume and onPause; showOfflineError checks it before building a dialog.
     */
    private boolean resumed;
    /**
     * Held while a permission request or rationale dialog is open so the later answer can reach
     * the page; cleared once the system result arrives.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the fixed key "material".
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website732504_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {return false;}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (parentIndex == -1) {
            parentIndex = ResourceNames.getParentIndex(this);
        }

        setToolbarTitle(R.string.Website732504_activity_title);

        // The sync manager must exist before onPageFinished, onPause and onResume call getInstance
        // on it.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        final WebPageClient webPageClient = new WebPageClient();
        final ChromeClient webChromeClient = new ChromeClient();
        webView.setWebChromeClient(webChromeClient);
        // When the flag is off the setting is left at the WebView default.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(webPageClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's own data folder, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // From API 21, compatibility mode lets some insecure subresources load on secure pages,
        // and third-party cookies are accepted for this view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Pinch zoom follows zoomEnabled while the on-screen zoom buttons always stay hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to another app as a VIEW intent typed with the server's MIME type;
        // if no app accepts that type, the bare URL is opened through IntentHelper instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // Stays empty when there is no launching intent, so the later branches decide what loads.
        String pageUrl = "";
        Intent intent = getIntent();
        if (intent != null) {
            pageUrl = intent.getStringExtra("net.mivorio.dev459376.app948098.NAVIGATION_PAGE");
        }

        if (pageUrl != null && !pageUrl.equals("")) {
            pageUrl = "file:///android_asset/Website732504" + pageUrl;
            webView.loadUrl(pageUrl);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website732504_webview_content));
        }

        // Loads the banner into contentAdLayout; onDelayedAdLoad repeats the same call later.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConstants.AdPlacement.BANNER);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView back/forward state so onCreate can restore it; skipped once the view
        // was destroyed after a renderer crash.
        if (webView != null)
            webView.saveState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a waiting location callback is handled here; every other result
        // goes to the superclass.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            // An empty result array, as with an interrupted request, counts as denied; otherwise
            // every entry must be granted, so fine granted with coarse denied gives false.
            boolean allowed = grantResults.length > 0;
            for(int result : grantResults)
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allowed = false;
                    break;
                }
            // retain is false, so the WebView will ask again the next time the page wants
            // location.
            pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored refreshItem; that method calls this again
     * if a load is already running.
     */
    protected final void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Browser-chrome callbacks for storage quota and location prompts; location state is kept in
     * the activity's pending fields so a prompt can survive the asynchronous permission request.
     */
    final class ChromeClient extends WebChromeClient {

        /**
         * Handle requests to exceed the database quota.
         * @param url the URL of the page requesting the quota increase
         * @param databaseIdentifier the identifier of the database on which
         *                           the transaction that caused the quota resource to be exceeded
         *                           originated.
         * @param currentQuota the current quota for the origin.
         * @param estimatedSize the estimated size required for the request that caused
         *                      the quota violation.
         * @param totalQuota the total quota available to the web application
         *                   requesting more space.
         * @param quotaUpdater a callback object which must be notified whether
         *                     more space is allocated for the quota or not.
         */
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                            long currentQuota, long estimatedSize, long totalQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            // Always grants twice the estimated size, whatever the current or total quota; an
            // estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * Notify the host application that web content from the specified origin is trying to use the
         * Geolocation API, but no permission state is currently set for that origin.
         *
         * The host application should invoke the specified callback with the desired permission state.
         * See {@link GeolocationPermissions} for details.
         *
         * @param origin The origin of the web content attempting to use the Geolocation API.
         * @param callback The callback to use to set the permission state for the origin.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                                                       GeolocationPermissions.Callback callback) {
            // With geolocation turned off every origin is denied at once, in the else branch.
            if (geolocationEnabled) {
                // An immediate yes needs both fine and coarse location already granted; the answer
                // is not retained, so the check runs again on the next prompt.
                if ((android.support.v4.content.ContextCompat.checkSelfPermission(Website732504.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        && (android.support.v4.content.ContextCompat.checkSelfPermission(Website732504.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                } else {
                    // Kept so the permission result or the dialog buttons can answer later; a
                    // newer prompt replaces an older one that was never answered.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // If the system needs no rationale for either permission, the request goes
                    // straight out; otherwise an explaining dialog comes first.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Website732504.this, android.Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Website732504.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Website732504.this, locationPermissions, 1);
                    } else {
                        String message = getString(R.string.location_permission_request);
                        // OK starts the same permission request; Cancel denies the origin at once
                        // without asking the system.
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website732504.this, locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        // Closing the dialog by back or outside touch denies location, the same as
                        // Cancel.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Website732504.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Tracks page loads and routes navigation. lastUrl holds the last URL that handleUrl recorded
     * or launched, and is replayed when the view navigates to about:blank.
     */
    final class WebPageClient extends WebViewClient {
        String lastUrl = "";

        /**
         * Reacts only when the failing URL is the current main page, so failures of subresources
         * with other URLs are ignored. Loading about:blank replaces the browser's error page, and
         * onPageFinished then clears history for it.
         */
        private void showOfflineError(final WebView view, String url) {
            if (currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");
                if (resumed && !Website732504.this.isFinishing()) {
                    // Display alert only if activity is visible
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website732504.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    // Retry reloads currentUrl, which onPageStarted never sets to about:blank, so
                    // it returns to the page that failed.
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null)
                                view.loadUrl(currentUrl);
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * Notify the host application that the renderer's process has gone away due to an
         * internal error or the renderer exceeding its memory limit.
         *
         * @param view   WebView that was the parent of the renderer that exited.
         * @param detail Contains details of the crash.
         * @return Whether the application handled the process exiting.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Destroys the view and clears the field so onSaveInstanceState, refresh and
            // invokeWebViewMethod skip it afterwards; returning true reports the crash as handled
            // so the app process is not ended.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            // A fresh screen replaces the dead view, so the page can be used again.
            startActivity(new Intent(Website732504.this, Website732504.class).putExtras(getIntent()));
            finish();
            return true;
        }

        /**
         * Notify the host application that an error occurred while loading a resource.
         * The description is provided by the WebView.
         * The errorCode parameter corresponds to one of the ERROR_* constants.
         *
         * @param view        The WebView that is initiating the callback.
         * @param errorCode   The error code corresponding to an ERROR_* value.
         * @param description A String describing the error.
         * @param url         The url for which the resource request failed.
         * @deprecated
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String url) {
            // Older error callback; it passes the failing URL directly to the shared check.
            showOfflineError(view, url);
        }

        /**
         * Report web resource loading error to the host application.
         * These errors usually indicate inability to connect to the server.
         * Note that unsuccessful attempts to load sub-resources of the page will also be reported, for example, this can include
         * the following errors:
         *
         *    an error attempting to fetch a file from a local file system
         *    an error attempting to communicate with a non-existent server
         *
         * In order to check if the failed request corresponds to a main frame load, check whether
         * {@link WebResourceRequest#isForMainFrame()} returns true.
         * If the failed request corresponds to the main frame, the web page will usually display an error message.
         *
         * @param view    The WebView that is initiating the callback.
         * @param request The originating request.
         * @param error   Information about the error occurred.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // The request may be for a subresource; showOfflineError filters it by comparing with
            // currentUrl.
            showOfflineError(view, request.getUrl().toString());
        }

        /**
         * Notify the host application that a page has finished loading.
         * This method is called only for main frame.
         * @param view The WebView that is initiating the callback.
         * @param url The url of the page.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Writes cookies to storage after every finished page.
            CookieSyncManager.getInstance().sync();
            // When the blank error placeholder finishes, history is cleared so the back key cannot
            // return to the failed page or the placeholder.
            if (url.equals("about:blank"))
                view.clearHistory();
        }

        /**
         * Notify the host application that a page has started loading.
         * This method is called only for a new main frame load.
         * This method is called on the UI thread.
         * @param view The WebView that is initiating the callback.
         * @param url The url to be loaded.
         * @param favicon If non-null, the favicon for the page.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The error placeholder is not recorded, so refresh and Retry still target the real
            // page.
            if (!url.equals("about:blank"))
                currentUrl = url;
            loading = true;
            showRefreshAction();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        /**
         * Give the host application a chance to take control when a URL is about to be loaded in the current WebView.
         * @param view  The WebView that is initiating the callback.
         * @param url   The URL to be loaded.
         * @return      True if the host application wants to leave the current WebView and handle the URL itself, otherwise return false.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Null or empty URLs are swallowed: returning true stops the WebView from loading
            // them.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            return handleUrl(view, Uri.parse(url));
        }

        /**
         * Give the host application a chance to take control when a URL is about to be loaded in the current WebView.
         * @param view WebView The WebView that is initiating the callback.
         * @param request WebResourceRequest The metadata about the request. Contains the URL, request headers, the method of request, and whether the request is for the main frame.
         * @return boolean, If true then host application handles the request, otherwise WebView will load the content.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer overload; takes the URL from the request and applies the same routing.
            return handleUrl(view, request.getUrl());
        }

        /**
         * Starts an intent with the given action and URI. If it fails, shows the given error message as a toast.
         * @param action the intent action
         * @param uri the URI to open
         * @param errorStringId the message to show on failure, or 0 for none
         * @return true if the intent launched, otherwise false
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int errorStringId) {
            // Recorded before the launch, so an about:blank replay sees this URL even if the
            // launch then fails.
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
            } catch (Exception e) {
                // Any exception, not only a missing activity, gives false; an id of 0 means fail
                // with no toast.
                if (errorStringId != 0)
                    Toast.makeText(getApplicationContext(), errorStringId, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        /**
         * Launches an intent to open a URI with the given scheme
         *
         * @param uri The URI to open
         * @param scheme The scheme that was used in the URI
         * @return true if the intent launched, otherwise false
         */
        private boolean launchUriWithHandler(Uri uri, final String scheme) {
            lastUrl = uri.toString();
            try {
                // IntentHelper builds the intent from the URI and scheme; any failure shows the
                // generic no-app toast and gives false.
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        /**
         * Process the given URL
         * @param view WebView The WebView that is initiating the callback.
         * @param uri The URL to be loaded.
         * @return boolean, If true then host application handles the request, otherwise WebView will load the content.
         */
        private boolean handleUrl(WebView view, Uri uri) {

            // Checks run in a fixed order and the first match wins; true means the app handled the
            // URL, false lets the WebView load it.
            String scheme = uri.getScheme();
            String urlStr = uri.toString();

            // App links are checked before any scheme; a failed open shows a toast but still
            // returns true, so the WebView never loads them.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openUri(Website732504.this, uri))
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();

                lastUrl = uri.toString();
                return true;
            }

            // The launch result is ignored, so tel links always count as handled, even when no
            // dialer exists.
            if ("tel".equals(scheme)) {
                // launch device dialer with the phone number
                launchIntentWithFallback(Intent.ACTION_DIAL, IntentBuilder.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // Handled here only when openExternally is false; otherwise sms links reach the
            // external branch below.
            if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUriWithHandler(IntentBuilder.buildUri(uri, 5432), scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                // Launch email app
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // Local URIs stay in the WebView; any other URI is turned into a fallback URI and opened
            // outside the app.
            if (openExternally) {
                Uri fallbackUri = null;
                String fallbackUrl = null;
                try {
                    //See if WebView can handle URL
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        //Let WebView handle local content
                        lastUrl = urlStr;
                        return false;
                    }

                    //Generate fallback uri
                    fallbackUri = IntentBuilder.toExternalUri(uri);
                    fallbackUrl = fallbackUri.toString();

                    // A missing activity shows a toast but still counts as handled; other
                    // exceptions reach the outer catch.
                    try {
                        IntentHelper.openUrl(view.getContext(), fallbackUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = fallbackUrl;
                    return true;
                } catch (Exception e) {
                    //If opening failed, show an error message
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        // The toast names the original URI for local content, the fallback if it was
                        // already built, and the original otherwise.
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.sanitize(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = urlStr;
                    } else if (fallbackUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(fallbackUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = fallbackUrl;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = urlStr;
                    }
                    return true;
                }
            }

            // This internal asset page is always loaded by the WebView itself.
            if ("file:///android_asset/webkit/".equals(urlStr)) {
                return false;
            }

            // A navigation to about:blank replays lastUrl: if it used a special scheme it goes
            // back through handleUrl, so lastUrl "tel:123" opens the dialer, and otherwise it is
            // loaded in the view.
            if ("about:blank".equalsIgnoreCase(urlStr)) {

                //Check the last url:
                // hand special schemes back to this method, otherwise load it in the WebView
                uri = Uri.parse(lastUrl);
                if (uri != null)
                    scheme = uri.getScheme();

                boolean ok = "mivorio".equals(scheme)
                        || "tel".equals(scheme)
                        || "mailto".equals(scheme)
                        || "geo".equals(scheme)
                        || "market".equals(scheme)
                        || "vnd.youtube".equals(scheme)
                        || "sms".equals(scheme)
                        || "smsto".equals(scheme);
                if (ok) {
                    handleUrl(view, uri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }

            // Default case: remember the URL and let the WebView load it.
            lastUrl = urlStr;
            return false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so the page callbacks can update the refresh item later.
        refreshItem = menu.findItem(R.id.refresh);
        // The menu can be built after a load has already started.
        if (loading) {
            showRefreshAction();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView's history first and leaves the activity only when no history
        // remains.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Loading currentUrl, not reload, matters after an error: the view then shows about:blank,
        // and reload would only repeat the placeholder.
        if (id == R.id.refresh) {
            if (webView != null)
                if (currentUrl != null)
                    webView.loadUrl(currentUrl);
                else
                    webView.reload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The WebView is paused through reflection before cookie syncing stops and resumed is
        // cleared.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null)
            webView.destroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: resume the WebView, restart cookie syncing, then mark the activity
        // visible.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it; any reflection failure is
     * ignored, and nothing happens once webView is null.
     */
    private void invokeWebViewMethod(String methodName) {
        final Method method;
        if (webView != null) {
            try {
                method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Puts the banner into the same layout that onCreate used.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConstants.AdPlacement.BANNER);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Website"; }

}
