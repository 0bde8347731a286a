/*
 * Hosts one web page screen in a WebView. onCreate configures JavaScript, DOM and database
 * storage, zoom and downloads, then loads one of three things: saved state, the configured start
 * URL, or an asset path taken from the launching intent. WebViewClientImpl tracks currentUrl and
 * lastUrl, drives the refresh menu item, shows a retry dialog when the current page fails, and
 * routes special URI schemes to other apps. WebChromeClientImpl answers storage quota and
 * geolocation prompts. A prompt that needs runtime permission is parked in fields until
 * onRequestPermissionsResult or a dialog listener answers it.
 */
package net.mivorio.dev459376.app948098;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website720105 extends MivorioActivity
{
    /**
     * Null before onCreate and after onRenderProcessGone destroys it, which is why lifecycle, save
     * and refresh code check it first.
     */
    WebView webView;
    /**
     * Last non-blank URL a page started loading. Refresh uses it, and handleLoadError uses it to
     * tell a failure of the main page from a failure of any other URL.
     */
    private String currentUrl;
    /**
     * Both location permissions are requested together with request code 1, the code that
     * onRequestPermissionsResult checks for.
     */
    private static String[] permissions = new String[] { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * -1 means not yet resolved, and onCreate looks the index up only in that case.
     */
    int parentIndex = -1;
    private int savedIndex = -1;
    /**
     * Never set to true in this class. When true, handleUrlScheme would open ordinary non-local
     * links in another app, and sms links would take that path too.
     */
    private boolean openExternally = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu built mid-load can still start
     * the refresh indicator.
     */
    private boolean pageLoading = false;
    /**
     * Only ever false here, so geolocation stays off in the settings and every prompt is denied at
     * once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Read once in onCreate, where it drives all the zoom and wide-viewport settings together.
     */
    private boolean zoomEnabled = true;
    /**
     * geolocationCallback and geolocationOrigin hold a pending prompt while a permission request
     * or rationale dialog is open. Both must be non-null for onRequestPermissionsResult to answer
     * it.
     */
    private GeolocationPermissions.Callback geolocationCallback = null;
    private String geolocationOrigin = null;
    /**
     * True between onResume and onPause. handleLoadError shows its dialog only while this is true.
     */
    private boolean resumed;

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Website720105_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.webview_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A new instance always starts at -1, so this lookup runs on every creation, including
        // recreation after rotation.
        if (parentIndex == -1)
        {
            parentIndex = ResourceNames.getParentIndex(this);
        }

        setToolbarTitle(R.string.Website720105_activity_title);

        // The CookieSyncManager instance must exist before onPause, onResume and onPageFinished
        // call getInstance on it.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new WebChromeClientImpl());

        // With the flag false the setting keeps its default, and WebChromeClientImpl denies
        // prompts anyway.
        if (geolocationEnabled)
        {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new WebViewClientImpl());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        // Enable database storage in the app's databases directory
        webView.getSettings().setDatabaseEnabled(true);

        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // setMixedContentMode and setAcceptThirdPartyCookies exist only from API 21, hence the
        // version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            webView.getSettings().setMixedContentMode(2);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
        {
            webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
        }
        // With zoomEnabled true, pinch zoom works, the on-screen zoom buttons stay hidden, and
        // pages open zoomed out to fit a wide viewport.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // The WebView does not save downloads itself. The URL goes to an app registered for its
        // MIME type through ACTION_VIEW, and falls back to IntentHelper.openUrl when no such app
        // exists.
        webView.setDownloadListener(new DownloadListener()
        {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    startActivity(intent);
                    return;
                }
                catch (android.content.ActivityNotFoundException anfe)
                {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String target = "";
        Intent startingIntent = getIntent();
        if (startingIntent != null)
        {
            target = startingIntent.getStringExtra("net.mivorio.dev459376.app948098.NAVIGATION_PAGE");
        }
        if ((target == null) || (target.equals("")))
        {
            if (savedInstanceState != null)
            {
                webView.restoreState(savedInstanceState);
            }
            else
            {
                webView.loadUrl(getString(R.string.Website720105_webview_content));
            }
        }
        else
        {
            // A target with a ".." segment could point outside the Website720105 asset folder, so
            // the start URL is loaded instead.
            if (hasParentSegment(target))
            {
                webView.loadUrl(getString(R.string.Website720105_webview_content));
            }
            else
            {
                String result = "file:///android_asset/Website720105" + target;
                webView.loadUrl(result);
            }
        }
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this same call into the same layout.
        AdLoader.loadAd(this, adLayout, AdConstants.AdPlacement.CONTENT);
    }

    /**
     * Percent escapes are decoded before splitting on both / and \, so "a/%2e%2e/b" becomes
     * "a/../b" and the method returns true. "a..b/c" returns false, because ".." must be a whole
     * segment.
     */
    private static boolean hasParentSegment(String path)
    {
        for (String segment : Uri.decode(path).split("[/\\\\]"))
        {
            if (segment.equals(".."))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the WebView back and forward state in the bundle that onCreate later passes to
     * restoreState when no navigation target is given.
     */
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (webView != null)
        {
            webView.saveState(outState);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        boolean granted = false;
        // Any other request code, or a result that arrives with no parked prompt, goes to the
        // superclass.
        if ((requestCode != 1) || (this.geolocationCallback == null) || (this.geolocationOrigin == null))
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        else
        {
            // Granted only if every requested permission was granted
            if (grantResults.length > 0)
            {
                // An empty grantResults array leaves granted false.
                granted = true;
                int[] results = grantResults;
                int count = results.length;
                for (int j = 0; j < count; j++)
                {
                    Object object = Integer.valueOf(results[j]);
                    // 0 is PackageManager.PERMISSION_GRANTED, and any other value denies the whole
                    // request.
                    if (((Integer) object).intValue() != 0) {
                        granted = false;
                        break;
                    }
                }
            }
            // Passing false as the third argument stops the WebView from remembering the decision.
            // Clearing both fields makes later results for code 1 go to super.
            this.geolocationCallback.invoke(this.geolocationOrigin, granted, false);
            this.geolocationCallback = null;
            this.geolocationOrigin = null;
        }
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored refreshItem, which is why that method
     * starts the indicator again itself.
     */
    protected final void startRefreshAnimation()
    {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key (4 is KeyEvent.KEYCODE_BACK) steps back through WebView history first. The
        // activity handles it only when there is no history left.
        if ((keyCode == 4) && (webView != null) && (webView.canGoBack()))
        {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onStart()
    {
        super.onStart();
    }

    public void onStop()
    {
        super.onStop();
    }

    MenuItem refreshItem;

    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        // onPageStarted may run before the menu exists, so a load already under way starts the
        // indicator here.
        if (this.pageLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.refresh:
                if (webView != null) {
                    // Reloads currentUrl rather than the WebView's own URL. After an error has
                    // replaced the page with about:blank, refresh therefore retries the page that
                    // failed. reload is used only before any page has started.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    }
                    else {
                        webView.reload();
                    }
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public void onPause()
    {
        super.onPause();
        // WebView.onPause is called by name, so a missing or failing method leaves this step a
        // no-op. onResume mirrors this.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        // Cleared so that load errors arriving while paused do not open a dialog.
        resumed = false;
    }

    public void onDestroy()
    {
        super.onDestroy();
        if (webView != null)
            webView.destroy();
    }

    public void onResume()
    {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    public void onBackPressed()
    {
        super.onBackPressed();
    }

    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConstants.AdPlacement.CONTENT);
    }

    // Invokes a no-argument WebView method by name, ignoring any failure
    private void callWebViewMethod(String name)
    {
        if (webView != null)
        {
            try
            {
                WebView.class.getMethod(name, new Class[0]).invoke(webView, new Object[0]);
            }
            catch (NoSuchMethodException e) {}catch (IllegalAccessException e) {}catch (InvocationTargetException e) {}
        }
    }

    /**
     * Only the database quota and geolocation callbacks differ from the WebChromeClient defaults.
     */
    final class WebChromeClientImpl
            extends WebChromeClient
    {
        private WebChromeClientImpl() {
        }

        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Every overflow grants twice the page's estimate, whatever the old quota was. An
            // estimate of 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2L);
        }

        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            // There are three outcomes. If geolocation is off, the prompt is denied. If both
            // permissions are already granted (0), it is allowed. Otherwise the callback is parked
            // and either the system request or a rationale dialog follows.
            if (geolocationEnabled)
            {
                if ((android.support.v4.content.ContextCompat.checkSelfPermission(Website720105.this, "android.permission.ACCESS_FINE_LOCATION") == 0) &&
                        (android.support.v4.content.ContextCompat.checkSelfPermission(Website720105.this, "android.permission.ACCESS_COARSE_LOCATION") == 0))
                {
                    callback.invoke(origin, true, false);
                }
                else
                {
                    geolocationCallback = callback;
                    geolocationOrigin = origin;
                    // The system request is shown straight away unless the platform reports that a
                    // rationale is due for either permission.
                    if ((!ActivityCompat.shouldShowRequestPermissionRationale(Website720105.this, "android.permission.ACCESS_FINE_LOCATION")) &&
                            (!ActivityCompat.shouldShowRequestPermissionRationale(Website720105.this, "android.permission.ACCESS_COARSE_LOCATION")))
                    {
                        ActivityCompat.requestPermissions(Website720105.this, Website720105.permissions, 1);
                    }
                    else
                    {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // -1 (DialogInterface.BUTTON_POSITIVE) starts the system request,
                                // which is answered later in onRequestPermissionsResult. -2
                                // (BUTTON_NEGATIVE) denies the parked prompt at once.
                                switch (which)
                                {
                                    case -1:
                                        ActivityCompat.requestPermissions(Website720105.this, Website720105.permissions, 1);
                                        break;
                                    case -2:
                                        geolocationCallback.invoke(geolocationOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                        {
                            // Cancelling the dialog without pressing a button also denies the
                            // prompt.
                            public void onCancel(DialogInterface dialog)
                            {
                                geolocationCallback.invoke(geolocationOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Website720105.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
                    }
                }
            }
            else {
                callback.invoke(origin, false, false);
            }
        }
    }

    final class WebViewClientImpl
            extends WebViewClient
    {
        /**
         * Most recent URL that was routed or allowed. handleUrlScheme replays it when the page is
         * pointed at about:blank.
         */
        String lastUrl = "";

        private WebViewClientImpl() {
        }

        /**
         * Returning true keeps the app process alive after the renderer is gone. The WebView is
         * destroyed and the field nulled, so the null checks elsewhere skip the dead view.
         */
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
        {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            // A fresh screen replaces the dead view, so the page can be used again.
            startActivity(new Intent(Website720105.this, Website720105.class).putExtras(getIntent()));
            finish();
            return true;
        }

        private void handleLoadError(final WebView view, String failingUrl)
        {
            // Only a failure of currentUrl itself counts, and failed subresources on other URLs
            // are ignored. The page is swapped for about:blank, whose finish then clears history.
            if ((currentUrl != null) && (currentUrl.equals(failingUrl))) {
                view.loadUrl("about:blank");
                // A dialog needs a running activity window, so it is skipped while paused or
                // finishing.
                if ((resumed) && (!isFinishing()))
                {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website720105.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Reads currentUrl when the button is clicked. about:blank never
                            // overwrites it, so Retry reloads the URL that failed.
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    };
                    builder.setPositiveButton("Retry", listener);
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        public final void onLoadResource(WebView webview, String url) {}

        public final void onPageFinished(WebView view, String url)
        {
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Flushes cookies after every finished page, so a session survives the process being
            // killed.
            CookieSyncManager.getInstance().sync();
            // Clearing history here stops the back key from returning to the blank error page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // about:blank is left out so that the failed URL stays in currentUrl for refresh and
            // Retry.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            startRefreshAnimation();
        }

        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            handleLoadError(view, failingUrl);
        }

        /**
         * On API 24 and above, errors arrive through this overload and take the failing URL from
         * the request. Both overloads share handleLoadError.
         */
        @TargetApi(24)
        public final void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr)
        {
            rerr.getErrorCode();
            handleLoadError(view, req.getUrl().toString());
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        public final boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Returning true keeps the WebView from loading the URL itself, and false lets it
            // load. An empty or null URL returns true, so nothing loads.
            if ((url != null) && (!url.equals(""))) {
                return handleUrlScheme(view, Uri.parse(url));
            }
            lastUrl = url;
            return true;
        }

        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req)
        {
            return handleUrlScheme(view, req.getUrl());
        }

        /**
         * Returns whether an activity started. lastUrl is set first in both cases, and on failure
         * a toast is shown unless errorMessageId is 0.
         */
        private boolean startActivityForAction(String action, Uri uri, int errorMessageId)
        {
            lastUrl = uri.toString();
            try
            {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Like startActivityForAction, but IntentHelper.createIntent builds the intent from the
         * scheme, and failure always shows the generic no-app toast.
         */
        private boolean startActivityForUrl(Uri uri, String scheme)
        {
            lastUrl = uri.toString();
            try
            {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch (Exception ex)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Checks run in order. App URIs come first, then tel, sms/smsto, mailto, geo, market and
         * vnd.youtube, each consumed even when no app opens it. The openExternally branch follows,
         * then the about:blank replay, and finally everything else loads in place. A mailto link
         * starts ACTION_VIEW and returns true, so the WebView stays where it is.
         */
        private boolean handleUrlScheme(WebView view, Uri uri)
        {
            String scheme = uri.getScheme();
            String uriString = uri.toString();
            if (UriUtils.isAppLink(uri))
            {
                if (!IntentHelper.openUri(Website720105.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[] { UriUtils.getDisplayUrl(uri) }), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme))
            {
                // tel links open the dialer with the number filled in through ACTION_DIAL instead
                // of placing the call.
                startActivityForAction("android.intent.action.DIAL", IntentBuilder.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            // sms links reach this branch only while openExternally is false. Otherwise they fall
            // to the external branch below.
            if ((!openExternally) && (("sms".equals(scheme)) || ("smsto".equals(scheme))))
            {
                startActivityForUrl(IntentBuilder.buildUri(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme))
            {
                startActivityForAction("android.intent.action.VIEW", IntentBuilder.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme))
            {
                startActivityForAction("android.intent.action.VIEW", IntentBuilder.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme))
            {
                startActivityForAction("android.intent.action.VIEW", IntentBuilder.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme))
            {
                startActivityForAction("android.intent.action.VIEW", IntentBuilder.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            if (openExternally)
            {
                String url = null;
                Uri externalUri = null;
                try
                {
                    // Local URIs stay in the WebView even in external mode. Other URIs are
                    // converted by toExternalUri and opened outside.
                    if (UriUtils.shouldLoadInWebView(uri))
                    {
                        lastUrl = uriString;
                        return false;
                    }
                    externalUri = IntentBuilder.toExternalUri(uri);
                    url = externalUri.toString();
                    try
                    {
                        IntentHelper.openUrl(view.getContext(), url);
                    }
                    catch (android.content.ActivityNotFoundException x)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                }
                catch (Exception e)
                {
                    // The toast names the local path, the converted URL, or the original URI,
                    // depending on how far processing got before the exception.
                    if (UriUtils.shouldLoadInWebView(uri))
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[] { UriUtils.sanitize(UriUtils.getDisplayUrl(uri)) }), Toast.LENGTH_SHORT).show();
                        lastUrl = uriString;
                    }
                    else if (externalUri != null)
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[] { UriUtils.getDisplayUrl(externalUri) }), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[] { UriUtils.getDisplayUrl(uri) }), Toast.LENGTH_SHORT).show();
                        lastUrl = uriString;
                    }
                }
                return true;
            }
            // This exact asset URL is left for the WebView to load itself.
            if ("file:///android_asset/webkit/".equals(uriString)) {
                return false;
            }
            // A jump to about:blank is replaced by the last routed URL. Schemes in the list go
            // through handleUrlScheme again, and anything else is reloaded in the WebView. If
            // lastUrl was a tel: link, the dialer opens again.
            if ("about:blank".equalsIgnoreCase(uriString))
            {
                Uri lastUri = Uri.parse(lastUrl);
                boolean handledInApp = false;
                if (lastUri != null)
                {
                    String lastScheme = lastUri.getScheme();
                    handledInApp = ("mivorio".equals(lastScheme)) || ("tel".equals(lastScheme)) || ("mailto".equals(lastScheme)) || ("geo".equals(lastScheme)) || ("market".equals(lastScheme)) || ("vnd.youtube".equals(lastScheme)) || ("sms".equals(lastScheme)) || ("smsto".equals(lastScheme));
                }
                if (handledInApp) {
                    handleUrlScheme(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }
            // Ordinary URLs are recorded in lastUrl and loaded in the WebView.
            lastUrl = uriString;
            return false;
        }
    }
}
