/*
 * An IntentService that loads, expands and saves the current playlist on its worker thread, one
 * request at a time, and reports each outcome as a local broadcast. A cancel request is handled at
 * once in onStartCommand on the main thread, by flagging the in-flight loader and builder that
 * onHandleIntent is using. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, so other components can poll it through the static getStatus helpers. The
 * static currentPlaylist is shared with other code: a load or expand replaces it, and a save
 * writes whatever it holds.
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

public class Audio260573_PlaylistManager
    extends IntentService
{
    private static final String PACKAGE = "com.mivorio.dev585695.app741770";

    private static final String ACTION_CANCEL = PACKAGE + ".Audio260573." + "PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = PACKAGE + ".Audio260573." + "PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = PACKAGE + ".Audio260573." + "PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = PACKAGE + ".Audio260573." + "PlaylistManager.action.SAVE";

    private static final String ACTION_BROADCAST_ERROR = PACKAGE + ".Audio260573." + "PlaylistManager.broadcast.ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = PACKAGE + ".Audio260573." + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = PACKAGE + ".Audio260573." + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + ".Audio260573." + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = PACKAGE + ".Audio260573." + "PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = PACKAGE + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = PACKAGE + ".PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String PREFS_NAME = PACKAGE + ".Audio260573." + "PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    private LocalBroadcastManager broadcaster;

    /**
     * The current playlist is static, so it outlives any single service instance; it is read and
     * written from both the worker thread and callers of the static accessors.
     */
    private static Playlist currentPlaylist;
    /**
     * The builder and loader are volatile because the worker thread assigns them while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistBuilder builder;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Only ever set to true here; a new service instance starts with it false.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio260573_PlaylistManager()
    {
        super("Audio260573_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While a save is in progress the loader is left alone, so stopping the service does not
        // mark an active save as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (builder != null && (builder.isRunning() || builder.isStarted())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here rather than in onHandleIntent, because queued intents run
            // only after the current one finishes. The intent is still passed to super, so it gets
            // queued and later reaches the no-op branch.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // stopSelf asks the service to stop; onDestroy then applies the same cancellation
                // to any loader or builder still running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @SuppressWarnings({"ConstantConditions"})
    @Override
    protected void onHandleIntent(Intent intent) {
        Intent broadcastIntent;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default age limit is 86400000 ms, which is 24 hours. createLoadIntent passes
                // 0 instead, and 0 turns the staleness check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxAge);

                    // Cancellation is checked through three flags. The builder may be left over
                    // from an earlier expand in this instance, and its cancelled state also
                    // counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else {
                        if (playlist != null) {
                            if (playlist != null) {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced before the broadcast goes out,
                                // so receivers can read it through getCurrentPlaylist.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            broadcastIntent = new Intent();
                            // The status names why: STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
// Each path that handles an existing playlist leaves by breaking out of mainSection. The error
// lines at the end of the block therefore run only when there is no current playlist.
mainSection:    {
                    setStatus(PlaylistStatus.EXPANDING);
                    final Playlist currentPlaylist = getCurrentPlaylist();
                    if (currentPlaylist != null) {
                        final String currentPlaylistId = currentPlaylist.id;
                        // All four array ids must be supplied. Resources.getStringArray throws
                        // NotFoundException for an id that does not exist, and nothing in this
                        // method catches it.
                        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                        // A null file name passes the empty-string test, so saving can still be
                        // requested; savePlaylist then rejects the null name and reports
                        // ERROR_SAVING.
                        final boolean saveAfterExpand = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                        final Playlist expandedPlaylist;
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, currentPlaylist.id);
                            expandedPlaylist = null;
                            break mainSection;
                        }
                        else {
                            if (currentPlaylist != null) {
                                final Resources res = getResources();
                                if (res != null) {
                                    // The expanded playlist keeps the current playlist's id,
                                    // title, folder, image URL, description and link; only the
                                    // tracks come from the resource arrays.
                                    builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                                    if (builder != null) {
                                        final String[] files = res.getStringArray(filesResId);
                                        final String[] titles = res.getStringArray(titlesResId);
                                        final String[] descriptions = res.getStringArray(descriptionsResId);
                                        final String[] types = res.getStringArray(typesResId);
                                        builder.folder = currentPlaylist.folder;
                                        builder.imageUrl = currentPlaylist.imageUrl;
                                        builder.description = currentPlaylist.description;
                                        builder.link = currentPlaylist.link;
                                        expandedPlaylist = builder.addTracks(files, titles, descriptions, types).build();
                                    }
                                    else {
                                        expandedPlaylist = null;
                                    }
                                }
                                else {
                                    expandedPlaylist = null;
                                }
                            }
                            else {
                                expandedPlaylist = null;
                            }
                        }

                        // The builder may have been cancelled from the main thread while it was
                        // building, so this is checked before the result is used.
                        if (builder != null && builder.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                        }
                        else {
                            if (expandedPlaylist != null) {
                                setStatus(PlaylistStatus.EXPANDED);
                                // AudioService is given the expanded playlist; currentPlaylist
                                // is replaced after this.
                                AudioService.onPlaylistExpanded(expandedPlaylist);
                                if (expandedPlaylist != null) {
                                    broadcastIntent = new Intent();
                                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                                    broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                                    setCurrentPlaylist(expandedPlaylist);
                                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                    broadcaster.sendBroadcast(broadcastIntent);
                                }
                                // Saving overwrites the stored EXPANDED status with SAVING and
                                // then SAVED or ERROR_SAVING.
                                if (saveAfterExpand) {
                                    savePlaylist(expandedPlaylist, fileName);
                                }
                            }
                            else {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, currentPlaylistId);
                            }
                        }
                        break mainSection;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; a null playlist or file name leads to
                // ERROR_SAVING and an error broadcast.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Do nothing
            }
        }
    }

    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist;

        // The loader is kept in a field so that onStartCommand and onDestroy can mark it cancelled
        // while load is running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file is not
                // counted toward the playlist's age.
                final long currentTime = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancelled load returns null without changing the status; a load error gives
                // ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    playlist = null;
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else {
                    final long age = currentTime - loader.timestamp;
                    // The age check runs only when maxAge is positive. A negative age, meaning a
                    // timestamp in the future, also counts as stale. Example: with maxAge 86400000
                    // and a timestamp 25 hours old, the age is 90000000, so the result is STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the loaded playlist here, but currentPlaylist
                        // is set only later by onHandleIntent, and only if no cancellation is
                        // seen.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        else
            playlist = null;
        return playlist;
    }

    /**
     * A successful save returns early after its broadcast. Every other path, including an invalid
     * argument or an IOException, falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced by one that wraps the playlist, so a cancel during the
            // save reaches this save rather than the last load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                broadcaster.sendBroadcast(intent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit writes synchronously, so a getStatus call made right after this returns already sees
     * the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored. Stored values are written by setStatus through
     * name(), which valueOf maps back to the constant.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS))
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check, so a saved file loads however old it is.
     */
    static android.content.Intent createLoadIntent(Context ctx, String fileName) {
        final android.content.Intent intent = new android.content.Intent(ACTION_LOAD, null, ctx, Audio260573_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The current status goes into the broadcast so receivers can tell which step failed; the file
     * name and playlist id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Every ACTION_ constant begins with this prefix, so receivers can build or match this
     * service's action names from it.
     */
    public static String getActionPrefix() {
        return PACKAGE + ".Audio260573.PlaylistManager.";
    }
}
