package com.mivorio.dev585695.app741770;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a cache file's name to that file. Started
 * as a foreground service, it shows a quiet notification while it writes.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String P = "com.mivorio.dev585695.app741770.";

	private volatile boolean destroyed;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** The notification of a foreground cache service, on AudioCacheService's channel. */
	static void startForeground(IntentService service) {
		service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download_done).setContentTitle(service.getString(R.string.app_name)).build());
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		startForeground(this);
		String name = intent.getStringExtra(P + "extra.FILENAME");
		String result = "SAVED";
		AudioCacheMap map = AudioCacheService.getCacheMap(name);
		if (destroyed) {
			result = "CANCELLED";
		} else if (map == null) {
			result = "ERROR";
		} else {
			try {
				map.write(this, name);
			} catch (IOException | JSONException e) {
				result = "ERROR";
			}
		}
		stopForeground(true);
		Intent broadcast = new Intent(P + "AudioCacheSaver.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(P + "extra.FILENAME", name);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
