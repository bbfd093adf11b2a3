/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome by local broadcast. Load stores the result in the
 * static current playlist. Expand reads that playlist, builds a larger one from string-array
 * resources and replaces it. Save writes the current playlist to a file. Every status change goes
 * to a volatile field and is committed to SharedPreferences, so the static helpers can read
 * progress from other components. A cancel intent is handled on the main thread in onStartCommand,
 * so it can reach work already running.
 */
package com.mivorio.dev585695.app741770;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio260586_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status;

	private static final String PREFIX = "com.mivorio.dev585695.app741770.Audio260586.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev585695.app741770.PlaylistManager.";
	private static final String STORAGE_NAME = "com.mivorio.dev585695.app741770.Audio260586.PlaylistManager";

	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static so a loaded playlist outlives this service instance, which the IntentService stops
	 * once its queue is empty; later load, expand or save intents read it from here.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile like the builder and flag below, because onStartCommand and onDestroy cancel them
	 * from the main thread while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio260586_PlaylistManager() {
		super("Audio260586_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {

		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// While saving, the loader is left alone so an in-progress save is not marked cancelled; a
		// running expander is cancelled in every status.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
				this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isStarted() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			// Intents wait behind the one being handled in onHandleIntent, so cancel takes effect
			// here at once; super still queues it, and onHandleIntent then ignores it.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				handleActionLoad(intent);
			} else if (ACTION_EXPAND.equals(action)) {
				handleActionExpand(intent);
			} else if (ACTION_SAVE.equals(action)) {
				handleActionSave(intent);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	private void handleActionLoad(Intent intent) {

		this.setStatus(PlaylistStatus.LOADING);
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		// The default of 24*60*60*1000 is 86,400,000 ms, one day; it fits in an int before
		// widening to long.
		final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);

		// A null or empty filename fails at once; broadcastError leaves out the filename extra
		// when it is null.
		if (filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
		} else {
			final Playlist plist = loadPlaylist(filename, maxAge);
			// Cancellation from any of three sources counts, including an expander left on this
			// instance by an earlier expand intent.
			if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
				if (plist != null) {
					if (plist != null) {
						final Intent plistLoadedIntent = new Intent();
						plistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						plistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers that call getCurrentPlaylist
						// see the new playlist.
						setCurrentPlaylist(plist);
						plistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						plistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, plist.id);
						this.broadcastManager.sendBroadcast(plistLoadedIntent);
					}
				} else {
					// EXTRA_STATUS carries whatever status loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING.
					final Intent plistNotLoadedIntent = new Intent();
					plistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					plistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					plistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					plistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(plistNotLoadedIntent);
				}
			}
		}
	}

	private void handleActionExpand(Intent intent) {

		this.setStatus(PlaylistStatus.EXPANDING);

		// Expansion needs a playlist already loaded or set; without one the status becomes
		// ERROR_EXPANDING.
		final Playlist plist = Audio260586_PlaylistManager.getCurrentPlaylist();
		if (plist == null) {
			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}
		final String plistId = plist.id;

		// A missing extra gives 0, which is never a valid resource ID, so getStringArray would
		// throw Resources.NotFoundException; callers must supply all four array IDs.
		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		// An empty filename disables saving, but a null one does not: the flag then follows the
		// extra, and savePlaylist rejects the null name with ERROR_SAVING.
		final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

		Playlist expandedPlist = null;

		if (this.cancelled) {
			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, plist.id);
			return;
		} else if (plist != null) {
			final Resources resources = getResources();
			if (resources != null) {
				// The builder goes into the field before building so onStartCommand and onDestroy
				// can cancel it mid-build.
				this.expander = new Playlist.PlaylistBuilder(plist.id, plist.title);
				if (this.expander != null) {

					final String[] files = resources.getStringArray(filesResId);
					final String[] titles = resources.getStringArray(titlesResId);
					final String[] descriptions = resources.getStringArray(descriptionsResId);
					final String[] trackTypes = resources.getStringArray(trackTypesResId);

					// NB copy values that are not to be overwritten by the build() method
					this.expander.author= plist.author;
					this.expander.imageUrl= plist.imageUrl;
					this.expander.description= plist.description;
					this.expander.link= plist.link;

					expandedPlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
				}
			}
		}

		// The builder's cancel state is checked first, so a cancelled build reports
		// CANCELLED_EXPANDING even if build() returned a playlist.
		if (this.expander != null && this.expander.isCancelled()) {
			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, plistId);
		} else if (expandedPlist != null) {
			this.setStatus(PlaylistStatus.EXPANDED);
			// AudioService hears of the expansion before the current playlist is replaced and
			// before the broadcast goes out.
			AudioService.onPlaylistExpanded(expandedPlist);
			final Intent plistExpandedIntent = new Intent();
			if (expandedPlist != null) {
				plistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				plistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				setCurrentPlaylist(expandedPlist);
				plistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlist.id);
				this.broadcastManager.sendBroadcast(plistExpandedIntent);

			}
			// Saving follows the EXPANDED broadcast, so listeners next see SAVING, then SAVED or
			// ERROR_SAVING.
			if (saveAfterExpanding) {
				savePlaylist(expandedPlist, filename);
			}
		} else {
			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, plistId);
		}
	}

	private void handleActionSave(Intent intent) {

		this.setStatus(PlaylistStatus.SAVING);
		// Saves whatever playlist is current; when none is, savePlaylist reports ERROR_SAVING.
		final Playlist plist = Audio260586_PlaylistManager.getCurrentPlaylist();
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		savePlaylist(plist, filename);
	}

	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist plist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The time is taken before loading, so time spent loading does not add to the
				// file's age.
				final long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					final long age = now - this.loader.timestamp;
					// Zero or negative max age accepts any timestamp. With the one-day default, a
					// timestamp 90,000,000 ms old gives STALE. A timestamp in the future gives a
					// negative age, which is also STALE.
					if (maxAgeInMillis <= 0 || (age >= 0 && age <= maxAgeInMillis)) {
						plist = this.loader.createPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(plist);
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				} else if (this.loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException x) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException x) {
				x.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return plist;
	}

	private void savePlaylist(Playlist plist, String filename) {

		boolean isSaved;

		// A null playlist or a null or empty filename skips the write and goes straight to
		// ERROR_SAVING.
		if (plist == null || filename == null || "".equals(filename)) {
			isSaved = false;
		} else {
			this.setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one wrapping the playlist, so onDestroy and cancel
			// act on this save.
			this.loader = new Playlist.PlaylistLoader(plist);
			if (this.loader == null) {
				return;
			} else {
				try {
					this.loader.save(this, filename);
					isSaved = true;
				} catch (IOException x) {
					x.printStackTrace();
					isSaved = false;
				}
			}
		}

		if (isSaved) {
			this.setStatus(PlaylistStatus.SAVED);
			final Intent plistSavedIntent = new Intent();
			plistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			plistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			plistSavedIntent.putExtra(EXTRA_FILENAME, filename);
			this.broadcastManager.sendBroadcast(plistSavedIntent);
		} else {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously on the worker thread, so the stored status is current before
	 * the next step or broadcast.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;
		SharedPreferences plistStatus = this.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
		if (plistStatus != null) {
			SharedPreferences.Editor plistStatusEditor = plistStatus.edit();
			if (plistStatusEditor != null) {
				plistStatusEditor.putString(PREF_STATUS, status.name());
				plistStatusEditor.commit();
			}
		}
	}

	/**
	 * Reads the stored value, not the field, so it works from any component. It returns UNKNOWN
	 * when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus val = PlaylistStatus.UNKNOWN;
		final SharedPreferences plistStatus = context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
		if (plistStatus != null && plistStatus.contains(PREF_STATUS)) {
			// valueOf throws if the stored text is not a PlaylistStatus constant name.
			val = PlaylistStatus.valueOf(plistStatus.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return val;
	}

	/**
	 * The stored status stays until the next setStatus, so it can outlive the service instance
	 * that wrote it.
	 */
	static boolean isExpanding(ContextWrapper context) {

		return Audio260586_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {

		final PlaylistStatus val = Audio260586_PlaylistManager.readStatus(context);
		return (val == PlaylistStatus.LOADING || val == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {

		final PlaylistStatus val = Audio260586_PlaylistManager.readStatus(context);
		return (val == PlaylistStatus.SAVING || val == PlaylistStatus.EXPANDING);
	}

	/**
	 * The returned intent must still be passed to startService; its action routes it to
	 * handleActionLoad.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context, Audio260586_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// NB passing zero for MAX_AGE tells the service to load the playlist
		// even if it has 'expired'
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * EXTRA_STATUS comes from the status field, so callers set the failure status before calling
	 * this. Null arguments are left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {

		final Intent plistErrorIntent = new Intent();
		plistErrorIntent.setAction(BROADCAST_ERROR);
		plistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		plistErrorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			plistErrorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			plistErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(plistErrorIntent);
	}

	/**
	 * Actions and broadcast names share this prefix, so receivers can build their filters from it;
	 * extra keys use a different prefix.
	 */
	public static String getActionPrefix() {

		return PREFIX;
	}
}
