/*
 * Drives AudioService the way a screen does, by handing it playlists and start intents, and checks
 * what it does through the broadcasts it sends and its own state getters. setUp gives every fake
 * media file a one-second length, collects every audio and ringtone broadcast into one list in
 * arrival order, and creates a fresh service. send and playToEnd then push commands and time
 * through the main looper, so completions and broadcasts are delivered before each assertion. The
 * ringtone test runs SetRingtoneService directly, and the last test checks time formatting.
 */
package com.mivorio.dev585695.app741770;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Playback through AudioService as the screens drive it, and the ringtone service. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * Package name with its trailing dot; actions, extras and broadcasts are all built by
	 * appending to it.
	 */
	private static final String P = "com.mivorio.dev585695.app741770.";
	/**
	 * Length in milliseconds that every fake media file reports, which playToEnd waits past.
	 */
	private static final int TRACK_MS = 1000;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every broadcast received since setUp, in delivery order, so tests can pick them out by
	 * position.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private AudioService service;

	@Before
	public void setUp() {
		TestBroadcasts.reset();
		// Gives every data source a length of TRACK_MS and a preparation delay of 0, so a track
		// ends once the looper has been idled past that length.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0);
			}
		});
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String b : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR" }) {
			filter.addAction(P + "broadcast." + b);
		}
		filter.addAction(P + "SetRingtoneService.RINGTONE_SET");
		filter.addAction(P + "SetRingtoneService.ERROR");
		// The receiver stays registered for the whole test, so broadcasts only grows and later
		// checks count from its start or end.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// create() runs onCreate only; every command afterwards goes through send.
		service = Robolectric.buildService(AudioService.class).create().get();
	}

	/**
	 * Builds a playlist of size asset tracks titled "Track 0", "Track 1" and so on, with files
	 * alternating between two assets: size 3 gives track1, track2, track1.
	 */
	private static Playlist bundled(int size) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(P + "Audio260573", null);
		builder.path = "Audio260573/playlist";
		for (int i = 0; i < size; i++) {
			builder.addTracks(new String[] { "track" + (i % 2 + 1) + ".wav" }, new String[] { "Track " + i }, new String[] { "" }, new String[] { "asset" });
		}
		return builder.build();
	}

	private void send(String action, int index) {
		// The index rides in the TRACK_INDEX extra, and callers pass -1 for commands that name no
		// track, such as next, pause or resume. Idling lets the service's queued work and local
		// broadcasts run before the caller asserts.
		service.onStartCommand(new Intent(action, null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the current track play to its end. */
	private void playToEnd() {
		// Idles 10 ms past the track length, 1010 ms in all, so the current track's completion has
		// fired and the next track, if any, has started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS + 10));
	}

	/**
	 * Pulls the STATE extra out of each state broadcast, in order, skipping every other action.
	 */
	private List<String> states() {
		List<String> states = new ArrayList<String>();
		for (Intent intent : broadcasts) {
			if (intent.getAction().endsWith("STATE_CHANGED")) {
				states.add(intent.getStringExtra(P + "extra.STATE"));
			}
		}
		return states;
	}

	@Test
	public void playsThroughTheListUnderEachRepeatModeAndPlayOrder() {
		// With the list's default repeat mode, three track ends play index 0, 1 and 2 and then
		// stop.
		Playlist list = bundled(3);
		service.setPlaylist(list);
		send(service.getPlayAction(), 0);
		assertTrue(service.isPlaying());
		playToEnd();
		assertEquals(1, list.getCurrentIndex());
		playToEnd();
		playToEnd();
		assertTrue(service.isStopped());

		// The mode is set on the playlist itself: from index 2 the end wraps to index 0 and
		// playback goes on.
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		send(service.getPlayAction(), 2);
		playToEnd();
		assertEquals(0, list.getCurrentIndex());
		assertTrue(service.isPlaying());

		// ONE_TRACK makes a finished track replay, but next and previous still move, 0 to 1 and
		// back.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		playToEnd();
		assertEquals(0, list.getCurrentIndex());
		send(service.getNextAction(), -1);
		assertEquals("Track 1", service.getCurrentItem().title);
		send(service.getPreviousAction(), -1);
		assertEquals("Track 0", service.getNowPlayingText());

		// Six shuffled tracks. Stopping, then moving the list from -1 to the first shuffled index,
		// makes play start at the head of the shuffle order, and the loop records each index until
		// playback stops.
		Playlist shuffled = bundled(6);
		shuffled.playOrder = Playlist.PlayOrder.SHUFFLE;
		shuffled.shuffle();
		service.setPlaylist(shuffled);
		send(service.getStopAction(), -1);
		shuffled.setCurrentIndex(-1);
		shuffled.next(Playlist.AdvanceReason.MANUAL);
		send(service.getPlayAction(), shuffled.getCurrentIndex());
		HashSet<Integer> visited = new HashSet<Integer>();
		while (service.isPlaying()) {
			visited.add(shuffled.getCurrentIndex());
			playToEnd();
		}
		// visited is a set, so a size of 6 means each of the six indices was played.
		assertEquals(6, visited.size());
	}

	@Test
	public void theScreensHearEveryChange() {
		service.setPlaylist(bundled(2));
		// Plays index 1 of two, seeks to 300 ms, pauses, resumes and stops, then checks the
		// notification and the order of broadcasts.
		send(service.getPlayAction(), 1);
		service.seekTo(300);
		send(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		// The foreground notification shown while paused must carry the track title and two
		// actions.
		Notification shown = shadowOf(service).getLastForegroundNotification();
		assertEquals("Track 1", shadowOf(shown).getContentText());
		assertEquals(2, shown.actions.length);
		send(service.getPlayAction(), -1);
		assertTrue(service.isPlaying());
		send(service.getStopAction(), -1);
		shadowOf(Looper.getMainLooper()).idle();
		// Resuming from pause broadcasts Playing again without a second Preparing.
		assertEquals(java.util.Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
		List<String> actions = new ArrayList<String>();
		for (Intent intent : broadcasts) {
			// Strips the audio broadcast prefix; every broadcast in this test is an audio one, so
			// each action shortens to its last part, such as TRACK_CHANGED.
			actions.add(intent.getAction().substring((P + "broadcast.").length()));
		}
		assertTrue(actions.contains("TRACK_CHANGED"));
		// The first position broadcast must carry the 300 ms seek.
		assertEquals(300, broadcasts.get(actions.indexOf("POSITION_CHANGED")).getIntExtra(P + "extra.SEEK_POSITION", 0));
		assertEquals("Track 1", broadcasts.get(actions.indexOf("NOW_PLAYING_TEXT_CHANGED")).getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
		// Once stopped, the now-playing text falls back to the no_track string.
		assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());

		// A play with no playlist must end with a broadcast carrying the error_no_playlist text.
		service.setPlaylist(null);
		send(service.getPlayAction(), 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.error_no_playlist), broadcasts.get(broadcasts.size() - 1).getStringExtra(P + "extra.ERROR_MESSAGE"));
	}

	@Test
	public void aPlayForAnUnloadedPlaylistLoadsItFirst() throws Exception {
		// The playlist is saved to a file but never handed to the service, so a play naming its id
		// can't be served from memory.
		Playlist saved = bundled(2);
		saved.id = P + "AudioServiceTest";
		new Playlist.PlaylistLoader(saved).save(app, "Audio260573_playlist.json");
		Intent load = Audio260573_PlaylistManager.createLoadIntent(app, "Audio260573_playlist.json");
		// The play names the playlist id, the manager prefix and a pending load intent; the
		// service is expected to start that load intent instead of playing at once.
		Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYLIST_ID", saved.id)
				.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio260573_PlaylistManager.getActionPrefix())
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, RequestCodeGenerator.next(), load, 0));
		service.onStartCommand(play, 0, 1);
		Intent asked = shadowOf(app).getNextStartedService();
		assertEquals(load.getAction(), asked.getAction());
		Audio260573_PlaylistManager manager = Robolectric.buildService(Audio260573_PlaylistManager.class).create().get();
		// onHandleIntent is protected, so the test calls it by reflection on this thread, then
		// idles so the loaded playlist reaches the service.
		Method handle = Audio260573_PlaylistManager.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(manager, asked);
		shadowOf(Looper.getMainLooper()).idle();
		// After the load, the service must be playing track 1 of a list that matches the saved
		// one.
		assertTrue(service.isPlaying());
		assertTrue(saved.matches(service.getPlaylist()));
		assertEquals("Track 1", service.getNowPlayingText());
	}

	@Test
	public void aBundledTrackBecomesTheRingtoneButAStreamCannot() throws Exception {
		SetRingtoneService ringtones = Robolectric.buildService(SetRingtoneService.class).create().get();
		AudioItem bundledTrack = new AudioItem("Tone", "", "track1.wav", TrackType.ASSET);
		// An asset track with its folder and a ringtone type must end with RINGTONE_SET, the first
		// broadcast of this test.
		ringtones.onHandleIntent(new Intent(app, SetRingtoneService.class).putExtra(P + "SetRingtoneService.AUDIO_ITEM", bundledTrack)
				.putExtra(P + "SetRingtoneService.AUDIO_FOLDER", "Audio260573")
				.putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(P + "SetRingtoneService.RINGTONE_SET", broadcasts.get(0).getAction());
		android.net.Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		assertNotNull(ringtone);
		// Counts every byte behind the new default ringtone URI in 4096-byte reads, so a truncated
		// copy shows up as a shorter length.
		java.io.InputStream copy = app.getContentResolver().openInputStream(ringtone);
		int length = 0;
		for (int n = copy.read(new byte[4096]); n != -1; n = copy.read(new byte[4096])) {
			length += n;
		}
		copy.close();
		assertEquals(4044, length);

		// A stream has no file to copy, so the second broadcast must be the ringtone ERROR.
		AudioItem stream = new AudioItem("Radio", "", "http://localhost:8089/stream", TrackType.STREAM);
		ringtones.onHandleIntent(new Intent(app, SetRingtoneService.class).putExtra(P + "SetRingtoneService.AUDIO_ITEM", stream)
				.putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(P + "SetRingtoneService.ERROR", broadcasts.get(1).getAction());
	}

	@Test
	public void timesReadAsMinutesAndSeconds() {
		// Milliseconds round down to whole seconds: 65999 ms is 65.999 s, so 65 s, shown as 1:05;
		// 3723000 ms is 3723 s, one hour, two minutes and three seconds, which adds an hour field.
		assertEquals("0:00", TimeFormat.format(0));
		assertEquals("1:05", TimeFormat.format(65999));
		assertEquals("1:02:03", TimeFormat.format(3723000));
	}
}
