package com.mivorio.dev585695.app741770;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache records of one cache file, by track URI. Downloaded files live in the cache
 * directory; a record keeps its file's name relative to it.
 */
public class AudioCacheMap
{
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public interface DeleteListener
	{
		void onDeleted(String uri, String path, boolean deleted);
	}

	public DeleteListener deleteListener;
	public PlaybackTask.CacheStatusListener statusListener;

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

	/** The cache file that every screen selects. */
	static final String SHARED_CACHE = "audio_cache.dat";

	/** A track's record in the shared cache; the empty record when that cache is not loaded. */
	static CacheItem sharedItem(String uri) {
		AudioCacheMap cache = AudioCacheService.getCacheMap(SHARED_CACHE);
		return cache != null ? cache.getCacheItem(uri) : CacheItem.empty();
	}

	/** A track's downloaded file in the shared cache, or null when there is none on disk. */
	static File downloadedFile(String uri) {
		CacheItem item = sharedItem(uri);
		File file = item.cached && item.fileName != null ? new File(resolve(item.fileName)) : null;
		return file != null && file.exists() ? file : null;
	}

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	/** Takes the records of another map; where both know a URI, the other's record wins. */
	public synchronized void mergeFrom(AudioCacheMap other) {
		synchronized (other) {
			items.putAll(other.items);
		}
	}

	/** The URI is known in this map. */
	public synchronized boolean isCached(String uri) {
		return items.containsKey(uri);
	}

	/** A download was recorded for the URI: it has a file name. */
	public synchronized boolean isDownloading(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.fileName != null && item.fileName.length() > 0;
	}

	public synchronized void setCached(String uri, boolean cached) {
		item(uri).cached = cached;
	}

	public void setPlaybackStatus(String uri, CacheItem.CacheState state) {
		synchronized (this) {
			CacheItem item = item(uri);
			if (item.state == state) {
				return;
			}
			item.state = state;
		}
		if (statusListener != null) {
			statusListener.onStatusChanged(uri, state);
		}
	}

	public synchronized CacheItem.CacheState getPlaybackStatus(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	/** The full path of the URI's file, or "" when none is recorded. */
	public synchronized String getFilename(String uri) {
		CacheItem item = items.get(uri);
		return item == null || item.fileName == null ? "" : resolve(item.fileName);
	}

	public synchronized void setFilename(String uri, String path) {
		String directory = getCacheDirectory() + File.separator;
		item(uri).fileName = path != null && path.startsWith(directory) ? path.substring(directory.length()) : path;
	}

	/** A file name in the cache directory becomes a full path; a full path stays as it is. */
	static String resolve(String fileName) {
		return new File(fileName).isAbsolute() ? fileName : new File(getCacheDirectory(), fileName).getPath();
	}

	public static String getCacheDirectory() {
		return new File(MivorioApplication.getContext().getFilesDir(), "audio_cache").getPath();
	}

	/** A new path in the cache directory for the URI's file. */
	public String createFilename(String uri) {
		return new File(getCacheDirectory(), Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null)).getPath();
	}

	public synchronized CacheItem getCacheItem(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized void setLastPlayed(String uri, int ms) {
		item(uri).lastPlayed = ms;
	}

	/** Reads a map that write() saved in the app's files folder. */
	static AudioCacheMap read(Context context, String name) throws IOException, JSONException {
		InputStream in = new FileInputStream(context.getFileStreamPath(name));
		try {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
				data.write(buffer, 0, n);
			}
			JSONObject json = new JSONObject(data.toString("UTF-8"));
			AudioCacheMap map = new AudioCacheMap(null);
			for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
				String uri = uris.next();
				JSONObject record = json.getJSONObject(uri);
				CacheItem item = map.item(uri);
				item.cached = record.getBoolean("cached");
				item.fileName = record.optString("fileName", null);
				item.state = CacheItem.CacheState.valueOf(record.getString("state"));
				item.lastPlayed = record.getInt("lastPlayed");
			}
			return map;
		} finally {
			in.close();
		}
	}

	synchronized void write(Context context, String name) throws IOException, JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			json.put(entry.getKey(), new JSONObject().put("cached", item.cached).put("fileName", item.fileName)
					.put("state", item.state.name()).put("lastPlayed", item.lastPlayed));
		}
		OutputStream out = new FileOutputStream(context.getFileStreamPath(name));
		try {
			out.write(json.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
