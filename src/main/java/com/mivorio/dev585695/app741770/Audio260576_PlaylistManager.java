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
 * An IntentService (running on a background thread) that loads, expands and<br>
 * saves a Playlist object and broadcasts the outcome of each operation.<br>
 */
public class Audio260576_PlaylistManager extends IntentService {

    /**
     * Reference to last loaded playlist (or null if none loaded)
     */
    private static Playlist lastPlaylist;

    /**
     * Volatile reference to the PlaylistLoader if it exists; this will be used<br>
     * to cancel the loading by modifying its state<br>
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Volatile reference to the PlaylistBuilder if it exists
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Local broadcast manager used to send the results of each operation
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Playlist status (also stored in the preferences so that other classes<br>
     * can read it).
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Flag that this operation has been cancelled
     */
    private volatile boolean cancelled;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio260576_PlaylistManager() {
        super("Audio260576_PlaylistManager");
    }

    /**
     * Set the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so the playlist outlives this service instance; EXPAND and SAVE both start from
        // it.
        lastPlaylist = playlist;
    }

    /**
     * Get the current playlist (but note well this may be null)
     */
    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // -- a save in progress is not interrupted
        if (status != PlaylistStatus.SAVING) {
            // The loader is cancelled only when no save is under way, so a save can still finish.
            if ((loader != null) && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        // -- tell the expander to cancel
        if ((expander != null) && (expander.isStarted() || expander.isRunning())) {
            // The expander is cancelled both before it starts and while it is expanding.
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is handled here, on the main thread, because onHandleIntent runs queued
            // intents one at a time and would only see it after the current job. Nothing here
            // clears cancelled again.
            if ("com.mivorio.dev585695.app741770.Audio260576.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The intent is still passed to the parent below, so it is queued and reaches
                // onHandleIntent, where CANCEL does nothing.
                stopSelf();
            }
        }

        // -- onHandleIntent() will be run on a background thread by a handler
        //    (courtesy of the IntentService parent class)
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is dropped with no status change and no broadcast.
        if (intent == null) {
            return;
        }

        // -- see what type of task has been requested here; if we recognise it,
        //    then do it, otherwise return silently with no action taken
        final String action = intent.getAction();
        if ("com.mivorio.dev585695.app741770.Audio260576.PlaylistManager.action.LOAD".equals(action)) {
            // -- the status is also stored in the preferences for other classes
            updateStatus(PlaylistStatus.LOADING);

            // The default maximum age is 86,400,000 ms, which is 24 × 60 × 60 × 1000, or one day.
            String filename = intent.getStringExtra(
                    "com.mivorio.dev585695.app741770.PlaylistManager.extra.FILENAME");

            // -- the maximum age (in milliseconds) tells us how old a stored
            //    copy we will accept; zero or less accepts any age
            long maxAgeMillis = intent.getLongExtra(
                    "com.mivorio.dev585695.app741770.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);
            Playlist playlist = null;
            // Null and empty filenames both end with ERROR_LOADING, and the error broadcast then
            // carries no filename extra.
            if ((filename != null) && !("".equals(filename))) {
                // -- now we have the filename, actually go and load the thing :)
                playlist = loadPlaylist(filename, maxAgeMillis);
            } else {
                // -- no filename was supplied so there is no point continuing
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // -- report the result unless the operation has been cancelled
            if (cancelled || ((loader != null) && loader.isCancelled()) ||
                    ((expander != null) && expander.isCancelled())
               ) {
                // Cancellation wins over a successful load, so a playlist that did load is thrown
                // away.
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev585695.app741770.Audio260576.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist changes only on a successful, uncancelled load.
                    Audio260576_PlaylistManager.setCurrentPlaylist(playlist);
                    broadcast.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev585695.app741770.Audio260576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                // ERROR_LOADING.
                broadcast.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else if ("com.mivorio.dev585695.app741770.Audio260576.PlaylistManager.action.EXPAND".equals(action)) {
            // -- the status is also stored in the preferences for other classes
            updateStatus(PlaylistStatus.EXPANDING);

            // -- the playlist to expand is the one kept from the last load
            final Playlist source = Audio260576_PlaylistManager.getCurrentPlaylist();
            // With nothing loaded there is nothing to expand, so the request fails at once.
            if (source == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The id is kept so the final error broadcast can name the playlist.
            String playlistId = source.id;

            // -- get playlist expansion resource identifiers
            int filesResId = intent.getIntExtra(
                    "com.mivorio.dev585695.app741770.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra(
                    "com.mivorio.dev585695.app741770.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra(
                    "com.mivorio.dev585695.app741770.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra(
                    "com.mivorio.dev585695.app741770.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

            // -- see if we have been asked to save the newly-expanded playlist
            //    using a specified output filename
            String filename = intent.getStringExtra(
                    "com.mivorio.dev585695.app741770.PlaylistManager.extra.FILENAME");
            // A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING.
            boolean shouldSave = !("".equals(filename)) &&
                    intent.getBooleanExtra(
                    "com.mivorio.dev585695.app741770.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    false);

            // -- actually expand the playlist now
            Playlist playlist = null;
            if (cancelled) {
                // -- cancelled by another thread
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
                return;
            } else if (source != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The builder goes into the volatile field before any work, so CANCEL and
                    // onDestroy can reach it mid-build.
                    expander = new Playlist.PlaylistBuilder(source.id, source.title);
                    if (expander != null) {
                        // -- now extract the files, titles, etc
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // -- build the audio items from these arrays
                        expander.author = source.author;
                        expander.imageUrl = source.imageUrl;
                        expander.description = source.description;
                        expander.link = source.link;
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // -- if the task has been cancelled then the results are discarded
            if ((expander != null) && expander.isCancelled()) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
            } else
            if (playlist != null) {
                // EXPANDED is stored before the broadcast, and AudioService receives the expanded
                // playlist.
                updateStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev585695.app741770.Audio260576.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio260576_PlaylistManager.setCurrentPlaylist(playlist);
                    broadcast.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                // Saving runs after the broadcast, moving the stored status on from EXPANDED to
                // SAVING and then SAVED or ERROR_SAVING.
                if (shouldSave) {
                    savePlaylist(playlist, filename);
                }
            } else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ("com.mivorio.dev585695.app741770.Audio260576.PlaylistManager.action.SAVE".equals(action)) {
            // -- the status is also stored in the preferences for other classes
            updateStatus(PlaylistStatus.SAVING);

            // -- save the current playlist to the filename given in the intent
            Playlist playlist = Audio260576_PlaylistManager.getCurrentPlaylist();
            String filename = intent.getStringExtra(
                    "com.mivorio.dev585695.app741770.PlaylistManager.extra.FILENAME");
            // A null current playlist or a missing filename gives ERROR_SAVING.
            savePlaylist(playlist, filename);
        } else if ("com.mivorio.dev585695.app741770.Audio260576.PlaylistManager.action.CANCEL".equals(action)) {
            // -- ..do nothing in the handler itself since the relevant status
            //    management is done within the onStartCommand() method
        }
    }

    /**
     * Load a playlist that has been saved to local storage.<br>
     * <br>
     * @param filename is the filename to load.
     * @param maxAgeMillis is the maximum age (in milliseconds) and we<br>
     * will return <code>null</code> if an existing file has an age<br>
     * past this expiry point.<br>
     * @return Playlist loaded from file (or <code>null</code> if not loaded
     * or if loaded but aged past the expiry point; in the latter case the status<br>
     * will be set to <code>PlaylistStatus.STALE</code>.<br>
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from when the load began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled()) {
                    playlist = null;
                } else if (loader.hasFailed()) {
                    playlist = null;
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long age = now - loader.timestamp;
                    // A maximum age of zero or less accepts any age. A timestamp in the future
                    // counts as stale. Example: with 86,400,000 ms allowed, a file stamped 25
                    // hours earlier has an age of 90,000,000 ms and is STALE.
                    if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
                        updateStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        // The playlist is built before FRESH is stored and before AudioService is
                        // told.
                        playlist = loader.createPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must stay ahead of IOException: it is a subclass, and the broader
                // catch first would make this one unreachable.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        return playlist;
    }

    /**
     * Save the supplied playlist as a file to the specified filename.<br>
     * <br>
     * @param playlist is the Playlist to save.
     * @param filename is the filename to save to.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Missing input is reported with no file written.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);
        // The field is replaced with a saving loader, so onDestroy sees isSaving() while this
        // runs.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev585695.app741770.Audio260576.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);
            } catch (IOException e1) {
                e1.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Update the status, storing the updated status in the preferences<br>
     * <br>
     * @param newStatus is the new PlaylistStatus.<br>
     */
    private void updateStatus(PlaylistStatus newStatus) {
        // The field is set first, so a following broadcastError carries the new status.
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev585695.app741770.Audio260576.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so the stored status is current once this
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Read the status from the preferences.<br>
     * <br>
     * @return PlaylistStatus from preferences (or 'unknown' if absent).<br>
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This must use the same preferences name and key as updateStatus.
        SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev585695.app741770.Audio260576.PlaylistManager",
                Context.MODE_PRIVATE);
        // An absent key gives UNKNOWN. The stored value is an enum name, so renaming a constant
        // makes valueOf throw on old data.
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Convenience method to see if the stored status is <code>EXPANDING</code>.<br>
     * <br>
     * @param context supplies the current Context for the SharedPreferences.<br>
     * @return True if the PlaylistManager is expanding.<br>
     */
    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Convenience method to see if the stored status is <code>LOADING</code><br>
     * or <code>EXPANDING</code>.<br>
     * <br>
     * @param context supplies the current Context for the SharedPreferences.<br>
     * @return True if the PlaylistManager is loading or expanding.<br>
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Convenience method to see if the stored status is <code>SAVING</code><br>
     * or <code>EXPANDING</code>.<br>
     * <br>
     * @param context supplies the current Context for the SharedPreferences.<br>
     * @return True if the PlaylistManager is saving or expanding.<br>
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Convenience method to create a LOAD intent (with no maximum age)<br>
     * from an existing Context and the name of the file to load.<br>
     * <br>
     * @param context supplies the Context to use.<br>
     * @param filename is the filename to load.<br>
     * @return Intent to start a load operation.<br>
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent("com.mivorio.dev585695.app741770.Audio260576.PlaylistManager.action.LOAD", null,
                context, Audio260576_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.FILENAME", filename);
        // Zero turns off the age check in loadPlaylist, so a stored copy of any age is used.
        intent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Broadcast an error carrying the current status and, where given,<br>
     * the filename and the playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev585695.app741770.Audio260576.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read when the error is sent, so callers must update it first.
        intent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.STATUS", status.name());
        // Null values are left out rather than stored as null extras.
        if (filename != null) {
            intent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Prefix shared by the action and broadcast names of this service.
     */
    public static String getActionPrefix() {
        // Actions and broadcasts share this prefix; the extras use a different one without
        // "Audio260576.".
        return "com.mivorio.dev585695.app741770.Audio260576.PlaylistManager.";
    }
}
