/*
 * Runs an audio playlist screen: a RecyclerView lists the tracks and a control bar drives a bound
 * player service, while a bound cache service tracks downloads per track. The playlist is either
 * built straight from resource arrays or loaded and expanded by a playlist manager service, which
 * reports back through local broadcasts; each new playlist goes to the player through
 * syncServicePlaylist and then to the adapter through refreshPlaylistView. onStart binds both
 * services and registers four receivers, and onStop undoes all of it, so player and cacheService
 * may be null or stale at any point and are checked before use. Track context menus lead to track
 * info dialogs, a two-step permission flow for setting sounds, sharing, and cache actions. Shuffle
 * and repeat modes persist in shared preferences and are reapplied to every playlist the screen
 * receives.
 */
package com.mivorio.dev585695.app741770;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for every control button wired in onCreate.
 * refreshPlaylistView also passes it to PlaylistAdapter as both the track click listener and the
 * track context listener, so row taps arrive in onTrackSelected and row menus in
 * onCreateTrackContextMenu and onContextItemSelected.
 */
public class Audio260583 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextListener {

	/** Helper deciding whether the parent activity is reachable */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Cache Service binding indicator
	 */
	private boolean cacheBound;
	/**
	 * Current Audio Cache Service
	 */
	private AudioCacheService cacheService;

	/**
	 * Async Task for syncing cache state with the playlist
	 */
	class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/** Host activity */
		Audio260583 host;

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected final void onPostExecute(Boolean result) {
			// Runs on the UI thread after doInBackground. It leaves at once for a cancelled task,
			// and otherwise redraws every row only when the background pass reported a change, so
			// the cache indicators pick up the new states. The host field must be set before
			// execute, because doInBackground reads host.playlist before anything else.
			if (isCancelled()) {
				return;
			}
			if (result && host.playlistView != null) {
				RecyclerView.Adapter playlistAdapter = host.playlistView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.notifyDataSetChanged();
				}
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onCancelled()
		 */
		@Override
		protected final void onCancelled() {
		}

		/**
		 * Reconciles the cache service's per-track records with the files on disk and, when a
		 * player is bound, with what the player is doing. It returns false at once without a
		 * playlist or a cache service. Otherwise it walks every track and returns true when any
		 * record was changed, which is what makes onPostExecute redraw the list. The isCancelled
		 * check at the top of each loop lets cancel(true) from onStop end the walk between tracks.
		 */
		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean wasChanged = false;
			if (host.playlist == null || host.cacheService == null) {
				if (host.playlist != null) {
					AudioCacheService tempService = host.cacheService;
				}
				return wasChanged;
			}

			// Connectivity is read once per pass, so every track in the loop is judged against the
			// same snapshot even if the network changes halfway through.
			boolean wifi = ConnectionChecker.isWifiConnected();
			boolean online = ConnectionChecker.isConnected();

			if (host.player != null) {
				// Playback states only matter when this screen's playlist is the one loaded in the
				// player. Otherwise the placeholder from AudioItem.empty() is used as the current
				// track in the comparisons below, in place of the player's item.
				boolean playlistPlaying = host.playlist.matches(host.player.getPlaylist());
				AudioItem currentTrack = playlistPlaying ? host.player.getCurrentItem()
						: AudioItem.empty();

				int len = host.playlist.size();
				for (int i = 0; i < len; i++) {
					if (isCancelled()) {
						break;
					}

					AudioItem track = host.playlist.getItem(i);
					if (track == null) {
						continue;
					}

					String path = track.uri;
					boolean currentlyPlaying = track.isSameTrack(currentTrack);

					// Only tracks that already have a cache record are reconciled here. A track
					// the cache service has never seen is skipped by this block, though it can
					// still receive a playback state below.
					if (host.cacheService.isCached(path)) {
						CacheItem item = host.cacheService.getCacheItem(path);
						// A record marked cached stays so only when found holds: wifi is up, the
						// record has a non-empty file name, and that file exists under
						// getCacheFilePath. When any of these fails the record is demoted with
						// setCached(path, false) and the pass counts as changed.
						if (item.cached) {
							boolean found = wifi && (host.cacheService != null)
									&& item.fileName != null && item.fileName.length() > 0;
							if (found) {
								File file = new File(
										host.cacheService.getCacheFilePath(item.fileName));
								found &= file.exists();
							}

							if (!found) {
								host.cacheService.setCached(path, false);
								wasChanged = true;
							}
						} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
							boolean found = wifi && (host.cacheService != null)
									&& item.fileName != null && item.fileName.length() > 0;
							if (found) {
								File file = new File(
										host.cacheService.getCacheFilePath(item.fileName));
								found &= file.exists();
							}

							if (found) {
								host.cacheService.setCached(path, true);
							} else {
								host.cacheService.setPlaybackStatus(path, CacheItem.CacheState.NONE);
							}
							wasChanged = true;
						}

						CacheItem.CacheState state = item.state;
						// QUEUED tracks start downloading only while online, and only when the
						// track reports itself downloadable and is not a live stream. PLAYING or
						// STREAMING records are set to STOPPED unless this playlist is loaded in
						// the player and the track is its current item, which clears stale markers
						// left by an earlier session.
						if (online && state == CacheItem.CacheState.QUEUED) {
							if (track.isDownloadable()
									&& !(track.type.isLiveStream())) {
								host.cacheService.download(track.uri);
							}
						} else if (state == CacheItem.CacheState.PLAYING
								|| state == CacheItem.CacheState.STREAMING) {
							if (!playlistPlaying || !currentlyPlaying) {
								host.cacheService.setPlaybackStatus(path, CacheItem.CacheState.STOPPED);
								wasChanged = true;
							}
						}
					}

					// The current track of the loaded playlist gets its state from the player:
					// STREAMING or PLAYING while it plays, depending on isStreaming, and PAUSED
					// while it is paused. In any other player state this block writes nothing for
					// the track.
					if (playlistPlaying && currentlyPlaying) {
						if (host.player.isPlaying()) {
							if (host.player.isStreaming()) {
								host.cacheService.setPlaybackStatus(path, CacheItem.CacheState.STREAMING);
							} else {
								host.cacheService.setPlaybackStatus(path, CacheItem.CacheState.PLAYING);
							}

							wasChanged = true;
						} else if (host.player.isPaused()) {
							host.cacheService.setPlaybackStatus(path, CacheItem.CacheState.PAUSED);
							wasChanged = true;
						}
					}
				}
			} else {
				// Without a bound player only the file checks run. Queued downloads are not
				// started and playback states are not touched in this branch.
				int len = host.playlist.size();
				for (int i = 0; i < len; i++) {
					if (isCancelled()) {
						break;
					}

					AudioItem track = host.playlist.getItem(i);
					if (track == null) {
						continue;
					}

					String path = track.uri;
					if (host.cacheService.isCached(path)) {
						CacheItem item = host.cacheService.getCacheItem(path);
						if (item.cached) {
							boolean found = wifi && (host.cacheService != null)
									&& item.fileName != null && item.fileName.length() > 0;
							if (found) {
								File file = new File(
										host.cacheService.getCacheFilePath(item.fileName));
								found &= file.exists();
							}

							if (!found) {
								host.cacheService.setCached(path, false);
								wasChanged = true;
							}
						} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
							boolean found = wifi && (host.cacheService != null)
									&& item.fileName != null && item.fileName.length() > 0;
							if (found) {
								File file = new File(
										host.cacheService.getCacheFilePath(item.fileName));
								found &= file.exists();
							}

							if (found) {
								host.cacheService.setCached(path, true);
							} else {
								host.cacheService.setPlaybackStatus(path, CacheItem.CacheState.NONE);
							}

							wasChanged = true;
						}
					}
				}
			}
			return wasChanged;
		}
	}

	/** Sync task for local cache */
	CacheSyncTask syncTask;

	/* (non-Javadoc)
	 * @see com.mivorio.dev585695.app741770.MivorioActivity#isDetailActivity()
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev585695.app741770.MivorioActivity#isToolbarEnabled()
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev585695.app741770.MivorioActivity#getHandleCustomWindowColor()
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Saved state for track info view scroll position
	 */
	int trackInfoScrollY;

	/** Saved title for track info display */
	String trackInfoTitle;
	/** Saved album for track info display */
	String trackInfoAlbum;
	/** Saved artist for track info display */
	String trackInfoArtist;
	/** Saved year for track info display */
	String trackInfoYear;
	/** Saved ShoutCast info for track info display */
	String trackInfoShoutcast;
	/** Saved description for track info display */
	String trackInfoDescription;
	/** View for showing track info on dialog */
	private View trackInfoView;

	/** State of dialog showing track info */
	boolean showingTrackInfo;
	/** Track we are in the process of getting info for */
	AudioItem pendingTrack;
	/** Source of the last track info that could not be used */
	volatile String lastBadHtml;
	/** Track Info Loading Task */
	ContentLoadTask loadingTask;

	/** Label for ringtone sound types */
	private String getSoundTypeLabel(int ringtoneType) {
		// Maps the three RingtoneManager types used by setTrackAsSound to their display labels.
		// Any other value throws IllegalArgumentException. That cannot happen from the callers in
		// this class, which pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		}

		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}

	/** Set As Ringtone Broadcast Receiver */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/*
		 * (non-Javadoc)
		 * 
		 * @see android.content.BroadcastReceiver#onReceive(android.content.
		 * Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService,
			// and unregistered and nulled in onStop.
			String action = intent.getAction();
			if (!"com.mivorio.dev585695.app741770.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev585695.app741770.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/** Set As Ringtone Broadcast Receiver */
	private SetRingtoneReceiver ringtoneReceiver;
	/** Broadcast receiver for the cache service */
	private AudioCacheServiceReceiver cacheReceiver;
	/** Currently loaded playlist */
	private Playlist playlist;
	/** Cache manager, cleared when the cache service disconnects */
	private PlaybackTask metadataTask;
	/** Broadcast receiver for PlaylistManagerService */
	private PlaylistManagerReceiver playlistReceiver;
	/** RecyclerView showing the playlist */
	protected RecyclerView playlistView;
	/** Layout manager for the playlist view */
	protected LinearLayoutManager layoutManager;
	/** SeekBar connected to Playback Service */
	private SeekBar seekBar;
	/** TextView for current playback time */
	private TextView currentTimeView;
	/** TextView for total playback time */
	private TextView totalTimeView;
	/** TextView for track title */
	private TextView titleView;
	/** Menu item for refresh */
	private MenuItem refreshItem;
	/** Flag to indicate playlist is expandable */
	private boolean playlistExpandable;
	/** Flag to indicate the playlist needs the Refresh action */
	private boolean needRefreshAction;
	/** Flag to handle Refresh action */
	private boolean refreshPending;
	/** Flag to handle config changes */
	private boolean configChanging;
	/** Flag to delay playlist sync while service binds */
	private boolean pendingPlaylistSync;
	/** Theme color used, by ID */
	int appNameResId = -1;
	/** Request code for permissions request */
	private int pendingRequestCode = -1;
	/** Requested item for permissions request */
	private int pendingItemIndex = -1;
	/** Play button */
	private ImageButton playButton;
	/** Pause button */
	private ImageButton pauseButton;

	/** Player type to use (simple vs streaming) */
	private PlaybackType playerType = PlaybackType.STREAM;

	/** The player service */
	private AudioService player;
	/** Broadcast receiver for player */
	AudioServiceReceiver playerReceiver;
	/** Broadcast manager */
	private LocalBroadcastManager broadcastManager;
	/** Toast notifier */
	private Toast toast = null;

	/** Toolbar background color */
	private int toolbarColor;

	/** Primary Color */
	private int primaryColor = 0xdfffffff;

	/** Accent Color */
	private int accentColor = 0xdfffffff;

	/** Flag to make sure the player service is bound */
	private boolean serviceBound = false;
	/** Flag to indicate the player service is binding, accounting for delay */
	private boolean serviceBinding = false;

	/** Flag indicating user can set their ringtone */
	private boolean canSetRingtone = true;
	/** Flag indicating user can set their notification sound */
	private boolean canSetNotificationSound = true;

	/** Flag indicating user can set their alarm sound */
	private boolean canSetAlarmSound = true;

	/** Flag indicating user can share track URI */
	private boolean canShareTrack = true;

	/** Flag to show the share action in the options menu */
	private boolean showShareMenu = true;

	/** Flag to toggle next draw state for blinking TextViews */
	private boolean blinkVisible = false;

	/** Handler for UI updates */
	private final Handler handler = new Handler();

	/* (non-Javadoc)
	 * @see com.mivorio.dev585695.app741770.MivorioActivity#getActivityTitleForAnalytics()
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio260583_activity_title);
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev585695.app741770.MivorioActivity#getActivityTypeForAnalytics()
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/** Last rotation before going to default */
	private int lastRotation = -1;
	/** Index of track to auto-play when starting activity */
	private int autoPlayTrack = -1;

	/**
	 * Player service connection
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		/**
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.content.ServiceConnection#onServiceConnected(android.content.
		 * ComponentName, android.os.IBinder)
		 */
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is a ServiceBinder whose serviceRef yields the service, and that service
			// can be null, hence the checks below. updatePlayerUi runs first so the controls
			// reflect the player straight away. After that, a paused player that holds this
			// playlist restarts the blinking time display that onStop stopped.
			player = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updatePlayerUi();

			if (player != null) {
				if (isPlaylistPlaying()
						&& player.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTask != null) {
						blinkTask.start();
					}
				}
			}

			// Reconciles the two playlists. If the player has none or an empty one, it gets this
			// screen's playlist with any pending resume cleared. If the player's playlist matches,
			// the activity and the adapter switch to the object returned by the player, so the
			// list shows the player's current index. If the player holds some other playlist,
			// neither side is changed.
			if (playlist != null && player != null) {
				Playlist internalPlaylist = player.getPlaylist();
				if (internalPlaylist == null || internalPlaylist.size() == 0) {
					player.setPlaylist(playlist);
					player.resumePosition = 0;
					player.setResumePending(false);
				} else if (playlist.matches(internalPlaylist)) {
					playlist = internalPlaylist;
					player.resumePosition = 0;
					player.setResumePending(false);

					PlaylistAdapter adapter = (PlaylistAdapter) playlistView
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(internalPlaylist);
					}
				}

				// A launch index from the intent is consumed exactly once here and then reset to
				// -1. Without one, a pending sync request starts track 0 instead. Both paths also
				// clear pendingPlaylistSync so refreshPlaylistView will not start playback a
				// second time.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingPlaylistSync = false;
				} else if (pendingPlaylistSync) {
					playTrack(0);
					pendingPlaylistSync = false;
				}
			}

			// The icons are redrawn from the saved preferences, because the player and its
			// playlist may now carry different modes than the ones shown before binding.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		/**
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.content.ServiceConnection#onServiceDisconnected(android.
		 * content.ComponentName)
		 */
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Cache service connection
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		/**
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.content.ServiceConnection#onServiceConnected(android.content
		 * .ComponentName, android.os.IBinder)
		 */
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Takes the service from the binder. The shared cache file is selected first, and the
			// per-screen cache file is then passed to mergeAndDelete. Keep this order if more
			// cache calls are added here.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio260583_cache.dat");
		}

		/**
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.content.ServiceConnection#onServiceDisconnected(android.content
		 * .ComponentName)
		 */
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the bound flag and metadataTask are cleared here. The cacheService field keeps
			// its value, and each use of it elsewhere in this class checks it for null only.
			cacheBound = false;
			metadataTask = null;
		}
	};

	/** Blink task for highlighting paused */
	private Blinker blinkTask = new Blinker(new Runnable() {
		// Each run flips currentTimeView between visible and invisible and then toggles
		// blinkVisible. Successive runs therefore alternate, which makes the time blink while
		// paused. stopTitleBlink stops the Blinker and forces the view back to visible, so the
		// display never stays hidden after a stop.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Progress updater for playback time
	 */
	private Runnable progressUpdater = new Runnable() {
		// Refreshes the seek bar and the elapsed time from the player. A position of -1 means the
		// player has no position yet: the bar gets -1 and the text shows 0:00. The runnable
		// reposts itself every 1000 ms only while the player is playing, so the loop ends by
		// itself after a pause or stop. updatePlayerUi starts it again.
		public final void run() {
			if (player == null || seekBar == null) {
				return;
			}

			int time = player.getPosition();
			if (time != -1) {
				seekBar.setProgress(time);
				setCurrentTimeText(TimeFormat.format(time));
			} else {
				seekBar.setProgress(time);
				setCurrentTimeText("0:00");
			}

			if (player.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mivorio.dev585695.app741770.MivorioActivity#isParentReachable()
	 */
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mivorio.dev585695.app741770.MivorioActivity#getParentClassNamesArray
	 * ()
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev585695.app741770.MivorioActivity#setContentView()
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the screen in a fixed order: inflate the control bar, wire the buttons and the
		// list, restore saved state, read the launch index, then load or build the playlist. The
		// playlist step needs the restored flags, because they decide its maximum age.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio260583_activity_title);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		// The control bar lives in a ViewStub. With the inflated id set to NO_ID, the inflated
		// layout keeps its own root id, and the stub is hidden if inflation yields nothing.
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View inflated = controlsStub.inflate();
			if (inflated == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Play and pause are looked up only when still null. updatePlayPauseButtons uses the same
		// lazy lookup, so the order between these two places does not matter.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler. playlistView is used here without a null check,
		// and so are playTrack and the receivers later on.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			// Read only once, so a recreated screen keeps the id
			appNameResId = AppInfo.getAppNameResId(this);
		}

		boolean restoringTrackInfo;
		// Restores the fields that onSaveInstanceState wrote. A saved pendingTrack means a track
		// info lookup was in flight, so it counts as restoring track info even when the dialog
		// flag was false. That in turn makes the playlist load below use a maximum age of 0.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// Get saved track we were retrieving info for
			pendingTrack = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);

			// The restored status text is written back to the title view at once, so the control
			// bar shows the same text as before recreation, before the player binds.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		Intent activityIntent = getIntent();
		if (activityIntent != null) {
			// The launch index is served once; a restored screen has served it already.
			autoPlayTrack = savedInstanceState == null ? activityIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			activityIntent.getBooleanExtra("fromNotification", false);
		}
		// No path in onCreate requests the track-0 sync, so the flag starts cleared each time the
		// screen is created.
		pendingPlaylistSync = false;

		// Load playlist
		if (!Audio260583_PlaylistManager.isLoadingOrExpanding(this)) {
			// When the playlist manager is idle, this decides how to get the playlist. An
			// expandable playlist is loaded from its saved file through the manager, and the
			// answer arrives in PlaylistManagerReceiver. A fixed playlist is built here from the
			// four resource arrays and shown at once.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio260583_track_types,
					R.array.Audio260583_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Worked values: on a normal launch the saved file may be up to 86,400,000 ms (24
				// hours) old. When the track info dialog is showing or being restored, 0 is passed
				// instead.
				long maxAgeMillisecs = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L
						: 0L;
				loadPlaylistWithAge(maxAgeMillisecs);

			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio260583/playlist_741770_585695_260583";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Audio260583_track_files,
						R.array.Audio260583_track_titles,
						R.array.Audio260583_track_descriptions,
						R.array.Audio260583_track_types);
				// The built playlist takes its shuffle and repeat modes from the saved
				// preferences. Its id is the class name, the same id that expandPlaylist gives its
				// playlists.
				resourceBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
				resourceBuilder.playOrder = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();

				refreshPlaylistView();
			}
		} else {
			// While the manager is already loading or expanding, only a fresh start recomputes the
			// flags. A recreated screen keeps the restored ones. If an expansion is running, the
			// refresh spinner starts now and stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING
			// status arrives.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio260583_track_types,
						R.array.Audio260583_track_files);

				needRefreshAction = playlistExpandable;
			}
			if (Audio260583_PlaylistManager.isExpanding(this)) {
				// Background task in progress so put up refresh animation
				startRefreshSpin();
			}
		}

		// Volume setting
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Content ad
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdController.loadAd(this, adLayout);

		// Save current rotation
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 tells applyToolbarColors to read the foreground color from the toolbar theme, because
		// no swatch color is known yet.
		applyToolbarColors(-1);
	}

	/**
	 * Set text color based on contentPrimaryColor and primaryColor
	 * 
	 * @param newPrimaryColor
	 *            current theme primary color, or -1 to take it from the
	 *            toolbar theme
	 */
	private void applyToolbarColors(int newPrimaryColor) {
		// Picks the primary color: the toolbar theme's foreground for -1, otherwise the given
		// color. If the theme attribute resolves to 0, the previous primaryColor is kept. The
		// accent starts equal to the primary and becomes the theme's secondary color when a theme
		// exists. Playback buttons, the title and both time texts are tinted with the primary
		// color; the shuffle and repeat indicators use the accent. -1 is also the int value of
		// opaque white, so passing white also selects the theme color.
		if (newPrimaryColor == -1) {
			int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				this.primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.wrapContext(this, themeId));
			}
		} else {
			this.primaryColor = newPrimaryColor;
		}

		accentColor = this.primaryColor;
		int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			accentColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.wrapContext(this, themeId), this.primaryColor);
		}

		ImageView artView = (ImageView) findViewById(R.id.play);
		if (artView != null) {
			artView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		artView = (ImageView) findViewById(R.id.pause);
		if (artView != null) {
			artView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(this.primaryColor);
		}

		TextView currentText = (TextView) findViewById(R.id.time_current);
		if (currentText != null) {
			currentText.setTextColor(this.primaryColor);
		}

		artView = (ImageView) findViewById(R.id.prev);
		if (artView != null) {
			artView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		artView = (ImageView) findViewById(R.id.next);
		if (artView != null) {
			artView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		artView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (artView != null) {
			artView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		artView = (ImageView) findViewById(R.id.indicator_repeat);
		if (artView != null) {
			artView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalText = (TextView) findViewById(R.id.time_total);
		if (totalText != null) {
			totalText.setTextColor(this.primaryColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int contentColor) {
		// A -1 toolbar color leaves the control bar background unchanged. The content color is
		// always passed on, so the controls are re-tinted even when the background stays.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicLayout != null) {
				musicLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarColors(contentColor);
	}

	/**
	 * Lower-cases the literal and appends a suffix. The result is always "audio_event".
	 */
	private static String getEventPrefix() {
		String prefixForType = "Audio";
		prefixForType = prefixForType.toLowerCase();
		return prefixForType + "_event";
	}

	@Override
	protected void onStart() {
		// The playback type is reread on every start. The two flags make the bind happen once per
		// start and stop cycle. serviceBinding is set before binding so that a second onStart, or
		// playTrack, does not bind again while the first connection is still pending. Both
		// services are bound together and are unbound together in onStop.
		super.onStart();

		playerType = PodcastPreferences.getPlaybackType(this);

		// Start service connections
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent audioIntent = new Intent(
					"com.mivorio.dev585695.app741770.audio.action.START",
					null, this, AudioService.class);
			audioIntent.putExtra(
					"com.mivorio.dev585695.app741770.extra.PLAYER_TYPE",
					0);
			bindService(audioIntent, playerConnection, BIND_AUTO_CREATE);
			bindService(new Intent("com.mivorio.dev585695.app741770.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Load Broadcast Receiver for player
		if (playerReceiver == null) {
			// Each receiver is created and registered only when its field is null. onStop
			// unregisters it and nulls the field, so every start registers each receiver exactly
			// once on the local broadcast manager.
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev585695.app741770.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.mivorio.dev585695.app741770.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev585695.app741770.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev585695.app741770.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev585695.app741770.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playerReceiver = new AudioServiceReceiver();
			if (playerReceiver != null) {
				broadcastManager.registerReceiver(playerReceiver,
						intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev585695.app741770.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev585695.app741770.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver,
						intentFilter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev585695.app741770.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev585695.app741770.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev585695.app741770.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}

		// Load Broadcast Receiver for Playlist Manager Service
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev585695.app741770.Audio260583.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("com.mivorio.dev585695.app741770.Audio260583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction("com.mivorio.dev585695.app741770.Audio260583.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("com.mivorio.dev585695.app741770.Audio260583.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev585695.app741770.Audio260583.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver,
						intentFilter);
			}
		}

		// Before onServiceConnected has run, this draws the idle state, or uses the player
		// reference left from an earlier binding. The connection callback calls it again once the
		// service is bound.
		updatePlayerUi();
	}

	@Override
	protected void onRestart() {
		// Only expandable playlists refresh on restart. If the manager reports the playlist as
		// EXPANDED it is expanded again; if it reports SAVED it is reloaded from the file with the
		// 24-hour maximum age. Any other status leaves the playlist as it is.
		super.onRestart();

		if (true == playlistExpandable) {
			AdController.refresh();

			PlaylistStatus status = Audio260583_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithAge(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stores the list scroll position and the playlist's playback state and index before the
		// screen can be destroyed. configChanging is set in onRetainCustomNonConfigurationInstance
		// and cleared here.
		savePlaylistState();
		configChanging = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdController.loadAd(this, adLayout);
	}

	@Override
	protected void onStop() {
		// Tears down everything onStart set up. An expandable playlist is saved first, unless the
		// manager is already saving or expanding, which would race with this write. The cache sync
		// task is cancelled, both services are unbound, and all four receivers are unregistered.
		super.onStop();

		if (playlistExpandable && !Audio260583_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		// Unbind service from Activity, also while the connection is still pending
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			unbindService(cacheConnection);
			cacheBound = false;
			serviceBound = false;
			serviceBinding = false;
		}
		if (playerReceiver != null) {
			broadcastManager.unregisterReceiver(playerReceiver);
			playerReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so setTrackTitle and updatePlayerUi look the views up again after a restart. The
		// blink starts again in onServiceConnected while paused.
		blinkTask.stop();
		titleView = null;
		seekBar = null;

		stopRefreshSpin();
	}

	@Override
	protected void onDestroy() {
		// Cancels any running track info lookup, so its callback does not act on a destroyed
		// screen, and drops the references to the pending track and the player.
		if (loadingTask != null) {
			loadingTask.cancel(true);
			loadingTask = null;
		}
		pendingTrack = null;

		player = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Records that the instance is being retained across a configuration change. onPause
		// clears the flag again.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Every key written here is read back in onCreate. The scroll offset is saved only while
		// the track info dialog is open and its view exists. In any other case no TrackInfoScrollY
		// entry is written, and the restore falls back to 0.
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrack != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
				trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void expandPlaylist() {
		// Asks the playlist manager to expand the playlist. It first registers an empty playlist
		// carrying the saved modes and the class-name id as the manager's current playlist. The
		// resource array ids then travel as extras, with the file name built as
		// "Audio260583_playlist.json" and a request to save after expanding. The result arrives as
		// PLAYLIST_EXPANDED in PlaylistManagerReceiver, which also stops the spinner started here.
		Intent playlistIntent = new Intent(
				"com.mivorio.dev585695.app741770.Audio260583.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio260583_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio260583/playlist_741770_585695_260583";
		builder.buildMode = Playlist.BuildMode.AUTOMATIC;
		builder.playOrder = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();

		Audio260583_PlaylistManager.setCurrentPlaylist(builder.build());

		playlistIntent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio260583_track_files);
		playlistIntent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio260583_track_titles);
		playlistIntent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio260583_track_descriptions);
		playlistIntent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio260583_track_types);
		playlistIntent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.FILENAME",
				"Audio260583" + "_playlist" + ".json");
		playlistIntent.putExtra(
				"com.mivorio.dev585695.app741770.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(playlistIntent);

		startRefreshSpin();
	}

	private void refreshPlaylistView() {
		// Creates the adapter on the first call and afterwards only swaps its playlist. It then
		// scrolls to the listIndex that savePlaylistState stored, defaulting to 0. With a bound
		// player, a pending launch index or a track-0 request plays only if the player is stopped,
		// or is paused on some other playlist, so current playback is never interrupted. The
		// request is cleared either way.
		if (playlistView == null) {
			return;
		}

		if (playlistView.getAdapter() == null) {
			playlistView
					.setAdapter(new PlaylistAdapter(this, this, this, playlist,
							R.layout.audio_list_row_audio260583));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(
						index);
			}
		}

		if (playlist != null && player != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlaylistPlaying = playlist
						.matches(player.getPlaylist());
				if (player.isStopped()
						|| (player.isPaused() && !isPlaylistPlaying)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				pendingPlaylistSync = false;
			} else if (pendingPlaylistSync) {
				boolean isPlaylistPlaying = playlist
						.matches(player.getPlaylist());
				if (player.isStopped()
						|| (player.isPaused()
								&& !isPlaylistPlaying)) {
					playTrack(0);
				}
				pendingPlaylistSync = false;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mivorio.dev585695.app741770.PlaylistAdapter.TrackClickListener#
	 * onTrackClick(int)
	 */
	@Override
	public final void onTrackSelected(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	/**
	 * Set Playlist state, request play
	 * 
	 * @param position
	 */
	private void playTrack(int position) {
		// The current index is set on the local playlist before anything else, even if nothing
		// then plays. The track must resolve through the adapter and a player must exist,
		// otherwise the method stops there. The player then gets this playlist with the resume
		// state cleared, and a play intent carrying the index is started.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) playlistView
				.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position)
				: null;
		if (item != null) {
			if (player == null) {
				return;
			}
			player.setPlaylist(playlist);
			player.resumePosition = 0;
			player.setResumePending(false);

			Intent intent = new Intent(player.getPlayAction(), null, this,
					player.getClass());
			intent.putExtra(
					"com.mivorio.dev585695.app741770.extra.TRACK_INDEX",
					position);
			startService(intent);

			// Force update
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	/** Preference key for use in saving/restoring current value */
	private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
	/** Preference key for use in saving/restoring current value */
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

	/**
	 * Simple helper to access shared preferences
	 */
	private SharedPreferences getAudioPreferences() {
		// The shuffle and repeat modes share this one preferences file, each stored under its key
		// as the enum constant name.
		return getSharedPreferences("com.mivorio.dev585695.app741770.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Set current repeat mode
	 * 
	 * @param mode
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String textOnSuccess) {
		// Applies the repeat mode to the player, to the local playlist, to the icon and to the
		// preferences. commit writes synchronously, so getRepeatMode reads the new value right
		// away. The menu passes null for the text and shows no toast; the repeat button passes its
		// confirmation text.
		if (player != null) {
			player.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Update the icon
		updateRepeatIcon(mode);

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_PREF, mode.name());
				editor.commit();
			}
		}

		if ((textOnSuccess != null) && (textOnSuccess.length() > 0)) {
			showToast(textOnSuccess);
		}
	}

	private void setShuffleMode(final Playlist.PlayOrder mode, final String textOnSuccess) {
		// Switching to SHUFFLE reshuffles the local playlist at once. The player's playlist gets
		// the new mode too, but is reshuffled only when hasSameOrder reports its order differs
		// from the freshly shuffled local one. Switching to SEQUENTIAL changes only playOrder on
		// both and shuffles nothing.
		if (playlist != null) {
			playlist.playOrder = mode;

			if (mode == Playlist.PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist internalPlaylist = (player != null) ? player.getPlaylist() : null;
		if (internalPlaylist != null) {
			internalPlaylist.playOrder = mode;

			// Only need to reset the playlist if the built order is
			// different then what it was when it was shuffled
			boolean needsReset = mode == Playlist.PlayOrder.SHUFFLE;
			if (needsReset && playlist != null) {
				needsReset = !internalPlaylist.hasSameOrder(playlist);
			}
			if (needsReset) {
				internalPlaylist.shuffle();
			}
		}

		// Update the icon
		updateShuffleIcon(mode);

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_PREF, mode.name());
				editor.commit();
			}
		}

		if ((textOnSuccess != null) && (textOnSuccess.length() > 0)) {
			showToast(textOnSuccess);
		}
	}

	/**
	 * Get saved value, or default to current repeat mode, or use default value
	 * (return RepeatMode.OFF).
	 * 
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// Reads the saved name with "OFF" as the default, so a fresh install yields
		// RepeatMode.OFF. The playlist fallback and then the player fallback are reached only when
		// getAudioPreferences returns null. valueOf throws IllegalArgumentException if the stored
		// name is not a RepeatMode constant.
		SharedPreferences prefs = getAudioPreferences();
		Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(prefs
				.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name())) : null;

		// If its not saved then default to playlist repeat mode, else player
		// repeat mode
		if (mode == null) {
			mode = playlist != null ? playlist.repeatMode
					: (player != null) ? player.getRepeatMode() : Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Get saved value, or default to current play order, or use default value
	 * (return PlayOrder.SEQUENTIAL).
	 * 
	 */
	private Playlist.PlayOrder getShuffleMode() {
		// Same scheme as getRepeatMode, with SEQUENTIAL as the default name. A stored name that is
		// not a PlayOrder constant makes valueOf throw.
		SharedPreferences prefs = getAudioPreferences();
		Playlist.PlayOrder mode = prefs != null ? Playlist.PlayOrder.valueOf(prefs.getString(PLAYLIST_MODE_PREF,
				Playlist.PlayOrder.SEQUENTIAL.name())) : null;

		// If its not saved then default to playlist play order, else player
		// play order
		if (mode == null) {
			mode = playlist != null ? playlist.playOrder
					: (player != null) ? player.getPlayOrder() : Playlist.PlayOrder.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Save playlist state
	 */
	private void savePlaylistState() {
		// Stores the first fully visible row, or 0 when none is fully visible, so
		// refreshPlaylistView can scroll back to it. The playlist's playback state and index are
		// stored alongside when there is a playlist. These values go to the activity's own
		// getPreferences file, which is a different file from getAudioPreferences.
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share action is either pinned to the toolbar with its icon, or removed from the
		// menu. The refresh item is kept only when needRefreshAction is set. A spinner requested
		// before the menu existed, recorded in refreshPending, starts now that the item is
		// available.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareMenu) {
			MenuItem shareMenu = menu.findItem(R.id.share);
			if (shareMenu != null) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenu != null) {
					shareMenu
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenu
							.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				startRefreshSpin();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu's check marks are rebuilt from the saved preferences each time it opens. Any
		// repeat mode other than the three known ones checks "off".
		MenuItem modeMenu;
		SubMenu submenu;
		MenuItem modeItem;

		// Shuffle mode checkbox
		modeMenu = menu.findItem(R.id.shuffle_mode);
		if (modeMenu != null) {
			submenu = modeMenu.getSubMenu();
			if (submenu != null) {
				modeItem = submenu
						.findItem(getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		// Repeat mode checkbox
		modeMenu = menu.findItem(R.id.repeat_mode);
		if (modeMenu != null) {
			submenu = modeMenu.getSubMenu();
			if (submenu != null) {
				int id;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				if (repeatMode == Playlist.RepeatMode.OFF) {
					id = R.id.repeat_mode_off;
				} else if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
					id = R.id.repeat_mode_single;
				} else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
					id = R.id.repeat_mode_all;
				} else {
					id = R.id.repeat_mode_off;
				}
				modeItem = submenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Share text prefers the player's now-playing text, unless it is empty or the "no track"
		// string. The current item's URI is appended after a space when that item is remote.
		// Without a loaded track, the local playlist's current item is formatted by
		// buildShareText. If all of that yields nothing, the app name goes into the listening_to
		// string.
		boolean handled = false;

		int itemId = item.getItemId();
		if (itemId == R.id.share) {
			String textToShare = "";
			if ((player != null) && player.hasTrack()) {
				String title = player.getNowPlayingText();
				if (title != null) {
					if (title.length() > 0
							&& title.equals(getString(R.string.no_track)) == false) {
						textToShare += getString(R.string.listening_to, title);
					}
				}
				AudioItem item2 = player.getCurrentItem();
				if (item2 != null && item2.isRemote()) {
					if (textToShare.length() > 0) {
						textToShare += " ";
					}
					textToShare += item2.uri;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				textToShare = buildShareText(playlist.getCurrentItem());
			}

			if (textToShare.length() == 0) {
				textToShare = getString(R.string.listening_to,
						AppInfo.getAppName(this, appNameResId));
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
			startActivity(sendIntent);
			handled = true;
		} else if (itemId == R.id.goto_current_track) {
			// Scrolls to the player's current index only when this playlist is the one loaded and
			// that index is set. Otherwise a toast reports that there is no current track.
			if (isPlaylistPlaying() && player.getPlaylist().getCurrentIndex() != -1) {
				layoutManager.scrollToPosition(player.getPlaylist().getCurrentIndex());
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
			}
			handled = true;
		} else if (itemId == R.id.shuffle_mode_off) {
			// The shuffle items leave handled false, so the return value comes from
			// super.onOptionsItemSelected.
			setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
		} else if (itemId == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
		} else if (itemId == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (itemId == R.id.stop) {
			if (player != null) {
				startService(new Intent(player.getStopAction(), null, this, player
						.getClass()));
			}

			handled = true;
		} else if (itemId == R.id.refresh) {
			// Saves the scroll position first, so that refreshPlaylistView can return to it once
			// the expanded playlist arrives.
			savePlaylistState();
			expandPlaylist();

			getEventPrefix();
			getActivityTitleForAnalytics();
			handled = true;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Determine whether the playlist is currently playing
	 * 
	 * @return TRUE if it is
	 */
	private final boolean isPlaylistPlaying() {
		// Reports only that the player holds a playlist matching this one. A paused or stopped
		// player still counts, which is why callers check the player state separately.
		return player != null && playlist != null
				&& playlist.matches(player.getPlaylist());
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Each menu item's id is the track position and its group encodes the action: 6 for track
		// info, 1 to 3 for ringtone, notification and alarm sounds, and 4 for share.
		// onContextItemSelected decodes the pair. An invalid position adds nothing. The ringtone
		// entry also requires telephony.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (canSetRingtone && hasTelephony()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (canSetNotificationSound) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarmSound) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (canShareTrack) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items with id -1 carry no track position and go straight to super. For group 6, the
		// track is kept in pendingTrack and progress dialog 3 is shown. Its onPrepareDialog starts
		// the lookup that later replaces the progress dialog with the info dialog.
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		if (groupId == 6) {
			// Show track info
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(itemId);
				if (trackItem != null) {
					trackItem.type.isLiveStream();
					pendingTrack = trackItem;
					showDialog(3);
				}
			}
			return true;
		}

		// Groups 1 to 3 double as the permission request codes. When system settings can already
		// be written they go straight to the storage permission step; otherwise the write-settings
		// prompt comes first, and onActivityResult resumes from there.
		switch (groupId) {
		case 1:
			// Set track as ringtone
			if (canSetRingtone) {
				if (canWriteSettings()) {
					requestAudioPermission(1, itemId);
				} else {
					requestWriteSettingsPermission(1, itemId);
				}
			}
			break;
		case 2:
			// Set track as notification sound
			if (canSetNotificationSound) {
				if (canWriteSettings()) {
					requestAudioPermission(2, itemId);
				} else {
					requestWriteSettingsPermission(2, itemId);
				}
			}
			break;
		case 3:
			// Set track as alarm sound
			if (canSetAlarmSound) {
				if (canWriteSettings()) {
					requestAudioPermission(3, itemId);
				} else {
					requestWriteSettingsPermission(3, itemId);
				}
			}
			break;
		case 4:
			// Share track
			if (canShareTrack) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null) {
						String textToShare = buildShareText(trackItem);

						if (textToShare.length() == 0) {
							textToShare = getString(R.string.listening_to,
									AppInfo.getAppName(this, appNameResId));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, textToShare);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		// Builds a play intent for the player service with the track index, playlist id, manager
		// prefix, title, and a nested PendingIntent that reloads the playlist file. It wraps that
		// in a PendingIntent and hands it to the cache service as the action to fire after the
		// download. Each PendingIntent gets its own request code from RequestCodeGenerator, since
		// PendingIntents that differ only in extras would otherwise be treated as the same one.
		case 11:
			// Download track and play it when done
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(itemId);
				if (trackItem != null && trackItem.isDownloadable()
						&& !(trackItem.type.isLiveStream())) {
					int startServiceRequestCode = RequestCodeGenerator.next();
					Playlist internalPlaylist = playlist;
					String title = trackItem.title;

					Intent playerIntent = new Intent(
							"com.mivorio.dev585695.app741770.audio.action.PLAY", null,
							this, AudioService.class);
					playerIntent.putExtra("com.mivorio.dev585695.app741770.extra.TRACK_INDEX",
							itemId);
					playerIntent.putExtra("com.mivorio.dev585695.app741770.extra.PLAYER_TYPE",
							0);
					if (internalPlaylist != null) {
						playerIntent.putExtra(
								"com.mivorio.dev585695.app741770.extra.PLAYLIST_ID",
								internalPlaylist.id);
					}
					playerIntent.putExtra(
							"com.mivorio.dev585695.app741770.extra.PLAYLIST_MANAGER_PREFIX",
							Audio260583_PlaylistManager.getActionPrefix());
					if (title != null && !(title.isEmpty())) {
						playerIntent.putExtra(
								"com.mivorio.dev585695.app741770.extra.TITLE", title);
					}

					Intent playlistLoadIntent = Audio260583_PlaylistManager
							.createLoadIntent(this, "Audio260583_playlist.json");

					playerIntent.putExtra(
							"com.mivorio.dev585695.app741770.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodeGenerator.next(), playlistLoadIntent, 0));

					PendingIntent pendingIntent = PendingIntent
							.getService(this, startServiceRequestCode, playerIntent,
									0);
					if (pendingIntent != null) {
						// With the cache service bound, the download is requested directly.
						// Without it, a DOWNLOAD intent with the same URI, autoplay flag and
						// pending intent starts the service instead.
						if (cacheService != null) {
							cacheService.downloadFile(trackItem.uri,
									false, true, pendingIntent);
						} else {
							Intent cacheIntent = new Intent(
									"com.mivorio.dev585695.app741770.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra(
									"com.mivorio.dev585695.app741770.extra.FROM_URI",
									trackItem.uri);
							cacheIntent.putExtra(
									"com.mivorio.dev585695.app741770.extra.AUTOPLAY",
									true);
							cacheIntent
									.putExtra(
											"com.mivorio.dev585695.app741770.extra.AUTOPLAY_INTENT",
											pendingIntent);
							startService(cacheIntent);
						}

						getEventPrefix();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Starts a plain download with autoplay false, either through the bound service or through
		// a DOWNLOAD intent. Live streams and tracks that are not downloadable are ignored.
		case 12:
			// Start download of track
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(itemId);
				if (trackItem != null && trackItem.isDownloadable()
						&& !(trackItem.type.isLiveStream())) {
					if (cacheService != null) {
						cacheService.download(trackItem.uri);
					} else {
						Intent cacheIntent = new Intent(
								"com.mivorio.dev585695.app741770.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(),
								AudioCacheService.class);
						cacheIntent.putExtra(
								"com.mivorio.dev585695.app741770.extra.FROM_URI",
								trackItem.uri);
						cacheIntent.putExtra(
								"com.mivorio.dev585695.app741770.extra.AUTOPLAY", false);
						startService(cacheIntent);
					}
				}
			}
			break;
		// Cancelling a download needs a bound cache service. Without one this case does nothing.
		case 13:
			// Stop download of track
			if (playlist != null && cacheService != null) {
				AudioItem trackItem = playlist.getItem(itemId);
				if (trackItem != null) {
					cacheService.cancelDownload(trackItem.uri);
				}
			}
			break;
		case 14:
			playTrack(itemId);

			getEventPrefix();
			getActivityTitleForAnalytics();
			break;
		case 15:
			playTrack(itemId);

			getEventPrefix();
			getActivityTitleForAnalytics();
			break;
		// Pause and stop act only when this playlist is the player's and the chosen row is its
		// current index, so a menu opened on another row cannot pause the track that is playing.
		case 16:
			// Pause current track
			if ((player != null) && (playlist != null)
					&& (playlist.matches(player.getPlaylist()))
					&& playlist.isCurrentIndex(itemId)) {
				player.resumePosition = 0;
				player.setResumePending(false);
				startService(new Intent(player.getPauseAction(), null, this, player
						.getClass()));
			}
			break;
		case 17:
			// Stop current track
			if ((player != null) && (playlist != null)
					&& (playlist.matches(player.getPlaylist()))
					&& playlist.isCurrentIndex(itemId)) {
				player.resumePosition = 0;
				player.setResumePending(false);
				startService(new Intent(player.getStopAction(), null, this, player
						.getClass()));
			}
			break;
		// For the current track of the loaded playlist, the player seeks to 0 and the cache's
		// last-played position is reset. For any other track only the cache record is reset. The
		// rows are redrawn when either happened, since they show each track's position.
		case 18:
			// Rewind track to the start
			if ((player != null) && (playlist != null)) {
				boolean changed = false;
				if (playlist.matches(player.getPlaylist())
						&& playlist.isCurrentIndex(itemId)) {
					player.resumePosition = 0;
					player.setResumePending(false);
					player.seekTo(0);

					if (cacheService != null) {
						cacheService.setLastPlayed(playlist.getTrackKey(itemId), 0);
					}
					changed = true;
				} else if (cacheService != null) {
					cacheService.setLastPlayed(playlist.getTrackKey(itemId), 0);
					changed = true;
				}

				if (changed) {
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Deletes the cached copy through the bound service, or through a DELETE intent when the
		// service is not bound.
		case 19:
			// Delete cached file
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(itemId);
				if (trackItem != null) {
					if (cacheService != null) {
						cacheService.deleteDownload(trackItem.uri);
					} else {
						Intent cacheIntent = new Intent(
								"com.mivorio.dev585695.app741770.AudioCache.action.DELETE", null,
								getApplicationContext(),
								AudioCacheService.class);
						cacheIntent.putExtra(
								"com.mivorio.dev585695.app741770.extra.FROM_URI",
								trackItem.uri);
						startService(cacheIntent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Callback to prompt user and then act if permission was granted
	 * 
	 * @param requestCode
	 */
	private void requestAudioPermission(final int requestCode,
			final int itemIndex) {
		// The code and index are stored first, because the permission result arrives later in
		// onRequestPermissionsResult, which only receives the request code. When storage access is
		// already granted the sound is set at once and the pending values are cleared. Otherwise
		// the system request is made, preceded by an explanation dialog when Android asks for a
		// rationale.
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		int permissionCheck = ContextCompat
				.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									// Uses the stored pendingRequestCode, which holds the same
									// value as requestCode at this point. The negative button, any
									// other button and a cancel all clear the pending request, so
									// a later result with no pending index is not acted on.
									ActivityCompat
											.requestPermissions(
													Audio260583.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingRequestCode);
									break;
								default:
									pendingRequestCode = -1;
									pendingItemIndex = -1;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			switch (requestCode) {
			case 1:
				setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	private void showPermissionDialog(final String message,
			final DialogInterface.OnClickListener clickListener,
			final DialogInterface.OnCancelListener cancelListener) {
		// One click listener serves both buttons and tells them apart by the which argument.
		// Dismissing the dialog any other way calls the cancel listener.
		new AlertDialog.Builder(this)
				.setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
				.create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Request codes 1 to 3 map to ringtone, notification and alarm, and act on the stored
		// pendingItemIndex when the first result is a grant. Any other code goes to super. The
		// pending values are cleared after every result, whether granted, denied or unknown.
		switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
		}
			break;
		case 2: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingItemIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
		}
			break;
		case 3: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
		}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/** Request code associated with starting the intent for result */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Prompt for permissions from the user, just before calling
	 * requestAudioPermission.
	 * 
	 * @param requestCode
	 *            Request code associated with action requested
	 */
	private void requestWriteSettingsPermission(final int requestCode,
			final int itemIndex) {
		// Opens the system screen that lets this package write settings, started with
		// REQUEST_WRITE_SETTINGS so onActivityResult can resume the stored request. Declining or
		// cancelling the explanation clears it.
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent settingsIntent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							settingsIntent.setData(Uri.parse("package:com.mivorio.dev585695.app741770"));
							startActivityForResult(settingsIntent,
									REQUEST_WRITE_SETTINGS);
							break;
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * Check for WRITE_SETTINGS permissions
	 */
	@SuppressLint("NewApi")
	private boolean canWriteSettings() {
		// Before Android 6.0 (API 23) writing settings needs no runtime grant, so this returns
		// true. From then on the answer comes from Settings.System.canWrite.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}

		return Settings.System.canWrite(this);
	}

	/**
	 * Shows the info for a track, with shoutcast metadata if any
	 * 
	 * @param trackInfo
	 */
	static void resetTrackInfoLoading(Audio260583 a) {
		// Clears the lookup task and the pending track on the given activity, the same two fields
		// loadTrackInfo clears when a lookup ends.
		a.loadingTask = null;
		a.pendingTrack = null;
	}

	static void updateTrackInfoViews(Audio260583 a) {
		// Resets only the saved scroll offset, so the next info dialog opens at the top.
		a.trackInfoScrollY = 0;
	}

	/** Refills the track info dialog's views from the trackInfo fields, when the dialog exists. */
	static void prepareTrackInfoDialog(Audio260583 a) {
		if (a.trackInfoView != null) {
			a.onPrepareDialog(2, new Dialog(a));
		}
	}

	/**
	 * Ends a track info lookup. The task and pending track are cleared at once, and all dialog
	 * work is posted to the handler, which belongs to the thread that constructed the activity.
	 * This lets task callbacks call in from any thread.
	 */
	void loadTrackInfo(final AudioItem trackInfo,
			final ShoutcastInfo shoutcast) {

		// Clear task and pending track since loading is over
		loadingTask = null;
		pendingTrack = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public final void run() {
					// The progress dialog is removed before the info dialog is shown, and
					// removeDialog also discards it so the next lookup builds a fresh one.
					removeDialog(3);

					// Stream metadata is used only when it is a real object and not the shared
					// empty instance, which is compared by identity. Worked example: a track
					// titled "Radio" with song title "News" gets the title "Radio", two line
					// separators, then "News". The status line reads online for any non-zero
					// status.
					if (shoutcast != null
							&& shoutcast != ShoutcastInfo.empty()) {
						final String newLine = System
								.getProperty("line.separator");
						if (shoutcast.getSongTitle().length() > 0) {
							trackInfoTitle = trackInfo.title + newLine
									+ newLine + shoutcast.getSongTitle();
						} else {
							trackInfoTitle = trackInfo.title;
						}

						String shoutcastText = "";
						shoutcastText += getString(shoutcast.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						shoutcastText += newLine;
						shoutcastText += getString(
								R.string.metadata_current_listeners,
								shoutcast.currentListeners, shoutcast.uniqueListeners);
						shoutcastText += newLine;
						shoutcastText += getString(
								R.string.metadata_peak_listeners,
								shoutcast.peakListeners);
						shoutcastText += newLine;
						shoutcastText += getString(
								R.string.metadata_max_listeners,
								shoutcast.maxListeners);
						shoutcastText += newLine;
						shoutcastText += getString(
								R.string.metadata_bitrate, shoutcast.bitrate);
						trackInfoShoutcast = shoutcastText;
					} else {
						trackInfoTitle = trackInfo.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are always emptied here, so onPrepareDialog hides
					// their rows. Only the title, stream text and description can show.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackInfo.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(2);

					hasTrackInfoChanged(trackInfo.uri);
				}
			});
		}
	}

	/**
	 * Check to see if track info had changed
	 * 
	 * @param url
	 *            URL to compare
	 */
	private boolean hasTrackInfoChanged(final String url) {
		// True when the URL is non-null and is not the last one whose status page failed. Worked
		// example: after onError recorded "u", a new request for "u" returns false, and
		// onPrepareDialog then shows the info without fetching again. The failed URL survives
		// recreation through the LastBad7Html key.
		boolean refresh = url != null && false == url.equals(lastBadHtml);
		return refresh;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 inflates the info layout into trackInfoView, so onPrepareDialog and
		// onSaveInstanceState can reach its views. Pressing OK or cancelling clears
		// showingTrackInfo. Dialog 3 is an indeterminate progress dialog.
		Dialog dialog = null;

		switch (id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater
					.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog,
								int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case 3:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog)
					.setMessage(getString(R.string.getting_track_info));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						// Cancelling the progress dialog acts only while a lookup task exists: it
						// cancels the task, clears the pending track and removes the dialog. The
						// removal makes the next showDialog(3) build a fresh one.
						@Override
						public final void onCancel(DialogInterface dialog) {
							if (loadingTask != null) {
								loadingTask.cancel(true);
								loadingTask = null;
								pendingTrack = null;
								removeDialog(3);
							}
						}
					});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Dialog 2 is refilled from the trackInfo fields on each show. Every optional section,
		// meaning heading, divider line and text, is set to VISIBLE when its field is non-empty
		// and to GONE otherwise. An empty title shows the "no title" string instead.
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleText != null) {
					if ((trackInfoTitle != null)
							&& (trackInfoTitle.length() > 0)) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText
								.setText(getString(R.string.track_has_no_title));
					}
				}

				final View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView
						.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				final View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView
						.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				final View yearHeading = trackInfoView
						.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				final View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null)
						&& (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				final View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if ((trackInfoDescription != null)
						&& (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The saved offset is applied in a posted runnable, after the dialog has
						// laid out its content, because scrolling before layout has no effect. It
						// is applied only when there is a description.
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts the lookup for pendingTrack. Live streams fetch their status page
			// with ShoutcastInfoTask, unless that URL failed before. Assets are read through an
			// AssetInfoTask from an asset file descriptor, and any other track goes to
			// ItemInfoTask. Each path ends in loadTrackInfo, which swaps the progress dialog for
			// the info dialog.
			AudioItem trackItem = this.pendingTrack;
			if (trackItem != null) {
				final AudioItem trackToLoad = trackItem;
				if (trackItem.type.isLiveStream()) {
					if (hasTrackInfoChanged(trackItem.uri)) {
						pendingTrack = trackItem;

						ShoutcastInfoTask.Callback callback = new ShoutcastInfoTask.Callback() {
							@Override
							public void onInfoLoaded(ShoutcastInfo shoutcast) {
								loadTrackInfo(trackToLoad, shoutcast);
							}

							@Override
							public void onError(String url, int code) {
								// the stream's status page is not asked for again
								lastBadHtml = url;
								loadTrackInfo(trackToLoad, null);
							}
						};
						ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
						loadingTask = task;
						task.execute(new String[] { trackItem.uri });
					} else {
						// Show the track info without stream metadata
						loadTrackInfo(trackItem, ShoutcastInfo.empty());
					}
				} else {

					// Start getting the file track info
					pendingTrack = trackItem;

					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							loadTrackInfo(trackToLoad, null);
						}
					};
					if (trackItem.isAsset() && playlist == null) {
						// Restored before the playlist is back, the asset's folder is not known yet: the
						// lookup ends as one that found no tags.
						callback.onTrackInfo(null);
					} else if (trackItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						loadingTask = task;
						try {
							// Worked example: folder "music" and uri "a.mp3" open "music/a.mp3". A
							// null or empty folder opens the uri as it stands. If openFd throws,
							// the state is cleared and the info is shown with empty stream
							// metadata, so the progress dialog still goes away.
							String trackFilename = trackItem.uri;
							String folder = playlist.folder;
							if (folder != null && false == ("".equals(folder))) {
								trackFilename = folder + "/" + trackFilename;
							}

							AssetFileDescriptor fd = getAssets().openFd(
									trackFilename);
							task.execute(new AssetFileDescriptor[] { fd });
						} catch (IOException ex) {
							ex.printStackTrace();

							loadingTask = null;
							pendingTrack = null;

							if (handler != null) {
								handler.post(new Runnable() {
									public final void run() {
										loadTrackInfo(trackToLoad, ShoutcastInfo.empty());
									}
								});
							}
						}
					} else {
						ItemInfoTask task = new ItemInfoTask(callback);
						loadingTask = task;
						task.execute(new String[] { trackItem.uri });
					}
				}
			} else {
				// No track is pending, for example after the lookup was cancelled. The removal is
				// posted so it runs after the framework has finished showing dialog 3, which calls
				// this method just before show.
				if (handler != null) {
					handler.post(new Runnable() {
						public final void run() {
							Audio260583.this.removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Dialog result from calling requestWriteSettings
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the system write-settings screen, a grant with a stored request continues
		// to the storage permission step. No grant clears the request. super runs in every case so
		// other request codes reach the base class.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					requestAudioPermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Check for the presence of a telephone
	 */
	private boolean hasTelephony() {
		// A missing telephony service is treated as telephony being present. Otherwise any phone
		// type other than PHONE_TYPE_NONE counts.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			return true;
		}

		return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Sets the specified track as a sound
	 */
	private void setTrackAsSound(final int position, final int ringtoneType) {
		// Refuses with a toast when external storage is not mounted, for an invalid position, for
		// live streams, or for a ringtone on a device without telephony. Notification and alarm
		// sounds skip the telephony check. The work is done by SetRingtoneService, which receives
		// the item, the playlist folder and the type.
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) == false) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG)
					.show();
			return;
		}

		Intent intent = null;
		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position)
					: null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream,
									getSoundTypeLabel(ringtoneType)),
							Toast.LENGTH_LONG).show();
				} else {
					// A ringtone can only be set on a device with telephony
					if (hasTelephony() ||
							ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra(
								"com.mivorio.dev585695.app741770.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra(
								"com.mivorio.dev585695.app741770.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.mivorio.dev585695.app741770.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);

						startService(intent);
					} else {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				}
			} else {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Builds share text for specified item
	 */
	private String buildShareText(AudioItem trackItem) {
		// Formats the title followed by whichever of artist, album and year exist, in parentheses
		// and separated by commas, and then the URI when the item is remote. Worked example: title
		// "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". Without a title only
		// the URI is used. An empty result returns "" so callers can substitute the app name.
		String trackText = "";

		if (trackItem != null) {
			String field = trackItem.title;
			if (field != null && field.length() > 0) {
				String artist = trackItem.artist;
				String album = trackItem.album;
				String year = trackItem.year;

				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				trackText = field;
				if (hasArtist || hasAlbum || hasYear) {
					trackText += " (";

					if (hasArtist) {
						trackText += artist;
						if (hasAlbum) {
							trackText += ", " + album;
						}
						if (hasYear) {
							trackText += ", " + year;
						}
					} else if (hasAlbum) {
						trackText += album;
						if (hasYear) {
							trackText += ", " + year;
						}
					} else if (hasYear) {
						trackText += year;
					}

					trackText += ")";
				}

				if (trackItem.isRemote()) {
					if (trackText.length() > 0) {
						trackText += " ";
					}
					trackText += trackItem.uri;
				}
			} else {
				field = trackItem.uri;
				if (field != null && field.length() > 0) {
					trackText += trackItem.uri;
				}
			}
		}

		return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev585695.app741770.MivorioActivity#onUserLeaveHint()
	 */
	@Override
	protected void onUserLeaveHint() {
	};

	/** Click listener for the player controls */
	@Override
	public void onClick(View view) {
		// Play hands this playlist to the player and starts it at the playlist's current index, or
		// 0 without a playlist. Previous and next send player actions when this playlist is
		// loaded. Otherwise they only move the local index and redraw the rows, so the selection
		// changes without starting playback.
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			if (player != null) {
				player.setPlaylist(playlist);
				player.resumePosition = 0;

				Intent intent = new Intent(player.getPlayAction(), null, this,
						player.getClass());
				intent.putExtra("com.mivorio.dev585695.app741770.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev585695.app741770.extra.PLAYER_TYPE",
						0);
				startService(intent);

				getEventPrefix();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (player != null) {
				startService(new Intent(player.getPauseAction(), null, this,
						player.getClass()));
			}
		} else if (id == R.id.stop) {
			if (player != null) {
				startService(new Intent(player.getStopAction(), null, this,
						player.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isPlaylistPlaying()) {
				startService(new Intent(player.getPreviousAction(), null,
						this, player.getClass()));
			} else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlaylistPlaying()) {
				startService(new Intent(player.getNextAction(), null,
						this, player.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF to ONE_TRACK to
			// ALL_TRACKS and back to OFF. Each press shows a confirming toast.
			if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
				setShuffleMode(Playlist.PlayOrder.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.PlayOrder.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			if (repeatMode == Playlist.RepeatMode.OFF) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
			} else if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
			} else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
			}
		}
	}

	/**
	 * Before the options menu exists there is no refresh item, so the request is kept in
	 * refreshPending. onCreateOptionsMenu starts the spinner once the item appears, and the flag
	 * is also saved across recreation.
	 */
	private void startRefreshSpin() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	/**
	 * The pending flag is cleared even without a menu item, so a spinner requested earlier does
	 * not start later.
	 */
	private void stopRefreshSpin() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		refreshPending = false;
	}

	/** Receives updates from the player service */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.content.BroadcastReceiver#onReceive(android.content.Context,
		 * android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts from the player are ignored unless this playlist is the one loaded in it,
			// so another screen's playback does not change these controls. valueOf throws on a
			// missing or unknown state name.
			String action = intent.getAction();
			if (isPlaylistPlaying() == false) {
				return;
			}

			if ("com.mivorio.dev585695.app741770.broadcast.STATE_CHANGED".equals(action)) {
				String value = intent
						.getStringExtra("com.mivorio.dev585695.app741770.extra.STATE");
				intent.getIntExtra("com.mivorio.dev585695.app741770.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(value)) {
				// Preparing shows the new title and the pause button and resets the time to 0:00.
				// Paused shows play and starts the blinking time. Playing does a full UI refresh,
				// which also restarts the progress loop. Stopped resets the bar and clears the
				// title unless it already shows "no track".
				case Preparing:
					if (player != null) {
						setTrackTitle(player.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTitleBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Paused:
					updatePlayPauseButtons(false);

					if (blinkTask != null) {
						blinkTask.start();
					}
					break;
				case Playing:
					updatePlayerUi();

					updatePlayPauseButtons(true);
					stopTitleBlink();
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");

					updatePlayPauseButtons(false);
					stopTitleBlink();

					if (statusText != null
							&& false == statusText
									.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}

				// Rows are redrawn after every state change, since they show the playing, paused
				// or stopped marker for each track.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev585695.app741770.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.mivorio.dev585695.app741770.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("com.mivorio.dev585695.app741770.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// An empty now-playing text shows the "no track" string. A non-empty text that
				// arrives while the player is stopped and a real title is showing blanks the title
				// instead.
				String nowPlaying = intent
						.getStringExtra("com.mivorio.dev585695.app741770.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (player != null
						&& player
								.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& false == statusText
								.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			} else if (!"com.mivorio.dev585695.app741770.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev585695.app741770.broadcast.ERROR".equals(action)) {
				String error = intent
						.getStringExtra("com.mivorio.dev585695.app741770.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/** Receives updates from the cache service */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.content.BroadcastReceiver#onReceive(android.content.Context,
		 * android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// the rows show each track's cache state
			RecyclerView.Adapter adapter = playlistView.getAdapter();
			// Any cache broadcast, whether a status change, a deletion or an error, redraws all
			// rows.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Hands the new playlist to the player service, keeping the position of
	 * the track it is playing
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands newPlaylist to the player while keeping the player's current track. When the
		// player's playlist has the same content as this screen's, only the playback state is
		// copied. When the content differs but the playlists match, the current index is carried
		// over. When they differ and do not match, the method returns and the player keeps its own
		// playlist.
		if (player != null && newPlaylist != null) {
			Playlist servicePlaylist = player.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				if (!servicePlaylist.contentEquals(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The player's own index is kept when it still points at the player's current
					// item. Otherwise the item is searched for in the new playlist, first as an
					// item and then by URI. Worked example: the player's index is -1 and its
					// current item sits at position 5 of the new list, so 5 becomes the current
					// index. An index that is not found, or not valid, is not applied.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(index), player.getCurrentItem())) {
						AudioItem currentItem = player.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = player.getState();
			}
			player.setPlaylist(newPlaylist);
			player.resumePosition = 0;
		}
	}

	/**
	 * Receiver for playlist manager that could be in the middle of expanding or
	 * loading playlist
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.content.BroadcastReceiver#onReceive(android.content.Context,
		 * android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// playlistSame is computed before the playlist field is replaced. It is false without
			// a player, and true when the player holds no playlist or one matching the old one.
			// The loaded playlist takes the saved modes, goes to the player and the list, and is
			// written back to the file.
			String action = intent.getAction();
			if ("com.mivorio.dev585695.app741770.Audio260583.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				boolean playlistSame = player == null ? false
						: ((player.getPlaylist() == null) ? true : player
								.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayOrder shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio260583_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					savePlaylistFile();

					// When the player held this screen's playlist, it is set again after
					// syncServicePlaylist, so the player ends up holding the newly loaded
					// playlist.
					if (playlistSame) {
						player.setPlaylist(playlist);
						player.resumePosition = 0;
					}

					updatePlayerUi();

					if (player != null) {
						if (isPlaylistPlaying()
								&& player.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTask != null) {
								blinkTask.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev585695.app741770.Audio260583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// A playlist that could not be loaded, for example because the saved file was
				// missing or too old, is rebuilt by expanding it from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev585695.app741770.Audio260583.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Handled like PLAYLIST_LOADED, except that nothing is saved here, since
				// expandPlaylist already asked the manager to save after expanding, and the
				// refresh spinner is stopped.
				boolean playlistSame = player == null ? false
						: ((player.getPlaylist() == null) ? true : player
								.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayOrder shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio260583_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (playlistSame) {
						player.setPlaylist(playlist);
						player.resumePosition = 0;
					}
				}

				stopRefreshSpin();

			} else if (!"com.mivorio.dev585695.app741770.Audio260583.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.mivorio.dev585695.app741770.Audio260583.PlaylistManager.broadcast.ERROR"
							.equals(action)) {
				// Of the error statuses only ERROR_EXPANDING needs action here, because it stops
				// the spinner that expandPlaylist started.
				String status = intent
						.getStringExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
					case ERROR_SAVING:
						return;
					case ERROR_LOADING:
						return;
					case ERROR_EXPANDING:
						stopRefreshSpin();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * The seek bar is looked up again on every call, because onStop nulls it. Without a seek bar
	 * nothing is updated. With this playlist loaded in the player the bar is enabled and sized to
	 * the duration, and the title, both times and the play/pause buttons follow the player.
	 * Otherwise everything resets to the idle "no track" state.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (player != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (player.hasTrack()) {
					seekBar.setMax(player.getDuration());

					// The title is replaced only when no view is cached yet or no real title is
					// showing. This keeps the text from NOW_PLAYING_TEXT_CHANGED broadcasts from
					// being overwritten by every refresh.
					if (titleView == null
							|| statusText == null
							|| statusText
									.equals(getString(R.string.no_track))) {
						setTrackTitle(player.getNowPlayingText());
					}

					int seekPosition = player.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = player.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if (player.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);

				}

				// Only drags by the user seek, and only while this playlist is still the player's.
				// The time text follows the drag either way. Worked example: dragging to 30000
				// calls seekTo(30000) and shows TimeFormat.format(30000).
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onProgressChanged(SeekBar seekBar,
							int progress, boolean user) {
						if (user && (player != null)) {
							if (isPlaylistPlaying()) {
								player.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}
				});

				updatePlayPauseButtons(player.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Launch Playlist Manager Service to load the playlist
	 */
	private void loadPlaylistWithAge(final long maxAgeMillisecs) {
		// Asks the playlist manager to load the saved file, passing the maximum age the file may
		// have. The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which leads
		// to an expansion.
		Intent manageIntent;
		manageIntent = new Intent("com.mivorio.dev585695.app741770.Audio260583.PlaylistManager.action.LOAD", null, this,
				Audio260583_PlaylistManager.class);
		manageIntent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.FILENAME",
				"Audio260583_playlist.json");
		manageIntent.putExtra(
				"com.mivorio.dev585695.app741770.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisecs);
		startService(manageIntent);
	}

	/**
	 * Launch Playlist Manager Service to save the playlist
	 */
	private void savePlaylistFile() {
		// The manager's current playlist must be set before the SAVE intent starts, because that
		// current playlist is what the save works on.
		Intent intent = new Intent("com.mivorio.dev585695.app741770.Audio260583.PlaylistManager.action.SAVE", null, this,
				Audio260583_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.FILENAME",
				"Audio260583_playlist.json");
		Audio260583_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Show the play or the pause button depending on the state
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of the two buttons is visible. Pause shows only while playing and while this
		// playlist is the player's, so another screen's playback shows play here.
		boolean showPause = isPlaying && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Update image based on state, including highlight.
	 */
	private void updateShuffleIcon(Playlist.PlayOrder mode) {
		// SHUFFLE keeps the current drawable and uses the primary tint as its highlight.
		// SEQUENTIAL and any other value reset the shuffle drawable with the accent tint.
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleButton
						.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_shuffle_black_24dp));
				shuffleButton
						.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton
						.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton
						.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_shuffle_black_24dp));
				shuffleButton
						.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Update image based on state, including highlight, colored based on the
	 * theme.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		// ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS end with the
		// primary tint as their highlight; OFF and any other value use the accent tint.
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (mode) {
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatButton
						.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeatButton
						.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.resolveColor(this,
						R.attr.colorPrimary));
				repeatButton
						.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatButton
						.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Show toast if there is a message to show
	 */

	private void showToast(String message) {
		// One Toast is reused and its text replaced, so quick taps on shuffle or repeat update the
		// message shown instead of queuing a toast per tap.
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Set the Total Time text
	 */
	private void setTotalTimeText(String text) {
		// The view is cached after the first successful lookup. A missing view makes the call do
		// nothing.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Set the Current Time text
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/** Current status text */
	private String statusText;

	/**
	 * Set Status Text
	 * 
	 * @param title
	 *            New track title for status
	 */
	private void setTrackTitle(String title) {
		// statusText is updated even when no title view exists, because it is saved across
		// recreation and compared with the "no track" string in updatePlayerUi and the player
		// receiver.
		statusText = title;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Stop the blinking of the current time view
	 */
	private void stopTitleBlink() {
		// Only acts when the time view exists. It stops the Blinker and forces the view back to
		// visible, since the blink may have stopped on its hidden phase.
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
}
