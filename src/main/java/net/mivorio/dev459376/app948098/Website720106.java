/*
 * Shows one web page in a WebView inside a toolbar activity. The first URL comes from an intent
 * extra naming a bundled asset page, then from saved state, and otherwise from a string resource.
 * WebClient tracks the current and last URLs and sends non-web schemes such as tel, mailto, geo
 * and sms to other apps. It also swaps a failed main-page load for a blank page and a retry
 * dialog. ChromeClient answers geolocation prompts by asking for location permissions, holding the
 * page's callback in two fields until onRequestPermissionsResult answers it. Lifecycle callbacks
 * pause and resume the WebView and cookie syncing.
 */
package net.mivorio.dev459376.app948098;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Website720106 extends MivorioActivity
{
    /**
     * Both permissions are requested together under request code 1 whenever a page asks for
     * location and either one is missing.
     */
    private static String[] locationPermissions = new String[] {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Static, so every instance of this activity shares one helper.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    private int pendingIndex = -1;

    /**
     * Holds the last URL that started loading, other than about:blank. Refresh and Retry reload
     * it, and showOfflineDialog reacts only to errors whose failing URL equals it, so failed
     * subresources don't raise the dialog.
     */
    private String currentUrl;

    WebView webView;
    /**
     * While false, sms and smsto links go through a chooser and ordinary links load in place.
     * While true, the sms branch is skipped and every URL not matched earlier goes through the
     * external-handler branch of handleSpecialScheme.
     */
    private boolean useExternalHandler = false;

    /**
     * Set in onResume and cleared in onPause; showOfflineDialog builds its dialog only while this
     * is true.
     */
    private boolean resumed;
    MenuItem refreshItem;
    /**
     * True between onPageStarted and onPageFinished. onCreateOptionsMenu reads it because a load
     * can start before the menu exists, when refreshMenuItem still found refreshItem null.
     */
    private boolean pageLoading = false;

    /**
     * While false, geolocation stays off in the settings and every page prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * These two fields hold the WebView's geolocation answer while a rationale dialog or
     * permission request is open. They are set only in onGeolocationPermissionsShowPrompt and
     * cleared after onRequestPermissionsResult answers.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * -1 marks the value as not yet read; onCreate fills it once from ResourceNames.
     */
    int parentIndex = -1;

    protected boolean isParentReachable()
    {
        // Delegates to the shared helper with a fixed string argument.
        return activityHelper.isReachable(this, "material");
    }

    public String[] getParentClassNamesArray()
    {
        // The class names come from a string-array resource rather than being built in code.
        Resources resources = this.getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Website720106_activity_title);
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
    protected void setContentView()
    {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean isToolbarEnabled() {return true;}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (parentIndex == -1)
        {
            parentIndex = ResourceNames.getParentIndex(this);
        }

        setToolbarTitle(R.string.Website720106_activity_title);

        // The sync manager must exist before any page finishes, because onPageFinished, onPause
        // and onResume all call getInstance on it.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());
        // Geolocation is switched on in the WebView only when the flag allows it; otherwise
        // ChromeClient refuses every prompt anyway.
        if (geolocationEnabled)
        {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new WebClient());

        // JavaScript, script-opened windows, the database and DOM storage are enabled so pages
        // that rely on web storage work. The database path is built from the package name.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and the per-WebView third-party cookie switch exist only from
        // Lollipop on, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            //turn on mixed content
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            //and third-party cookies
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
        {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Built-in zoom gestures follow the flag, while the on-screen zoom buttons stay hidden.
        // Wide viewport and overview mode follow the same flag, so pages open zoomed out to fit
        // the screen.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        /*
        A listener for downloadable resources. Here we add the code to call a different
        Activity that will handle the download.
         */
        webView.setDownloadListener(new DownloadListener()
        {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
            {
                // The download is handed to any app that views this URL and MIME type pair. If
                // none exists, the catch opens the plain URL through IntentHelper instead.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try
                {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException ex)
                {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // getStringExtra may turn this into null, so the test below checks for both null and
        // empty.
        String page = "";
        Intent intent = getIntent();
        if (intent != null)
        {
            page = intent.getStringExtra("net.mivorio.dev459376.app948098.NAVIGATION_PAGE");
        }

        if ((page != null) && !page.equals(""))
        {
            String pageUrl = "file:///android_asset/Website720106" + page;
            webView.loadUrl(pageUrl);
        }
        else
        {
            // Saved history is used only when no asset page was requested. An activity started
            // with the extra therefore reloads that page after a restart instead of restoring its
            // history.
            if (savedInstanceState != null)
            {
                webView.restoreState(savedInstanceState);
            }
            else
            {
                webView.loadUrl(this.getString(R.string.Website720106_webview_content));
            }
        }

        // onDelayedAdLoad repeats this same call into the same layout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConstants.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // webView can be null here after the render process has died, so the guard is needed.
        if (webView != null)
        {
            webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Code 1 matches the requestPermissions calls in ChromeClient.
        switch (requestCode)
        {
            case 1:
                // The answer is allowed only if every result is granted. An empty result array, as
                // when the request is interrupted, counts as a denial.
                if (pendingGeoCallback != null && pendingGeoOrigin != null)
                {
                    boolean granted = true;
                    if (grantResults.length > 0)
                    {
                        for (int result : grantResults)
                        {
                            if (result != PackageManager.PERMISSION_GRANTED)
                            {
                                granted = false;
                                break;
                            }
                        }
                    }
                    else
                    {
                        granted = false;
                    }

                    // The third argument false means the WebView does not remember the decision
                    // for this origin. The fields are then cleared so a later result can't answer
                    // an old prompt twice.
                    pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    return;
                }
                break;
        }
        // Other request codes, or a result with no prompt waiting, fall through to the base class.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    final class WebClient extends WebViewClient
    {
        /**
         * Holds the target of the last navigation that was handed off or allowed. When a page
         * later navigates to about:blank, handleSpecialScheme replays this target.
         */
        String lastUrl = "";

        /**
         * The WebView is destroyed and dropped, and returning true tells the system the app has
         * handled the crash so the app process is not killed. Later null checks on webView rely on
         * this.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
        {
            // the render process is gone
            if (webView != null)
            {
                webView.destroy();
                webView = null;
            }
            // A fresh screen replaces the dead view, so the page can be used again.
            startActivity(new Intent(Website720106.this, Website720106.class).putExtras(getIntent()));
            finish();
            return true;
        }

        private void showOfflineDialog(final WebView view, String failingUrl)
        {
            // Acts only when the main page failed. The blank load hides the browser's error page,
            // and since onPageStarted ignores about:blank, currentUrl still holds the failed URL
            // for Retry.
            if ((currentUrl != null) && currentUrl.equals(failingUrl))
            {
                view.loadUrl("about:blank");
                // No dialog is built while the activity is paused or closing; the blank page is
                // still loaded.
                if (resumed && !isFinishing())
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website720106.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // Reloads the URL that failed, because the blank placeholder never
                            // replaced currentUrl.
                            if (currentUrl != null)
                            {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // Skipping about:blank keeps the error placeholder from overwriting the URL that
            // refresh and Retry reload.
            if (!url.equals("about:blank"))
            {
                currentUrl = url;
            }

            // Marks the load as running, and refreshMenuItem updates the refresh item to match.
            pageLoading = true;
            refreshMenuItem();
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            pageLoading = false;
            // refreshItem is null until the options menu has been created.
            if (refreshItem != null)
            {
                MenuItemCompat.collapseActionView(refreshItem);
            }

            // Flushes cookies after each finished page.
            CookieSyncManager.getInstance().sync();

            // When the blank placeholder finishes, all history is cleared, so Back can't step onto
            // it. Earlier pages are lost too, and Back then leaves the activity.
            if (url.equals("about:blank"))
            {
                view.clearHistory();
            }
        }

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl)
        {
            // Both error callbacks end in the same check, which filters out failures that aren't
            // the current page.
            showOfflineDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error)
        {
            int errorCode = error.getErrorCode();
            String failingUrl = request.getUrl().toString();
            showOfflineDialog(view, failingUrl);
        }

        @Override
        public void onLoadResource(WebView view, String url)
        {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url)
        {
            // A null or empty URL is swallowed, since returning true cancels the load, and it is
            // still recorded as lastUrl.
            if ((url == null) || url.equals(""))
            {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleSpecialScheme(view, uri);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
            // This overload skips the empty-URL check and goes straight to scheme handling.
            Uri uri = request.getUrl();
            return handleSpecialScheme(view, uri);
        }

        private boolean launchIntentWithFallback(String intentAction, Uri uri, int failedToOpenMessageId)
        {
            // lastUrl is recorded before the attempt, so a later about:blank replays this target
            // even if the launch fails.
            lastUrl = uri.toString();
            try
            {
                Intent intent = new Intent(intentAction, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception ignored)
            {
            }

            if (failedToOpenMessageId != 0)
            {
                Toast.makeText(getApplicationContext(), failedToOpenMessageId, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        private boolean createChooserIntent(Uri uri, String scheme)
        {
            // Works like launchIntentWithFallback, but IntentHelper builds the intent and the
            // failure toast is fixed.
            lastUrl = uri.toString();
            try
            {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch (Exception ignored)
            {
            }

            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            return false;
        }

        /**
         * Returns true when the URL has been consumed, so the WebView must not load it, and false
         * to let the WebView load it. The checks run in a fixed order: app links, tel, sms (only
         * without the external handler), mailto, geo, market and vnd.youtube. The external-handler
         * branch comes next, then the asset-folder and about:blank cases.
         */
        private boolean handleSpecialScheme(final WebView view, Uri uri)
        {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // App links always return true, even when opening fails, so a failed app link is never
            // loaded in the page either.
            if (UriUtils.isAppLink(uri))
            {
                boolean succeeded = IntentHelper.openUri(Website720106.this, uri);
                if (!succeeded)
                {
                    String message = getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri));
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme))
            {
                // tel links open the dialer with ACTION_DIAL rather than placing a call; the
                // number is taken from the link by getPhoneNumber first.
                launchIntentWithFallback(Intent.ACTION_DIAL, IntentBuilder.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // With the external handler on, sms links skip this branch and fall through to the
            // generic external branch.
            if (!useExternalHandler)
            {
                if ("sms".equals(scheme) || "smsto".equals(scheme))
                {
                    createChooserIntent(IntentBuilder.buildUri(uri, 5432), scheme);
                    return true;
                }
            }

            if ("mailto".equals(scheme))
            {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme))
            {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme))
            {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme))
            {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // Links that shouldLoadInWebView accepts load in place. Everything else is converted
            // and opened outside the app, and the method then always returns true.
            if (useExternalHandler)
            {
                String fallbackUrl = null;
                Uri nextUri = null;
                boolean succeeded = false;

                try
                {
                    if (UriUtils.shouldLoadInWebView(uri))
                    {
                        lastUrl = url;
                        return false;
                    }
                    else
                    {
                        nextUri = IntentBuilder.toExternalUri(uri);
                        fallbackUrl = nextUri.toString();
                        // A missing handler is caught here, so the toast shows but succeeded still
                        // becomes true.
                        try
                        {
                            IntentHelper.openUrl(view.getContext(), fallbackUrl);
                        }
                        catch (ActivityNotFoundException ignored)
                        {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        succeeded = true;
                    }
                }
                catch (Exception ignored)
                {
                }

                // The branches below run only when an exception cut the try short. The toast then
                // names the converted URL if conversion finished, or the original URL otherwise.
                if (succeeded)
                {
                    lastUrl = fallbackUrl;
                }
                else if (UriUtils.shouldLoadInWebView(uri))
                {
                    String message = getString(R.string.failed_to_open_url, UriUtils.sanitize(UriUtils.getDisplayUrl(uri)));
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                }
                else if (nextUri != null)
                {
                    String message = getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(nextUri));
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    lastUrl = fallbackUrl;
                }
                else
                {
                    String message = getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri));
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                }
                return true;
            }

            // The bundled webkit asset folder itself loads in the WebView.
            if ("file:///android_asset/webkit/".equals(url))
            {
                return false;
            }

            // The blank page is never shown as a navigation; the last target is replayed instead.
            // For example, after a link to tel:123, lastUrl is "tel:123", so a later about:blank
            // opens the dialer again. A web URL is simply reloaded.
            if ("about:blank".equalsIgnoreCase(url))
            {
                Uri lastUri = Uri.parse(lastUrl);
                boolean specialHandling = false;
                if (lastUri != null)
                {
                    String lastScheme = lastUri.getScheme();
                    specialHandling = "mivorio".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme);
                }

                if (specialHandling)
                {
                    handleSpecialScheme(view, lastUri);
                }
                else
                {
                    // return to same page
                    view.loadUrl(lastUrl);
                }
                return true;
            }

            // Ordinary URLs are recorded and left to the WebView to load.
            lastUrl = url;
            return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back first steps through the WebView history and leaves the activity only when there
            // is none.
            if (webView != null && webView.canGoBack())
            {
                webView.goBack();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    final class ChromeClient extends WebChromeClient
    {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants double the estimate; for example, an estimate of 5 MB gets a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            if (geolocationEnabled)
            {
                boolean fineLocationGranted = ContextCompat.checkSelfPermission(Website720106.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                boolean coarseLocationGranted = ContextCompat.checkSelfPermission(Website720106.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                // Both permissions must already be held to allow the prompt at once without
                // retaining the choice.
                if (fineLocationGranted && coarseLocationGranted)
                {
                    callback.invoke(origin, true, false);
                }
                else
                {
                    // The callback is held for onRequestPermissionsResult or for the dialog
                    // buttons below.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // A rationale dialog is shown first when the system suggests one for either
                    // permission; otherwise the request goes straight out.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website720106.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Website720106.this, Manifest.permission.ACCESS_COARSE_LOCATION))
                    {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    // OK sends the request under code 1. Cancel, or backing out of
                                    // the dialog, answers the page with a denial at once.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website720106.this, locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        new AlertDialog.Builder(Website720106.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(onCancelListener)
                            .create()
                            .show();
                    }
                    else
                    {
                        ActivityCompat.requestPermissions(Website720106.this, locationPermissions, 1);
                    }
                }
            }
            else
            {
                // With geolocation off, every prompt is refused without asking the user.
                callback.invoke(origin, false, false);
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The item is kept so page-load callbacks can update it later.
        refreshItem = menu.findItem(R.id.refresh);
        // The load may have started before the menu existed, so the loading state is applied now.
        if (pageLoading)
        {
            refreshMenuItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    protected final void refreshMenuItem()
    {
        // Guards against calls that arrive before the menu is created.
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == R.id.refresh)
        {
            if (webView != null)
            {
                // currentUrl is preferred over reload() because, after an error, the view holds
                // about:blank; this brings back the failed page instead.
                if (currentUrl != null)
                {
                    webView.loadUrl(currentUrl);
                }
                else
                {
                    webView.reload();
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Pauses the WebView and stops cookie syncing. Clearing resumed stops error dialogs from
        // appearing while the activity is in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (webView != null)
            webView.destroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reverses onPause in the same order of steps.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onBackPressed()
    {
        //this is same as the standard android behavior
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConstants.AdPlacement.CONTENT);
    }

    private void invokeWebViewMethod(String methodName)
    {
        // Looks up a public no-argument WebView method by name and calls it. A missing method, an
        // access failure or an exception thrown inside it is swallowed, and a null webView is
        // skipped, so the call can silently do nothing.
        if (webView != null)
        {
            try
            {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            }
            catch (NoSuchMethodException e)
            {
                //ignore
            }
            catch (IllegalAccessException e)
            {
                //ignore
            }
            catch (InvocationTargetException e)
            {
                //ignore
            }
        }
    }
}
