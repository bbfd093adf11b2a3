/*
 * Shows one web page in a WebView under the activity's toolbar, loading either a bundled asset
 * page named by an intent extra or a configured start URL, and sends some links out to other apps.
 * PageWebViewClient keeps currentUrl and the loadingPage flag that drives the refresh menu item's
 * progress view, and replaces a failed main page with about:blank plus a retry dialog. It also
 * decides, scheme by scheme, whether a link loads in the WebView or leaves as an intent.
 * PageChromeClient answers storage quota and geolocation prompts; a prompt that needs a runtime
 * permission waits in pendingGeoCallback and pendingGeoOrigin until a dialog or
 * onRequestPermissionsResult (request code 1) answers it. Lifecycle callbacks pause and resume the
 * WebView and cookie syncing and keep the resumed flag that gates error dialogs.
 */
package com.mivorio.dev585695.app741770;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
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

public class Website462948 extends MivorioActivity {
    /**
     * Both location permissions are requested together under request code 1, the code
     * onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    private String currentUrl;
    MenuItem refreshItem;
    private boolean resumed;
    WebView webView;
    /**
     * -1 marks the app name id as not yet read.
     */
    int appNameResId = -1;
    private int pendingIndex = -1;
    /**
     * Selects the mode of handleUrlOverride: while false, sms and smsto links go through
     * launchUriIntent and unmatched links load in the WebView; while true, unmatched links are
     * checked with UriChecks and may be opened outside the app.
     */
    private boolean handleIntentUrls = false;
    /**
     * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it when the menu is
     * built while a page is still loading.
     */
    private boolean loadingPage = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and every geolocation prompt; while
     * false, each prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Holds the WebView's geolocation answer callback from the permission request until the result
     * or a dialog choice invokes it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website462948_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the first onCreate reads the app name id. Later ones keep the id already set.
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }
        setToolbarTitle(R.string.Website462948_activity_title);
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new PageChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= 21) {
            this.webView.getSettings().setMixedContentMode(2);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // zoomEnabled drives built-in zoom, zoom support, overview mode and wide viewport
        // together, while the on-screen zoom buttons stay hidden in either case.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Hands the download URL and its MIME type to any app that can view them; when no
                // app matches, ExternalIntents.openUrl gets the bare URL instead.
                Intent i = new Intent("android.intent.action.VIEW");
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    ExternalIntents.openUrl(webView.getContext(), url);
                }
            }
        });
        String strPage = "";
        Intent thisIntent = getIntent();
        if (thisIntent != null) {
            strPage = thisIntent.getStringExtra("com.mivorio.dev585695.app741770.NAVIGATION_PAGE");
        }
        // The asset page is used only when the extra is non-empty and has no ".." segment;
        // otherwise a recreated activity restores its saved WebView state and a fresh one loads
        // the configured start URL.
        if (strPage == null || strPage.equals("") || !staysInAssetFolder(strPage)) {
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(getString(R.string.Website462948_webview_content));
            }
        } else {
            strPage = "file:///android_asset/Website462948" + strPage;
            this.webView.loadUrl(strPage);
        }
        AdController.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This saved WebView state is what onCreate restores when no asset page is requested.
        this.webView.saveState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handled only for request code 1 with a prompt still waiting; any other result goes to
        // the superclass.
        if (requestCode == 1 && this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
            // Granted only when there is at least one result and each is 0 (PERMISSION_GRANTED):
            // [0, 0] grants, [0, -1] denies, and an empty array from a cancelled request denies.
            boolean permissionGranted = grantResults.length > 0;
            if (permissionGranted) {
                for (int result : grantResults) {
                    if (result != 0) {
                        permissionGranted = false;
                        break;
                    }
                }
            }
            // retain is false, so the WebView asks again on the next prompt; the pending fields
            // are cleared so a later result cannot answer this prompt twice.
            this.pendingGeoCallback.invoke(this.pendingGeoOrigin, permissionGranted, false);
            this.pendingGeoCallback = null;
            this.pendingGeoOrigin = null;
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected final void updateRefreshItem() {
        if (this.refreshItem != null) {
            // Swaps the refresh icon for the progress layout; onPageFinished restores the icon by
            // setting the action view back to null.
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is the Back key; while the WebView has history, Back steps back in it instead
        // of leaving the activity.
        if (keyCode != 4 || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        // A load may have started before the menu existed, so the progress view is shown as soon
        // as the item is found.
        if (this.loadingPage) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (this.webView != null) {
            // currentUrl is preferred over reload(): after a failure the WebView shows
            // about:blank, while currentUrl still holds the failed address because onPageStarted
            // skips about:blank.
            if (this.currentUrl != null) {
                this.webView.loadUrl(this.currentUrl);
            } else {
                this.webView.reload();
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // WebView.onPause and onResume are called by name through reflection, and a missing or
        // failing method is ignored.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        // With resumed false, showConnectionError still blanks the page but opens no dialog.
        this.resumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same content layout used in onCreate.
        AdController.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
    }

    // Returns false if the page path would leave the activity's asset folder.
    private static boolean staysInAssetFolder(String page) {
        // Tabs and line breaks are removed first. The query and fragment are cut at whichever of
        // '?' and '#' comes first, and the rest is percent-decoded with backslashes turned into
        // slashes before splitting. For example "/a/%2e%2e/b.html?x" becomes "/a/../b.html" and is
        // rejected, while "/a/b.html#.." keeps only "/a/b.html" and passes.
        String path = page.replaceAll("[\\t\\n\\r]", "");
        int end = path.length();
        int query = path.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = path.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        for (String segment : Uri.decode(path.substring(0, end)).replace('\\', '/').split("/")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    // Invokes a no-argument WebView method by name, ignoring failures.
    private void callWebViewMethod(String name) {
        if (this.webView != null) {
            try {
                // A null parameter-type array matches only a method that takes no arguments.
                WebView.class.getMethod(name, (Class[]) null).invoke(this.webView, (Object[]) null);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    private final class PageWebViewClient extends WebViewClient {
        /**
         * Last address loaded or handed to another app, replayed when the WebView asks for
         * about:blank; it starts empty.
         */
        String lastLoadedUrl;

        private PageWebViewClient() {
            this.lastLoadedUrl = "";
        }

        @Override
        public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not recorded, so currentUrl keeps the real page through the error
            // page and a retry.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loadingPage = true;
            updateRefreshItem();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            loadingPage = false;
            if (refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, null);
            }
            CookieSyncManager.getInstance().sync();
            // Clearing history when the blank page finishes leaves canGoBack false, so Back leaves
            // the activity instead of returning to the failed page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showConnectionError(view, failingUrl);
        }

        @Override
        @TargetApi(24)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            showConnectionError(view, request.getUrl().toString());
        }

        // Replaces the failed current page with a blank one and offers to retry.
        private void showConnectionError(final WebView view, final String failingUrl) {
            // Only a failure of the page held in currentUrl counts as a lost connection; failures
            // of other URLs, such as page resources, are ignored.
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                // The blank page is loaded regardless; the dialog opens only while the activity is
                // resumed and not finishing.
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(Website462948.this);
                    dlgBuilder.setTitle("No Internet connection");
                    dlgBuilder.setMessage("Please check your connection and try again.");
                    dlgBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                // Retry reads currentUrl at click time, which still holds the
                                // failed address.
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    dlgBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dlgBuilder.create().show();
                }
            }
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded and its load is cancelled by returning true.
            if (url != null && !url.equals("")) {
                return handleUrlOverride(view, Uri.parse(url));
            }
            this.lastLoadedUrl = url;
            return true;
        }

        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer platforms route requests here, through the same handler with the request's
            // URI.
            return handleUrlOverride(view, request.getUrl());
        }

        private boolean launchIntentWithAction(String action, Uri uri, int failureMessageId) {
            // The address is recorded before launching, so an about:blank replay can send it out
            // again even if this launch fails.
            this.lastLoadedUrl = uri.toString();
            try {
                startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                // A message id of 0 makes the failure silent; the callers in handleUrlOverride
                // ignore the result and return true either way.
                if (failureMessageId != 0) {
                    Toast.makeText(getApplicationContext(), failureMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        private boolean launchUriIntent(Uri uri, String scheme) {
            this.lastLoadedUrl = uri.toString();
            try {
                startActivity(ExternalIntents.createIntent(uri, scheme));
                return true;
            } catch (Exception e) {
                // Any failure to start the intent, not just a missing app, shows the same no-app
                // message.
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returning true keeps the WebView from loading the URI and false lets it load. Checks run
         * in a fixed order: internal links, then tel, then the sms mode check, then the named
         * schemes, then the handleIntentUrls mode, and last the about:blank replay.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            boolean isCustomScheme = UriChecks.isInternalLink(uri);
            if (isCustomScheme) {
                if (!ExternalIntents.handleUri(Website462948.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastLoadedUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The tel URI is turned into a dial URI and tagged through
                // UriBuilders.withIntentCode before it goes to the dialer.
                launchIntentWithAction("android.intent.action.DIAL", UriBuilders.withIntentCode(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else {
                // True only when handleIntentUrls is false and the scheme is sms or smsto; for
                // example "sms:123" with handleIntentUrls false is launched here.
                if (!(handleIntentUrls || (!"sms".equals(scheme) && !"smsto".equals(scheme)))) {
                    launchUriIntent(UriBuilders.withIntentCode(uri, 5432), scheme);
                    return true;
                }
                if ("mailto".equals(scheme)) {
                    launchIntentWithAction("android.intent.action.VIEW", UriBuilders.withIntentCode(uri, 5418), R.string.no_email_clients_configured);
                    return true;
                }
                if ("geo".equals(scheme)) {
                    launchIntentWithAction("android.intent.action.VIEW", UriBuilders.withIntentCode(uri, 5418), R.string.no_app_found_to_open_map_location);
                    return true;
                }
                if ("market".equals(scheme)) {
                    launchIntentWithAction("android.intent.action.VIEW", UriBuilders.withIntentCode(uri, 5432), R.string.no_app_found_to_open_market_link);
                    return true;
                }
                if ("vnd.youtube".equals(scheme)) {
                    launchIntentWithAction("android.intent.action.VIEW", UriBuilders.withIntentCode(uri, 5383), R.string.no_app_found_to_open_url);
                    return true;
                }
                if (handleIntentUrls) {
                    Uri externalUri = null;
                    String myUrl = null;
                    try {
                        // In this mode a link UriChecks accepts loads in the WebView. Any other
                        // link is converted by toExternalUri and opened outside, and a missing app
                        // still counts as handled after its message.
                        if (UriChecks.shouldLoadInWebView(uri)) {
                            this.lastLoadedUrl = url;
                            return false;
                        }
                        externalUri = UriBuilders.toExternalUri(uri);
                        myUrl = externalUri.toString();
                        try {
                            try {
                                ExternalIntents.openUrl(view.getContext(), myUrl);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                            }
                            this.lastLoadedUrl = myUrl;
                            return true;
                        } catch (Exception e) {
                        }
                    } catch (Exception e) {
                    }
                    // Reached only when an exception escaped above. The message names the original
                    // address if it can load in the WebView, the converted address if conversion
                    // succeeded, or the original otherwise.
                    if (UriChecks.shouldLoadInWebView(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.trimDisplayString(UriChecks.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        this.lastLoadedUrl = url;
                    } else if (externalUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                        this.lastLoadedUrl = myUrl;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        this.lastLoadedUrl = url;
                    }
                    return true;
                }
                // This asset URL loads in the WebView without being recorded in lastLoadedUrl.
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                }
                // A blank page after an external link: handle the previous link again or reload it.
                if ("about:blank".equalsIgnoreCase(url)) {
                    Uri thisUri = Uri.parse(this.lastLoadedUrl);
                    boolean addressIsSpecial = false;
                    if (thisUri != null) {
                        scheme = thisUri.getScheme();
                        // These schemes are the ones this method sends to other apps, plus
                        // "mivorio"; such an address is dispatched through this method again, and
                        // any other address is loaded in the WebView.
                        if ("mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme)) {
                            addressIsSpecial = true;
                        }
                    }
                    if (addressIsSpecial) {
                        handleUrlOverride(view, thisUri);
                    } else {
                        view.loadUrl(this.lastLoadedUrl);
                    }
                    return true;
                }
                // An ordinary link is recorded and left for the WebView to load.
                this.lastLoadedUrl = url;
                return false;
            }
        }
    }

    private final class PageChromeClient extends WebChromeClient {
        private PageChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size: an estimate of 5 MB raises the quota to 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // 0 is PERMISSION_GRANTED; only with both permissions held is the prompt answered
                // at once, with retain false.
                if (ContextCompat.checkSelfPermission(Website462948.this, "android.permission.ACCESS_FINE_LOCATION") == 0 && ContextCompat.checkSelfPermission(Website462948.this, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // Parked until the rationale dialog or onRequestPermissionsResult answers it.
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;
                // The rationale dialog is shown when either permission calls for one; otherwise
                // both are requested straight away.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Website462948.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Website462948.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    String reqReason = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener allowListener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancel denies the prompt, while OK requests the permissions
                                    // and leaves the answer to onRequestPermissionsResult.
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Website462948.this, locationPermissions, 1);
                                    return;
                                default:
                                    break;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Dismissing the dialog with Back or a tap outside denies the prompt,
                            // the same as Cancel.
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Website462948.this);
                    dialogBuilder.setMessage(reqReason);
                    dialogBuilder.setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener) allowListener);
                    dialogBuilder.setNegativeButton(android.R.string.cancel, (DialogInterface.OnClickListener) allowListener);
                    dialogBuilder.setOnCancelListener(cancelListener);
                    AlertDialog dialog = dialogBuilder.create();
                    dialog.show();
                    return;
                }
                ActivityCompat.requestPermissions(Website462948.this, locationPermissions, 1);
                return;
            }
            // With geolocation turned off, each prompt is denied without asking the user.
            callback.invoke(origin, false, false);
        }
    }
}
