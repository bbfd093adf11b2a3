/*
 * Each intent names a cache file, and the outcome is broadcast locally as FILE_NOT_FOUND, LOADED,
 * CANCELLED or ERROR. The broadcast carries the file name and passes back the caller's
 * merge-and-delete flag, which defaults to false.
 */
package com.mivorio.dev585695.app741770;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/** Reads a cache file into a map and registers it with AudioCacheService under the file's name. */
public class AudioCacheLoader extends IntentService
{
	private static final String P = "com.mivorio.dev585695.app741770.";

	/**
	 * Set in onDestroy and checked only after the read finishes, so a map read after the service
	 * is destroyed is never registered.
	 */
	private volatile boolean destroyed;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String name = intent.getStringExtra(P + "extra.FILENAME");
		String result;
		if (!getFileStreamPath(name).exists()) {
			result = "FILE_NOT_FOUND";
		} else {
			try {
				AudioCacheMap map = AudioCacheMap.read(this, name);
				if (destroyed) {
					result = "CANCELLED";
				} else {
					AudioCacheService.putCacheMap(name, map);
					result = "LOADED";
				}
			} catch (IOException | JSONException | IllegalArgumentException e) {
				// Failed reads, malformed JSON and unknown state names (Enum.valueOf throws
				// IllegalArgumentException) all end as ERROR.
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent(P + "AudioCacheLoader.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(P + "extra.FILENAME", name);
		broadcast.putExtra(P + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(P + "extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
