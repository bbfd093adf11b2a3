/*
 * Keeps the audio cache entries of one chosen cache file in memory and coordinates the services
 * that save, load, update and download them. Work is handed to AudioCacheSaver, AudioCacheLoader,
 * AudioCacheUpdater and FileDownloader through start intents, and their results come back as local
 * broadcasts to four receivers that onCreate registers and onDestroy unregisters. Maps reach the
 * saver and loader through the static registry mapsByName, keyed by file name, so only the name
 * travels in the intent. Status changes stamp a time that hasPendingChanges compares with the last
 * confirmed save. A download counter keeps the service in the foreground while downloads run, and
 * when it reaches zero the cache is saved and the foreground ends.
 */
package com.mivorio.dev585695.app741770;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PlaybackTask {

/**
 * Registry of cache maps by cache file name, shared by every instance and by the static accessors.
 * It is created lazily in putCacheMap as a ConcurrentHashMap.
 */
private static Map<String, AudioCacheMap> mapsByName;

/**
 * Downloads counted in and not yet finished. It goes up in downloadFile and when a DOWNLOADING
 * report names a URI that is not yet pending. It goes down on each DOWNLOADED, CANCELLED or ERROR
 * result for a counted download and is clamped at zero.
 */
private int activeDownloads;

/**
 * Name of the cache file that cacheMap belongs to, empty until switchCache sets it. SAVE_CACHE and
 * LOAD_CACHE fall back to it, and downloads carry it so their results can be matched to this
 * cache.
 */
private String currentFile = "";

/**
 * A load waiting for the save in progress to end. The saver receiver starts it, and loadCache and
 * a LOADED result clear it when they name the same file.
 */
private String queuedLoad = "";

/**
 * Set only from saveStartMillis when the saver confirms the file in savingFile; hasPendingChanges
 * compares it with lastChangeMillis.
 */
private long lastSaveMillis;

/** When the save under way was asked for; changes after it are not in the saved file. */
private long saveStartMillis;

/**
 * Stamped on every status change and when a load or merge is installed, so hasPendingChanges sees
 * the cache as unsaved.
 */
private long lastChangeMillis;

LocalBroadcastManager broadcastManager;

private NotificationManager notificationManager;

/**
 * Built once by getNotificationBuilder and reused both for the foreground notification and for the
 * progress updates under the same id.
 */
private NotificationCompat.Builder notificationBuilder;

/**
 * File whose save is under way, or empty when there is none. saveFile refuses a second save of the
 * same name, and saver results for any other name are ignored.
 */
private String savingFile;

private AudioCacheSaverReceiver saverReceiver;

/**
 * File this service is loading, or empty. loadCache refuses to start the same load twice. Loader
 * results are matched against it, except for merge loads, which never set it.
 */
private String loadingFile;

private AudioCacheLoaderReceiver loaderReceiver;

private AudioCacheUpdaterReceiver updaterReceiver;

private FileDownloaderReceiver downloaderReceiver;

/**
 * Outside listener that receives each status change after it has been broadcast; calls are skipped
 * while it is null.
 */
private PlaybackTask.CacheStatusListener listener;

/**
 * URIs whose download result this service is still waiting for. The set is null rather than empty,
 * because every removal that empties it drops it.
 */
private Set<String> pendingDownloads;

/**
 * Each map this service installs gets this listener. A failed delete is reported as an error
 * message naming the path.
 */
private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
    @Override
    public final void onDeleted(String uri, String path, boolean deleted) {
        // deleted tells whether the file was removed; a failure is reported as an error message
        // naming the path.
        if (deleted) {
            broadcastDeleted(uri, path);
        } else {
            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
        }
    }
};

/**
 * Map used before any cache file is chosen. onCreate replaces it only if it is null or the shared
 * AudioCacheMap.EMPTY.
 */
AudioCacheMap cacheMap = new AudioCacheMap(this.deleteListener);

/**
 * Time-stamps the change, so the next saveCurrent writes it, then broadcasts STATUS_CHANGE with
 * the state's enum name and the key before forwarding to listener.
 */
private PlaybackTask.CacheStatusListener statusListener = new PlaybackTask.CacheStatusListener() {
    @Override
    public final void onStatusChanged(String key, CacheItem.CacheState cacheState) {
        lastChangeMillis = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev585695.app741770.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev585695.app741770.extra.STATUS", cacheState.name());
        intent.putExtra("com.mivorio.dev585695.app741770.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
        if (listener != null) {
            listener.onStatusChanged(key, cacheState);
        }
    }
};

/**
 * Handles the results of AudioCacheLoader. There are two kinds of load: a plain load of the
 * current file, and a merge load started by mergeAndDelete, flagged by MERGE_AND_DELETE. Before
 * sending LOADED, the loader has placed the map it read into the registry under the file name.
 */
public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev585695.app741770.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.mivorio.dev585695.app741770.extra.FILENAME");
            boolean merged = false;
            if (filename != null && filename.length() > 0) {
                if (intent.getBooleanExtra("com.mivorio.dev585695.app741770.extra.MERGE_AND_DELETE", false)) {
                    // Merge the loaded cache into the current one, then delete its file
                    if (filename != null && filename.length() > 0) {
                        // Merging the current file into itself is skipped. For example, with
                        // current file "a" and merge file "b": b's map receives a's entries,
                        // becomes cacheMap and is registered under "a". Then "b" is dropped from
                        // the registry, its file is deleted and it is flagged as not found.
                        if (!filename.equals(currentFile)) {
                            AudioCacheMap loadedMap = getCacheMap(filename);
                            if (loadedMap != null) {
                                // The loaded map is rebound to this service's listeners before it
                                // becomes current, so later changes are stamped and broadcast.
                                loadedMap.deleteListener = deleteListener;
                                loadedMap.statusListener = statusListener;
                                if (!(loadedMap == cacheMap || cacheMap == null)) {
                                    loadedMap.mergeFrom(cacheMap);
                                }
                                cacheMap = loadedMap;
                                putCacheMap(currentFile, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the loader reads cache files.
                                File fileStreamPath = getFileStreamPath(filename);
                                String absolutePath = fileStreamPath.getAbsolutePath();
                                if (fileStreamPath.exists()) {
                            		// The delete result is ignored. The file is flagged as not
                            		// found on the next lines whether or not it existed or was
                            		// deleted.
                            		new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            		@Override
                            		public final void onDeleteFinished(boolean deleteSucceeded) {
                                    	}
                                	}).execute(absolutePath);
                            	}
                                // The flag makes mergeAndDelete skip this file from now on.
                                markNotFound(AudioCacheService.this, filename);
                                if (mapsByName != null) {
                                    mapsByName.remove(filename);
                                }
                                merged = true;
                            }
                        }
                    }
                    // merged is true only when the loaded map was found in the registry and merged. A
                    // merge for the current file, or one whose map is missing, ends here without a
                    // broadcast.
                    if (merged) {
                        lastChangeMillis = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        return;
                    }
                    return;
                } else if (filename.equals(currentFile)) {
                    // Only a load of the current file is installed; loads of other names are
                    // dropped. switchCache finds the loaded map in the registry and merges the
                    // in-memory entries into it. If no map is registered, switchCache installs an
                    // empty map, and its loadCache call does nothing while loadingFile still names
                    // this file.
                    switchCache(filename, true);
                    if (filename.equals(queuedLoad)) {
                        queuedLoad = "";
                    }
                    lastChangeMillis = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFile = "";
                    return;
                } else {
                    return;
                }
            }
            return;
        } else if ("com.mivorio.dev585695.app741770.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.mivorio.dev585695.app741770.extra.FILENAME");
            if (filename != null && filename.equals(loadingFile)) {
                broadcastCancelled(filename);
                loadingFile = "";
                return;
            }
            return;
        } else if ("com.mivorio.dev585695.app741770.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
            String filename = intent.getStringExtra("com.mivorio.dev585695.app741770.extra.FILENAME");
            // The merge check comes before the name check, so a merge whose file is missing is
            // flagged even if it is not current. A null or empty name is ignored inside
            // markNotFound.
            if (intent.getBooleanExtra("com.mivorio.dev585695.app741770.extra.MERGE_AND_DELETE", false)) {
                markNotFound(AudioCacheService.this, filename);
                return;
            } else if (filename != null && filename.equals(loadingFile)) {
                broadcastError();
                loadingFile = "";
                return;
            } else {
                return;
            }
        } else if ("com.mivorio.dev585695.app741770.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.mivorio.dev585695.app741770.extra.FILENAME");
            // Errors of merge loads are dropped, so a merge that fails can be asked for again.
            if (!intent.getBooleanExtra("com.mivorio.dev585695.app741770.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFile)) {
                broadcastError();
                loadingFile = "";
                return;
            }
            return;
        } else {
            return;
        }
    }
}

/**
 * Stores the flag notfound_<name> in the private preferences file "AudioCacheService", the same
 * key that mergeAndDelete reads. apply writes the change to disk in the background. Null or empty
 * names are ignored, and nothing in this class removes the flag.
 */
private static void markNotFound(Context context, String name) {
    SharedPreferences.Editor editor;
    if (name != null && name.length() > 0) {
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null && (editor = prefs.edit()) != null) {
            editor.putBoolean("notfound_" + name, true);
            editor.apply();
        }
    }
}

/**
 * Handles the results of AudioCacheSaver for the file in savingFile; results for any other name
 * are ignored. Each of the three outcomes clears savingFile and then starts a queued load, if
 * there is one.
 */
public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev585695.app741770.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String filename = intent.getStringExtra("com.mivorio.dev585695.app741770.extra.FILENAME");
            if (filename != null && filename.equals(savingFile)) {
                // The confirmed time is when the save was asked for, not now. For example: save
                // asked at 1000, status change at 1200, SAVED at 1500 gives lastSaveMillis 1000 <
                // lastChangeMillis 1200, so the change still counts as unsaved.
                lastSaveMillis = saveStartMillis;
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev585695.app741770.AudioCache.broadcast.SAVED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra("com.mivorio.dev585695.app741770.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);
                savingFile = "";
                if (queuedLoad != null && queuedLoad.length() > 0) {
                    loadCache(queuedLoad);
                    queuedLoad = "";
                    return;
                }
                return;
            }
            return;
        } else if ("com.mivorio.dev585695.app741770.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            // A cancelled save leaves lastSaveMillis unchanged, so the changes it held are still
            // pending.
            String filename = intent.getStringExtra("com.mivorio.dev585695.app741770.extra.FILENAME");
            if (filename != null && filename.equals(savingFile)) {
                broadcastCancelled(filename);
                savingFile = "";
                if (queuedLoad != null && queuedLoad.length() > 0) {
                    loadCache(queuedLoad);
                    queuedLoad = "";
                    return;
                }
                return;
            }
            return;
        } else if ("com.mivorio.dev585695.app741770.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            // A failed save also leaves lastSaveMillis unchanged; only the generic error broadcast
            // goes out.
            String filename = intent.getStringExtra("com.mivorio.dev585695.app741770.extra.FILENAME");
            if (filename != null && filename.equals(savingFile)) {
                broadcastError();
                savingFile = "";
                if (queuedLoad != null && queuedLoad.length() > 0) {
                    loadCache(queuedLoad);
                    queuedLoad = "";
                    return;
                }
                return;
            }
            return;
        } else {
            return;
        }
    }
}

/**
 * Handles the results of AudioCacheUpdater, which FileDownloaderReceiver starts to record a
 * finished download into a cache file other than the current one. KEY is the source URI and PATH
 * is the downloaded file.
 */
public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev585695.app741770.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev585695.app741770.extra.KEY");
            if (fromUri != null && fromUri.length() > 0) {
                String toFile = intent.getStringExtra("com.mivorio.dev585695.app741770.extra.PATH");
                // The autoplay intent fires only once the updater has saved; a cancelled
                // PendingIntent is ignored.
                if (intent.getBooleanExtra("com.mivorio.dev585695.app741770.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev585695.app741770.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                // A DOWNLOADED broadcast goes out in both branches, but only a pending URI is
                // taken off the counter.
                if (isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, toFile);
                    // When the counter reaches zero, the current cache is saved if it changed, and
                    // stopForeground(true) also removes the download notification.
                    activeDownloads = activeDownloads - 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                        return;
                    }
                    return;
                }
                broadcastDownloaded(fromUri, toFile);
                return;
            }
            return;
        } else if ("com.mivorio.dev585695.app741770.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev585695.app741770.extra.KEY");
            // Cancel and error send no broadcast of their own; they only release a pending URI
            // from the counter.
            if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                activeDownloads = activeDownloads - 1;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrent();
                    stopForeground(true);
                    return;
                }
                return;
            }
            return;
        } else if ("com.mivorio.dev585695.app741770.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev585695.app741770.extra.KEY");
            if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                activeDownloads = activeDownloads - 1;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrent();
                    stopForeground(true);
                    return;
                }
                return;
            }
            return;
        } else {
            return;
        }
    }
}

/**
 * Handles FileDownloader reports. A report belongs to this cache when its AUDIO_CACHE_FILENAME
 * matches the current file. A report for another file is still handled when the current map
 * already has the URI cached.
 */
public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // This local shadows the field. It holds the cache file that the download was started for,
        // and the field is reached through AudioCacheService.this.
        String currentFile = intent.getStringExtra("com.mivorio.dev585695.app741770.extra.AUDIO_CACHE_FILENAME");
        boolean isCurrentFile = currentFile != null && currentFile.equals(AudioCacheService.this.currentFile);
        String fromUri;
        String toUri;
        long progBytes;
        long totalBytes;
        Notification n;
        String note;
        // This branch does not return, but the action checks that follow cannot match a
        // DOWNLOADING action.
        if ("com.mivorio.dev585695.app741770.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            fromUri = intent.getStringExtra("com.mivorio.dev585695.app741770.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.isCached(fromUri))) {
                toUri = intent.getStringExtra("com.mivorio.dev585695.app741770.extra.TO_PATH");
                // Setting the status goes through statusListener, which stamps the change and
                // broadcasts it.
                cacheMap.setPlaybackStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                // Downloads started elsewhere become pending here once they report progress, so
                // their final result is counted too; they are counted in as they become pending.
                if (!isPending(fromUri)) {
                    activeDownloads++;
                }
                // downloadFile tracks its own downloads right after counting them, so their
                // DOWNLOADING reports are not counted a second time; re-adding a URI leaves the
                // set unchanged.
                trackPending(fromUri);
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev585695.app741770.AudioCache.broadcast.DOWNLOADING");
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra("com.mivorio.dev585695.app741770.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.mivorio.dev585695.app741770.extra.TO_PATH", toUri);
                broadcastManager.sendBroadcast(broadcast);
            }
        }
        if ("com.mivorio.dev585695.app741770.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            fromUri = intent.getStringExtra("com.mivorio.dev585695.app741770.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                if (isCurrentFile || cacheMap.isCached(fromUri)) {
                    toUri = intent.getStringExtra("com.mivorio.dev585695.app741770.extra.TO_PATH");
                    // The item is marked as cached before the DOWNLOADED status is set, so
                    // listeners see it as cached when the status arrives.
                    cacheMap.setCached(fromUri, true);
                    cacheMap.setPlaybackStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    if (intent.getBooleanExtra("com.mivorio.dev585695.app741770.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev585695.app741770.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Read before the URI is removed. For the current file it is true even when
                    // the URI was never tracked, so such a result always lowers the counter.
                    boolean wasPending = isCurrentFile || isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // The DOWNLOADED broadcast goes out before the counter drops and any save
                    // starts.
                    broadcastDownloaded(fromUri, toUri);
                    if (wasPending) {
                        activeDownloads = activeDownloads - 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
                if (!isCurrentFile) {
                    // The download belongs to another cache file, let the updater record it there
                    toUri = intent.getStringExtra("com.mivorio.dev585695.app741770.extra.TO_PATH");
                    // All three values are needed to record the download in its own cache file; if
                    // any is missing, the result for the other file is dropped.
                    if (!(currentFile == null || currentFile.isEmpty() || fromUri == null || fromUri.isEmpty() || toUri == null || toUri.isEmpty())) {
                        // Copies every downloader extra, autoplay included, then sets file, key
                        // and path. The updater's reply comes back to AudioCacheUpdaterReceiver.
                        Intent updateIntent = new Intent("com.mivorio.dev585695.app741770.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        updateIntent.putExtras(intent.getExtras());
                        updateIntent.putExtra("com.mivorio.dev585695.app741770.extra.AUDIO_CACHE_FILENAME", currentFile);
                        updateIntent.putExtra("com.mivorio.dev585695.app741770.extra.KEY", fromUri);
                        updateIntent.putExtra("com.mivorio.dev585695.app741770.extra.PATH", toUri);
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        }
        if ("com.mivorio.dev585695.app741770.FileDownloader.broadcast.PROGRESS".equals(action)) {
            fromUri = intent.getStringExtra("com.mivorio.dev585695.app741770.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.isCached(fromUri))) {
                // Missing byte counts default to 0.
                progBytes = intent.getLongExtra("com.mivorio.dev585695.app741770.extra.PROGRESS_BYTES", 0);
                totalBytes = intent.getLongExtra("com.mivorio.dev585695.app741770.extra.TOTAL_BYTES", 0);
                toUri = intent.getStringExtra("com.mivorio.dev585695.app741770.extra.TO_PATH");
                note = "";
                if (toUri != null) {
                    // Show only the file name of the target path
                    int slashPos = toUri.lastIndexOf('/');
                    if (slashPos < 0) {
                        slashPos = toUri.lastIndexOf('\\');
                    }
                    if (slashPos >= 0) {
                        note = toUri.substring(slashPos + 1);
                    } else {
                        note = toUri;
                    }
                }
                // setProgress takes ints, so the casts keep only the low 32 bits of byte counts
                // above 2147483647.
                n = getNotificationBuilder().setContentText(note).setProgress((int) totalBytes, (int) progBytes, false).build();
                // The same id as startForeground, so this updates the foreground notification
                // instead of adding a second one.
                notificationManager.notify(R.id.audio_download_notification, n);
            }
            return;
        }
        if ("com.mivorio.dev585695.app741770.FileDownloader.broadcast.CANCELLED".equals(action)) {
            fromUri = intent.getStringExtra("com.mivorio.dev585695.app741770.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.isCached(fromUri))) {
                cacheMap.setPlaybackStatus(fromUri, CacheItem.CacheState.CANCELLED);
                // The counter is lowered under the same rule as for DOWNLOADED: always for the
                // current file, otherwise only for a pending URI.
                if (isCurrentFile || isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads = activeDownloads - 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        } else if ("com.mivorio.dev585695.app741770.FileDownloader.broadcast.ERROR".equals(action)) {
            fromUri = intent.getStringExtra("com.mivorio.dev585695.app741770.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.isCached(fromUri))) {
                cacheMap.setPlaybackStatus(fromUri, CacheItem.CacheState.ERROR);
                // The downloader's own message is used when present; otherwise the generic error
                // broadcast goes out.
                String errorMessage = intent.getStringExtra("com.mivorio.dev585695.app741770.extra.ERROR_MESSAGE");
                if (errorMessage == null || errorMessage.length() <= 0) {
                    broadcastError();
                } else {
                    broadcastErrorMessage(fromUri, errorMessage);
                }
                if (isCurrentFile || isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads = activeDownloads - 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        } else {
            return;
        }
    }
}

@Override
public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Downloads show quietly and stay off the lock screen.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // AudioCacheMap.EMPTY is replaced by a fresh map, so status changes never land on that
        // shared instance.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.deleteListener);
        }
        this.cacheMap.statusListener = this.statusListener;
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev585695.app741770.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev585695.app741770.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev585695.app741770.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev585695.app741770.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev585695.app741770.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev585695.app741770.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev585695.app741770.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev585695.app741770.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, filter);
                this.savingFile = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev585695.app741770.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev585695.app741770.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev585695.app741770.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev585695.app741770.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
                this.loadingFile = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev585695.app741770.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev585695.app741770.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev585695.app741770.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action. START_NOT_STICKY: the system does not restart
        // the service on its own after it is killed.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev585695.app741770.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        String filename;
        if (action.equals("com.mivorio.dev585695.app741770.AudioCache.action.SAVE_CACHE")) {
            filename = intent.getStringExtra("com.mivorio.dev585695.app741770.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                filename = this.currentFile;
            }
            // With ONLY_IF_CHANGED set, the save runs only when a status change is newer than the
            // last confirmed save.
            if (!intent.getBooleanExtra("com.mivorio.dev585695.app741770.extra.ONLY_IF_CHANGED", false) || hasPendingChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.mivorio.dev585695.app741770.AudioCache.action.LOAD_CACHE")) {
            filename = intent.getStringExtra("com.mivorio.dev585695.app741770.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                filename = this.currentFile;
            }
            loadCache(filename);
        } else if (!action.equals("com.mivorio.dev585695.app741770.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.mivorio.dev585695.app741770.AudioCache.action.DOWNLOAD")) {
                // OVERWRITE and AUTOPLAY default to false when the extras are missing.
                downloadFile(intent.getStringExtra("com.mivorio.dev585695.app741770.extra.FROM_URI"), intent.getBooleanExtra("com.mivorio.dev585695.app741770.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.dev585695.app741770.extra.AUTOPLAY", false), intent.getParcelableExtra("com.mivorio.dev585695.app741770.extra.AUTOPLAY_INTENT"));
            } else if (action.equals("com.mivorio.dev585695.app741770.AudioCache.action.DELETE")) {
                deleteDownload(intent.getStringExtra("com.mivorio.dev585695.app741770.extra.FROM_URI"));
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Saves the current file only when hasPendingChanges says so. It is called when the download
     * counter reaches zero and in onDestroy.
     */
    private void saveCurrent() {
        if (hasPendingChanges()) {
            saveFile(this.currentFile, this.cacheMap);
        }
    }

    private void saveCache(String filename) {
        saveFile(filename, this.cacheMap);
    }

    /**
     * The saver gets only the file name and finds the map through the registry, so the map is
     * registered first. A save of the name already in progress is dropped. A save under another
     * name replaces savingFile, and results for the earlier save are then ignored.
     */
    private void saveFile(String filename, AudioCacheMap saveMap) {
        if (filename != null && filename.length() > 0 && saveMap != null && !filename.equals(this.savingFile)) {
            Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, saveMap);
            serviceIntent.putExtra("com.mivorio.dev585695.app741770.extra.FILENAME", filename);
            this.savingFile = filename;
            // The request time, not the finish time, later becomes lastSaveMillis.
            this.saveStartMillis = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, serviceIntent);
        }
    }

    /**
     * The loader gets only the name. It answers with LOADED, after which the map is taken from the
     * registry. A request for the name already loading is dropped, and a queued load of the same
     * name is cleared because it is now running.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFile)) {
            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra("com.mivorio.dev585695.app741770.extra.FILENAME", filename);
            this.loadingFile = filename;
            startService(serviceIntent);
            if (filename.equals(this.queuedLoad)) {
                this.queuedLoad = "";
            }
        }
    }

    /**
     * A null map removes the entry, and an empty or null name changes nothing.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (mapsByName == null) {
                mapsByName = new ConcurrentHashMap<>();
            }
            if (mapsByName != null) {
                if (cacheMap != null) {
                    mapsByName.put(filename, cacheMap);
                } else {
                    mapsByName.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name or while nothing has been registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0 || mapsByName == null) {
            return null;
        }
        return mapsByName.get(filename);
    }

    /**
     * Starts the loader in merge mode; the LOADED branch then merges the current entries into that
     * file's map and deletes the file. The call is skipped for the current file and for files
     * flagged as not found. loadingFile is not touched, so it can run alongside a plain load. A
     * null name throws.
     */
    public final void mergeAndDelete(String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(this.currentFile)) {
                Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
                serviceIntent.putExtra("com.mivorio.dev585695.app741770.extra.FILENAME", filename);
                serviceIntent.putExtra("com.mivorio.dev585695.app741770.extra.MERGE_AND_DELETE", true);
                startService(serviceIntent);
            }
        }
    }

    /**
     * When the registry has a map for the name, it is rebound to this service, optionally given
     * the current entries, and made current. Otherwise a fresh empty map is registered under the
     * name and a load is started to fill it. currentFile is set in both cases.
     */
    private void switchCache(String filename, boolean mergeCurrent) {
        AudioCacheMap cacheToSwitch = getCacheMap(filename);
        if (cacheToSwitch == null) {
            this.cacheMap = new AudioCacheMap(this.deleteListener);
            this.cacheMap.statusListener = this.statusListener;
            putCacheMap(filename, this.cacheMap);
            loadCache(filename);
        } else {
            cacheToSwitch.deleteListener = this.deleteListener;
            cacheToSwitch.statusListener = this.statusListener;
            if (mergeCurrent && !(this.cacheMap == null || cacheToSwitch == this.cacheMap)) {
                cacheToSwitch.mergeFrom(this.cacheMap);
            }
            this.cacheMap = cacheToSwitch;
        }
        this.currentFile = filename;
    }

    /**
     * For example, with current file "a", selecting "b" registers a's map under "a", starts its
     * save, then switches to "b" without merging. With no current file yet, the switch merges, so
     * entries gathered before any file was chosen move into the new one. A null name throws.
     */
    public final void selectCache(String filename) {
        if (filename.length() > 0) {
            if (this.cacheMap != null) {
                if (filename.equals(this.currentFile)) {
                    return;
                }
                if (this.currentFile == null || this.currentFile.length() <= 0) {
                    switchCache(filename, true);
                    return;
                } else {
                    putCacheMap(this.currentFile, this.cacheMap);
                    saveCache(this.currentFile);
                }
            }
            switchCache(filename, false);
        }
    }

    /**
     * Equal timestamps count as saved. lastChangeMillis moves on every status change,
     * lastSaveMillis only when the saver confirms the file being saved, to the time that save was
     * asked for.
     */
    private boolean hasPendingChanges() {
        return this.lastChangeMillis > this.lastSaveMillis;
    }

    /**
     * Creates the set on first use, since the set is dropped whenever it empties.
     */
    private void trackPending(String key) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(key);
    }

    /**
     * A null key or an absent set gives false.
     */
    final boolean isPending(String key) {
        return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
    }

    /**
     * Starts a download with no overwrite and no autoplay.
     */
    public final boolean download(String key) {
        return downloadFile(key, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            // Uses the "audio_cache" channel that onCreate creates on API 26 and later. The
            // notification is ongoing and alerts only once, so repeated progress updates do not
            // alert again.
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // Returns true when the URI is already pending, when an existing file is reported as
        // already in the cache, or when a download starts. Returns false with no map, an empty URI
        // or no connection.
        if (isPending(fromUri)) {
            return true;
        }
        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && this.cacheMap.isDownloading(fromUri)) {
                String toPath = this.cacheMap.getFilename(fromUri);
                // The file is checked on disk; when it is gone, the code falls through and
                // downloads it again.
                if (new File(toPath).exists()) {
                    this.cacheMap.setPlaybackStatus(fromUri, CacheItem.CacheState.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev585695.app741770.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.mivorio.dev585695.app741770.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.mivorio.dev585695.app741770.extra.TO_PATH", toPath);
                    this.broadcastManager.sendBroadcast(broadcast);
                    return true;
                }
            }
            if (ConnectionChecker.isConnected()) {
                NotificationCompat.Builder builder = getNotificationBuilder();
                // The service enters the foreground and counts the download only when one starts.
                // Each counted download is taken back off by a DOWNLOADED, CANCELLED or ERROR
                // result, and the count reaching zero saves the cache and leaves the foreground.
                startForeground(R.id.audio_download_notification, builder.setContentText("").build());
                this.activeDownloads++;
                this.cacheMap.setPlaybackStatus(fromUri, CacheItem.CacheState.QUEUED);
                // Ensures the cache directory exists before the target name is created; the result
                // of mkdirs is not checked.
                new File(this.cacheMap.getCacheDirectory()).mkdirs();
                String toPath = this.cacheMap.createFilename(fromUri);
                this.cacheMap.setFilename(fromUri, toPath);
                Intent elt = new Intent(this, FileDownloader.class);
                elt.putExtra("com.mivorio.dev585695.app741770.extra.FROM_URI", fromUri);
                elt.putExtra("com.mivorio.dev585695.app741770.extra.TO_PATH", this.cacheMap.getFilename(fromUri));
                elt.putExtra("com.mivorio.dev585695.app741770.extra.ACCEPT_HEADER", "audio/*");
                elt.putExtra("com.mivorio.dev585695.app741770.extra.AUTOPLAY", autoPlay);
                elt.putExtra("com.mivorio.dev585695.app741770.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                elt.putExtra("com.mivorio.dev585695.app741770.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    elt.putExtra("com.mivorio.dev585695.app741770.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                elt.putExtra("com.mivorio.dev585695.app741770.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                elt.putStringArrayListExtra("com.mivorio.dev585695.app741770.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(elt);
                // The URI is tracked right after the download starts, so its DOWNLOADING report
                // does not count it again.
                trackPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. The downloader's CANCELLED report then sets
     * the state and releases the counter through FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {
        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = this.cacheMap.getPlaybackStatus(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent elt = new Intent("com.mivorio.dev585695.app741770.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                elt.putExtra("com.mivorio.dev585695.app741770.extra.FROM_URI", fromUri);
                elt.putExtra("com.mivorio.dev585695.app741770.extra.TIMESTAMP", System.currentTimeMillis());
                elt.putExtra("com.mivorio.dev585695.app741770.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                startService(elt);
            }
        }
    }

    /**
     * Acts only when there is a map, the URI is non-empty, a connection exists and isDownloading
     * holds; it then returns true, even when no path is stored. An existing file is deleted in the
     * background, and only after success is the item set uncached and READY with a DELETED
     * broadcast. A file already gone is reset silently.
     */
    public final boolean deleteDownload(final String fromUri) {
        final String path;
        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0 && ConnectionChecker.isConnected() && this.cacheMap.isDownloading(fromUri)) {
            path = this.cacheMap.getFilename(fromUri);
            if (!(path == null || path.length() <= 0)) {
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public final void onDeleteFinished(boolean deleteSucceeded) {
                            if (deleteSucceeded) {
                                cacheMap.setCached(fromUri, false);
                                cacheMap.setPlaybackStatus(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, path);
                                return;
                            }
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                } else {
                    this.cacheMap.setCached(fromUri, false);
                    this.cacheMap.setPlaybackStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Gives CacheItem.empty() once onDestroy has dropped the map.
     */
    public final CacheItem getCacheItem(String lookupFrom) {
        if (this.cacheMap != null) {
            return this.cacheMap.getCacheItem(lookupFrom);
        }
        return CacheItem.empty();
    }

    /**
     * This and the delegating methods below do nothing, or report false or empty, while cacheMap
     * is null after onDestroy.
     */
    public final boolean isCached(String lookupFrom) {
        if (this.cacheMap != null) {
            return this.cacheMap.isCached(lookupFrom);
        }
        return false;
    }

    public final boolean isDownloading(String lookupFrom) {
        if (this.cacheMap != null) {
            return this.cacheMap.isDownloading(lookupFrom);
        }
        return false;
    }

    public final void setCached(String lookupFrom, boolean isCached) {
        if (this.cacheMap != null) {
            this.cacheMap.setCached(lookupFrom, isCached);
        }
    }

    public final void setLastPlayed(String lookupFrom, int pos) {
        if (this.cacheMap != null) {
            this.cacheMap.setLastPlayed(lookupFrom, pos);
        }
    }

    public final void setPlaybackStatus(String lookupFrom, CacheItem.CacheState status) {
        if (this.cacheMap != null) {
            this.cacheMap.setPlaybackStatus(lookupFrom, status);
        }
    }

    /** The full path of a CacheItem.fileName: in the cache directory, unless it is already absolute. */
    public final String getCacheFilePath(String fileName) {
        return AudioCacheMap.resolve(fileName);
    }

    /**
     * Returns an empty string once the map is gone.
     */
    public final String getFilename(String fromUrl) {
        if (this.cacheMap != null) {
            return this.cacheMap.getFilename(fromUrl);
        }
        return "";
    }

    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        saveCurrent();
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * Every broadcast helper sends through the in-process LocalBroadcastManager with the DEFAULT
     * category.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev585695.app741770.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev585695.app741770.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev585695.app741770.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev585695.app741770.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev585695.app741770.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev585695.app741770.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev585695.app741770.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev585695.app741770.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev585695.app741770.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev585695.app741770.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev585695.app741770.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // FILE is set to an empty string, which tells this generic error apart from
        // broadcastErrorMessage, which names the URI and carries a message.
        intent.putExtra("com.mivorio.dev585695.app741770.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev585695.app741770.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev585695.app741770.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev585695.app741770.extra.FILE", file);
        this.broadcastManager.sendBroadcast(intent);
    }
}
