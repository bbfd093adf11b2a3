/*
 * Shows bundled HTML archive pages, or a default URL from resources, in a WebView under the
 * activity toolbar, and hands special link schemes to other apps. onCreate configures the WebView
 * and attaches two inner clients. ArchiveWebViewClient tracks currentUrl and lastUrl, drives the
 * refresh spinner, and swaps a failed page for about:blank with a retry dialog.
 * ArchiveChromeClient grows the storage quota and answers geolocation prompts, parking the pending
 * callback in geoCallback and geoOrigin until onRequestPermissionsResult replies. onPause and
 * onResume pause the WebView and cookie sync, and keep the resumed flag that gates the error
 * dialog.
 */
package com.mivorio.dev585695.app741770;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.view.MenuInflater;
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
import java.lang.reflect.Method;

public class HtmlArchiveActivity extends MivorioActivity
{
	/**
	 * Read lazily in onCreate; -1 means no id has been fetched yet.
	 */
	int appNameResId = -1;
	MenuItem refreshItem;
	private int pendingCode = -1;
	/**
	 * Switches handleUrlLoading between two paths. When true, sms links and ordinary URLs go
	 * through the external-opening branch; when false, sms links are launched directly and
	 * ordinary URLs stay in the WebView.
	 */
	private boolean externalHandling = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can restart the
	 * spinner if the menu is built mid-load.
	 */
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	/**
	 * True only between onResume and onPause; handleLoadError shows its dialog only while this is
	 * set.
	 */
	private boolean resumed;
	/**
	 * Last page URL other than about:blank; Retry and the refresh item reload this rather than the
	 * blank placeholder.
	 */
	private String currentUrl;
	private boolean zoomEnabled = true;
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	
	WebView webView;
	/**
	 * Pending geolocation answer and its origin, held while a permission request or rationale
	 * dialog is open; both are reset after onRequestPermissionsResult invokes the callback.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	private static String[] LOCATION_PERMISSIONS = 
	{
		android.Manifest.permission.ACCESS_FINE_LOCATION,
		android.Manifest.permission.ACCESS_COARSE_LOCATION
	};
	
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");		
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Html73718_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		// Fixed type label reported to analytics alongside the activity title.
		return "HTML Archive";
	}
		
	@Override
	protected void setContentView() 
	{
		setContentView(R.layout.webview_main);
	}

	@Override
	protected boolean isToolbarEnabled() 
	{
		return true;
	}

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// -1 marks an app name id that has not been read yet.
		if (appNameResId == -1)
		{
			appNameResId = AppInfo.getAppNameResId(this);
		}
		
		String newsPage = "";
		
		setToolbarTitle(R.string.Html73718_activity_title);		
		CookieSyncManager.createInstance(this);
		
		webView = (WebView) findViewById(R.id.webView1);
		
		ArchiveChromeClient mArchiveChromeClient = new ArchiveChromeClient();
		webView.setWebChromeClient(mArchiveChromeClient);
		
		// Geolocation is switched on in the WebView settings only when the flag is set; otherwise
		// ArchiveChromeClient also denies every prompt.
		if (geolocationEnabled)
		{
			WebSettings browserSettings = webView.getSettings();
			browserSettings.setGeolocationEnabled(true);
		}
		
		ArchiveWebViewClient mArchiveWebViewClient = new ArchiveWebViewClient();
		webView.setWebViewClient(mArchiveWebViewClient);
		
		//enable javascript
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// The database directory is built from the package name, for example
		// /data/data/<package>/databases/.
		String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);
		webView.getSettings().setDomStorageEnabled(true);
		
		// Mixed content and third-party cookies are only configurable from Lollipop on, so older
		// devices keep the WebView defaults.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		// The single zoomEnabled flag drives pinch zoom, overview mode and the wide viewport
		// together, while on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are offered to any app that views the URL with its MIME type; if none exists,
		// the URL is opened through ExternalIntents instead.
		webView.setDownloadListener(new DownloadListener() {
		     public void onDownloadStart(String url, String userAgent,
		         String contentDisposition, String mimetype,
		         long contentLength) 
		     {
		    	 Intent i = new Intent(Intent.ACTION_VIEW);
		    	 i.setDataAndType(Uri.parse(url), mimetype);
		    	 try
		    	 {
		    		 startActivity(i);
		    	 }
		    	 catch (ActivityNotFoundException anf)
		    	 {
		    		ExternalIntents.openUrl(webView.getContext(), url);
		    	 }
		     }
		});
		
		Intent intent = getIntent();
		if (intent != null)
		{
			newsPage = intent.getStringExtra("com.mivorio.dev585695.app741770.NAVIGATION_PAGE");
		}
		
		if ((newsPage != null) && (!newsPage.equals("")))
		{
			String urlToLoad = "file:///android_asset/Html73718" + newsPage;
			webView.loadUrl(urlToLoad);
		}
		else if (savedInstanceState != null)
		{	
			webView.restoreState(savedInstanceState);
		}		
		else 
		{			
			webView.loadUrl(getString(R.string.Html73718_webview_content));
						
		}

		// Loaded again from onDelayedAdLoad.
		AdController.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
	}	
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate so history survives recreation when no navigation
		// extra is given.
		webView.saveState(outState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request code 1 is the code used by both geolocation permission requests. Other codes, or
		// results arriving with no pending callback, go to the superclass.
		if (requestCode != 1 || geoCallback == null || geoOrigin == null)
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// granted only if every requested permission was granted
		boolean resultsFound = false;
		// An empty result array counts as a denial; otherwise one denied entry is enough to deny,
		// so both location permissions must be granted.
		if (grantResults.length > 0)
		{
			resultsFound = true;
			for (int result : grantResults)
			{
				if (result != PackageManager.PERMISSION_GRANTED)
				{
					resultsFound = false;
					break;
				}
			}

		}

		// The third argument false tells the WebView not to remember the decision, so the next
		// prompt asks again.
		geoCallback.invoke(geoOrigin, resultsFound, false);
		// Cleared so a later result with the same code cannot answer a prompt twice.
		geoCallback = null;
		geoOrigin = null;
	}

	/**
	 * Replaces the refresh action with a progress layout; does nothing until onCreateOptionsMenu
	 * has stored refreshItem.
	 */
	protected final void startRefreshAnimation()
	{
      if (refreshItem != null)
      {
      	MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
      }
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back walks the WebView history first and only leaves the activity when there is nothing
		// to go back to.
		if (((keyCode == KeyEvent.KEYCODE_BACK) ) && webView.canGoBack())
		{
			webView.goBack();
    		return true;
        }
        return super.onKeyDown(keyCode, event);
	}
	
	private final class ArchiveWebViewClient extends WebViewClient
	{
        /**
         * Last URL handled or allowed through; an about:blank navigation replays it.
         */
        String lastUrl = "";

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			@SuppressWarnings("deprecation")
			WebResourceResponse response = super.shouldInterceptRequest(view,  url);
			return response;
		}	
		
	    @TargetApi(Build.VERSION_CODES.KITKAT)
		@SuppressWarnings("deprecation")
		@Override
		public final void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) 
		{
            super.onReceivedSslError(view, handler, error);
		}
	    
		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) 
		{
			// about:blank is the error placeholder, so it is not recorded and currentUrl keeps
			// pointing at the page that failed.
			if (!url.equals("about:blank"))
			{
				currentUrl = url;
			}
			pageLoading = true;
	    	startRefreshAnimation();
	    }
		
		@Override
		public final void onPageFinished(WebView view, String url)
		{   
			pageLoading = false;
			HtmlArchiveActivity activity = HtmlArchiveActivity.this;
            if (activity.refreshItem != null)
            {
            	MenuItemCompat.setActionView(activity.refreshItem, null);
            }
            // Cookies are flushed to storage after every finished page.
            CookieSyncManager.getInstance().sync();
            
            // Clearing history when the placeholder finishes keeps back navigation from landing on
            // the blank page.
            if (url.equals("about:blank"))
            {
            	view.clearHistory();
            }
	    }
		   
		@SuppressWarnings("deprecation")
		@Override
	    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
		{
			handleLoadError(view, failingUrl);
	    }
		
		@TargetApi(Build.VERSION_CODES.N)
		@SuppressWarnings("deprecation")
		@Override
	    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) 
		{
			// Both error callbacks reduce to the failing URL and share handleLoadError.
			int errorCode = error.getErrorCode();
			handleLoadError(view, request.getUrl().toString());		
	    }
				
		private void handleLoadError(final WebView view, String failingUrl)
		{
			if (currentUrl != null && currentUrl.equals(failingUrl))
			{
		    	view.loadUrl("about:blank");  

		    	// The dialog needs a running, visible activity, so errors that arrive while paused
		    	// or finishing only blank the page.
		    	if (resumed && !isFinishing())
		    	{
					AlertDialog.Builder builder = new AlertDialog.Builder(HtmlArchiveActivity.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
		    	    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
		    	    {		
		    	        public void onClick(DialogInterface dialog, int id)
		    	        {
		    	        	if (currentUrl != null)
		    	        		view.loadUrl(currentUrl);
		    	        }
		    	    });
		    	    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		    	    {		
		    	        public void onClick(DialogInterface dialog, int id)
		    	        {
		    	        	dialog.dismiss();
		    	        }
		    	    });
		    	    builder.create().show();	
		    	}
			}
		}
		
		@Override
	    public final void onLoadResource(WebView view, String url) 
		{
	    }
	    
		/**
		 * Returns whether the intent started. On any exception a toast is shown unless msgResource
		 * is 0; lastUrl is recorded either way.
		 */
		private boolean launchActivityForUri(String action, Uri uri, int msgResource)
		{
			boolean actionCompleted = false;
			lastUrl = uri.toString();
    	
	        try
	        {
	        	Intent intent = new Intent(action, uri);
	    		startActivity(intent);
	    		actionCompleted = true;
	        }
	        catch (Exception ex2)
	        {
	        	if (msgResource != 0)
	        	{
    	        	Toast.makeText(getApplicationContext(), msgResource, Toast.LENGTH_SHORT).show();
	        	}
	        }
	        
	        return actionCompleted;
		}

		/**
		 * Like launchActivityForUri, but the intent comes from ExternalIntents.createIntent for
		 * the given scheme and the failure toast is fixed.
		 */
		private boolean launchIntentForUri(Uri uri, String scheme)
		{
			boolean actionCompleted = false;
			lastUrl = uri.toString();
    	
	        try
	        {
	        	Intent intent = ExternalIntents.createIntent(uri, scheme);
	    		startActivity(intent);
	    		actionCompleted = true;
	        }
	        catch (Exception ex2)
	        {
	        	Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
	        }
	        
	        return actionCompleted;
		}

		/**
		 * The result is returned by shouldOverrideUrlLoading: true means the WebView must not load
		 * the URL because it was handled here, false lets the WebView load it. Branches are tested
		 * in order and the first match wins.
		 */
		private boolean handleUrlLoading(WebView view, Uri uri)
		{
			final String scheme = uri.getScheme();
	        final String url = uri.toString();
	    	boolean showUrl = false;
	    
	        // Internal links go to ExternalIntents.handleUri; a toast shows the display form of
	        // the URI if it reports failure.
	        if (UriChecks.isInternalLink(uri))
	        {
	        	if (!ExternalIntents.handleUri(HtmlArchiveActivity.this, uri))
	        	{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
	        	}
	        	lastUrl = uri.toString();
	        	showUrl = true;
	        }
	        else if ("tel".equals(scheme))
	        {
	    		// tel links are converted to a dial URI and opened with ACTION_DIAL, so the dialer
	    		// opens without placing the call.
	    		launchActivityForUri(Intent.ACTION_DIAL, UriBuilders.withIntentCode(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
	    		showUrl = true;
	        }
	        else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme)))
	        {
	        	launchIntentForUri(UriBuilders.withIntentCode(uri, 5432), scheme);
	        	showUrl = true;
	        }
	        else if ("mailto".equals(scheme))
	        {   
	    		launchActivityForUri(Intent.ACTION_VIEW, UriBuilders.withIntentCode(uri, 5418), R.string.no_email_clients_configured);
	    		showUrl = true;
	        }	    	        
            else if ("geo".equals(scheme))
		    {
	    		launchActivityForUri(Intent.ACTION_VIEW, UriBuilders.withIntentCode(uri, 5418), R.string.no_app_found_to_open_map_location);
	    		showUrl = true;
		    }
            else if ("market".equals(scheme))
		    {
                launchActivityForUri(Intent.ACTION_VIEW, UriBuilders.withIntentCode(uri, 5432), R.string.no_app_found_to_open_market_link);
                showUrl = true;
		    }
            else if ("vnd.youtube".equals(scheme))
		    {
                launchActivityForUri(Intent.ACTION_VIEW, UriBuilders.withIntentCode(uri, 5383), R.string.no_app_found_to_open_url);
                showUrl = true;
		    }
	        else if (externalHandling)
	        {
	        	String newUrlString = null;
	        	Uri newUrl = null;
	        	try
	        	{ 	        		
		        	if (UriChecks.shouldLoadInWebView(uri))
		        	{
		        		showUrl = false;
			        	lastUrl = url;
		        	}
		        	else 
		        	{
			        	newUrl = UriBuilders.toExternalUri(uri);
		        		newUrlString = newUrl.toString();
		                
		                try
		                {
		                	ExternalIntents.openUrl(view.getContext(), newUrlString);
		                }
		                catch (ActivityNotFoundException anf)
		                {
		    	    		Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
		                }
		                showUrl = true;
			        	lastUrl = newUrlString;
	                }
	        	}
	        	catch (Exception ex)
	        	{
	        		// The failure toast names whichever URI was reached: the original when it was
	        		// meant for the WebView, the converted one if conversion succeeded, otherwise
	        		// the original.
	        		if (UriChecks.shouldLoadInWebView(uri))
	        		{
	    				Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.trimDisplayString(UriChecks.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
	    	        	lastUrl = url;
	        		}
	        		else if (newUrl != null)
		        	{	    	        	    	
	    				Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(newUrl)), Toast.LENGTH_SHORT).show();
		        		lastUrl = newUrlString;
		        	}
		        	else
		        	{				
			        	Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
			        	lastUrl = url;
		        	}

		        	showUrl = true;
	        	}
	        }
	        else if ("file:///android_asset/webkit/".equals(url))
	        {
	        	showUrl = false;
	        }
	        else if ("about:blank".equalsIgnoreCase(url))
	        {
	        	Uri baseUri = Uri.parse(lastUrl);
	        	boolean isExternalScheme = false;
	        	if (baseUri != null)
	        	{
	    			String baseScheme = baseUri.getScheme();
	    	        if (("mivorio".equals(baseScheme)) || ("tel".equals(baseScheme)) || ("mailto".equals(baseScheme)) || ("geo".equals(baseScheme)) || ("market".equals(baseScheme)) || ("vnd.youtube".equals(baseScheme)) || ("sms".equals(baseScheme)) || ("smsto".equals(baseScheme)))
	        	    {
	        			isExternalScheme = true;
	        	    }	        		
	        	}
	        	
	        	if (isExternalScheme)
	        	{
	        		handleUrlLoading(view, baseUri);             
	        	}
	        	else
	        	{
	        		view.loadUrl(lastUrl);   
	        	}

	        	showUrl = true;
	        }
	        else
	        {
	        	lastUrl = url;
	        }   	        		
	    	
	    	return showUrl;
	    }

		@Override
	    public final boolean shouldOverrideUrlLoading(WebView view, String url) 
	    {
	        boolean showUrl = false;
	        
	        // A null or empty URL is blocked outright and recorded in lastUrl.
	        if (url != null && !url.equals(""))
	        {
	        	Uri uri = Uri.parse(url);
	        	showUrl = handleUrlLoading(view, uri);
	        }
	        else
	        {
	        	lastUrl = url;
	        	showUrl = true;
	        }
	    	
	    	return showUrl;
	    }

		@TargetApi(Build.VERSION_CODES.N)
		@Override
	    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) 
	    {
			// The request-based overload passes the parsed URI straight through, with no empty
			// check.
			return handleUrlLoading(view, request.getUrl());
	    }

    }
	
    private final class ArchiveChromeClient extends WebChromeClient
    {
    	
        @Override	
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedQuota, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) 
        {
        	// Grants twice the estimate; for an estimate of 5 MB the quota becomes 10 MB.
        	quotaUpdater.updateQuota(estimatedQuota * 2);
        }
        
		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) 
		{
			// Geolocation prompts are granted at once only when both location permissions are
			// already held. Otherwise the answer is deferred to the permission flow, and prompts
			// are refused when geolocation is off.
			if (geolocationEnabled)
			{
				if (ContextCompat.checkSelfPermission(HtmlArchiveActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(HtmlArchiveActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					callback.invoke(origin, true, false);
				}
				else 
				{
					// Stored before any dialog or request so the listeners and
					// onRequestPermissionsResult can answer the same prompt.
					geoCallback = callback;
					geoOrigin = origin;
					// A rationale dialog is shown first when the system says so for either
					// permission. OK requests the permissions, and Cancel or dismissing the dialog
					// denies.
					if (ActivityCompat.shouldShowRequestPermissionRationale(HtmlArchiveActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) || 
							ActivityCompat.shouldShowRequestPermissionRationale(HtmlArchiveActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) )
					{
						String permissionRationale = getString(R.string.location_permission_request);
						final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which) 
							{
								switch (which)
								{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(HtmlArchiveActivity.this, LOCATION_PERMISSIONS,
											1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									geoCallback.invoke(geoOrigin, false, false);
									break;
								}
							}
						};
						
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								geoCallback.invoke(geoOrigin, false, false);
							}
						};

						AlertDialog.Builder builder = new AlertDialog.Builder(HtmlArchiveActivity.this);
						builder.setMessage(permissionRationale);
						builder.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
						.setOnCancelListener(cancelListener)

						.create().show();
					}
					else
					{
						ActivityCompat.requestPermissions(HtmlArchiveActivity.this, LOCATION_PERMISSIONS,
								1);
					}
				}
			}
			else
			{
				callback.invoke(origin, false, false);
			}
		}
        
     }
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The menu can be built after a page has started loading, so the spinner is restored from
        // pageLoading.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading)
        {
        	startRefreshAnimation();
        }
        
        return super.onCreateOptionsMenu(menu);
    }
   
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
		int itemId = item.getItemId();
		if (itemId == R.id.refresh)
    	{
    		if (webView != null)
    		{
    			// Loading currentUrl instead of calling reload recovers from the error
    			// placeholder, since reload would only reload about:blank.
    			if (currentUrl != null)
    			{
    				webView.loadUrl(currentUrl);
    			}
    			else
    			{
    				webView.reload();
    			}
    		}
    		// Refresh is consumed even when no WebView exists.
    		return true;
    	}

		return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onStart() 
    {
        super.onStart();
    }
    
    @Override
    protected void onStop() 
    {
        super.onStop();
    }
    
    @Override
    protected void onPause() 
    {
        super.onPause();
        // Calls WebView.onPause by name through reflection; if the method cannot be found or
        // invoked, the call is skipped quietly.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }
      
    @Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
    @Override
    protected void onResume() 
    {
        super.onResume();
        // Mirrors onPause: resumes the WebView and cookie sync, then re-enables the error dialog.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdController.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
	}
	
    /**
     * Looks up a public no-argument WebView method by name and invokes it. It does nothing when
     * webView is null, and lookup or invocation failures are swallowed.
     */
    private void invokeWebViewMethod(String methodName)
    {    
        if (webView != null)
        {    
            Method classMethod;
			try 
			{
				classMethod = WebView.class.getMethod(methodName);
				classMethod.invoke(webView);
			} catch (NoSuchMethodException e) 
			{
			} catch (IllegalAccessException e) 
			{
			} catch (InvocationTargetException e) 
			{
			}
        }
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
}
