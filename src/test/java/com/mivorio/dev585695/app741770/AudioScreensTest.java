/*
 * Runs every test once for each of five audio screens, each started from its launcher entry
 * against the served remote entries, through the list, transport buttons, menus, dialogs and cache
 * actions. Screens other than Audio260573 and Audio260583 hold a podcast feed, so their expected
 * titles and their remote row differ, and the podcast flag picks which applies. Helpers find rows,
 * build a row's context menu and select an item by its group, settling after each action so the
 * asserts see its effects. A shadow of Settings.System lets a test decide whether the app may
 * write system settings.
 */
package com.mivorio.dev585695.app741770;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Each job of the audio screens, on each screen, started from its launcher entry. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = AudioScreensTest.SystemSettingsShadow.class)
public class AudioScreensTest
{
	/**
	 * Prefix of the screen class names, extras and preference file used below.
	 */
	private static final String P = "com.mivorio.dev585695.app741770.";

	/**
	 * The name puts the screen class in each run's label; the runner makes one instance per row
	 * and passes that name to the constructor.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] { { "Audio260573" }, { "Audio260577" }, { "Audio260580" }, { "Audio260583" }, { "Audio260586" } });
	}

	private final String screen;
	private final boolean podcast;
	private TestServer server;
	private TestSystem system;
	private ActivityController<Activity> controller;
	private Activity activity;

	public AudioScreensTest(String screen) {
		this.screen = screen;
		// For example Audio260577 gives true and Audio260573 gives false.
		this.podcast = !screen.equals("Audio260573") && !screen.equals("Audio260583");
	}

	/**
	 * Package-private so Audio260576Test serves the same entries: a two-episode feed, two
	 * 4044-byte audio files and an HTML page.
	 */
	static TestServer serveRemoteEntries() throws java.io.IOException {
		return new TestServer().serve("/podcast.xml", "application/rss+xml", TestServer.feed("one", "two"))
				.serve("/audio/remote.wav", "audio/wav", new byte[4044]).serve("/audio/one.wav", "audio/wav", new byte[4044])
				.serve("/7.html", "text/html", "<html><body>5,1,10,100,4,128,Artist - Song</body></html>");
	}

	@Before
	public void setUp() throws Exception {
		server = serveRemoteEntries();
		system = new TestSystem();
		start();
	}

	@After
	public void tearDown() {
		server.close();
	}

	/**
	 * Builds the screen class named by screen with the intent a launcher tap gives, runs it
	 * through setup and settles so the list is filled before a test reads it; tests call it again
	 * after destroying the controller to get a fresh screen.
	 */
	@SuppressWarnings("unchecked")
	private void start() {
		Intent entry = DashboardActivityTest.tapEntry(P + screen);
		try {
			controller = Robolectric.buildActivity((Class<Activity>) Class.forName(P + screen), entry).setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		activity = controller.get();
		system.settle();
	}

	private RecyclerView list() {
		return (RecyclerView) activity.findViewById(R.id.recycler);
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<String>();
		PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
		// The adapter check makes titles return an empty list, not throw, when the list has no
		// adapter.
		for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
			titles.add(adapter.getItem(i).title);
		}
		return titles;
	}

	private int indexOf(String title) {
		return titles().indexOf(title);
	}

	/** The remote file of the list: the served file, or the feed's first episode. */
	private int remoteFile() {
		return indexOf(podcast ? "one" : "Remote track");
	}

	private View row(int position) {
		// Scrolls and idles the main looper first, because findViewByPosition returns null for a
		// row that has not been laid out.
		list().scrollToPosition(position);
		shadowOf(Looper.getMainLooper()).idle();
		return list().getLayoutManager().findViewByPosition(position);
	}

	private String status(int position) {
		return ((TextView) row(position).findViewById(R.id.track_row_status)).getText().toString();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		system.settle();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The context menu of a row, as a long press builds it. */
	private ContextMenu contextMenu(int position) {
		try {
			// ContextMenuBuilder is an internal Android class, so it is created by reflection, and
			// any lookup failure becomes an AssertionError.
			ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
					.getConstructor(Context.class).newInstance(activity);
			row(position).createContextMenu(menu);
			return menu;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private MenuItem group(ContextMenu menu, int group) {
		// Returns the first item of the group, or null, which select turns into a failure naming
		// the screen and the group.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	private void select(int position, int group) {
		MenuItem item = group(contextMenu(position), group);
		assertNotNull(screen + " offers group " + group, item);
		activity.onContextItemSelected(item);
		system.settle();
	}

	private android.view.Menu options() {
		return ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
	}

	/** Selects a track's info and waits for its dialog to show the track. */
	private Dialog trackInfo(int position) {
		String title = titles().get(position);
		select(position, 6);
		// Settles up to 20 times until the latest dialog is a showing AlertDialog whose title
		// starts with the row's title, as the info may take several settles to arrive.
		for (int i = 0; i < 20 && !shows(ShadowDialog.getLatestDialog(), title); i++) {
			system.settle();
		}
		return ShadowDialog.getLatestDialog();
	}

	private static boolean shows(Dialog dialog, String title) {
		// Only a showing AlertDialog counts; any other dialog reads as not there yet.
		View text = dialog instanceof AlertDialog && dialog.isShowing() ? dialog.findViewById(R.id.title_text) : null;
		return text != null && ((TextView) text).getText().toString().startsWith(title);
	}

	@Test
	public void thePlaylistIsShownAndAFeedIsExpandedSavedAndReloaded() {
		// A feed's screen lists bundled track 1, the live stream and the feed's episodes; the
		// others list two bundled tracks, the served file and the stream.
		List<String> expected = podcast ? Arrays.asList("Bundled track 1", "Live stream", "one", "two")
				: Arrays.asList("Bundled track 1", "Bundled track 2", "Remote track", "Live stream");
		assertEquals(expected, titles());
		if (podcast) {
			// The expanded list is saved in the app's files as <screen>_playlist.json.
			assertTrue(activity.getFileStreamPath(screen + "_playlist.json").exists());
			// the next start reads the saved list, without the feed
			server.remove("/podcast.xml");
			controller.pause().stop().destroy();
			start();
			assertEquals(expected, titles());

			// with no saved list and the feed out of reach, the list stays empty and the spinner stops
			controller.pause().stop().destroy();
			system.settle();
			activity.deleteFile(screen + "_playlist.json");
			// A fresh TestSystem is used for the new screen, dropping the one the earlier screens
			// ran on.
			system = new TestSystem();
			start();
			assertEquals(0, titles().size());
			// The refresh item's action view is null once loading ends, so this checks the spinner
			// stopped even though nothing loaded.
			assertNull(MenuItemCompat.getActionView(options().findItem(R.id.refresh)));
		}
	}

	@Test
	public void playPausePreviousNextAndSeek() throws Exception {
		row(0).performClick();
		system.settle();
		assertTrue(system.audio.isPlaying());
		assertEquals("Bundled track 1", text(R.id.track_title));
		assertEquals("0:01", text(R.id.time_total));

		click(R.id.pause);
		assertTrue(system.audio.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		// While paused, the current time is expected to flash, which blinks detects.
		assertTrue(blinks());
		// leaving the screen stops the blink; coming back starts it again
		controller.pause().stop();
		assertFalse(blinks());
		controller.restart().resume();
		system.settle();
		assertTrue(blinks());
		// the paused notification offers Play, which resumes the track
		Notification paused = shadowOf(system.audio).getLastForegroundNotification();
		assertEquals(activity.getString(R.string.audio_context_menu_play), paused.actions[0].title.toString());
		// Sending the action's PendingIntent stands in for a tap on the notification's button.
		paused.actions[0].actionIntent.send();
		system.settle();
		assertTrue(system.audio.isPlaying());

		click(R.id.next);
		assertEquals(titles().get(1), text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Bundled track 1", text(R.id.track_title));
		assertTrue(system.audio.isPlaying());

		// The listener is called directly with fromUser true, as a drag would; the position must
		// then reach at least the 400 passed in.
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 400, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(system.audio.getPosition() >= 400);
	}

	/**
	 * Watches the current time for two seconds of main looper time, in four steps of 500 ms, and
	 * reports whether its visibility changed at any step.
	 */
	private boolean blinks() {
		View time = activity.findViewById(R.id.time_current);
		int shown = time.getVisibility();
		boolean blinked = false;
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			blinked |= time.getVisibility() != shown;
		}
		return blinked;
	}

	/**
	 * Reads a mode the screen stored in its AudioActivity preferences, or null when none was
	 * stored.
	 */
	private String stored(String key) {
		return activity.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE).getString(key, null);
	}

	@Test
	public void shuffleAndRepeatFromTheButtonsAndTheMenu() {
		click(R.id.indicator_shuffle);
		assertEquals("SHUFFLE", stored("PLAYLIST_MODE"));
		click(R.id.indicator_shuffle);
		assertEquals("SEQUENTIAL", stored("PLAYLIST_MODE"));
		click(R.id.indicator_repeat);
		// The repeat button only has to leave OFF; which mode it picks is not asserted.
		assertFalse("OFF".equals(stored("REPEAT_MODE")));

		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals("SHUFFLE", stored("PLAYLIST_MODE"));
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", stored("REPEAT_MODE"));
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
		assertEquals("OFF", stored("REPEAT_MODE"));

		// after Shuffle Off, Next follows the list's own order again
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
		row(0).performClick();
		system.settle();
		// From row 0, each Next must show the title of the following row, up to the last.
		for (int i = 1; i < titles().size(); i++) {
			click(R.id.next);
			assertEquals(titles().get(i), text(R.id.track_title));
		}
	}

	@Test
	public void trackInfoShowsAFilesTagsAndAStreamsStatus() {
		String remote = titles().get(remoteFile());
		String uri = ((PlaylistAdapter) list().getAdapter()).getItem(remoteFile()).uri;
		// The tags are registered for the row's URI, so looking up that track's info finds this
		// title and artist.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri), MediaMetadataRetriever.METADATA_KEY_TITLE, remote);
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Someone");
		Dialog info = trackInfo(remoteFile());
		assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().startsWith(remote));
		String description = ((PlaylistAdapter) list().getAdapter()).getItem(remoteFile()).description;
		assertEquals(description, ((TextView) info.findViewById(R.id.description_text)).getText().toString());
		((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Robolectric prepares a managed dialog only when it first creates it: a new screen shows the next
		controller.pause().stop().destroy();
		start();
		// The live stream's dialog shows a status beginning with the online text and holding the
		// listeners line built from 5 and 4.
		info = trackInfo(indexOf("Live stream"));
		String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
		assertTrue(status, status.startsWith(activity.getString(R.string.metadata_status_online)));
		assertTrue(status, status.contains(activity.getString(R.string.metadata_current_listeners, 5, 4)));
	}

	/** Robolectric always lets an app write the system settings; here the user decides. */
	@Implements(Settings.System.class)
	public static class SystemSettingsShadow extends ShadowSettings.ShadowSystem
	{
		/**
		 * Static, so a value set by one test stays for the next unless a test sets it again.
		 */
		static boolean writable;

		@Implementation
		protected static boolean canWrite(Context context) {
			return writable;
		}
	}

	private void allowWriteSettings(boolean allowed) {
		SystemSettingsShadow.writable = allowed;
	}

	@Test
	public void aTrackBecomesTheNotificationSoundThroughBothPermissionSteps() {
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// Writing settings is refused first, so selecting group 2 on row 0 shows a rationale
		// dialog whose OK opens the system's write-settings screen for a result.
		allowWriteSettings(false);
		select(0, 2);
		AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
		rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// Allowed before the result comes back, so the screen moves on to the second step and asks
		// for storage permission.
		allowWriteSettings(true);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The grant is set in the shadow and also passed to onRequestPermissionsResult with the
		// request code the screen used.
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		system.settle();
		// A non-null default notification sound shows the last step ran.
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void shareFromTheOptionsMenuAndTheContextMenu() {
		row(0).performClick();
		system.settle();
		shadowOf(activity).clickMenuItem(R.id.share);
		Intent shared = shadowOf(activity).getNextStartedActivity();
		// The started intent may be a chooser wrapping the send intent in EXTRA_INTENT; the text
		// is read from whichever one holds it.
		Intent text = shared.getParcelableExtra(Intent.EXTRA_INTENT) != null ? (Intent) shared.getParcelableExtra(Intent.EXTRA_INTENT) : shared;
		assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).contains("Bundled track 1"));

		// Sharing a row from its context menu puts that row's URI in the text.
		select(remoteFile(), 4);
		shared = shadowOf(activity).getNextStartedActivity();
		text = shared.getParcelableExtra(Intent.EXTRA_INTENT) != null ? (Intent) shared.getParcelableExtra(Intent.EXTRA_INTENT) : shared;
		String message = text.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(message, message.contains(((PlaylistAdapter) list().getAdapter()).getItem(remoteFile()).uri));
	}

	@Test
	public void refreshStopAndGoToCurrentTrackFromTheOptionsMenu() {
		// Only feed screens have a refresh item; on the others findItem returns null.
		MenuItem refresh = options().findItem(R.id.refresh);
		if (podcast) {
			// A third episode is served, so after a refresh "three" must be the last title.
			server.serve("/podcast.xml", "application/rss+xml", TestServer.feed("one", "two", "three"));
			shadowOf(activity).clickMenuItem(R.id.refresh);
			system.settle();
			assertEquals("three", titles().get(titles().size() - 1));
			assertNull(MenuItemCompat.getActionView(refresh));
		} else {
			assertNull(refresh);
		}
		// no track of the list is current yet
		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		row(0).performClick();
		system.settle();
		assertTrue(system.audio.isPlaying());
		// with the list scrolled away from the playing track, Go to current track brings it back
		list().getLayoutParams().height = 1;
		row(titles().size() - 1);
		assertNull(list().getLayoutManager().findViewByPosition(0));
		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(list().getLayoutManager().findViewByPosition(0));

		shadowOf(activity).clickMenuItem(R.id.stop);
		system.settle();
		assertTrue(system.audio.isStopped());
	}

	@Test
	public void theCacheActionsOfTheContextMenu() {
		// The remote row's cache states are driven through its context menu by group: group 11 is
		// offered on a fresh row, and after group 12 group 13 is offered and, once settled, the
		// file is cached; the later groups are checked by their effects.
		int remote = remoteFile();
		String uri = ((PlaylistAdapter) list().getAdapter()).getItem(remote).uri;
		ContextMenu fresh = contextMenu(remote);
		assertNotNull(group(fresh, 11));
		activity.onContextItemSelected(group(fresh, 12));
		assertNotNull(group(contextMenu(remote), 13));
		system.settle();
		AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
		assertTrue(cache.getCacheItem(uri).cached);
		File file = new File(cache.getFilename(uri));
		assertTrue(file.exists());
		// The DOWNLOADED label is taken from cache_state_labels at the state's ordinal, so that
		// array's order has to follow CacheState's.
		String downloaded = activity.getResources().getStringArray(R.array.cache_state_labels)[CacheItem.CacheState.DOWNLOADED.ordinal()];
		assertTrue(status(remote).contains(downloaded));

		select(remote, 14);
		assertTrue(system.audio.isPlaying());
		assertEquals(uri, system.audio.getCurrentItem().uri);
		select(remote, 16);
		assertTrue(system.audio.isPaused());
		select(remote, 17);
		assertTrue(system.audio.isStopped());
		// A last-played position of 700 is set so that selecting group 18 can be seen to reset it
		// to 0.
		cache.setLastPlayed(uri, 700);
		select(remote, 18);
		assertEquals(0, cache.getCacheItem(uri).lastPlayed);
		select(remote, 19);
		assertFalse(file.exists());
		assertFalse(cache.getCacheItem(uri).cached);
		assertFalse(status(remote).contains(downloaded));

		// After the delete, group 11 both caches the file again and starts playing it.
		select(remote, 11);
		assertTrue(cache.getCacheItem(uri).cached);
		assertTrue(system.audio.isPlaying());
		// the next track plays under its own title
		click(R.id.next);
		assertEquals(titles().get(remote + 1), text(R.id.track_title));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aRotationKeepsTheListAndTheTrack() {
		// a screen launched to play track 1 goes on playing it through a rotation
		controller.pause().stop().destroy();
		// AutoPlayTrack 1 makes the new screen play row 1; 400 ms of looper time pass before the
		// recreate so the position check after it can hold.
		controller = Robolectric.buildActivity((Class<Activity>) activity.getClass(), activity.getIntent().putExtra("AutoPlayTrack", 1)).setup();
		activity = controller.get();
		system.settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		controller.recreate();
		activity = controller.get();
		system.settle();
		assertEquals(4, titles().size());
		assertEquals(titles().get(1), text(R.id.track_title));
		assertTrue(system.audio.isPlaying());
		assertTrue(system.audio.getPosition() >= 400);

		// a new screen restored while a bundled track's info loads, before a feed's list is back
		ShadowPausedAsyncTask.overrideExecutor(new ArrayList<Runnable>()::add);
		activity.onContextItemSelected(group(contextMenu(0), 6));
		// Managed dialog ids are probed from 0 upward until one exists; that id is the loader's.
		int loader = 0;
		while (shadowOf(activity).getDialogById(loader) == null) {
			loader++;
		}
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		// what Android saves of the showing loader dialog, which Robolectric leaves out
		Bundle dialogs = new Bundle();
		dialogs.putIntArray("android:savedDialogIds", new int[] { loader });
		dialogs.putBundle("android:dialog_" + loader, new Bundle());
		state.putBundle("android:savedDialogs", dialogs);
		controller.pause().stop().destroy();
		// The normal executor comes back before the new screen is built, so its tasks run again.
		ShadowPausedAsyncTask.overrideExecutor(null);
		// The new screen is set up from the saved state, with its saved loader dialog, and must
		// still end up with all four titles.
		controller = Robolectric.buildActivity((Class<Activity>) activity.getClass(), activity.getIntent()).setup(state);
		activity = controller.get();
		system.settle();
		assertEquals(4, titles().size());
	}
}
