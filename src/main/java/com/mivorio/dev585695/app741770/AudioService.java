/*
 * Each start command runs on the main thread and dispatches by action. PLAY may first switch to a
 * playlist from the static loadedPlaylists map, or ask the playlist's manager to load it and wait
 * for its PLAYLIST_LOADED broadcast; PREVIOUS and NEXT move the playlist's index and play what it
 * lands on. play builds a fresh MediaPlayer per track and prepares it asynchronously, onPrepared
 * starts it, and onCompletion advances through the playlist. Every change of state goes through
 * setState, which copies it into the playlist, broadcasts it and keeps or drops the foreground
 * notification.
 */
package com.mivorio.dev585695.app741770;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The player: holds the current playlist and plays its tracks with MediaPlayer, from the file
 * cached for a track when there is one, else from the bundled asset or the server. Screens bind it
 * and send it the actions its getters name; it reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener
{
	/**
	 * Preparing covers the time between prepareAsync and onPrepared; hasTrack counts only Playing
	 * and Paused.
	 */
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String P = "com.mivorio.dev585695.app741770.";
	private static final String ACTION_PLAY = P + "audio.action.PLAY";
	private static final String ACTION_PAUSE = P + "audio.action.PAUSE";
	private static final String ACTION_STOP = P + "audio.action.STOP";
	private static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
	private static final String ACTION_NEXT = P + "audio.action.NEXT";
	private static final String CHANNEL = "audio_playback";

	/** The playlists the managers last loaded or expanded, by id; read by PLAY and when a manager answers PLAYLIST_LOADED. */
	private static final Map<String, Playlist> loadedPlaylists = new HashMap<String, Playlist>();

	/** Where the next track starts, in milliseconds; used once. */
	public int resumePosition;

	/**
	 * Set only when a transient focus loss paused playback, so regaining focus resumes that pause
	 * and never one the user made.
	 */
	private boolean resumePending;
	private Playlist playlist;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private AudioItem currentItem;
	/**
	 * A title from the PLAY intent that replaces the track's own in the now-playing text; cleared
	 * whenever the track changes by PREVIOUS, NEXT or completion.
	 */
	private String titleOverride;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The pending one-shot receiver of loadThenPlay, kept so that a newer request can unregister
	 * it.
	 */
	private BroadcastReceiver loadReceiver;

	/** A manager loaded a saved playlist (called on its worker thread). */
	public static void onPlaylistLoaded(Playlist playlist) {
		if (playlist != null) {
			// Guarded because managers call this from their worker threads while the service reads
			// the map on the main thread.
			synchronized (loadedPlaylists) {
				loadedPlaylists.put(playlist.id, playlist);
			}
		}
	}

	/** A manager expanded a playlist: it replaces the copy loaded under the same id. */
	public static void onPlaylistExpanded(Playlist playlist) {
		onPlaylistLoaded(playlist);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		if (Build.VERSION.SDK_INT >= 26) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an action not listed below does nothing.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			int index = intent.getIntExtra(P + "extra.TRACK_INDEX", -1);
			String playlistId = intent.getStringExtra(P + "extra.PLAYLIST_ID");
			titleOverride = intent.getStringExtra(P + "extra.TITLE");
			// The playlist is switched only when PLAY names an id other than the current
			// playlist's; a PLAY with no id plays from the current playlist.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				Playlist loaded;
				synchronized (loadedPlaylists) {
					loaded = loadedPlaylists.get(playlistId);
				}
				if (loaded != null) {
					setPlaylist(loaded);
				} else {
					// Returns before play: the receiver that loadThenPlay registers plays the
					// index once the manager answers.
					loadThenPlay(intent, index);
					return START_NOT_STICKY;
				}
			}
			play(index);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
			titleOverride = null;
			playlist.previous();
			play(playlist.getCurrentIndex());
		} else if (ACTION_NEXT.equals(action) && playlist != null) {
			titleOverride = null;
			// MANUAL tells the playlist the user skipped, as against TRACK_ENDED in onCompletion;
			// the playlist then holds the index to play.
			playlist.next(Playlist.AdvanceReason.MANUAL);
			play(playlist.getCurrentIndex());
		}
		return START_NOT_STICKY;
	}

	/** Asks the playlist's manager to load it, and plays when the manager answers. */
	private void loadThenPlay(Intent intent, final int index) {
		String prefix = intent.getStringExtra(P + "extra.PLAYLIST_MANAGER_PREFIX");
		PendingIntent load = intent.getParcelableExtra(P + "extra.PLAYLIST_LOAD_INTENT");
		// Without the manager's broadcast prefix and its load intent the playlist cannot be
		// fetched, so an error is reported.
		if (prefix == null || load == null) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		// Only the latest request waits: an earlier pending receiver is dropped, so its playlist
		// is never played.
		if (loadReceiver != null) {
			broadcastManager.unregisterReceiver(loadReceiver);
		}
		loadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent answer) {
				// Unregistered on the first answer, whichever playlist it names.
				broadcastManager.unregisterReceiver(this);
				loadReceiver = null;
				Playlist loaded;
				synchronized (loadedPlaylists) {
					loaded = loadedPlaylists.get(answer.getStringExtra(P + "PlaylistManager.extra.PLAYLIST_ID"));
				}
				// An answer naming an id that is not in the map plays nothing.
				if (loaded != null) {
					setPlaylist(loaded);
					play(index);
				}
			}
		};
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(loadReceiver, filter);
		try {
			load.send();
		} catch (PendingIntent.CanceledException e) {
			broadcastError(getString(R.string.error_no_playlist));
		}
	}

	/** Plays the track at index, or the current one for -1; a paused track resumes. */
	private void play(int index) {
		if (playlist == null) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		if (index == -1) {
			// -1 means the current index, clamped to 0: a playlist whose current index is -1
			// starts at its first track, as max(-1, 0) = 0.
			index = Math.max(playlist.getCurrentIndex(), 0);
		}
		AudioItem item = playlist.getItem(index);
		// An index without an item stops playback instead of playing.
		if (item == null) {
			stop();
			return;
		}
		playlist.setCurrentIndex(index);
		requestFocus();
		// Resuming needs the very same AudioItem object, compared by reference, and a paused
		// player; anything else builds a new player from the start.
		if (state == PlaybackState.Paused && item == currentItem) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		// The previous player is released before the new one replaces it, so one MediaPlayer is
		// live at a time.
		releasePlayer();
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			// Source order: a downloaded cache file first, then the bundled asset under the
			// playlist's folder, else the URI itself for a server file or stream.
			File cached = AudioCacheMap.downloadedFile(item.uri);
			if (cached != null) {
				player.setDataSource(cached.getPath());
			} else if (item.isAsset()) {
				// For example folder music and uri a.mp3 open the asset music/a.mp3.
				AssetFileDescriptor asset = getAssets().openFd(playlist.folder + "/" + item.uri);
				player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
				asset.close();
			} else {
				player.setDataSource(item.uri);
			}
		} catch (IOException | RuntimeException e) {
			releasePlayer();
			setState(PlaybackState.Stopped);
			broadcastError(item.title + ": " + e.getMessage());
			return;
		}
		setState(PlaybackState.Preparing);
		// TRACK_CHANGED and the new now-playing text go out before preparing, so screens show the
		// track while it loads.
		broadcast(new Intent(P + "broadcast.TRACK_CHANGED"));
		broadcast(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(P + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
		player.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// resumePosition applies once, to the first track prepared after it is set, and is then
		// reset to 0.
		if (resumePosition > 0) {
			mp.seekTo(resumePosition);
			resumePosition = 0;
		}
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** The track ended: the playlist's repeat mode and play order decide what follows. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		titleOverride = null;
		// The playlist decides the next index from its repeat mode and play order; -1 means
		// nothing follows.
		playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
		if (playlist.getCurrentIndex() == -1) {
			stop();
		} else {
			play(playlist.getCurrentIndex());
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		String title = currentItem != null ? currentItem.title : "";
		releasePlayer();
		setState(PlaybackState.Stopped);
		broadcastError(title + ": error " + what);
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion
		// and advance the playlist.
		return true;
	}

	private void pause() {
		// Pausing only from Playing keeps player.pause away from a released or still preparing
		// player.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		setState(PlaybackState.Stopped);
		// Screens get an empty text here, not the no-track string that getNowPlayingText returns
		// once currentItem is null.
		broadcast(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(P + "extra.NOW_PLAYING_TEXT", ""));
		((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void requestFocus() {
		((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}

	/** Another app takes the sound for a while: pause, and resume when it gives it back. */
	@Override
	public void onAudioFocusChange(int change) {
		// A transient loss pauses and remembers it; the matching gain resumes only that pause, and
		// only while still paused. A permanent loss pauses without the flag, so nothing resumes on
		// its own.
		if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && state == PlaybackState.Playing) {
			pause();
			resumePending = true;
		} else if (change == AudioManager.AUDIOFOCUS_GAIN && resumePending && state == PlaybackState.Paused) {
			resumePending = false;
			player.start();
			setState(PlaybackState.Playing);
		} else if (change == AudioManager.AUDIOFOCUS_LOSS) {
			pause();
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// Mirrored into the playlist so that whoever holds the playlist can read the state
			// from it.
			playlist.playbackState = newState;
		}
		broadcast(new Intent(P + "broadcast.STATE_CHANGED").putExtra(P + "extra.STATE", newState.name())
				.putExtra(P + "extra.PLAYER_TYPE", 0));
		// Stopped drops the notification; any other state keeps the service in the foreground with
		// a notification whose first action is Play while paused and Pause otherwise, followed by
		// Stop.
		if (newState == PlaybackState.Stopped) {
			stopForeground(true);
		} else {
			boolean paused = newState == PlaybackState.Paused;
			startForeground(R.id.audio_playback_notification, new NotificationCompat.Builder(this, CHANNEL)
					.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(getString(R.string.app_name))
					.setContentText(getNowPlayingText()).setOngoing(!paused)
					.addAction(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause,
							getString(paused ? R.string.audio_context_menu_play : R.string.pause), action(paused ? ACTION_PLAY : ACTION_PAUSE))
					.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.stop), action(ACTION_STOP))
					.build());
		}
	}

	private PendingIntent action(String action) {
		// Each action is a PendingIntent that starts this service with that action and a fresh
		// request code from RequestCodeGenerator.
		return PendingIntent.getService(this, RequestCodeGenerator.next(), new Intent(action, null, this, AudioService.class), 0);
	}

	private void broadcast(Intent intent) {
		broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}

	private void broadcastError(String message) {
		broadcast(new Intent(P + "broadcast.ERROR").putExtra(P + "extra.ERROR_MESSAGE", message));
	}

	@Override
	public void onDestroy() {
		// stop releases the player, removes the notification and abandons audio focus before the
		// service goes.
		stop();
		super.onDestroy();
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setResumePending(boolean resumePending) {
		this.resumePending = resumePending;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	/** A track is prepared: playing or paused. */
	public boolean hasTrack() {
		// Preparing is excluded, so position, duration and seeking never query a player that has
		// not finished preparing.
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	/** A live stream is playing. */
	public boolean isStreaming() {
		// Only while playing: a paused live stream counts as not streaming.
		return isPlaying() && currentItem != null && currentItem.type.isLiveStream();
	}

	/** The current track's title, or the no-track text. */
	public String getNowPlayingText() {
		if (currentItem == null) {
			return getString(R.string.no_track);
		}
		// An empty override counts as none, so the track's own title shows.
		return titleOverride != null && titleOverride.length() > 0 ? titleOverride : currentItem.title;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** Milliseconds, or -1 without a track. */
	public int getPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	/** Milliseconds, or -1 without a track or for a stream of unknown length. */
	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	public void seekTo(int ms) {
		if (hasTrack()) {
			player.seekTo(ms);
			// MediaPlayer seeks asynchronously, so this reports the requested position as soon as
			// the seek is asked for.
			broadcast(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", ms));
		}
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		// Without a playlist the defaults are OFF here and SEQUENTIAL below.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.PlayOrder getPlayOrder() {
		return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
	}

	public PlaybackState getState() {
		return state;
	}
}
