/*
 * Runs every playlist manager service through the same script against one local feed: a LOAD with
 * no file, an EXPAND of a template that also saves, fresh, stale and corrupt LOADs, a SAVE, an
 * EXPAND whose feed is gone, and an EXPAND after CANCEL. Each step clears the received broadcasts,
 * calls onHandleIntent on the test thread and idles the main looper, then checks the broadcast
 * actions in order and the STATUS the manager keeps in its own preferences. The steps depend on
 * each other: later loads read the file that EXPAND saved, and the playlist one step leaves held
 * is what the next step saves or keeps.
 */
package com.mivorio.dev585695.app741770;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each of the six managers answers LOAD, EXPAND, SAVE and CANCEL with its broadcasts and status. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest
{
	private static final String P = "com.mivorio.dev585695.app741770.";

	/**
	 * Covers the managers' static playlist accessors, whose names differ, so the script can set
	 * and read the held playlist for any screen.
	 */
	interface Holder { void set(Playlist playlist); Playlist get(); }

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<Intent>();

	/**
	 * Any name not listed falls through to Audio260586.
	 */
	private static Holder holder(final String screen) {
		return new Holder() {
			public void set(Playlist p) {
				switch (screen) {
				case "Audio260573": Audio260573_PlaylistManager.setCurrentPlaylist(p); break;
				case "Audio260576": Audio260576_PlaylistManager.setCurrentPlaylist(p); break;
				case "Audio260577": Audio260577_PlaylistManager.setCurrentPlaylist(p); break;
				case "Audio260580": Audio260580_PlaylistManager.setLoadedPlaylist(p); break;
				case "Audio260583": Audio260583_PlaylistManager.setCurrentPlaylist(p); break;
				default: Audio260586_PlaylistManager.setCurrentPlaylist(p);
				}
			}
			public Playlist get() {
				switch (screen) {
				case "Audio260573": return Audio260573_PlaylistManager.getCurrentPlaylist();
				case "Audio260576": return Audio260576_PlaylistManager.getCurrentPlaylist();
				case "Audio260577": return Audio260577_PlaylistManager.getCurrentPlaylist();
				case "Audio260580": return Audio260580_PlaylistManager.getLoadedPlaylist();
				case "Audio260583": return Audio260583_PlaylistManager.getCurrentPlaylist();
				default: return Audio260586_PlaylistManager.getCurrentPlaylist();
				}
			}
		};
	}

	private IntentService service;
	private String screen;

	private void handle(String action, Intent extras) throws Exception {
		// The action is the screen's own manager prefix plus the step: LOAD for Audio260573
		// becomes the package prefix followed by "Audio260573.PlaylistManager.action.LOAD".
		Intent intent = new Intent(P + screen + ".PlaylistManager.action." + action).putExtras(extras);
		// onHandleIntent is protected, so it is reached by reflection and runs synchronously;
		// received is cleared first so assertAnswers sees only this step's broadcasts, and the
		// idle delivers them.
		Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		received.clear();
		onHandleIntent.invoke(service, intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String status() {
		// Each manager keeps its last status in a preferences file named after its prefix; null
		// means nothing is stored.
		return context.getSharedPreferences(P + screen + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
	}

	private void assertAnswers(String... broadcasts) {
		List<String> actions = new ArrayList<String>();
		for (Intent intent : received) {
			actions.add(intent.getAction().substring((P + screen + ".PlaylistManager.broadcast.").length()));
		}
		// The screen name is the failure message, telling which manager broke.
		assertEquals(screen, java.util.Arrays.asList(broadcasts), actions);
	}

	/**
	 * The file name is per screen, so managers never read each other's files; maxAge is in
	 * milliseconds.
	 */
	private Intent fileExtras(long maxAge) {
		return new Intent().putExtra(P + "PlaylistManager.extra.FILENAME", screen + "_playlist.json")
				.putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
	}

	/** Every manager expands the arrays that hold a feed (Audio260577's): its own may have none. */
	private Intent expandExtras() {
		android.content.res.Resources res = context.getResources();
		// This local shadows the field, so only the resource names use Audio260577; the file name
		// from fileExtras still follows the field.
		String screen = "Audio260577";
		// getIdentifier returns 0 for an array that doesn't exist. SAVE_AFTER_EXPANDING makes the
		// manager write the expanded list to the screen's file.
		return fileExtras(0).putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true)
				.putExtra(P + "PlaylistManager.extra.FILES_RES_ID", res.getIdentifier(screen + "_track_files", "array", context.getPackageName()))
				.putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", res.getIdentifier(screen + "_track_titles", "array", context.getPackageName()))
				.putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", res.getIdentifier(screen + "_track_descriptions", "array", context.getPackageName()))
				.putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", res.getIdentifier(screen + "_track_types", "array", context.getPackageName()));
	}

	@Test
	public void everyManagerLoadsExpandsSavesAndCancels() throws Exception {
		TestSystem system = new TestSystem();
		try (TestServer server = new TestServer()) {
			// A feed of two items, one and two, which expansion appends as the last two tracks.
			server.serve("/podcast.xml", "application/rss+xml", TestServer.feed("one", "two"));
			for (String name : new String[] { "Audio260573", "Audio260576", "Audio260577", "Audio260580", "Audio260583", "Audio260586" }) {
				screen = name;
				received.clear();
				IntentFilter filter = new IntentFilter();
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				for (String b : new String[] { "ERROR", "PLAYLIST_EXPANDED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED" }) {
					filter.addAction(P + screen + ".PlaylistManager.broadcast." + b);
				}
				BroadcastReceiver receiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context c, Intent intent) {
						received.add(intent);
					}
				};
				// One receiver per manager, matching only that manager's five broadcasts and
				// removed at the end of the iteration.
				LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
				// The service class is looked up by name from the screen, so every manager runs
				// the same script.
				service = (IntentService) Robolectric.buildIntentService(Class.forName(P + screen + "_PlaylistManager").asSubclass(IntentService.class)).create().get();
				Holder holder = holder(screen);

				// No file exists yet for this screen, so the load reports NOT_FOUND in its STATUS
				// extra.
				handle("LOAD", fileExtras(86400000L));
				assertAnswers("PLAYLIST_NOT_LOADED");
				assertEquals("NOT_FOUND", received.get(0).getStringExtra(P + "PlaylistManager.extra.STATUS"));

				// A template with only a path and an id; expanding must keep the id and set the
				// folder from the screen.
				Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(context);
				template.path = screen + "/playlist";
				template.id = P + screen;
				holder.set(template.build());
				handle("EXPAND", expandExtras());
				assertAnswers("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
				assertEquals("SAVED", status());
				Playlist expanded = holder.get();
				assertEquals(P + screen, expanded.id);
				assertEquals(screen, expanded.folder);
				assertEquals("one", expanded.getItem(expanded.size() - 2).title);
				assertEquals("http://localhost:8089/audio/two.wav", expanded.getItem(expanded.size() - 1).uri);
				assertEquals("Someone", expanded.author);
				// The audio service, asked to play by id, is expected to pick up the very instance
				// the manager now holds.
				system.audio.onStartCommand(new Intent(P + "audio.action.PLAY").putExtra(P + "extra.PLAYLIST_ID", P + screen), 0, 1);
				assertSame(screen, expanded, system.audio.getPlaylist());

				holder.set(null);
				// With a one-day max age, 86400000 ms, the file just saved is FRESH and loads back
				// equal in content.
				handle("LOAD", fileExtras(86400000L));
				assertAnswers("PLAYLIST_LOADED");
				assertEquals("FRESH", status());
				assertTrue(expanded.contentEquals(holder.get()));

				// Sleeping 5 ms makes the file older than the 1 ms max age below, so the same file
				// now counts as STALE and is not loaded.
				Thread.sleep(5);
				handle("LOAD", fileExtras(1));
				assertAnswers("PLAYLIST_NOT_LOADED");
				assertEquals("STALE", status());

				// A lone brace is not valid JSON, so the next load fails with ERROR_LOADING.
				try (java.io.OutputStream out = context.openFileOutput(screen + "_playlist.json", Context.MODE_PRIVATE)) {
					out.write("{".getBytes("UTF-8"));
				}
				handle("LOAD", fileExtras(0));
				assertAnswers("PLAYLIST_NOT_LOADED");
				assertEquals("ERROR_LOADING", received.get(0).getStringExtra(P + "PlaylistManager.extra.STATUS"));

				// SAVE writes the playlist the manager still holds over the corrupt file.
				handle("SAVE", fileExtras(0));
				assertAnswers("PLAYLIST_SAVED");
				assertEquals("SAVED", status());

				// Without the feed the expansion fails; the feed is served again afterwards so the
				// cancel step fails for its own reason.
				server.remove("/podcast.xml");
				handle("EXPAND", expandExtras());
				assertAnswers("ERROR");
				assertEquals("ERROR_EXPANDING", status());
				server.serve("/podcast.xml", "application/rss+xml", TestServer.feed("one", "two"));

				// CANCEL goes through onStartCommand ahead of the EXPAND; that expansion must then
				// report CANCELLED_EXPANDING and leave the held playlist in place.
				service.onStartCommand(new Intent(P + screen + ".PlaylistManager.action.CANCEL"), 0, 1);
				handle("EXPAND", expandExtras());
				assertAnswers("ERROR");
				assertEquals("CANCELLED_EXPANDING", status());
				assertNotNull(holder.get());
				LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
			}
		}
	}
}
