/*
 * Shows one web page inside a WebView and sends links with non-web schemes to other apps. onCreate
 * loads one of three things: a bundled asset page named by an intent extra, a saved back/forward
 * history, or the configured start URL. The inner ChromeClient answers storage-quota and
 * geolocation prompts, and keeps a geolocation callback in activity fields until
 * onRequestPermissionsResult gives the answer. The inner WebClient tracks currentUrl and
 * lastUrl as pages start and links are intercepted, and replaces a failed main page with
 * about:blank and a retry dialog. Lifecycle callbacks pass pause and resume to the WebView by
 * reflection and start or stop cookie syncing.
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
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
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

public class Website720104 extends MivorioActivity {

    /**
     * Both location permissions are requested together under request code 1, the code
     * onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Static, so every instance of this activity shares it; isParentReachable is its only user
     * here.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();

    WebView webView;
    /**
     * Last non-blank URL that onPageStarted reported. The refresh item and the error dialog's
     * Retry reload it, and showErrorDialog compares failing URLs against it so only failures of
     * the main page raise a dialog.
     */
    private String currentUrl;
    /**
     * When true, ordinary web links are opened outside the app through IntentHelper.openUrl
     * instead of in the WebView. sms and smsto links then skip launchIntentForScheme and reach
     * that external branch.
     */
    private boolean externalHandling = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished. onCreateOptionsMenu reads it because the
     * menu can be built after a load has already begun.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the answer given to page prompts.
     * While it is false, every prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for five zoom and viewport settings in onCreate; the on-screen zoom buttons stay
     * hidden either way.
     */
    private boolean zoomEnabled = true;
    MenuItem refreshItem;
    /**
     * True only between onResume and onPause. showErrorDialog skips the dialog while it is false,
     * because the activity is not in the foreground.
     */
    private boolean resumed = false;
    /**
     * Geolocation prompt waiting on a rationale dialog or a permission request, with geoOrigin.
     * onRequestPermissionsResult clears both after it answers. A second prompt that arrives before
     * the answer replaces the first one.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * -1 means no parent index yet; onCreate assigns it only when it still holds -1.
     */
    int parentIndex = -1;
    private int savedIndex = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website720104_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(parentIndex == -1) {
            parentIndex = ResourceNames.getParentIndex(this);
        }
        setToolbarTitle(R.string.Website720104_activity_title);
        // Created before the CookieSyncManager.getInstance() calls in onPageFinished, onPause and
        // onResume, which need an existing instance.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());

        if(geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new WebClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go under this app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookie acceptance exist only from API 21, so older
        // devices skip both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads never happen inside the WebView. The URL and MIME type go to a VIEW intent,
        // and if no activity matches, IntentHelper.openUrl gets the bare URL.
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

        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("net.mivorio.dev459376.app948098.NAVIGATION_PAGE");
        }

        if (navigationPage != null && !navigationPage.equals("")) {
            String pageUrl = "file:///android_asset/Website720104" + navigationPage;
            webView.loadUrl(pageUrl);
        } else {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Website720104_webview_content));
            }
        }

        // Same banner load as onDelayedAdLoad, into the same container.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConstants.AdPlacement.BANNER);
    }

    final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimate whatever the current quota, so an estimate of 5 MB
            // yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            if(geolocationEnabled) {
                if(    ContextCompat.checkSelfPermission(Website720104.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(Website720104.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                }
                else {
                    // Stored because the answer comes later, from the dialog listeners or
                    // onRequestPermissionsResult, after this method has returned.
                    geoCallback = callback;
                    geoOrigin = origin;

                    if(ActivityCompat.shouldShowRequestPermissionRationale(Website720104.this, Manifest.permission.ACCESS_FINE_LOCATION)
                       || ActivityCompat.shouldShowRequestPermissionRationale(Website720104.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both buttons share this listener, and which tells them apart:
                                // positive goes on to the permission request, negative denies the
                                // waiting prompt.
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website720104.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        // Closing the dialog without pressing a button also denies the prompt, so
                        // the page is never left without an answer.
                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website720104.this);
                        builder.setMessage(message)
                                .setPositiveButton(android.R.string.ok, onClickListener)
                                .setNegativeButton(android.R.string.cancel, onClickListener)
                                .setOnCancelListener(onCancelListener);
                        builder.create().show();
                    }
                    else {
                        ActivityCompat.requestPermissions(Website720104.this, locationPermissions, 1);
                    }
                }
            }
            else {
                // With geolocation off, the page is denied at once and nothing is stored.
                callback.invoke(origin, false, false);
            }
        }

    }

    final class WebClient extends WebViewClient {

        /**
         * Last URL the dispatcher saw or handed off. A later about:blank navigation uses it to
         * reload or re-dispatch what was interrupted.
         */
        String lastUrl = "";

        @Override
        public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail) {
            if(webView != null) {
                webView.destroy();
                webView = null;
            }
            // A fresh screen replaces the dead view, so the page can be used again.
            startActivity(new Intent(Website720104.this, Website720104.class).putExtras(getIntent()));
            finish();
            return true;
        }

        private void showErrorDialog(final WebView view, String url) {
            // Only a failure of the page recorded as currentUrl blanks the view and raises the
            // dialog. A failing image URL, for instance, differs from currentUrl and is ignored.
            if(currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");
                // The blank page is loaded first, so it replaces the failed page even when the
                // dialog is skipped because the activity is paused or finishing.
                if(resumed == false || Website720104.this.isFinishing()) {
                    return;
                }
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website720104.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again."
                );
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // currentUrl still holds the failed page at click time, because
                        // onPageStarted ignores the about:blank load.
                        if (currentUrl != null) {
                            view.loadUrl(currentUrl);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The older string-based error callback and the request-based one below both end in
            // showErrorDialog.
            showErrorDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            showErrorDialog(view, request.getUrl().toString());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is left out so the error page's blank load does not overwrite the URL
            // that Retry and refresh need.
            if(!url.equals("about:blank")
                    ) {
                currentUrl = url;
            }

            loading = true;
            updateRefreshItem();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if(refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Cookies are flushed to storage after every finished page.
            CookieSyncManager.getInstance().sync();

            // Clearing history once the blank page finishes makes canGoBack false, so the next
            // back press reaches the activity instead of stepping back into the failed history.
            if(url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both shouldOverrideUrlLoading overloads go through handleUrlLoading; returning true
            // stops the WebView from loading the URL itself.
            Uri uri = request.getUrl();
            return handleUrlLoading(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed: true is returned so nothing loads, and lastUrl
            // takes the value unchanged.
            if(url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrlLoading(view, uri);
        }

        /**
         * Puts uri in lastUrl before trying, then starts an intent with the given action. Any
         * exception, not only a missing app, shows the missingAppErrorId toast, and 0 turns the
         * toast off. Callers ignore the result and mark the link handled either way.
         */
        private boolean launchIntentAction(String action, Uri uri, int missingAppErrorId) {
            boolean handled = false;
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                handled = true;
            }
            catch(Exception ex) {
                if(missingAppErrorId != 0) {
                    Toast.makeText(getApplicationContext(), missingAppErrorId, Toast.LENGTH_SHORT).show();
                }
            }

            return handled;
        }

        /**
         * Same pattern as launchIntentAction, but the intent comes from
         * IntentHelper.createIntent and a failure always shows the generic no-app toast.
         */
        private boolean launchIntentForScheme(Uri uri, String scheme) {
            boolean handled = false;
            lastUrl = uri.toString();

            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                handled = true;
            }
            catch(Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return handled;
        }

        /**
         * Returns true when the WebView must not load uri itself. Checks run in a fixed order:
         * custom schemes, tel, sms/smsto (only when externalHandling is off), mailto, geo, market,
         * vnd.youtube, then the external or the in-app branch. Every non-web scheme branch returns
         * true even when its launch fails, so those links never load in the page.
         */
        private boolean handleUrlLoading(WebView view, Uri uri) {
            boolean handled = false;
            String scheme = uri.getScheme();
            String uriString = uri.toString();

            // Special handling of custom scheme URLs.
            if (UriUtils.isAppLink(uri)) {
                // handle this scheme with intent matching
                if(!IntentHelper.openUri(Website720104.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                handled = true;
            }
            else if("tel".equals(scheme)) {
                // ACTION_DIAL only opens the dialer with the rebuilt number; the user must still
                // place the call.
                Uri compatibleUri = IntentBuilder.buildUri(UriUtils.getPhoneNumber(uri), 5432);
                launchIntentAction(Intent.ACTION_DIAL, compatibleUri, R.string.dialer_not_available);
                handled = true;
            }
            else if(!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri compatibleUri = IntentBuilder.buildUri(uri, 5432);
                launchIntentForScheme(compatibleUri, scheme);
                handled = true;
            }
            else if("mailto".equals(scheme)) {
                Uri compatibleUri = IntentBuilder.buildUri(uri, 5418);
                launchIntentAction(Intent.ACTION_VIEW, compatibleUri, R.string.no_email_clients_configured);
                handled = true;
            }
            else if("geo".equals(scheme)) {
                Uri compatibleUri = IntentBuilder.buildUri(uri, 5418);
                launchIntentAction(Intent.ACTION_VIEW, compatibleUri, R.string.no_app_found_to_open_map_location);
                handled = true;
            }
            else if("market".equals(scheme)) {
                Uri compatibleUri = IntentBuilder.buildUri(uri, 5432);
                launchIntentAction(Intent.ACTION_VIEW, compatibleUri, R.string.no_app_found_to_open_market_link);
                handled = true;
            }
            else if("vnd.youtube".equals(scheme)) {
                Uri compatibleUri = IntentBuilder.buildUri(uri, 5383);
                launchIntentAction(Intent.ACTION_VIEW, compatibleUri, R.string.no_app_found_to_open_url);
                handled = true;
            }
            else if(externalHandling) {
                // Unsupported URIs set parse false and leave handled false, so the WebView loads
                // them. Convertible URIs are opened externally and handled. If conversion throws,
                // external stays false and the parse block reports the failure.
                Uri parsedUri = null;
                String parsedUriString = null;
                boolean external = false;
                boolean parse = true;

                try {
                    if(UriUtils.shouldLoadInWebView(uri)) {
                        handled = false;
                        parse = false;
                        lastUrl = uriString;
                    }
                    else {
                        parsedUri = IntentBuilder.toExternalUri(uri);
                        parsedUriString = parsedUri.toString();
                        external = true;
                    }
                }
                catch(Exception ex) {

                }

                if(external) {
                    try {
                        // A missing browser only shows a toast; lastUrl and handled are still
                        // set as though the link was opened.
                        try {
                            IntentHelper.openUrl(view.getContext(), parsedUriString);
                        }
                        catch (ActivityNotFoundException e) {
                            // no app installed to open our url
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        lastUrl = parsedUriString;
                        handled = true;
                        parse = false;
                    }
                    catch (Exception ex) {
                    }
                }

                // Reached only when the link was neither left to the WebView nor opened
                // externally. A toast shows the best display string available: sanitized for
                // unsupported URIs, converted when conversion succeeded, raw otherwise.
                if(parse) {
                    if(UriUtils.shouldLoadInWebView(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.sanitize(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = uriString;
                    }
                    else {
                        if(parsedUri != null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(parsedUri)), Toast.LENGTH_SHORT).show();
                            lastUrl = parsedUriString;
                        }
                        else {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                            lastUrl = uriString;
                        }
                    }

                    handled = true;
                }
            }
            else {
                // The asset webkit base URL passes straight to the WebView and, unlike other web
                // URLs, does not change lastUrl.
                if("file:///android_asset/webkit/".equals(uriString)) {
                    // ignore
                    handled = false;
                }
                else if("about:blank".equalsIgnoreCase(uriString)) {
                    // An about:blank navigation replays lastUrl. A lastUrl with a dispatched
                    // non-web scheme, such as "geo:0,0?q=cafe", runs through handleUrlLoading
                    // again; anything else is loaded in the view. The recursion ends because none
                    // of those schemes reach this branch.
                    Uri resolvedUri = Uri.parse(lastUrl);
                    String resolvedScheme;

                    boolean reloadResolved = false;
                    if(resolvedUri != null) {
                        resolvedScheme = resolvedUri.getScheme();
                        if("mivorio".equals(resolvedScheme)
                            || "tel".equals(resolvedScheme)
                            || "mailto".equals(resolvedScheme)
                            || "geo".equals(resolvedScheme)
                            || "market".equals(resolvedScheme)
                            || "vnd.youtube".equals(resolvedScheme)
                            || "sms".equals(resolvedScheme)
                            || "smsto".equals(resolvedScheme)) {
                            reloadResolved = true;
                        }
                    }

                    if(reloadResolved) {
                        handleUrlLoading(view, resolvedUri);
                    }
                    else {
                        view.loadUrl(lastUrl);
                    }

                    handled = true;
                }
                else {
                    // Any other web URL loads in the view and becomes lastUrl, for a later
                    // about:blank replay.
                    lastUrl = uriString;
                    handled = false;
                }
            }

            return handled;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only code 1 with a waiting prompt is handled here; other results go to the superclass.
        // An empty result array, as from an interrupted request, counts as denial, and one denied
        // entry denies the whole request.
        if(requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean granted = true;
            if(grantResults.length > 0) {
                for(int result : grantResults) {
                    if(result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
            else {
                granted = false;
            }

            geoCallback.invoke(geoOrigin, granted, false);

            // Cleared so a later code-1 result cannot answer a prompt that was already answered.
            geoCallback = null;
            geoOrigin = null;
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history; the activity handles it only when there is nothing
        // to go back to, or when the view has been destroyed.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // The saved back/forward list is what onCreate's restoreState reads when no navigation
            // page is given.
            webView.saveState(outState);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // Kept for updateRefreshItem and onPageFinished. If a load began before the menu existed,
        // loading is already true and the item is updated now.
        refreshItem = menu.findItem(R.id.refresh);
        if(loading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    protected final void updateRefreshItem() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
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
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh: {
                if (webView != null) {
                    // Reloading currentUrl instead of calling reload() means refresh after an
                    // error retries the failed page, not the blank one. reload() is used only
                    // before any page has started.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // WebView.onPause is looked up by name through invokeWebViewMethod; resumed drops to
        // false, which stops error dialogs.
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
        // Mirrors onPause: the WebView resumes, cookie syncing restarts, and error dialogs may
        // show again.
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
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConstants.AdPlacement.BANNER);
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it on the current view. It
     * does nothing when webView is null, and the three reflection failures are swallowed so the
     * lifecycle carries on.
     */
    private void invokeWebViewMethod(String methodName) {
        if(webView != null) {
            try {
                final Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            }
            catch (NoSuchMethodException e) { }
            catch (InvocationTargetException e) { }
            catch (IllegalAccessException e) { }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }
}
