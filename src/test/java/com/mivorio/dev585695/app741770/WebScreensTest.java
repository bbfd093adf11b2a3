/*
 * Tests the two web screens under Robolectric, with most tests looping over both classes in
 * SCREENS. Each screen is started from the intent its launcher entry produces. The WebView is then
 * checked through its Robolectric shadow: the URLs it loaded, how its WebViewClient routes links,
 * the refresh spinner, the error dialog and retry, the download intent, geolocation denial, and
 * back history across recreation. Each test works only through the public callbacks and menu of
 * the screen, so any screen listed in SCREENS gets the same checks.
 */
package com.mivorio.dev585695.app741770;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** Each job of the two web screens, on both screens, started from the launcher's entries. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest
{
	/**
	 * Order matters: index 0 is the archive screen and index 1 the website screen, and the tests
	 * pick asset folders and expected URLs by index.
	 */
	private static final String[] SCREENS = { HtmlArchiveActivity.class.getName(), Website462948.class.getName() };

	private static Intent entryIntent(String screen) {
		// Reuses the dashboard test's helper so the intents match what a tap on the launcher entry
		// sends.
		return DashboardActivityTest.tapEntry(screen);
	}

	@SuppressWarnings("unchecked")
	private static ActivityController<? extends Activity> start(String screen, Intent intent) throws Exception {
		// Class.forName yields an untyped class, hence the cast. setup drives the activity through
		// create, start and resume, so the view and options menu exist before any assertion.
		return Robolectric.buildActivity((Class<Activity>) Class.forName(screen), intent).setup();
	}

	private static ShadowWebView web(Activity activity) {
		return shadowOf((WebView) activity.findViewById(R.id.webView1));
	}

	@Test
	public void loadsTheStartPageOrTheNavigationPage() throws Exception {
		Activity archive = start(SCREENS[0], entryIntent(SCREENS[0])).get();
		assertEquals("file:///android_asset/Html73718/index.html", web(archive).getLastLoadedUrl());
		Activity site = start(SCREENS[1], entryIntent(SCREENS[1])).get();
		assertEquals(site.getString(R.string.Website462948_webview_content), web(site).getLastLoadedUrl());
		for (String screen : SCREENS) {
			String folder = screen.equals(SCREENS[0]) ? "Html73718" : "Website462948";
			Intent intent = entryIntent(screen).putExtra("com.mivorio.dev585695.app741770.NAVIGATION_PAGE", "/page2.html");
			assertEquals("file:///android_asset/" + folder + "/page2.html", web(start(screen, intent).get()).getLastLoadedUrl());
		}
		// the website screen keeps a page that climbs out of its folder away
		Intent climbing = entryIntent(SCREENS[1]).putExtra("com.mivorio.dev585695.app741770.NAVIGATION_PAGE", "/%2E%2E/Html73718/index.html");
		// The screen falls back to its start URL instead of loading the page.
		assertEquals(site.getString(R.string.Website462948_webview_content), web(start(SCREENS[1], climbing).get()).getLastLoadedUrl());
	}

	@Test
	public void followsPageLinksAndHandsOtherSchemesToTheirApps() throws Exception {
		for (String screen : SCREENS) {
			Activity activity = start(screen, entryIntent(screen)).get();
			WebView view = (WebView) activity.findViewById(R.id.webView1);
			WebViewClient client = web(activity).getWebViewClient();
			// false means the WebView loads the URL itself, which holds for asset pages and for
			// http pages.
			assertFalse(client.shouldOverrideUrlLoading(view, "file:///android_asset/Html73718/page2.html"));
			assertFalse(client.shouldOverrideUrlLoading(view, "http://localhost:8089/about.html"));
			String[][] links = {
				{ "mailto:someone@example.com", Intent.ACTION_VIEW, "mailto:someone@example.com" },
				{ "tel://5551234", Intent.ACTION_DIAL, "tel:5551234" },
				{ "sms:5551234", Intent.ACTION_SENDTO, "sms:5551234" },
				{ "market://details?id=a.b", Intent.ACTION_VIEW, "market://details?id=a.b" },
				{ "geo:0,0?q=here", Intent.ACTION_VIEW, "geo:0,0?q=here" },
				{ "vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc" },
			};
			for (String[] link : links) {
				assertTrue(link[0], client.shouldOverrideUrlLoading(view, link[0]));
				// getNextStartedActivity removes the intent it returns, so each row checks only
				// the intent its own link started.
				Intent sent = shadowOf(activity).getNextStartedActivity();
				assertEquals(link[0], link[1], sent.getAction());
				assertEquals(link[2], sent.getDataString());
			}
			// an in-app link opens the named screen on its page
			assertTrue(client.shouldOverrideUrlLoading(view, "mivorio://Website462948/page2.html"));
			Intent internal = shadowOf(activity).getNextStartedActivity();
			// The host picks the screen class and the path becomes the navigation extra.
			assertEquals(SCREENS[1], internal.getComponent().getClassName());
			assertEquals("/page2.html", internal.getStringExtra("com.mivorio.dev585695.app741770.NAVIGATION_PAGE"));
		}
	}

	@Test
	public void refreshShowsTheSpinnerWhileAPageLoadsAndReloadsTheCurrentPage() throws Exception {
		for (String screen : SCREENS) {
			Activity activity = start(screen, entryIntent(screen)).get();
			WebView view = (WebView) activity.findViewById(R.id.webView1);
			WebViewClient client = web(activity).getWebViewClient();
			android.view.MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
			client.onPageStarted(view, "file:///android_asset/Html73718/page2.html", null);
			// While a page loads, the refresh item carries a spinner as its action view, and it is
			// cleared when the page finishes.
			assertNotNull(MenuItemCompat.getActionView(refresh));
			client.onPageFinished(view, "file:///android_asset/Html73718/page2.html");
			assertNull(MenuItemCompat.getActionView(refresh));
			// Loads a different URL so the assertion proves that refresh reloads the page reported
			// to the client, not the last URL loaded.
			view.loadUrl("about:blank");
			shadowOf(activity).clickMenuItem(R.id.refresh);
			assertEquals("file:///android_asset/Html73718/page2.html", web(activity).getLastLoadedUrl());
		}
	}

	@Test
	public void aFailedPageShowsTheConnectionDialogAndRetryReloadsIt() throws Exception {
		for (String screen : SCREENS) {
			Activity activity = start(screen, entryIntent(screen)).get();
			WebView view = (WebView) activity.findViewById(R.id.webView1);
			WebViewClient client = web(activity).getWebViewClient();
			client.onPageStarted(view, "http://localhost:1/gone.html", null);
			client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", "http://localhost:1/gone.html");
			// The failed page's content is replaced with about:blank.
			assertEquals("about:blank", web(activity).getLastLoadedUrl());
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			// The positive button is the retry. Idling the main looper runs any work the click
			// posted, and the screen then reloads the URL it recorded in onPageStarted.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertEquals("http://localhost:1/gone.html", web(activity).getLastLoadedUrl());
		}
	}

	@Test
	public void aDownloadIsHandedToAViewer() throws Exception {
		for (String screen : SCREENS) {
			Activity activity = start(screen, entryIntent(screen)).get();
			web(activity).getDownloadListener().onDownloadStart("http://localhost:8089/file.pdf", "agent", "", "application/pdf", 10);
			Intent sent = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, sent.getAction());
			assertEquals("application/pdf", sent.getType());
		}
	}

	@Test
	public void theGeolocationPromptIsDeniedWhileGeolocationIsOff() throws Exception {
		for (String screen : SCREENS) {
			Activity activity = start(screen, entryIntent(screen)).get();
			// Held in an array so the callback can write it. It starts as true, so the assertion
			// also fails if the callback is never invoked.
			final boolean[] answer = { true };
			web(activity).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://localhost:8089", new GeolocationPermissions.Callback() {
				@Override
				public void invoke(String origin, boolean allow, boolean retain) {
					answer[0] = allow;
				}
			});
			assertFalse(answer[0]);
		}
	}

	@Test
	public void backStepsThroughThePageHistoryAndRotationRestoresIt() throws Exception {
		for (String screen : SCREENS) {
			ActivityController<? extends Activity> controller = start(screen, entryIntent(screen));
			Activity activity = controller.get();
			WebView view = (WebView) activity.findViewById(R.id.webView1);
			// Two history entries make going back possible, so the back key steps to the first
			// entry instead of finishing the screen.
			web(activity).pushEntryToHistory("file:///android_asset/Html73718/index.html");
			web(activity).pushEntryToHistory("file:///android_asset/Html73718/page2.html");
			assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
			assertFalse(activity.isFinishing());
			assertEquals(1, web(activity).getGoBackInvocations());
			assertEquals("file:///android_asset/Html73718/index.html", view.getUrl());

			web(activity).pushEntryToHistory("file:///android_asset/Html73718/page2.html");
			// Recreating the activity stands in for rotation: the new instance must show the last
			// pushed page rather than the start page.
			Activity rotated = controller.recreate().get();
			assertEquals("file:///android_asset/Html73718/page2.html", ((WebView) rotated.findViewById(R.id.webView1)).getUrl());
		}
	}
}
