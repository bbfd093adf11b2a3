/*
 * Loads, expands and saves playlists on the IntentService worker thread and reports each outcome
 * as a local broadcast. Every step records a PlaylistStatus in a volatile field and in
 * SharedPreferences, so other components can read it through the static getStatus helpers. A load
 * reads a file through a PlaylistLoader, checks its age and stores the result in the static
 * currentPlaylist. An expand builds a new playlist from four string-array resources plus the
 * current playlist's metadata, and may then save it. Cancel intents are acted on in onStartCommand
 * on the main thread; the worker checks the flags it sets after its blocking calls.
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

public class Audio260583_PlaylistManager extends IntentService {

	// playlist status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Serves both as the SharedPreferences file name and as the start of every action and
	 * broadcast name, so changing it changes all of them and loses the stored status.
	 */
	private static final String preferencesId = "com.mivorio.dev585695.app741770.Audio260583.PlaylistManager";
	/**
	 * Equals preferencesId plus a dot, so it is a prefix of every action and broadcast string
	 * built below.
	 */
	private static final String actionPrefix = "com.mivorio.dev585695.app741770.Audio260583.PlaylistManager.";

	private static final String actionLoad = preferencesId + ".action.LOAD";
	private static final String actionSave = preferencesId + ".action.SAVE";
	private static final String actionExpand = preferencesId + ".action.EXPAND";
	private static final String actionCancel = preferencesId + ".action.CANCEL";

	private static final String broadcastPlaylistLoaded = preferencesId + ".broadcast.PLAYLIST_LOADED";
	private static final String broadcastPlaylistSaved = preferencesId + ".broadcast.PLAYLIST_SAVED";
	private static final String broadcastPlaylistExpanded = preferencesId + ".broadcast.PLAYLIST_EXPANDED";
	private static final String broadcastPlaylistNotLoaded = preferencesId + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String broadcastError = preferencesId + ".broadcast.ERROR";

	/**
	 * Extra keys use a different prefix from the actions, so senders and receivers must use these
	 * exact strings.
	 */
	private static final String extraStatus = "com.mivorio.dev585695.app741770.PlaylistManager.extra.STATUS";
	private static final String extraFilename = "com.mivorio.dev585695.app741770.PlaylistManager.extra.FILENAME";
	private static final String extraPlaylistId = "com.mivorio.dev585695.app741770.PlaylistManager.extra.PLAYLIST_ID";
	private static final String extraFilesId = "com.mivorio.dev585695.app741770.PlaylistManager.extra.FILES_RES_ID";
	private static final String extraTitlesId = "com.mivorio.dev585695.app741770.PlaylistManager.extra.TITLES_RES_ID";
	private static final String extraDescriptionsId = "com.mivorio.dev585695.app741770.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String extraTrackTypesId = "com.mivorio.dev585695.app741770.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String extraSaveAfterExpansion = "com.mivorio.dev585695.app741770.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String extraMaxAgeMillisecs = "com.mivorio.dev585695.app741770.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private LocalBroadcastManager broadcaster;

	/**
	 * Replaced by each load and each save, so a cancel or onDestroy acts on whichever loader ran
	 * last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	private volatile boolean cancelled;

	/**
	 * Static, so it outlives a single service instance; it is replaced only by a successful load
	 * or expand, and is read by expand and save.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio260583_PlaylistManager() {
		super("Audio260583_PlaylistManager");
	}

    @Override
    public void onCreate() {
    	super.onCreate();
    	// Every broadcast goes through this instance, so it must exist before the first intent is
    	// handled.
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// While saving, the loader is left alone so the write can finish; the expander is still
    	// cancelled.
    	if (status != PlaylistStatus.SAVING) {
    		// if saving, let finish before aborting
	    	if (loader != null && (loader.isLoading() || loader.hasFailed())) {
	    		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
	    	}
    	}
    	if (expander != null && (expander.isRunning() || expander.hasFailed())) {
    		expander.cancel();
    	}
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread before the intent is queued, so a cancel reaches a running
    	// load or expand at once instead of waiting behind it.
    	if (intent != null) {
	        String action = intent.getAction();
	        if (actionCancel.equals(action)) {
	        	cancelled = true;
	    		if (loader != null) {
	    			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
	    		}
	    		if (expander != null) {
	    			expander.cancel();
	    		}
	    		stopSelf();
	        }
    	}
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
    protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}

        String action = intent.getAction();

    	if (actionLoad.equals(action)) {

    		// load the specified playlist
    		setStatus(PlaylistStatus.LOADING);

            String playlistFilename = intent.getStringExtra(extraFilename);
            // One day is 86,400,000 ms; createLoadIntent passes 0, which turns the age check in
            // loadPlaylist off.
            long maxAgeMillisecs = intent.getLongExtra(extraMaxAgeMillisecs, 24 * 60 * 60 * 1000); // default 1 day
            Playlist playlist;

            // A null name gives an error broadcast with no filename extra; an empty name is sent
            // as is.
            if (playlistFilename == null || "".equals(playlistFilename)) {
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(playlistFilename, null);
            	return;
            }

        	// load current playlist, if newer than max age
    		playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);

            // Checked after the blocking load, so a cancel during loading wins over whatever
            // result came back.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
        		// loading cancelled
        		setStatus(PlaylistStatus.CANCELLED_LOADING);
        		broadcastError(playlistFilename, null);
            	return;
            }

            // A null result covers stale, not found, I/O errors and loader errors. The status
            // extra tells which one.
            if (playlist == null) {
        		// broadcast not loaded
        		Intent broadcast = new Intent();
                broadcast.setAction(broadcastPlaylistNotLoaded);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(extraStatus, status.name());
                broadcast.putExtra(extraFilename, playlistFilename);
                broadcaster.sendBroadcast(broadcast);
                return;
            }

            // broadcast success
            if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(broadcastPlaylistLoaded);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before sending so a receiver calling getCurrentPlaylist sees the new
                // playlist.
                currentPlaylist = playlist; // tell everyone else where to find me
                broadcast.putExtra(extraFilename, playlistFilename);
                broadcast.putExtra(extraPlaylistId, playlist.id);
                broadcaster.sendBroadcast(broadcast);
            }
            return;
        }

        if (actionExpand.equals(action)) {

        	// expand the current playlist from the resource arrays
    		setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist;
            // A local copy, so a concurrent setCurrentPlaylist cannot swap the playlist partway
            // through the build.
            Playlist currentPlaylist = Audio260583_PlaylistManager.currentPlaylist;
            if (currentPlaylist == null) {
            	// nothing to expand
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, null);
            	return;
            }
            String currentPlaylistId = currentPlaylist.id;

            // The four resource ids default to 0 when absent, so callers must supply all of them.
            int filesId = intent.getIntExtra(extraFilesId, 0);
            int titlesId = intent.getIntExtra(extraTitlesId, 0);
        	int descriptionsId = intent.getIntExtra(extraDescriptionsId, 0);
        	int trackTypesId = intent.getIntExtra(extraTrackTypesId, 0);
            String playlistFilename = intent.getStringExtra(extraFilename);
            // Needs the flag to be true and the name not to be empty; a null name passes this
            // test, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfter = !"".equals(playlistFilename)
                    && intent.getBooleanExtra(extraSaveAfterExpansion, false);

            if (cancelled) {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, currentPlaylist.id);
            	playlist = null;
            	return;
            }
            else if (currentPlaylist != null) {
            	Resources resources = getResources();
            	if (resources != null) {
            		// Kept in the field so a cancel in onStartCommand or onDestroy can reach the
            		// builder while it runs; only the id and title are passed in, and the other
            		// metadata is copied below.
            		expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
            		if (expander != null) {
            			String[] files = resources.getStringArray(filesId);
            			String[] titles = resources.getStringArray(titlesId);
            			String[] descriptions = resources.getStringArray(descriptionsId);
            			String[] trackTypes = resources.getStringArray(trackTypesId);
            			Playlist.PlaylistBuilder builder = expander;
            			builder.author = currentPlaylist.author;
            			builder.imageUrl = currentPlaylist.imageUrl;
            			builder.description = currentPlaylist.description;
            			builder.link = currentPlaylist.link;
            			playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
            		}
            		else {
                		playlist = null;
            		}
            	}
            	else {
            		playlist = null;
            	}
            }
            else {
            	playlist = null;
            }

            // A build cancelled midway reports CANCELLED_EXPANDING even if build() returned a
            // playlist.
            if (expander != null && expander.isCancelled()) {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, currentPlaylistId);
            	return;
            }
            else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // This gets the expanded playlist; the static field is replaced only below.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(broadcastPlaylistExpanded);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio260583_PlaylistManager.currentPlaylist = playlist; // tell everyone else where to find me
                    broadcast.putExtra(extraPlaylistId, playlist.id);
                    broadcaster.sendBroadcast(broadcast);
                }
                // Saving comes after the expanded broadcast, so the status goes EXPANDED, SAVING,
                // then SAVED or ERROR_SAVING.
                if (saveAfter) {
                	savePlaylist(playlist, playlistFilename);
                }
            }
            else {
            	// expansion error
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, currentPlaylistId);
            }
            return;
    	}

        if (actionSave.equals(action)) {

            // save the current playlist
    		setStatus(PlaylistStatus.SAVING);
            String playlistFilename = intent.getStringExtra(extraFilename);
            // Saves the static playlist; if none has been loaded or expanded, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, playlistFilename);
            return;
        }

        if (actionCancel.equals(action)) {
    		return;
        }
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the data is fresh
     * enough; otherwise it returns null and leaves STALE, ERROR_LOADING or NOT_FOUND as the
     * status, or keeps the caller's LOADING on cancel.
     */
    private Playlist loadPlaylist(String playlistFile, long maxAgeMillisecs) {

       	Playlist playlist;

       	playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            // load and parse the playlist
            try {
            	// Taken before load so the time the load takes does not count toward the age.
            	long now = System.currentTimeMillis();
            	loader.load(this, playlistFile);
           		// On cancel the status is left as the caller set it; a loader error gives
           		// ERROR_LOADING.
           		if (! loader.isCancelled() && !loader.hasFailed()) {
        			long age = now - loader.timestamp;
            		// With a max age of 86,400,000 and a timestamp 90,000,000 ms before now, the
            		// age is over the limit, so the result is STALE and null. A negative age means
            		// a future timestamp and is also stale, and a max age of 0 or less skips the
            		// check.
            		if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
            			// playlist too old to use
                		setStatus(PlaylistStatus.STALE);
            		}
            		else {
                    	playlist = loader.createPlaylist(this);
                    	setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller stores the playlist and
                        // broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
            		}
            	}
            	else if (loader.hasFailed()) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            	}
            } catch (FileNotFoundException e) {
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
            	e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, a null or empty name, or an IOException falls through to ERROR_SAVING and
     * an error broadcast; success sends SAVED plus a saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field, so a cancel intent can reach this loader, while
            // onDestroy skips it during SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // broadcast success
                Intent broadcast = new Intent();
                broadcast.setAction(broadcastPlaylistSaved);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(extraFilename, filename);
                broadcaster.sendBroadcast(broadcast);
                // Returning here skips the error tail below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so the new value is stored before any broadcast that follows,
     * and readers calling getStatus see it.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	// persist for other activities
    	SharedPreferences prefs = getSharedPreferences(preferencesId, MODE_PRIVATE);
    	if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString("STATUS", status.name());
        		editor.commit();
        	}
    	}
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(preferencesId, MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains("STATUS")) {
        		// Gives UNKNOWN when no key is stored; a stored string that is not a constant name
        		// makes valueOf throw IllegalArgumentException.
        		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	return status;
    }

    static boolean isExpanding(ContextWrapper context) {
    	// Reads the persisted value, not the field, so it works from any context even when the
    	// service is not running, and returns the last status written.
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String playlistFile) {
    	Intent intent = new Intent(actionLoad, null, context, Audio260583_PlaylistManager.class);
    	intent.putExtra(extraFilename, playlistFile);
    	// A max age of 0 makes loadPlaylist accept a playlist of any age.
    	intent.putExtra(extraMaxAgeMillisecs, 0L); // don't check age
    	return intent;
    }

    private void broadcastError(String playlistFile, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(broadcastError);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status field as it stands now, so callers set the status before calling this.
        intent.putExtra(extraStatus, status.name());
        if (playlistFile != null) {
            intent.putExtra(extraFilename, playlistFile);
        }
        if (playlistId != null) {
            intent.putExtra(extraPlaylistId, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return actionPrefix;
    }
}
