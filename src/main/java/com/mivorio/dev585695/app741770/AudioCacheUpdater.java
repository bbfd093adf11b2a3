/*
 * Runs each request on the IntentService worker thread. It takes the map AudioCacheService holds
 * under the file name, or else reads the file from app storage, or starts an empty map when the
 * file does not exist. It then records the key as downloaded at the path and writes the map back.
 * The outcome, SAVED, CANCELLED or ERROR, becomes the last word of the action of a local
 * broadcast.
 */
package com.mivorio.dev585695.app741770;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a finished download in a cache file other than the one AudioCacheService has open:
 * marks the track KEY downloaded at PATH and writes the file.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String P = "com.mivorio.dev585695.app741770.";

	/**
	 * Set on the main thread by onDestroy and read on the worker thread, hence volatile.
	 */
	private volatile boolean destroyed;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioCacheSaver.startForeground(this);
		String name = intent.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(P + "extra.KEY");
		String path = intent.getStringExtra(P + "extra.PATH");
		String result = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(name);
			if (map == null) {
				map = getFileStreamPath(name).exists() ? AudioCacheMap.read(this, name) : new AudioCacheMap(null);
			}
			map.setFilename(key, path);
			map.setCached(key, true);
			map.setPlaybackStatus(key, CacheItem.CacheState.DOWNLOADED);
			// A service being destroyed still leaves the changes in the map object but skips the
			// write and reports CANCELLED.
			if (destroyed) {
				result = "CANCELLED";
			} else {
				map.write(this, name);
			}
		} catch (IOException | JSONException | IllegalArgumentException e) {
			result = "ERROR";
		}
		stopForeground(true);
		Intent broadcast = new Intent(P + "AudioCacheUpdater.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(P + "extra.KEY", key);
		// Only a SAVED broadcast carries the path and the autoplay flag and intent that came in;
		// CANCELLED and ERROR carry just the key.
		if (result.equals("SAVED")) {
			broadcast.putExtra(P + "extra.PATH", path);
			broadcast.putExtra(P + "extra.AUTOPLAY", intent.getBooleanExtra(P + "extra.AUTOPLAY", false));
			broadcast.putExtra(P + "extra.AUTOPLAY_INTENT", (android.os.Parcelable) intent.getParcelableExtra(P + "extra.AUTOPLAY_INTENT"));
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
