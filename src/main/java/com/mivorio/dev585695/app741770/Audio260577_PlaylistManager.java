/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome to in-app receivers through local broadcasts. The last loaded or expanded
 * playlist is kept in a static field shared across service instances; an EXPAND request reads and
 * replaces it, and a SAVE request writes it out. Every status change is stored in private shared
 * preferences under "STATUS", so the static helpers can read progress from any context without
 * binding to the service. A CANCEL intent is handled in onStartCommand on the main thread. It
 * marks the running loader or builder cancelled, and the worker thread reports the cancellation at
 * its next check.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio260577_PlaylistManager extends IntentService {

    // Used for putting bundle payload of intent
    private static final String EXTRA_FILENAME = "com.mivorio.dev585695.app741770.PlaylistManager.extra.FILENAME";
    /**
     * The four resource-id extras name string arrays that an EXPAND request reads, and each
     * defaults to 0 when absent; the arrays are passed together to the builder as parallel track
     * data.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev585695.app741770.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev585695.app741770.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev585695.app741770.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev585695.app741770.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * When this extra is missing a LOAD uses 86400000 ms, which is 24 h × 60 min × 60 s × 1000 ms,
     * one day; a value of 0 or less turns the staleness check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev585695.app741770.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev585695.app741770.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev585695.app741770.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev585695.app741770.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so the playlist outlives any one service instance and other classes in the package
     * can read it through the accessors below for as long as the process lives.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand run on the
     * main thread; the same value is also mirrored to shared preferences by setStatus.
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * The most recent loader and builder are kept in fields so the main thread can cancel them
     * while the worker thread is still using them.
     */
    private volatile Playlist.PlaylistLoader cache;
    private volatile Playlist.PlaylistBuilder expander;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * IntentService needs a no-argument constructor, and the name passed up is used for its worker
     * thread.
     */
    public Audio260577_PlaylistManager() {
        super("Audio260577_PlaylistManager");
    }

    // ------------------------------------------------------------------------
    // INSTANCE METHODS
    // ------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched once per instance; every result and error broadcast goes through it, so it must
        // be set before any intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load in progress is marked cancelled on shutdown, but nothing is done while the status
        // is SAVING, so a save is left to finish; a started or running builder is cancelled either
        // way.
        if ((status != PlaylistStatus.SAVING) &&
           (cache != null)) {
           if (cache.isLoading() || cache.isSaving()) {
            cache.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if ((expander != null)) {
            if ((expander.isStarted() || expander.isRunning())) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Actions.CANCEL.equals(action)) {
                cancelled = true;
                if (cache != null) {
                    cache.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Actions.LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit, while createLoadIntent passes 0 for no
                // limit.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                // A null or empty filename fails at once with ERROR_LOADING, and the error
                // broadcast then carries no filename extra.
                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Any of three cancel sources wins over the result, even when a playlist was read.
                // By this point loadPlaylist may already have reported the playlist to
                // AudioService.
                if (cancelled ||
                        ((cache != null) && cache.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, (String)null);
                    return;
                }

                // A loaded playlist is announced as loaded; otherwise a
                // "not loaded" broadcast carries the current status.
                if (playlist != null) {

                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Broadcasts.PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is updated before the broadcast, so a receiver can
                        // read it with getCurrentPlaylist as soon as the broadcast arrives.
                        Audio260577_PlaylistManager.setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    return;
                }
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Broadcasts.PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // status tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
            } else if (Actions.EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion builds on the current playlist; with none set, the request fails with
                // ERROR_EXPANDING and no filename or id in the error broadcast.
                Playlist oldPlaylist = Audio260577_PlaylistManager.getCurrentPlaylist();
                String oldPlaylistId = null;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                oldPlaylistId = oldPlaylist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty check here, and savePlaylist later rejects it
                // with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    playlist = null;
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The builder is stored in the field before building so a CANCEL on the
                        // main thread can reach it. It starts from the old playlist's id and title
                        // and copies author, image URL, description and link before the extra
                        // tracks are added.
                        expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                        if (expander != null) {
                            final String[] extraFiles = resources.getStringArray(filesResId);
                            final String[] extraTitles = resources.getStringArray(titlesResId);
                            final String[] extraDescriptions = resources.getStringArray(descriptionsResId);
                            final String[] extraTrackTypes = resources.getStringArray(trackTypesResId);
                            expander.author = oldPlaylist.author == null ? null : oldPlaylist.author;
                            expander.imageUrl = oldPlaylist.imageUrl == null ? null : oldPlaylist.imageUrl;
                            expander.description = oldPlaylist.description == null ? null : oldPlaylist.description;
                            expander.link = oldPlaylist.link == null ? null : oldPlaylist.link;
                            playlist = expander.addTracks(extraFiles, extraTitles, extraDescriptions, extraTrackTypes).build();
                        }
                    }
                }
                // A cancel that arrives while build runs still reports CANCELLED_EXPANDING with
                // the old id, even if build returned a playlist.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }
                if (playlist != null) {
                    // The order is status, then AudioService, then the static playlist and the
                    // broadcast, so AudioService sees the new playlist before getCurrentPlaylist
                    // returns it.
                    setStatus(PlaylistStatus.EXPANDED);
                    // This is called before setCurrentPlaylist, with the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Broadcasts.PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio260577_PlaylistManager.setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // With saving requested the status moves on to SAVING and then SAVED or
                    // ERROR_SAVING; otherwise it stays EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }
            } else if (Actions.SAVE.equals(action)) {
                // Saves whatever playlist is current; with none loaded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Audio260577_PlaylistManager.getCurrentPlaylist(), filename);
            } else if (Actions.CANCEL.equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * A new loader is stored in the shared field so cancel and onDestroy can reach it. The method
     * returns a playlist only when the load neither failed nor was cancelled and the file is
     * fresh, and otherwise leaves the reason in the status. For example, with maxAge 86400000 and
     * a timestamp 1000 ms before now, age is 1000, so the load is FRESH. A timestamp in the future
     * gives a negative age, which is STALE unless maxAge is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        cache = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (cache != null) {
            try {
                // The clock is read before the load, so time spent loading does not add to the
                // computed age.
                long now = System.currentTimeMillis();
                cache.load(this, filename);
                // A cancelled or failed load leaves playlist null; only a failed one sets
                // ERROR_LOADING.
                if (cache.isCancelled() || cache.hasFailed()) {
                    if (cache.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Check if playlist is stale
                    long age = now - cache.timestamp;
                    if ((maxAge <= 0) || (age >= 0 && age <= maxAge)) {
                        playlist = cache.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it wraps
     * the playlist in a new loader held in the shared field and writes it, broadcasting
     * PLAYLIST_SAVED on success or an error with the filename on IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null)
                || (filename == null)
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        cache = new Playlist.PlaylistLoader(playlist);
        try {
            if (cache == null) {
            } else {
                cache.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Broadcasts.PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
            }
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so once this returns, getStatus called from another thread or
     * component sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev585695.app741770.Audio260577.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Retrieves the status of the playlist.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences("com.mivorio.dev585695.app741770.Audio260577.PlaylistManager", Context.MODE_PRIVATE);
        if ((settings != null) && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a request that will replace the current playlist is in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Creates an intent that makes this service load the given playlist file,
     * with no maximum age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component routes the intent to this service. A max age of 0 makes
        // loadPlaylist accept the file however old it is.
        final Intent intent = new Intent(Actions.LOAD, null, context, Audio260577_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    // Broadcast that we got an error
    private void broadcastError(String filename, String playlistId) {
        // The status extra holds whatever status was set just before the call. Filename and
        // playlist id are added only when non-null, so receivers must allow for either being
        // absent.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Broadcasts.ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Prefix shared by the action and broadcast names.
     */
    public static String getActionPrefix() {
        // Both the action and broadcast names are built on this prefix, so changing it renames
        // every intent action the service sends and accepts.
        return "com.mivorio.dev585695.app741770.Audio260577.PlaylistManager.";
    }

    /**
     * Private, so within this class createLoadIntent is the only factory for a request intent.
     */
    private static class Actions {

        public static final String LOAD
                = getActionPrefix() + "action.LOAD";
        public static final String EXPAND
                = getActionPrefix() + "action.EXPAND";
        public static final String SAVE
                = getActionPrefix() + "action.SAVE";
        public static final String CANCEL
                = getActionPrefix() + "action.CANCEL";

        private Actions() {
        }
    }

    /**
     * Package-visible so receivers in the package can build intent filters from these names.
     */
    static class Broadcasts {

        public static final String PLAYLIST_LOADED
                = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
        public static final String PLAYLIST_EXPANDED
                = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
        public static final String PLAYLIST_SAVED
                = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
        public static final String PLAYLIST_NOT_LOADED
                = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
        public static final String ERROR = getActionPrefix() + "broadcast.ERROR";

        private Broadcasts() {
        }
    }
}
