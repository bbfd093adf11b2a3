/*
 * Downloads one file per start intent on the IntentService worker thread and reports each stage as
 * a local broadcast that carries a copy of the request's extras. onHandleIntent reads the
 * parameters, downloadFile resolves the target and holds a Wi-Fi lock, then hands the transfer to
 * DownloadHelper with a DownloadProgressListener that broadcasts progress and can stop it. Cancel
 * requests are matched in onStartCommand on the main thread against the running job's fromUri and
 * timestamp. A match sets the volatile cancelled flags on the service and the current listener,
 * which the worker reads at the next progress callback and after the download returns.
 */
package com.mivorio.dev585695.app741770;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for downloading files
 * passing a file to download via intent extras.<br/>
 * See the {@link Intent} extras below for details of parameters and results.
 * <ul>
 * <li>{@link #EXTRA_FROM_URI}: URL of file to download</li>
 * <li>{@link #EXTRA_TO_PATH}: Full path and filename to save downloaded file</li>
 * <li>{@link #EXTRA_ACCEPT_HEADER}: HTTP Accept header to be sent with request specifying acceptable MIME types (optional)</li>
 * <li>{@link #EXTRA_UNACCEPTABLE_MIME_TYPES}: Collection of MIME types which are not acceptable (optional)</li>
 * <li>{@link #EXTRA_OVERWRITE}: Whether existing target file should be overwritten (defaults to true)</li>
 * <li>{@link #EXTRA_FROM_URI}: URL of downloaded file</li>
 * <li>{@link #EXTRA_TO_PATH}: Full path to downloaded file</li>
 * </ul>
 */
public class FileDownloader extends IntentService {

    /* Intent extra keys */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev585695.app741770.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev585695.app741770.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev585695.app741770.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev585695.app741770.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev585695.app741770.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev585695.app741770.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev585695.app741770.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev585695.app741770.extra.ERROR_MESSAGE";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev585695.app741770.extra.TIMESTAMP";
    private static final String ACTION_CANCEL = "com.mivorio.dev585695.app741770.FileDownloader.action.CANCEL";
    private static final String ACTION_DOWNLOADING = "com.mivorio.dev585695.app741770.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_PROGRESS = "com.mivorio.dev585695.app741770.FileDownloader.broadcast.PROGRESS";
    private static final String ACTION_CANCELLED = "com.mivorio.dev585695.app741770.FileDownloader.broadcast.CANCELLED";
    private static final String ACTION_ERROR = "com.mivorio.dev585695.app741770.FileDownloader.broadcast.ERROR";
    private static final String ACTION_DOWNLOADED = "com.mivorio.dev585695.app741770.FileDownloader.broadcast.DOWNLOADED";
    /**
     * Written by the worker in onHandleIntent and read on the main thread in onStartCommand, hence
     * volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * Replaced for each download so that cancel and onDestroy can reach the transfer in progress.
     */
    DownloadProgressListener progressListener;
    LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Lets an in-flight transfer stop at its next progress callback once the service is being
        // destroyed.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                // Cancel intents are handled here rather than queued, because the worker is busy
                // with the download they target.
                if (action.equals(ACTION_CANCEL)) {
                    final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // A zero on either side skips the check; otherwise the cancel must be no older
                    // than the job. Example: job 1000, cancel 999 is ignored, cancel 1000 matches.
                    boolean timeOK = (timestamp == 0) || (this.timestamp == 0) || timestamp >= this.timestamp;
                    // A null URI cancels whatever is running; otherwise the URI must be non-empty
                    // and equal to the current job's.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timeOK)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        // Reports this.fromUri, the running job's URI, which is still null if no
                        // download has started yet.
                        broadcastCancelled(this.fromUri, intent);
                        // Without an id this stops the whole service, not only this start.
                        stopSelf();
                    }
                }
            }
        }
        // Cancel intents also reach super here and get queued; onHandleIntent discards them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Stored in fields so onStartCommand can match later cancels against this job.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri != null && toPath != null) {
            File savedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // A cancel takes precedence even when downloadFile returned a file.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
                return;
            }
            // Null means an IOException, which downloadFile has already broadcast as an error.
            if (savedFile != null) {
                broadcastDownloaded(fromUri, savedFile.getAbsolutePath(), intent);
            }
        } else {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Handle download action in the provided background thread with the provided parameters.
     *
     * @param fromUrl               URL of file to download
     * @param toPath                Full path and filename to save downloaded file
     * @param acceptHeader          HTTP Accept header to send with the request
     * @param unacceptableMimeTypes MIME types which are not acceptable
     * @param overwrite             Whether existing target file should be overwritten
     * @param originalIntent        Intent whose extras are copied into the broadcasts
     * @return the saved file, or null if the download failed
     */
    private File downloadFile(String fromUrl, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        File savedFile = null;
        if (fromUrl != null && toPath != null) {
            File toFile = new File(toPath);
            // A directory target gets a name guessed from the URL alone, since no content
            // disposition or MIME type is passed.
            if (toFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUrl, null, null);
                if (filename == null) {
                    // This unchecked exception is not caught by the IOException handler below and
                    // leaves onHandleIntent.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, filename);
            }
            if (!overwrite && toFile.exists()) {
                // File already exists and overwriting is not requested
                return toFile;
            }
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // WIFI_MODE_FULL keeps the Wi-Fi radio active for the length of the transfer.
            WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release in finally frees the lock
                    // regardless of acquires.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        // A failed acquire is only logged; the download still goes ahead without
                        // the lock.
                        e.printStackTrace();
                    }
                }
                String absolutePath = toFile.getAbsolutePath();
                // Announces the resolved absolute path before any bytes are transferred.
                broadcastDownloading(fromUrl, absolutePath, originalIntent);
                // The listener gets its own copy of the intent for its progress broadcasts.
                progressListener = new DownloadProgressListener(fromUrl, new Intent(originalIntent));
                DownloadHelper.download(fromUrl, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
                // Reached only if DownloadHelper returned without an IOException.
                savedFile = toFile;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUrl, e.getMessage(), originalIntent);
            } finally {
                // isHeld guards the case where acquire threw and the lock was never taken.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return savedFile;
    }

    /**
     * Bridges DownloadHelper callbacks to progress broadcasts and carries the cancel flag back to
     * the transfer through the onProgress return value.
     */
    private final class DownloadProgressListener implements DownloadHelper.ProgressListener {
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        /** Set on the main thread by a cancel, read on the worker thread. */
        volatile boolean cancelled = false;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /** Bytes between progress reports: 5% of the total, but at least 2 MiB. */
        @Override
        public final int getProgressInterval() {
            // Example: a 100 MiB total gives 5% = 5,242,880 bytes; a 10 MiB total gives 524,288,
            // so the 2,097,152 floor applies. Before setTotalBytes runs, totalBytes is 0 and the
            // floor is used.
            return (int) Math.max(totalBytes * 0.05, 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /** Broadcasts progress unless cancelled; returns true to stop the download. */
        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }
    }

    /**
     * Like each broadcast method, this copies the request's extras first so receivers can
     * correlate by their own keys, then puts the service's values, which override any copied ones
     * of the same key.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle extras = originalIntent!=null?originalIntent.getExtras():null;
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle extras = originalIntent != null ? originalIntent.getExtras() : null;
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        // totalBytes is 0 if DownloadHelper never reported a size.
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle extras = originalIntent!=null?originalIntent.getExtras():null;
        if (extras != null) {
            intent.putExtras(extras);
        }
        // fromUri may be null when a cancel arrives before any job has run.
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle extras = originalIntent!=null?originalIntent.getExtras():null;
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        // The message comes from getMessage() or a string resource and may be null.
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle extras = originalIntent!=null?originalIntent.getExtras():null;
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        // toPath is the absolute path of the saved or already existing file.
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
}
