/*
 * Runs playlist requests one at a time on a worker thread and reports each outcome through local
 * broadcasts. A LOAD request reads a file with a PlaylistLoader and rejects it if it is older than
 * the allowed age. EXPAND rebuilds the currently loaded playlist from string-array resources with
 * a PlaylistBuilder, and SAVE writes the loaded playlist to a file. The loaded playlist is kept in
 * a static field across requests, so EXPAND and SAVE depend on an earlier LOAD, EXPAND or
 * setLoadedPlaylist call. Status is kept in memory and in shared preferences so other components
 * can query it through the static helpers.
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

public class Audio260580_PlaylistManager extends IntentService {
	/**
	 * Volatile because it is written on the worker thread and read on the main thread in
	 * onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a CANCEL request and read by the worker; nothing here clears it
	 * again for this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in a field rather than a local so the main thread can flag the running load or save as
	 * cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Static so the playlist outlives this service instance between requests.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Audio260580_PlaylistManager() {
		super("Audio260580_PlaylistManager");
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so a save in progress can finish; a running build
		// is still cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving()))
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (builder != null && (builder.isRunning() || builder.isStarted())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
			// effect while a job is still running; the intent is then queued as well and reaches
			// onHandleIntent, where it does nothing.
			if ("com.mivorio.dev585695.app741770.Audio260580.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (builder != null)
					builder.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev585695.app741770.Audio260580.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.FILENAME");
				// The one-day default only applies when the extra is absent; createLoadIntent
				// always sets 0, which turns the age check off.
				final long maxAge = intent.getLongExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // 1 day

				Playlist playlist = null;
				// A missing or empty filename fails at once with ERROR_LOADING; a null name adds
				// no FILENAME extra to the error broadcast.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked after the load returns, so a cancelled request
					// reports CANCELLED_LOADING even if a playlist was produced.
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else
						if (playlist == null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev585695.app741770.Audio260580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev585695.app741770.Audio260580.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast is sent, so receivers can fetch it
								// with getLoadedPlaylist.
								setLoadedPlaylist(playlist);
								broadcastIntent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
				}
			} else
				if ("com.mivorio.dev585695.app741770.Audio260580.PlaylistManager.action.EXPAND".equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					final Playlist expandPlaylist = getLoadedPlaylist();
					if (expandPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					} else {
						final String playlistId = expandPlaylist.id;
						// Each id defaults to 0 when absent, and getStringArray then throws
						// Resources.NotFoundException, which is not caught here, so callers must
						// supply all four.
						final int filesResId = intent.getIntExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.FILES_RES_ID", 0);
						final int titlesResId = intent.getIntExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.TITLES_RES_ID", 0);
						final int descriptionsResId = intent.getIntExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
						final int trackTypesResId = intent.getIntExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
						final String filename = intent.getStringExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.FILENAME");
						// A null filename passes this test: "".equals(null) is false, so save is
						// true if the flag is set, and savePlaylist then rejects the null name
						// with ERROR_SAVING.
						final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

						Playlist playlist = null;
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, expandPlaylist.id);
							return;
						} else
						if (expandPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// Assigned to the field so onStartCommand or onDestroy can cancel
								// the build midway; the playlist's id, title and other metadata
								// carry over.
								builder = new Playlist.PlaylistBuilder(expandPlaylist.id, expandPlaylist.title);
								if (builder != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									builder.author = expandPlaylist.author;
									builder.imageUrl = expandPlaylist.imageUrl;
									builder.description = expandPlaylist.description;
									builder.link = expandPlaylist.link;
									playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}

						// The cancellation check comes first, so a cancelled build reports
						// CANCELLED_EXPANDING rather than a plain error.
						if (builder != null && builder.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						} else 
							if (playlist == null) {
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, playlistId);
							} else {
								setStatus(PlaylistStatus.EXPANDED);

								// AudioService is told before the broadcast goes out.
								AudioService.onPlaylistExpanded(playlist);					
								
								if (playlist != null) {
									final Intent broadcastIntent = new Intent();
									broadcastIntent.setAction("com.mivorio.dev585695.app741770.Audio260580.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// The expanded playlist replaces the one that was loaded.
									setLoadedPlaylist(playlist);
									broadcastIntent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
									broadcastManager.sendBroadcast(broadcastIntent);
								}
									
								// The save runs on the same worker thread after the broadcast,
								// moving the status on to SAVING and then SAVED or ERROR_SAVING.
								if (save) {
									savePlaylist(playlist, filename);
								}
							}
					}
				} else
					if ("com.mivorio.dev585695.app741770.Audio260580.PlaylistManager.action.SAVE".equals(action)) {
						setStatus(PlaylistStatus.SAVING);
						// If nothing has been loaded, this is null and savePlaylist reports
						// ERROR_SAVING.
						final Playlist playlist = getLoadedPlaylist();
						final String filename = intent.getStringExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.FILENAME");
						savePlaylist(playlist, filename);
					} else
						if ("com.mivorio.dev585695.app741770.Audio260580.PlaylistManager.action.CANCEL".equals(action)) {
							// cancellation is handled in onStartCommand
						}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
			try {
				// The age is measured from the start of the load. For example, with maxAge
				// 86400000 and a timestamp two days before start, age is 172800000, which is above
				// maxAge, so the status is STALE and null is returned. A negative age, meaning a
				// timestamp after start, is also stale, and a maxAge of 0 skips the check.
				final long start = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load sets no status here and leaves LOADING for the caller to
				// replace with CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = start - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);	
					}
				} else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// Stays false for invalid arguments or an IOException, and either case leads to a single
		// error broadcast below.
		Boolean savedOK = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; because the status is SAVING, onDestroy will not flag
			// this loader as cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					savedOK = true;
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev585695.app741770.Audio260580.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}

		if (!savedOK) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Writes both the field and the stored copy; commit writes synchronously, so a caller of
	 * getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev585695.app741770.Audio260580.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN if no status was ever stored; valueOf throws IllegalArgumentException if the
	 * stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs = context.getSharedPreferences("com.mivorio.dev585695.app741770.Audio260580.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 disables the staleness check in loadPlaylist, so any readable file is
	 * accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent("com.mivorio.dev585695.app741770.Audio260580.PlaylistManager.action.LOAD", null, context, Audio260580_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * The STATUS extra comes from the field, so setStatus must be called before this for the
	 * broadcast to carry the right status.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev585695.app741770.Audio260580.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Every action and broadcast name used here starts with this prefix, but the extra keys do
	 * not.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev585695.app741770.Audio260580.PlaylistManager.";
	}
}
