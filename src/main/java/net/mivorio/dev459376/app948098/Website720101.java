/*
 * Shows a web page in a WebView and routes its links: onCreate configures the WebView, picks the
 * start page from an intent extra, saved state or a string resource, and loads it. PageWebClient
 * tracks the current page in currentUrl and loading, which the refresh menu item and the
 * connection-error dialog read. It sends links with special schemes to other apps through intents.
 * PermissionChromeClient answers page geolocation prompts; when runtime permission is missing it
 * parks the callback and origin until onRequestPermissionsResult answers them under request code
 * 1. Lifecycle methods pause and resume the WebView and cookie syncing.
 */
package net.mivorio.dev459376.app948098;

import android.Manifest;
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

public class Website720101 extends MivorioActivity {

    /**
     * Requested together under request code 1; onRequestPermissionsResult grants the page location
     * only if every entry here is granted.
     */
    private static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private static ActivityHelper helper = new ActivityHelper();
    /**
     * -1 means the parent index has not been fetched yet, so onCreate fetches it only once per
     * instance.
     */
    int parentIndex = -1;
    WebView webView;
    MenuItem refreshItem;

    /**
     * Last non-blank URL a page load started for. Refresh and the Retry button load it, and
     * showConnectionError compares failing URLs against it so that only failures of the main page
     * raise the dialog.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; the connection-error dialog is only shown while it is
     * true.
     */
    private boolean resumed;
    private int pendingRequestCode = -1;

    /**
     * When true, sms/smsto links skip their dedicated branch, and ordinary links go to the
     * external-handler branch of handleUrl instead of loading in the WebView.
     */
    private boolean useExternalHandler = false;

    /**
     * onCreateOptionsMenu reads this because the menu may be built after a load has already
     * started.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting and the prompt handling; while false, every page
     * prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives all zoom and wide-viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Set only while a permission request is outstanding; onRequestPermissionsResult answers the
     * page only when both this and pendingGeoOrigin are non-null.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Delegates the check to the shared ActivityHelper with the "material" key.
     */
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website720101_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (parentIndex == -1)
            parentIndex = ResourceNames.getParentIndex(this);

        setToolbarTitle(R.string.Website720101_activity_title);

        // The sync manager must exist before onPause, onResume and onPageFinished call
        // getInstance() on it.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new PermissionChromeClient());

        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new PageWebClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files are placed under this app's own data directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookie acceptance are only set on Lollipop and later,
        // where these settings exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            WebSettings webSettings = webView.getSettings();
            webSettings.setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to any app that views the MIME type; if none exists, the URL is
        // opened through IntentHelper instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(i);
                } catch (ActivityNotFoundException ex) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // Start page order: a non-empty navigation extra wins, then saved WebView state, then the
        // configured URL resource.
        String href = "";

        Intent intent = getIntent();
        if (intent != null) {
            href = intent.getStringExtra("net.mivorio.dev459376.app948098.NAVIGATION_PAGE");
        }

        if (href == null || href.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Website720101_webview_content));
            }
        } else {
            String rootPath = "file:///android_asset/" + "Website720101";
            rootPath += href;
            webView.loadUrl(rootPath);
        }

        // Places an ad in the content ad layout; onDelayedAdLoad repeats the same call.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConstants.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The null check matters because onRenderProcessGone can destroy and null the WebView.
        if (webView != null)
            webView.saveState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only request code 1 with a parked callback is handled here; an empty results array (an
        // interrupted request) counts as denial, and grants [GRANTED, DENIED] also give false.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean allGranted = true;
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
            } else {
                allGranted = false;
            }

            // Passing false for retain means the answer is not remembered, so the page can prompt
            // again later; the parked fields are then cleared so a later result cannot reuse them.
            pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored refreshItem; onCreateOptionsMenu then
     * replays the loading state.
     */
    protected final void startRefreshing() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first; the activity handles Back only when there is
        // none.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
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
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        if (loading)
            startRefreshing();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Loads currentUrl rather than reloading, because after an error the WebView shows
            // about:blank and reload would only reload the blank page.
            case R.id.refresh:
                if (webView != null) {
                    if (currentUrl != null)
                        webView.loadUrl(currentUrl);
                    else
                        webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView through reflection, ignoring any failure; cookie syncing stops until
        // onResume restarts it.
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
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConstants.AdPlacement.CONTENT);
    }

    /**
     * lastUrl holds the most recent URL this client loaded or dispatched; handleUrl replays it
     * when the WebView is sent to about:blank.
     */
    final class PageWebClient extends WebViewClient {
        String lastUrl = "";

        /**
         * Returning true keeps the app running after the renderer dies; the WebView is destroyed
         * and nulled, and later calls guarded by null checks become no-ops.
         */
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            // A fresh screen replaces the dead view, so the page can be used again.
            startActivity(new Intent(Website720101.this, Website720101.class).putExtras(getIntent()));
            finish();
            return true;
        }

        /**
         * Replaces the error page with about:blank, then offers Retry only while the activity is
         * resumed and not finishing. Failures of other URLs, such as sub-resources, are ignored.
         */
        private void showConnectionError(WebView view, String url) {
            // ignore errors for background requests
            if (currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");

                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website720101.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (currentUrl != null)
                                view.loadUrl(currentUrl);
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

                    android.support.v7.app.AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so currentUrl keeps the real URL that failed, which Retry and
            // refresh need.
            if (!url.equals("about:blank"))
                currentUrl = url;

            loading = true;
            startRefreshing();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null)
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

            // Cookies are flushed after every finished page.
            CookieSyncManager.getInstance().sync();

            // Dropping history once the blank placeholder has loaded keeps the Back key from
            // returning to it.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @TargetApi(android.os.Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
            rerr.getErrorCode();
            String url = req.getUrl().toString();

            showConnectionError(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showConnectionError(view, failingUrl);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded and swallowed by returning true, so the WebView
            // loads nothing.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }

        @TargetApi(android.os.Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
            Uri uri = req.getUrl();
            return handleUrl(view, uri);
        }

        /**
         * Returns whether an activity was started; any exception shows the given message as a
         * toast unless the id is 0. Callers ignore the result and report the link as handled
         * either way.
         */
        private boolean launchIntent(String action, Uri uri, int anyFailMsgId) {
            lastUrl = uri.toString();
            boolean success = false;

            try {
                Intent i = new Intent(action, uri);
                startActivity(i);

                success = true;
            } catch (Exception e) {
                if (anyFailMsgId != 0)
                    Toast.makeText(getApplicationContext(), anyFailMsgId, Toast.LENGTH_SHORT).show();
            }

            return success;
        }

        /**
         * Like launchIntent, but the intent is built by IntentHelper from the URI and its scheme,
         * and failure always shows the no-app message.
         */
        private boolean launchIntentFor(Uri uri, String scheme) {
            lastUrl = uri.toString();
            boolean success = false;

            try {
                Intent i = IntentHelper.createIntent(uri, scheme);
                startActivity(i);

                success = true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return success;
        }

        /**
         * Returns true when the link has been dealt with here and the WebView must not load it,
         * false to let the WebView load it. Branch order matters: internal links, then tel,
         * sms/smsto (only without the external handler), mailto, geo, market, vnd.youtube, then
         * the external handler, then the about:blank recovery.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String uriString = uri.toString();

            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openUri(Website720101.this, uri))
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();

                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The phone number is pulled out of the tel URI and rebuilt; ACTION_DIAL opens the
                // dialer with it without placing a call.
                String phone = UriUtils.getPhoneNumber(uri);
                launchIntent(Intent.ACTION_DIAL, IntentBuilder.buildUri(phone, 5432), R.string.dialer_not_available);
                return true;
            } else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntentFor(IntentBuilder.buildUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (useExternalHandler) {
                boolean success = false;
                Uri executedUri = null;
                String executed = null;
                try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = uriString;
                        return false;
                    }

                    executedUri = IntentBuilder.toExternalUri(uri);
                    executed = executedUri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), executed);
                    } catch (android.content.ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = executed;
                    success = true;
                } catch (Exception e) {
                }

                if (!success) {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.sanitize(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = uriString;
                    } else if (executedUri != null) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(executedUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = executed;
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = uriString;
                    }
                }

                return true;
            }

            // The bundled webkit asset page always loads in the WebView.
            if ("file:///android_asset/webkit/".equals(uriString)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(uriString)) {
                Uri last = Uri.parse(lastUrl);
                if (last != null) {
                    String lastScheme = last.getScheme();
                    boolean bypassWebview = "mivorio".equals(lastScheme) ||
                            "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) ||
                            "smsto".equals(lastScheme);

                    if (bypassWebview)
                        handleUrl(view, last);
                    else
                        view.loadUrl(lastUrl);
                } else {
                    view.loadUrl(lastUrl);
                }

                return true;
            }

            // Ordinary links are recorded and left to the WebView by returning false.
            lastUrl = uriString;

            return false;
        }
    }

    final class PermissionChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String origin, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so a 5 MB estimate gets a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                boolean granted = ActivityCompat.checkSelfPermission(Website720101.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(Website720101.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                if (granted) {
                    callback.invoke(origin, true, false);
                } else {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Website720101.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Website720101.this,
                                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Website720101.this, locationPermissions, 1);
                        return;
                    }

                    String message = getString(R.string.location_permission_request);
                    final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Website720101.this, locationPermissions, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                            }
                        }
                    };
                    final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };

                    new android.support.v7.app.AlertDialog.Builder(Website720101.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(cancelListener)
                            .create().show();
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Calls a public no-argument WebView method by name through reflection; a missing method or a
     * failed call is silently ignored, and a null WebView is skipped.
     */
    private void invokeWebViewMethod(String method) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(method);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Type label reported to analytics for this screen.
        return "Website";
    }
}
