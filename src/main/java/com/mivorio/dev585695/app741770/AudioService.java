package com.mivorio.dev585695.app741770;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/** The player: holds the current playlist and plays its tracks. */
public class AudioService extends Service
{
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	/** The playlists the managers last loaded, by id; read when a manager answers PLAYLIST_LOADED. */
	private static final Map<String, Playlist> loadedPlaylists = new HashMap<String, Playlist>();

	/** A manager loaded a saved playlist (called on its worker thread). */
	public static void onPlaylistLoaded(Playlist playlist) {
		if (playlist != null) {
			synchronized (loadedPlaylists) {
				loadedPlaylists.put(playlist.id, playlist);
			}
		}
	}

	/** A manager expanded the list with the given identity anew, so a loaded copy is out of date. */
	public static void onPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			synchronized (loadedPlaylists) {
				loadedPlaylists.remove(playlist.id);
			}
		}
	}

	static Playlist getLoadedPlaylist(String id) {
		synchronized (loadedPlaylists) {
			return loadedPlaylists.get(id);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
