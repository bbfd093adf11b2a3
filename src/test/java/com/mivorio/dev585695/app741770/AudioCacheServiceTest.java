/*
 * Drives AudioCacheService with the intents the screens send, against a TestServer holding a
 * 20000-byte file, and records every cache broadcast in a list so a test can read the newest one
 * of a kind with last. setUp starts the service, selects the audio_cache.dat map and settles
 * before any test; each test then sends an intent, settles, and checks the broadcast, the
 * CacheItem state and the file on disk. Two tests call FileDownloader directly, one of them on its
 * own thread so a slow download can be cancelled midway, and the last test checks AudioCacheMap's
 * rules with no service at all.
 */
package com.mivorio.dev585695.app741770;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cache service's jobs, through intents as the screens send them, with files served here. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Prefix of every action, extra and broadcast name built here, so each concatenated string has
	 * to match the app's names exactly for an intent to be handled or a broadcast to be caught.
	 */
	private static final String P = "com.mivorio.dev585695.app741770.";
	/**
	 * Most tests download this URI; setUp serves it as 20000 zero bytes, which is the file length
	 * the tests expect after a download.
	 */
	private static final String TRACK = "http://localhost:8089/audio/remote.wav";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver registered in setUp in the order broadcasts arrive, which is what
	 * lets last pick the newest of an action.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private TestServer server;
	private TestSystem system;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		system = new TestSystem();
		server = new TestServer().serve("/audio/remote.wav", "audio/wav", new byte[20000]);
		IntentFilter filter = new IntentFilter();
		// An intent matches a filter only if each of its categories is in the filter, so
		// broadcasts sent with CATEGORY_DEFAULT need the category here to be caught.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// All seven cache broadcasts are listened to, so a test can assert both that one came and
		// which one of a kind came last.
		for (String b : new String[] { "DOWNLOADED", "DOWNLOADING", "DELETED", "ERROR", "LOADED", "SAVED", "ALREADY_IN_CACHE" }) {
			filter.addAction(P + "AudioCache.broadcast." + b);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// system.cache is used as the service under test only after select has started it and
		// chosen the map file.
		cache = select(system.cache);
	}

	/**
	 * Start with START, then selectCache, then settle; the restart test calls this again on a
	 * fresh service, so the order is kept in one place.
	 */
	private AudioCacheService select(AudioCacheService service) {
		service.onStartCommand(new Intent(P + "AudioCache.action.START"), 0, 1);
		service.selectCache("audio_cache.dat");
		settle();
		return service;
	}

	private void settle() {
		system.settle();
	}


	@After
	public void tearDown() {
		// Each test gets a new server from setUp, so the one of the finished test is closed here.
		server.close();
	}

	/**
	 * Scans the whole list and keeps the last match, so it returns the newest broadcast of that
	 * action, or null when none came.
	 */
	private Intent last(String broadcast) {
		Intent found = null;
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(P + "AudioCache.broadcast." + broadcast)) {
				found = intent;
			}
		}
		return found;
	}

	/**
	 * A DOWNLOAD intent naming the source URI in FROM_URI; tests add autoplay extras to it where
	 * needed.
	 */
	private Intent download(String uri) {
		return new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", uri);
	}

	@Test
	public void aDownloadIsFetchedShownAndRecorded() {
		// The notification is checked before settling, while the download is still pending; after
		// it ends the service must have left the foreground.
		cache.onStartCommand(download(TRACK), 0, 1);
		assertNotNull(shadowOf(cache).getLastForegroundNotification());
		settle();
		assertEquals(TRACK, last("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
		CacheItem item = cache.getCacheItem(TRACK);
		assertTrue(item.cached);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		// item.fileName is only a name, which getCacheFilePath turns into a full path; that file
		// must hold all 20000 served bytes and lie under the cache directory.
		File file = new File(cache.getCacheFilePath(item.fileName));
		assertEquals(20000, file.length());
		assertTrue(file.getPath().startsWith(AudioCacheMap.getCacheDirectory()));
		assertTrue(shadowOf(cache).isForegroundStopped());

		// asked again, the file in place is announced with no download and no foreground
		cache.onStartCommand(download(TRACK), 0, 1);
		settle();
		assertEquals(TRACK, last("ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void autoplaySendsThePlayIntentWhenTheFileIsIn() {
		// The audio service gets a one-track playlist whose track 0 is TRACK, since the play
		// intent below names index 0.
		system.audio.setPlaylist(new Playlist.PlaylistBuilder("remote", "Remote").addTracks(new String[] { TRACK },
				new String[] { "Remote" }, new String[] { "" }, new String[] { "remote" }).build());
		// The PendingIntent wraps a PLAY intent for track 0; it goes to the cache service as
		// AUTOPLAY_INTENT, and the test then expects playback to have started once DOWNLOADED is
		// sent.
		PendingIntent play = PendingIntent.getService(app, RequestCodeGenerator.next(),
				new Intent(P + "audio.action.PLAY", null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", 0), 0);
		cache.onStartCommand(download(TRACK).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play), 0, 1);
		settle();
		assertNotNull(last("DOWNLOADED"));
		assertTrue(system.audio.isPlaying());
	}

	@Test
	public void aDeleteRemovesTheFileAndTheRecord() {
		cache.onStartCommand(download(TRACK), 0, 1);
		settle();
		// The path is read before the delete so the test can check that this exact file is gone
		// and that DELETED reports it in TO_PATH.
		String path = cache.getFilename(TRACK);
		cache.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", TRACK), 0, 1);
		settle();
		assertFalse(new File(path).exists());
		assertEquals(path, last("DELETED").getStringExtra(P + "extra.TO_PATH"));
		// The record outlives the delete: cached drops to false and the state goes back to READY,
		// rather than the item being removed.
		assertFalse(cache.getCacheItem(TRACK).cached);
		assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(TRACK).state);
	}

	@Test
	public void recordsSurviveARestartAndAScreensOwnFileIsMergedIn() throws Exception {
		// A second map, like the one a screen keeps in its own file, holding a QUEUED entry for a
		// URI the main map has never seen.
		AudioCacheMap old = new AudioCacheMap(null);
		old.setPlaybackStatus("http://localhost:8089/old.wav", CacheItem.CacheState.QUEUED);
		old.write(app, "Audio260573_cache.dat");
		cache.onStartCommand(download(TRACK), 0, 1);
		settle();
		// mergeAndDelete folds that file into the selected map and removes the file, which the
		// next assertion checks.
		cache.mergeAndDelete("Audio260573_cache.dat");
		settle();
		assertFalse(app.getFileStreamPath("Audio260573_cache.dat").exists());
		// SAVE_CACHE writes the selected map and reports audio_cache.dat as the file it wrote.
		cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
		settle();
		assertEquals("audio_cache.dat", last("SAVED").getStringExtra(P + "extra.FILENAME"));

		// the process ends: the service and every map in memory go
		cache.onDestroy();
		// Clearing the static map of that name drops the copy in memory, so the new service has to
		// read the saved file; without it the assertions below could pass from memory alone.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		// startCache gives a fresh service, and select repeats the start and the map selection on
		// it.
		cache = select(system.startCache());
		assertEquals("audio_cache.dat", last("LOADED").getStringExtra(P + "extra.FILENAME"));
		// Both the downloaded TRACK and the QUEUED entry merged from the other file come back
		// after the reload.
		assertTrue(cache.getCacheItem(TRACK).cached);
		assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem("http://localhost:8089/old.wav").state);

		// An explicit LOAD_CACHE on top of the reload leaves the downloaded record in place.
		cache.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE"), 0, 1);
		settle();
		assertTrue(cache.getCacheItem(TRACK).cached);
	}

	@Test
	public void anUnreachableOrRefusedFileIsReportedAsAnError() {
		// This URI is reachable but served as text/html; with the missing path it gives the two
		// failure cases the loop runs through.
		server.serve("/audio/page.wav", "text/html", "<html></html>");
		for (String uri : new String[] { "http://localhost:8089/audio/missing.wav", "http://localhost:8089/audio/page.wav" }) {
			cache.onStartCommand(download(uri), 0, 1);
			settle();
			Intent error = last("ERROR");
			assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
			// The error names the file in FILE and carries the URI in its message; the state
			// becomes ERROR and no partial file is left behind.
			assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains(uri));
			assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(uri).state);
			assertFalse(new File(cache.getFilename(uri)).exists());
		}
	}

	@Test
	public void aRunningDownloadIsCancelled() throws Exception {
		final CountDownLatch cancelled = new CountDownLatch(1);
		// 3 MiB, that is 3145728 bytes, served slowly; the latch passed to the server is counted
		// down only after the cancel has been handled.
		final byte[] half = new byte[3 * 1024 * 1024];
		server.serveSlowly("/audio/big.wav", half, cancelled);
		final String uri = "http://localhost:8089/audio/big.wav";
		// Stores each FileDownloader broadcast by the part after FileDownloader.broadcast., such
		// as PROGRESS or CANCELLED.
		final List<String> downloader = new ArrayList<String>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				downloader.add(intent.getAction().substring((P + "FileDownloader.broadcast.").length()));
			}
		}, withCategory(P + "FileDownloader.broadcast.PROGRESS", P + "FileDownloader.broadcast.CANCELLED", P + "FileDownloader.broadcast.ERROR", P + "FileDownloader.broadcast.DOWNLOADED"));
		// downloadFile starts FileDownloader instead of running it; the started intent is taken
		// from the shadow and run on a worker thread so the test thread stays free to send the
		// cancel.
		assertTrue(cache.downloadFile(uri, false, false, null));
		final Intent start = shadowOf(app).getNextStartedService();
		final FileDownloader fileDownloader = Robolectric.buildService(FileDownloader.class).create().get();
		Thread worker = new Thread() {
			@Override
			public void run() {
				fileDownloader.onHandleIntent(start);
			}
		};
		worker.start();
		// Waits for the first PROGRESS broadcast, idling the main looper each turn so posted
		// broadcasts are delivered; only then does the cancel reach a download that has begun.
		while (!downloader.contains("PROGRESS")) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		cache.cancelDownload(uri);
		// cancelDownload also works by starting FileDownloader; its intent goes through
		// onStartCommand and then onHandleIntent, as a started service receives it.
		Intent cancel = shadowOf(app).getNextStartedService();
		fileDownloader.onStartCommand(cancel, 0, 2);
		fileDownloader.onHandleIntent(cancel);
		cancelled.countDown();
		// The 10-second limit keeps a download that ignores the cancel from holding the test
		// forever.
		worker.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(downloader.contains("ERROR"));
		assertFalse(downloader.contains("DOWNLOADED"));
		assertTrue(downloader.contains("CANCELLED"));
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(uri).state);
		assertFalse(new File(cache.getFilename(uri)).exists());
	}

	/**
	 * Builds a filter of the given actions with CATEGORY_DEFAULT, for the same reason as the
	 * filter in setUp.
	 */
	private static IntentFilter withCategory(String... actions) {
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : actions) {
			filter.addAction(action);
		}
		return filter;
	}

	@Test
	public void aFileGoesIntoAFolderUnderTheNameOfItsUrl() throws Exception {
		// The target is an existing folder, so the file is expected under the last segment of the
		// URL, remote.wav.
		File folder = new File(app.getFilesDir(), "into");
		folder.mkdirs();
		FileDownloader fileDownloader = Robolectric.buildService(FileDownloader.class).create().get();
		fileDownloader.onHandleIntent(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", TRACK)
				.putExtra(P + "extra.TO_PATH", folder.getPath()));
		assertEquals(20000, new File(folder, "remote.wav").length());
	}

	@Test
	public void theCacheMapKeepsItsRules() {
		final List<CacheItem.CacheState> changes = new ArrayList<CacheItem.CacheState>();
		// A map with no file, checked on its own, with a listener that records each state change.
		AudioCacheMap map = new AudioCacheMap(null);
		map.statusListener = new PlaybackTask.CacheStatusListener() {
			@Override
			public void onStatusChanged(String uri, CacheItem.CacheState state) {
				changes.add(state);
			}
		};
		assertFalse(map.isCached(TRACK));
		map.setPlaybackStatus(TRACK, CacheItem.CacheState.QUEUED);
		// Setting the same state twice notifies only once, so changes holds one entry.
		map.setPlaybackStatus(TRACK, CacheItem.CacheState.QUEUED);
		assertEquals(1, changes.size());
		assertTrue(map.isCached(TRACK));
		assertFalse(map.isDownloading(TRACK));
		// Setting a path from createFilename marks the item as downloading; the item stores only
		// the file's name while getFilename returns the full path.
		String path = map.createFilename(TRACK);
		map.setFilename(TRACK, path);
		assertTrue(map.isDownloading(TRACK));
		assertEquals(new File(path).getName(), map.getCacheItem(TRACK).fileName);
		assertEquals(path, map.getFilename(TRACK));
		// Two URLs that both end in remote.wav still get different paths.
		assertFalse(path.equals(map.createFilename("http://localhost:8089/other/remote.wav")));

		AudioCacheMap other = new AudioCacheMap(null);
		other.setPlaybackStatus(TRACK, CacheItem.CacheState.DOWNLOADED);
		other.setPlaybackStatus("http://localhost:8089/b.wav", CacheItem.CacheState.ERROR);
		// mergeFrom takes the other map's state for a shared URI, so QUEUED becomes DOWNLOADED,
		// and adds URIs the map lacks; a URI in neither map reads as NONE.
		map.mergeFrom(other);
		assertEquals(CacheItem.CacheState.DOWNLOADED, map.getPlaybackStatus(TRACK));
		assertEquals(CacheItem.CacheState.ERROR, map.getPlaybackStatus("http://localhost:8089/b.wav"));
		assertEquals(CacheItem.CacheState.NONE, map.getPlaybackStatus("http://localhost:8089/none.wav"));
	}
}
