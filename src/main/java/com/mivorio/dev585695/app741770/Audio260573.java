/*
 * Shows a list of audio tracks in a RecyclerView, with a control bar for play, pause, previous,
 * next, shuffle, repeat, a seek bar and elapsed and total time, and drives playback through a
 * bound AudioService and caching through a bound AudioCacheService. The playlist is built at once
 * from string-array resources, or, when it is expandable, is requested from
 * Audio260573_PlaylistManager with LOAD, EXPAND and SAVE intents whose results come back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds both services and registers four receivers,
 * and onStop undoes all of it, so every UI path here tolerates a null or stale audioService. The
 * fields playlist, audioService, cacheService, seekBar and statusText are shared by the click
 * handlers, the menus, the service connections and the receivers. Row context-menu actions for
 * ringtone, notification and alarm sounds go through a write-settings step and a
 * storage-permission step, tracked by pendingType and pendingIndex.
 */
package com.mivorio.dev585695.app741770;

import android.Manifest;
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
 * Implements View.OnClickListener for the control-bar buttons, and the adapter's click and context
 * listener interfaces so that row taps and row context-menu requests come back to this activity.
 */
public class Audio260573 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextListener
{
	/**
	 * Static, so it is shared by every instance; within this class it is used only to decide
	 * whether the parent screen is reachable under the "material" key.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	private static boolean enabled = true;
	int appNameResId = -1;
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
	
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared helper with the fixed key "material"; the answer depends only on
     * what that helper reports for this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }
	
    /**
     * The parent class names come from the activity_000_classes string-array resource, so that
     * list is changed in resources rather than in code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio260573_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Overridden without calling super, so any behaviour the base activity attaches to this hint
	 * does not run for this screen.
	 */
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Hold the context-menu group (1 ringtone, 2 notification, 3 alarm) and the playlist row of a
	 * permission flow while it waits for the settings screen or the permission dialog; -1 in both
	 * means nothing is pending. pendingType is also used as the storage-permission request code.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	
	private int toolbarColor;
	/**
	 * Overwritten from PodcastPreferences on every onStart, so this default only holds until the
	 * first start.
	 */
	private PlaybackType playbackType = PlaybackType.STREAM;
	private Toast toast = null;
	/**
	 * Tint for enabled controls and for the shuffle and repeat indicators in their off state; both
	 * start as the same translucent white until applyColors replaces them from the theme or the
	 * toolbar swatch.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists; it is saved across
	 * recreation and compared with the no_track string to decide whether the title needs
	 * refreshing or clearing.
	 */
	private String statusText;
	private LocalBroadcastManager broadcastManager;
	/**
	 * serviceBinding is set before bindService and cleared only in onStop, while serviceBound
	 * becomes true once onServiceConnected runs. onStart binds only when both are false, so a
	 * second bind is not issued while one is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Switches for the row context menu and for the share action; all start true and nothing in
	 * this class changes them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareContextEnabled = true;
	private boolean shareOptionEnabled = true;
	private boolean blinkOn = false;
	private final Handler handler = new Handler();
	private CacheSyncTask cacheSyncTask;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioService audioService;
	/**
	 * True from when the info dialog is shown until its OK button or cancel; it is saved, and a
	 * restored true value makes onCreate load the playlist with a maximum age of 0.
	 */
	boolean showingTrackInfo;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * Records a request to spin the refresh action that arrived before the options menu existed;
	 * onCreateOptionsMenu starts the spin once refreshItem has been found.
	 */
	private boolean progressPending;
	private Playlist playlist;
	private PlaybackTask cacheManager;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView timeCurrent;
	private TextView timeTotal;
	private TextView trackTitleView;
	private View trackInfoView;
	int trackInfoScrollY;

    /**
     * Texts for the track info dialog, filled by showTrackInfo or by the TrackInfoCallback and
     * read by onPrepareDialog; they are saved in onSaveInstanceState so a recreated dialog shows
     * the same content.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
	/**
	 * The item whose info is being fetched; non-null while the progress dialog is up. Being
	 * Parcelable it survives recreation, and its presence on restore makes onCreate ask for a
	 * fresh playlist load.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running info task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed; completion callbacks set it back to null.
	 */
	ContentLoadTask loadTask;
	/**
	 * URL of the last stream whose status page failed to load; isNewHtml compares against it so
	 * that stream is not queried again. Declared volatile, so a write from whatever thread runs
	 * the task's error callback is visible to later reads.
	 */
	volatile String lastBadHtml;
	/**
	 * Reset to false in onCreate; updateAdapter and onServiceConnected start track 0 when it is
	 * true and clear it afterwards.
	 */
	private boolean startPlaybackPending;
    /**
     * Index from the launching intent's AutoPlayTrack extra, or -1. Whichever of updateAdapter and
     * onServiceConnected first has both a playlist and a service plays it and resets it to -1, so
     * it plays at most once.
     */
    private int autoPlayTrack = -1;
    private int lastRotation = -1;
	
	/**
	 * Each tick flips timeCurrent between visible and invisible, making the elapsed time flash
	 * while paused; stopBlink stops the blinker and forces the view visible again.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeCurrent != null) {
				if (blinkOn) {
					timeCurrent.setVisibility(View.VISIBLE);
				} else {
					timeCurrent.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Receives colours picked from the toolbar image, where -1 means none was found. A muted
	 * colour paints the music_controls bar, and the vibrant colour, or -1, goes to applyColors,
	 * which falls back to the theme for -1.
	 */
	@Override
	protected void onToolbarSwatchReady(final int mutedColor, final int vibrantColor) {
        if (mutedColor != -1) {
            toolbarColor = mutedColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(vibrantColor);
	}

	/**
	 * Managed-dialog ids for showDialog: the progress dialog is shown while info is fetched, and
	 * the info dialog shows the result.
	 */
	private final static int DIALOG_INFO = 2;
	private final static int DIALOG_INFO_PROGRESS = 3;
	
	/**
	 * With -1 the active colour becomes the foreground colour of the toolbar_theme attribute, and
	 * keeps its previous value when the theme has none. The inactive colour is the theme's
	 * secondary colour derived from the active one, or equal to it without a theme. Play, pause,
	 * previous, next, title and times get the active tint; shuffle and repeat get the inactive
	 * one, which updateShuffleIcon and updateRepeatIcon later switch per mode.
	 */
	private void applyColors(int themeColor) {
		if (themeColor == -1) {
			int toolbarThemeColor = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeColor != 0) {
				activeColor = ThemeUtils.getForegroundColor(ThemeUtils.wrapContext(this, toolbarThemeColor));
			}
		} else {
			activeColor = themeColor;
		}
		inactiveColor = activeColor;
		int toolbarThemeColor = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeColor != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapContext(this, toolbarThemeColor), activeColor);
		}
		ImageView imgPlay = (ImageView)this.findViewById(R.id.play);
		if (imgPlay != null) {
			imgPlay.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView imgPause = (ImageView)this.findViewById(R.id.pause);
		if (imgPause != null) {
			imgPause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(activeColor);
		}
		ImageView imgPrevious = (ImageView)this.findViewById(R.id.prev);
		if (imgPrevious != null) {
			imgPrevious.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView imgNext = (ImageView)this.findViewById(R.id.next);
		if (imgNext != null) {
			imgNext.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView imgShuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (imgShuffle != null) {
			imgShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView imgRepeat = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (imgRepeat != null) {
			imgRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(activeColor);
		}
	}
	
	/**
	 * Wires the control bar and list, restores saved state, then chooses where the playlist comes
	 * from. A list built from resources is shown at once; a loaded or expanded list arrives later
	 * through PlaylistManagerReceiver, which then calls updateAdapter itself.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ensure we have a valid LocalBroadcastManager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio260573_activity_title);

        // The control bar lives in a ViewStub; when the stub is still present its layout is set
        // and inflated here, and if the inflation gives no view the stub is hidden.
        ViewStub stubMusicControls = (ViewStub) findViewById(R.id.music_controls);
        if (stubMusicControls != null) {
            // Set the layout of the stub and inflate it.
            stubMusicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps whatever id its own layout gives it instead of
            // taking one from the stub.
            stubMusicControls.setInflatedId(View.NO_ID);
            View innerView = stubMusicControls.inflate();
            if (innerView == null) {
                stubMusicControls.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because setPlayPauseVisible switches their visibility;
        // the null checks let a layout without some of the controls still start.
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

        // initialize the LayoutManager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's size does not depend on its contents, so item changes do not trigger
        // a layout of the whole view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks appNameResId as not yet looked up; it is used for the app name in share text.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        // Set when a fetch of track info was under way at destruction; it forces the playlist load
        // below to ask for fresh data.
        boolean needUpdate = false;
        if (savedInstanceState != null) {

            // Get values for instance variables
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                needUpdate = true;
            }
            // Use instance variables
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Going through setTrackTitle keeps statusText and the title view in step after
            // restore.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");


        } else {

            // Set instance variables to their defaults
            showingTrackInfo = false;

        }

        Intent intent = getIntent();
        if (intent != null) {
            // The launch index is served once; a restored screen has served it already.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;
        // Maximum age in milliseconds for the saved playlist file passed to loadPlaylist: 0 while
        // the info dialog is open or a fetch was under way, otherwise 86400000, which is 24 times
        // 60 times 60 times 1000, one day.
        final long playlistMaxAge = (showingTrackInfo || needUpdate) ? 0 : 86400000L;
        // Three cases: the manager is already loading or expanding, so only the flags are
        // recovered and the spinner perhaps started while its broadcast is awaited; the list is
        // expandable, so a load is requested and its result comes to PlaylistManagerReceiver;
        // otherwise the list is built here from the string arrays.
        if (Audio260573_PlaylistManager.isLoadingOrExpanding(this)) {
            // existing file is valid
            // get expandable status if we didn't restore from saved instance
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio260573_track_types,
                        R.array.Audio260573_track_files
                );
                // The refresh action is offered exactly when the playlist is expandable.
                needRefreshAction = playlistExpandable;
            }
            if (Audio260573_PlaylistManager.isExpanding(this)) {
                // ensure the refresh icon is/starts animating
                startRefreshAnim();

            }
        } else if (Playlist.isExpandable(
                this,
                R.array.Audio260573_track_types,
                R.array.Audio260573_track_files
        )) {
            // file is not valid, and needs to be expanded
            // indicate the need for the refresh icon
            needRefreshAction = true;
            // need to expand playlist from another source
            playlistExpandable = true;
            // expand the playlist
            loadPlaylist(playlistMaxAge);
        } else {
            // generate a Playlist from static data
            playlistExpandable = false;

            // Uses the same path, build mode and id (the class name) as expandPlaylist, with the
            // play order and repeat mode stored in preferences.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.path = "Audio260573/playlist_741770_585695_260573";
            builder = builder.fromResources(
                    this,
                    R.array.Audio260573_track_files,
                    R.array.Audio260573_track_titles,
                    R.array.Audio260573_track_descriptions,
                    R.array.Audio260573_track_types

            );
            builder.buildMode = Playlist.BuildMode.AUTOMATIC;
            builder.playOrder = getPlayOrder();
            builder.repeatMode = getRepeatMode();
            builder.id = getClass().getName();
            playlist = builder.build();
            // indicate that a UI update is necessary
            updateAdapter();
        }

        // Volume controls buttons will only affect the Music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad goes into contentAdLayout here and again in onDelayedAdLoad.
        LinearLayout layContentAd = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdController.loadAd(this, layContentAd);

        Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // apply default colors
        applyColors(-1);
	}
	
	/**
	 * Binds both services and registers the four local receivers, pairing with onStop, which
	 * undoes them; updateControls then draws the controls, which show the idle state until
	 * onServiceConnected provides the service.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		 playbackType = PodcastPreferences.getPlaybackType(this);

		// bind to the AudioService if necessary
		if (!serviceBound && !serviceBinding) {
			// Set before binding, so that a second onStart before the connection arrives does not
			// bind again.
			serviceBinding = true;
			// bind to the AudioService
			Intent intent = new Intent("com.mivorio.dev585695.app741770.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev585695.app741770.extra.PLAYER_TYPE", 0);
			this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			// The cache service is bound under the same guard as the audio service, so both
			// bindings are made and released together.
			this.bindService(new Intent("com.mivorio.dev585695.app741770.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);						
		}
		
		// Create an intent filter to listen to the broadcast sent by
		// AudioService when the playback state changes
		if (null == audioReceiver) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev585695.app741770.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev585695.app741770.broadcast.NOW_PLAYING_TEXT_CHANGED");			
			filter.addAction("com.mivorio.dev585695.app741770.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev585695.app741770.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev585695.app741770.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		
		// Create an intent filter for SetRingtoneService
		if (null == ringtoneReceiver) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev585695.app741770.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev585695.app741770.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Create an intent filter for the cache service's changes of a track
		if (null == cacheReceiver) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev585695.app741770.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev585695.app741770.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev585695.app741770.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}
		
		// Create an intent filter for Audio260573_PlaylistManager
		if (null == playlistReceiver) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev585695.app741770.Audio260573.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev585695.app741770.Audio260573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev585695.app741770.Audio260573.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev585695.app741770.Audio260573.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev585695.app741770.Audio260573.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Also looks the seek bar up again, since onStop cleared the field.
		updateControls();
	}
	
	/**
	 * Only for expandable playlists: on coming back after a stop, an EXPANDED status from the
	 * manager reuses the expanded list and SAVED reloads the file with a one-day maximum age; any
	 * other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

        if (playlistExpandable) {

            AdController.refresh();

            PlaylistStatus status = Audio260573_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // we can use the expanded playlist
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // start the load process
                long playlistMaxAge = 86400000L;
                loadPlaylist(playlistMaxAge);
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

    /**
     * Runs before onStop, so the list position is written each time the screen loses the
     * foreground.
     */
    @Override
	protected void onPause() {
		super.onPause();
		// save playlist position
		savePosition();
		
		this.retainingInstance = false;
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layContentAd = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdController.loadAd(this, layContentAd);
	}

    @Override
	protected void onStop() {
		super.onStop();

		// save the playlist
		if (playlistExpandable && !Audio260573_PlaylistManager.isSavingOrExpanding(this)) {
			// Only expandable lists are written; lists built from resources are rebuilt in
			// onCreate and have nothing to store.
			savePlaylist();
		}
		
		// always kill the CacheSyncTask
		if (null != cacheSyncTask) {
			// cancel(true) sets the cancelled flag that the task's loops check on every row, and
			// onPostExecute skips the redraw once cancelled.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// release to AudioService if necessary, also while the connection is still pending
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			unbindService(cacheConnection);
			// All three flags are cleared so the next onStart binds again; audioService itself
			// keeps its last value.
			cacheBound = false;
			serviceBound = false;
			serviceBinding = false;
		}
		
		// stop listening to all broadcasts
		if (audioReceiver != null) {
			// Each receiver field is set to null after unregistering, so onStart registers a fresh
			// one.
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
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
		
		// release UI components; onServiceConnected starts the blink again while paused
		blinker.stop();
		// Clearing these makes setTrackTitle and updateControls look the views up again, and
		// progressUpdater stops re-posting itself once seekBar is null.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnim();
	}
	
	/**
	 * Cancels a running info fetch and drops the service reference before the activity goes away.
	 */
	@Override
	protected void onDestroy() {	
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

        // Only a fetch under way is saved; on restore its presence makes onCreate request fresh
        // data.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and a restore reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    /**
	 * Use the AudioPlaylistManager to fetch the expanded playlist from local storage
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev585695.app741770.Audio260573.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio260573_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio260573/playlist_741770_585695_260573";
		builder.buildMode = Playlist.BuildMode.AUTOMATIC;
		builder.playOrder = getPlayOrder();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		// The list with this screen's settings is handed to the manager through a static setter
		// before the EXPAND intent is sent, and the track arrays go along as resource ids in
		// extras.
		Audio260573_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.FILES_RES_ID", R.array.Audio260573_track_files);
		intent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio260573_track_titles);
		intent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio260573_track_descriptions);
		intent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio260573_track_types);
		intent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.FILENAME", "Audio260573_playlist.json");
		// Set to true here; the PLAYLIST_EXPANDED branch of the receiver, unlike PLAYLIST_LOADED,
		// does not call savePlaylist itself.
		intent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spin stops when the receiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
		startRefreshAnim();
	}
	
	/**
	 * Uses the Playlist data to create a new Adapter for displaying the items in the
	 * RecyclerView.
	 */
	private void updateAdapter() {
		
		// Returns early when called before the list view exists.
		if (recyclerView == null) {
			return;
		}
		// The first call creates the adapter with this activity as both listeners; later calls
		// only swap the playlist into the existing adapter.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this, // The Activity implements the TrackClickListener
                    this, // The Activity implements the TrackContextListener
                    playlist,
                    R.layout.audio_list_row_audio260573
            ));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// restore previous visible position if possible
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		// getPreferences is private to this activity class and separate from preferences();
		// listIndex here is the row savePosition stored.
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
		}

		// Pending playback is settled here when the service was bound before the list arrived;
		// otherwise onServiceConnected settles it. A start happens only if the service is stopped,
		// or paused on a different playlist, so a track already playing from this list is not
		// restarted.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				// a restart is necessary
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (startPlaybackPending) {
				// playback for this playlist is pending (from previous context)
				boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				// a restart is necessary
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(0);
				}
			} else {
				// Nothing was pending, so the flag is left as it is.
				return;
			}
			startPlaybackPending = false;
		}
	}

    @Override
    public final void onTrackSelected(int index) {
        if (index < 0) {
            return;
        }
        // a single tap plays the track
        playTrack(index);
        eventKey();
        getActivityTitleForAnalytics();
    }
	
	/**
	 * Starts playback of the item at the specified position in the playlist.
	 * Does not modify the saved list position or last playback position.
	 * 
	 * @param position The playlist position of a  track
	 */
	private void playTrack(int position) {
		// The index is set on the local list even when no service is bound.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem;
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(position);
		} else {
			audioItem = null;
		}
		// Needs both an item at that row and a service; otherwise only the local index changes.
		if (null != audioItem && audioService != null) {
			// update and save the playlist
			audioService.setPlaylist(playlist);
			// Clears the service's resume position and resume flag before the play intent is sent,
			// as the other start paths here also do.
			audioService.resumePosition = 0;
			audioService.setResumePending(false);
			// send intent to start playback
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev585695.app741770.extra.TRACK_INDEX", position);
			this.startService(intent);
			
			// Ensure an update to the Title View
			trackTitleView = null;
			
			// bind to the AudioService if necessary
			if (!serviceBound) {
				// Reached when the connection was lost (serviceBound false while audioService is
				// still set); the play intent is reused for the new binding, and
				// onServiceConnected then redraws the controls.
				serviceBinding = true;
				// bind to the AudioService
				this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

    /**
     * A named preferences file, unlike the per-activity file used by savePosition and
     * updateAdapter; it holds REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences preferences() {
		return getSharedPreferences("com.mivorio.dev585695.app741770.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Applies the mode to the service, the local list, the indicator and the REPEAT_MODE
	 * preference, which getRepeatMode and the options menu read back, so the button and the menu
	 * stay in step. commit writes synchronously.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
		// update the service
		if (audioService != null) {
			audioService.setRepeatMode(mode);	
		}
		// update any local copy
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		// update the repeat indicator
		updateRepeatIcon(mode);
	    // save the repeat mode
        SharedPreferences prefs = preferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}
	
	private void setPlayOrder(Playlist.PlayOrder order, String toastMsg) {

		if (playlist != null) {
			playlist.playOrder = order;
			// Choosing SHUFFLE reorders the local list at once.
			if (order == Playlist.PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		} else {
			serviceList = null;
		}
		// The service's list gets the same order, and for SHUFFLE is shuffled itself only when
		// there is no local list or hasSameOrder reports an order different from the local one.
		if (serviceList != null) {
			serviceList.playOrder = order;
			if (order == Playlist.PlayOrder.SHUFFLE && ((playlist == null) || !serviceList.hasSameOrder(playlist))) {
				serviceList.shuffle();
			}
		}
		// update the shuffle mode indicator
		updateShuffleIcon(order);
        // save the play order
        SharedPreferences prefs = preferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", order.name());
                edit.commit();
            }
        }
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}
	
	/**
	 * valueOf returns a constant or throws IllegalArgumentException for a stored name that is not
	 * one, so the fallbacks below run only when preferences() yields null: local list, then
	 * service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = this.preferences();
		if (prefs != null) {
	        mode = Playlist.RepeatMode.valueOf(
	        		prefs.getString(
	        				"REPEAT_MODE", 
	        				Playlist.RepeatMode.OFF.name()
	        				)
	        			);
		}
		if (null == mode) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	/**
	 * Same lookup as getRepeatMode, for PLAYLIST_MODE, falling back to SEQUENTIAL.
	 */
	private Playlist.PlayOrder getPlayOrder() {
		Playlist.PlayOrder order = null;
	    SharedPreferences prefs = this.preferences();
		if (prefs != null) {
		    order = Playlist.PlayOrder.valueOf(
		    		prefs.getString(
		    				"PLAYLIST_MODE", 
		    				Playlist.PlayOrder.SEQUENTIAL.name()
		    				)
		    			);
		}
		if (null == order) {
			if (playlist != null) {
				order = playlist.playOrder;	
			} else if (audioService != null) {
				order = audioService.getPlayOrder();	
			} else {
				order = Playlist.PlayOrder.SEQUENTIAL;
			}
		}
		return order;
	}
	
	/**
	 * Stores the first fully visible row, or 0 when none is (NO_POSITION), for updateAdapter to
	 * scroll back to, plus the playlist's playback state name and current index.
	 */
	private void savePosition() {
		if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", index);
					if (playlist != null) {
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu actionMenu) {

		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, actionMenu);

		// ensure the share option is displayed if configured
		if (shareOptionEnabled) {
			// The share item is forced into the action bar with a fixed icon; when sharing is
			// switched off it is removed from the menu.
			MenuItem item = actionMenu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			actionMenu.removeItem(R.id.share);
		}
		
		// refreshItem is kept only when the refresh action is wanted; a spin requested earlier
		// through progressPending starts now that the item exists.
		if (needRefreshAction) {
			refreshItem = actionMenu.findItem(R.id.refresh);
			if (progressPending) {
				this.startRefreshAnim();
			}
		} else {
			refreshItem = null;
			actionMenu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, actionMenu, false);
	}
	
	/**
	 * Before each display the checked shuffle and repeat entries are set from the stored
	 * preferences, so changes made with the control-bar buttons appear in the menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem;
		SubMenu subMenu;

		// check the latest play order option
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				// Any order other than SEQUENTIAL checks the shuffle-on entry.
				Playlist.PlayOrder order = getPlayOrder();
				menuItem = subMenu.findItem(
							order == Playlist.PlayOrder.SEQUENTIAL ? 
							R.id.shuffle_mode_off :
								R.id.shuffle_mode_on
						);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		// check the latest repeat option
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id;
				switch (mode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				menuItem = subMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Shuffle entries leave handled false, so after changing the order the call also reaches
		// super; repeat entries count as handled only when a playlist exists.
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.shuffle_mode_off: {
				setPlayOrder(
						Playlist.PlayOrder.SEQUENTIAL, 
						null
						); 
				break;
			}
			case R.id.shuffle_mode_on: {
				setPlayOrder(
						Playlist.PlayOrder.SHUFFLE,
						null
						);
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(
							Playlist.RepeatMode.OFF,
							null
							);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							null
							);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							null
							);
					handled = true;
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(
							new Intent(
									audioService.getStopAction(), 
									null,
					                this, 
					                audioService.getClass()
					                ));
				}
				handled = true;
				break;
			}
			case R.id.goto_current_track: {
				// Scrolls to the service's current row only when it plays this list and has a
				// current index; otherwise a toast says there is none.
				if (isPlayingThisPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1) {
					layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			}
			case R.id.refresh: {
				// save the current position before refresh
				savePosition();
				
				// replace the playlist with the expanded version
				expandPlaylist();
				
				eventKey();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			// Share text priority: what the service plays (now-playing text, then the item URI for
			// a remote item), else the local list's current item through describeTrack, else
			// listening_to with the app name. For example, now-playing text X with a remote item
			// gives listening_to(X), a space, then its URI.
			case R.id.share: {
				// build the share text according to current state and track info
				String shareMessage = "";
				
				boolean updateMusicUI = false;
				if (audioService != null) {
					if (audioService.hasTrack()) {
						updateMusicUI = true;
					}
				}
				if (updateMusicUI) {
                    String trackName = audioService.getNowPlayingText();
                    // no_track is the placeholder the control bar shows when nothing plays, so it
                    // is never shared as a title.
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(this.getString(R.string.no_track))) {
                        shareMessage = this.getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null
                            && audioItem.isRemote()
                        ) {
                        if (shareMessage.length() > 0) {
                            shareMessage = shareMessage + " ";
                        }
                        shareMessage = shareMessage + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = describeTrack(playlist.getCurrentItem());
				}
				if (shareMessage.length() == 0) {
					shareMessage = this.getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				}
				// share the track
		        Intent sendIntent = new Intent();
		        sendIntent.setAction(Intent.ACTION_SEND);
		        sendIntent.setType("text/plain");
		        sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
		        startActivity(sendIntent);
				handled = true;
				break;
			}
		}
		// Ids not handled above go to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * True only with a service and a local list that matches the service's list; the controls and
	 * the audio receiver check it so that a different playlist playing elsewhere leaves this
	 * screen idle.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null
	        && 
	        (playlist != null)
	        && playlist.matches(audioService.getPlaylist());
	}

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // The item id carries the playlist row and the group id the action: 1 ringtone, 2
        // notification, 3 alarm, 4 share, 6 track info; onContextItemSelected reads them back the
        // same way.
        if (playlist != null && playlist.isValidIndex(index)) {
            // Associate the context menu with the playlist item that was selected
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Add option for getting track info
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add the options that were requested by configuration parameters
            if (ringtoneEnabled && hasTelephony()) {
                // Offered only when hasTelephony finds a phone type.
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }
	
	/**
	 * Dispatches on the group id, with the playlist row taken from the item id; every listed group
	 * counts as handled even when its condition fails.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		boolean handled = false;
		final int index = item.getItemId();
		// An item id of -1 carries no row and goes straight to the superclass.
		if (index != -1) {
			int id = item.getGroupId();
			// Groups 1 to 3 first need write-settings access, granted on a system screen, and then
			// the storage permission; both steps record the group and row so the result callbacks
			// can finish setting the sound.
			switch (id) {
			case 1: {
				if (ringtoneEnabled) {
					// this requires both a settings and a storage permission
					if (canWriteSettings()) {
						ensureStoragePermission(id, index);
					} else {
						ensureSettingsPermission(id, index);
					}
				}
				handled = true;
				break;
			}
			case 2: {
				if (notificationEnabled) {
					// this requires both a settings and a storage permission
					if (canWriteSettings()) {
						ensureStoragePermission(id, index);
					} else {
						ensureSettingsPermission(id, index);
					}
				}
				handled = true;
				break;
			}
			case 3: {
				if (alarmEnabled) {
					// this requires both a settings and a storage permission
					if (canWriteSettings()) {
						ensureStoragePermission(id, index);
					} else {
						ensureSettingsPermission(id, index);
					}
				}
				handled = true;
				break;
			}
			case 4: {
				if (shareContextEnabled) {
					// build the appropriate share text, given a selection item
					Intent shareIntent = null;
					// The row's own description is shared, falling back to the app name when
					// describeTrack returns nothing.
					if (playlist != null) {
						AudioItem selection = playlist.getItem(index);
						if (selection != null) {
							
							String shareMessage = describeTrack(selection);
							if (shareMessage.length() == 0) {
								shareMessage = this.getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
							}

							// create the share intent
							shareIntent = new Intent();
							shareIntent.setAction(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					// send share intent, if any
					if (null != shareIntent) {
						startActivity(shareIntent);
					}
				}
				handled = true;
				break;
			}
			// Records the item and shows the progress dialog; onPrepareDialog starts the actual
			// fetch from gettingTrackInfo.
			case 6: {
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						item2.type.isLiveStream();
						gettingTrackInfo = item2;
						showDialog(DIALOG_INFO_PROGRESS);
					}
				}
				handled = true;
				break;
			}
			// Download then play: a PendingIntent sending PLAY for this row, with the playlist id,
			// manager prefix and title, goes to the cache service, directly when bound or inside a
			// DOWNLOAD intent with AUTOPLAY true otherwise. Live streams and items that are not
			// downloadable are skipped.
			case 11: {
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null 
							&& item2.isDownloadable()
							&& !item2.type.isLiveStream()
						) {
						// A second call to the generator below gives the load intent its own
						// request code, so the two PendingIntents, which match on request code, do
						// not replace each other.
						int requestCode = RequestCodeGenerator.next();
						Playlist _playlist = playlist;
						String titleOverride = item2.title;
						Intent intent = new Intent("com.mivorio.dev585695.app741770.audio.action.PLAY", null, this,  AudioService.class);
						intent.putExtra("com.mivorio.dev585695.app741770.extra.TRACK_INDEX", index);
						intent.putExtra("com.mivorio.dev585695.app741770.extra.PLAYER_TYPE", 0);
						if (_playlist != null) {
							intent.putExtra("com.mivorio.dev585695.app741770.extra.PLAYLIST_ID", _playlist.id);
						}
						intent.putExtra("com.mivorio.dev585695.app741770.extra.PLAYLIST_MANAGER_PREFIX", Audio260573_PlaylistManager.getActionPrefix());
						if (titleOverride != null && !titleOverride.isEmpty()) {
							intent.putExtra("com.mivorio.dev585695.app741770.extra.TITLE", titleOverride);
						}
						// A PendingIntent for the manager's load of the saved playlist file
						// travels inside the play intent.
						Intent loadIntent = Audio260573_PlaylistManager.createLoadIntent(this, "Audio260573_playlist.json");
						intent.putExtra("com.mivorio.dev585695.app741770.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
		                PendingIntent pending = PendingIntent.getService(this, requestCode, intent, 0);
		                if (pending != null) {
	                	 	if (cacheService != null) {
	                	 		cacheService.downloadFile(item2.uri, false, true, pending);
	                	 	} else {
		                		intent = new Intent("com.mivorio.dev585695.app741770.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
		                		intent.putExtra("com.mivorio.dev585695.app741770.extra.FROM_URI", item2.uri);
		                		intent.putExtra("com.mivorio.dev585695.app741770.extra.AUTOPLAY", true);
		                		intent.putExtra("com.mivorio.dev585695.app741770.extra.AUTOPLAY_INTENT", pending);
		                		startService(intent);                			
	                	 	}
		 					eventKey();
		 					getActivityTitleForAnalytics();
		                } else {
		                	Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
		                }
	                 }
				}
 				handled = true;
				break;
			}
			// Download only: the same two routes as group 11, with AUTOPLAY false and no play
			// intent.
			case 12: {
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null 
					 	  && item2.isDownloadable() 
					 	  && !item2.type.isLiveStream()) {
	                	 if (cacheService != null) {
	                		 cacheService.download(item2.uri);
	                	 } else {
	                		 Intent intent = new Intent("com.mivorio.dev585695.app741770.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
	                		 intent.putExtra("com.mivorio.dev585695.app741770.extra.FROM_URI", item2.uri);
	                		 intent.putExtra("com.mivorio.dev585695.app741770.extra.AUTOPLAY", false);
	                		 startService(intent);
	                 	}
					}
				}
 				handled = true;
				break;
			}
			// Cancelling needs a bound cache service; without one nothing happens.
			case 13: {
				if (playlist != null && cacheService != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
	                	 cacheService.cancelDownload(item2.uri);
					}
				}
 				handled = true;
				break;
			}
			// Groups 14 and 15 both play the row from the start, like a tap.
			case 14: {
				playTrack(index);
				eventKey();
				getActivityTitleForAnalytics();
 				handled = true;
				break;
			}
			case 15: {
				playTrack(index);
				eventKey();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			// Pause and stop below act only when this list is the service's and the row is its
			// current one.
			case 16: {
				// pause playback if this item is the current one
				if (audioService != null 
					&& playlist != null 
					&& playlist.matches(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index)
					)
				{
					audioService.resumePosition = 0;
					audioService.setResumePending(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case 17: {
				// stop playback if this item is the current one
				if (audioService != null 
					&& playlist != null 
					&& playlist.matches(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index)
					)
				{
					audioService.resumePosition = 0;
					audioService.setResumePending(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			// For the row that is playing, the service also seeks to 0; in both cases the cache's
			// last-played position for the row's key becomes 0 when the cache is bound, and rows
			// are redrawn only if something was reset.
			case 18: {
				// reset the playback position of this item
				boolean positionReset = false;
				if (audioService != null && playlist != null) {
					boolean playlistBusy = isPlayingThisPlaylist() && playlist.isCurrentIndex(index);
					if (playlistBusy) {
						audioService.resumePosition = 0;
						audioService.setResumePending(false);
						audioService.seekTo(0);
			            if (cacheService != null) {
							cacheService.setLastPlayed(playlist.getTrackKey(index), 0);
			            }
						positionReset = true;
					} else if (cacheService != null) {
						cacheService.setLastPlayed(playlist.getTrackKey(index), 0);
						positionReset = true;
					}
					if (positionReset) {
						RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;
			}
			// Delete goes to the bound cache service directly, or as a DELETE intent when it is
			// not bound.
			case 19: {
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						if (cacheService != null) {
		                	 cacheService.deleteDownload(item2.uri);
						} else {
							Intent deleteIntent = new Intent("com.mivorio.dev585695.app741770.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev585695.app741770.extra.FROM_URI", item2.uri);
							startService(deleteIntent);
						}
					}
				}
 				handled = true;
				break;
			}
			} 
		}
		return handled || super.onContextItemSelected(item);
	}
	
	/**
	 * Request code for the write-settings screen; it is distinct from 1, 2 and 3, which serve as
	 * storage-permission request codes.
	 */
	static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;
	
	/**
	 * With the permission granted the sound is set at once and the pending state cleared.
	 * Otherwise it is requested, after an explanation dialog when the platform recommends one, and
	 * onRequestPermissionsResult finishes the job using the saved row.
	 */
	private void ensureStoragePermission(int pendingType, int pendingIndex) {
		this.pendingType = pendingType;
		this.pendingIndex = pendingIndex;
		if (ContextCompat.checkSelfPermission(
		  			this,
		  			Manifest.permission.WRITE_EXTERNAL_STORAGE
		  			) == PackageManager.PERMISSION_GRANTED
			) {
			// permission is already granted
			switch (pendingType) {
			case 1: {
				setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			}
			this.pendingType = -1;
			this.pendingIndex = -1;
		} else {
			
			 if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		            final String message = getString(R.string.file_save_permission_request);
				    showPermissionDialog(
				    		message, 
				    		new DialogInterface.OnClickListener() {
					            @Override
					            public void onClick(DialogInterface dialog, int whichButton) {
					            	switch (whichButton) {
					            		case DialogInterface.BUTTON_POSITIVE: {
										    // The listener runs later, so it uses the pendingType
										    // field as the request code rather than the parameter.
										    ActivityCompat.requestPermissions(
										    		Audio260573.this, 
										            		new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										            		Audio260573.this.pendingType
										    			);
					            			break;
					            		}
					            		default: {
							            	// Cancel and back both drop the pending request.
							            	Audio260573.this.pendingType = -1;
							            	Audio260573.this.pendingIndex = -1;
					            			break;
					            		}
					            	}
					            }
				    		},
				    		new DialogInterface.OnCancelListener() {
				    			@Override
				    			public void onCancel(DialogInterface dialog) {
					            	Audio260573.this.pendingType = -1;
					            	Audio260573.this.pendingIndex = -1;
				    			}
				    		}
				    		);
		        } else {
				    ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
		        }
		 }
	}
	
	/**
	 * One listener serves OK and Cancel, and it tells them apart by BUTTON_POSITIVE; back or a
	 * touch outside reaches the cancel listener instead.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener
			) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();	
	}
	
	/**
	 * Request codes 1 to 3 are the context-menu groups; each sets its sound type for the saved row
	 * only when the first result is granted, since a cancelled request gives empty arrays.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
	    switch (requestCode) {
	        case 1: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	        }
	        case 2: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
	        }
	        case 3: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
	            }
	            break;
	        }
	        default: {
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        }
	    }
		// Cleared in every case, including codes passed to the superclass.
		pendingType = -1;
		pendingIndex = -1;
	}

    /**
     * Records the request and explains why the settings screen is needed; OK opens that screen for
     * this package with request code 50, and onActivityResult continues from there.
     */
    private void ensureSettingsPermission(int pendingType, int pendingIndex) {
        this.pendingType = pendingType;
        this.pendingIndex = pendingIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent manageWriteSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                manageWriteSettings.setData(Uri.parse("package:com.mivorio.dev585695.app741770"));
                                startActivityForResult(manageWriteSettings, PERMISSIONS_REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            default: {
                                Audio260573.this.pendingType = -1;
                                Audio260573.this.pendingIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio260573.this.pendingType = -1;
                        Audio260573.this.pendingIndex = -1;
                    }
                }
        );
    }

    /**
     * Before API 23 (M) there is no runtime write-settings grant, so it reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

	
	/**
	 * Clears only the task and pending item fields; no dialog is removed here.
	 */
	static void dismissLoadingDialog(Audio260573 a) {
		a.loadTask = null;
		a.gettingTrackInfo = null;
	}

	/**
	 * Resets only the saved scroll offset of the info dialog.
	 */
	static void refreshTrackView(Audio260573 a) {
		a.trackInfoScrollY = 0;
	}

	/** Playback stops while the track info is shown. */
	static void stopPlayback(Audio260573 a) {
		// Sends the stop action to an explicit AudioService component when a service is bound, and
		// does nothing otherwise.
		if (a.audioService != null) {
			a.startService(new Intent(a.audioService.getStopAction(), null, a, AudioService.class));
		}
	}

	/**
	 * Clears the fetch state at once and posts the rest to handler, which was created with the
	 * activity on the main thread, so it can be called from a task's callback.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

		loadTask = null;
		gettingTrackInfo = null;
		if (handler != null) {

			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_INFO_PROGRESS);
					// ShoutcastInfo.empty() compared by identity stands for no metadata, giving
					// just the item's title and an empty stream section.
					if (info != null && info != ShoutcastInfo.empty()) {

						// For item "Radio" with song "Tune" the title becomes "Radio", two line
						// breaks, then "Tune"; the stream section lists online or offline status
						// (online when status is non-zero), listeners, peak, maximum and bitrate
						// on separate lines.
						String newline = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackTitle = item.title + newline + newline + info.getSongTitle();
						} else {
							trackTitle = item.title;
						}
						trackShoutcast = ((info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + newline
								+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						// there is no ICY metadata
						trackTitle = item.title;
						trackShoutcast = "";
					}
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_INFO);
					isNewHtml(item.uri);
				}

			});
		}
	}

	/**
	 * False for null or for the URL last recorded as failing; the live-stream path then shows
	 * empty info instead of asking again.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Managed dialogs are created once per id and then reused, with onPrepareDialog filling them
	 * on each showDialog; removeDialog drops the progress dialog so the next request builds a
	 * fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;
		switch(id) {
			case DIALOG_INFO: {
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
				// dialog's child views.
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both OK and cancel mark the dialog as closed, so a later save does
							// not restore it.
							showingTrackInfo = false;
						}
						
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
						
					})
					.create();
				break;
			}
			case DIALOG_INFO_PROGRESS: {
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Acts only while a task runs; cancelling it also clears the pending item
						// and discards the dialog.
						if (loadTask != null) {
							loadTask.cancel(true);
							loadTask = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_INFO_PROGRESS);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;	
	}

    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each section's heading, separator line and text are shown only when its field is
		// non-empty, so a stream shows title, stream status and description while a tagged file
		// shows title, artist, album, year and description.
		if (id == DIALOG_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView text;

                text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        text.setText(trackTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posted so the scroll runs after the dialog has laid out its text and
                            // the saved offset can be reached.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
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
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
			}
		} else if (id == DIALOG_INFO_PROGRESS) {
			// The fetch starts here rather than at the menu click, so a progress dialog rebuilt
			// after recreation starts again from the saved gettingTrackInfo.
			final AudioItem item = gettingTrackInfo;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream's status page is fetched once per URL; a URL known to fail goes
					// straight to empty info.
					if (isNewHtml(item.uri)) {
						gettingTrackInfo = item;
						ShoutcastInfoTask.Callback taskListener = new ShoutcastInfoTask.Callback() {
							@Override
							public void onInfoLoaded(ShoutcastInfo trackInfo) {
								showTrackInfo(item, trackInfo);
							}

							@Override
							public void onError(String url, int code) {
								// the stream's status page is not asked for again
								lastBadHtml = url;
								loadTask = null;
								gettingTrackInfo = null;
								if (handler != null) {
									handler.post(new Runnable() {

										@Override
										public void run() {
											removeDialog(DIALOG_INFO_PROGRESS);
										}
										
									});
								}
							}
						};
						// The task is stored in loadTask so cancelling the progress dialog or
						// destroying the activity can stop it.
						ShoutcastInfoTask trackSource = new ShoutcastInfoTask(taskListener);
						loadTask = trackSource;
						trackSource.execute(new String[] {item.uri});
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					gettingTrackInfo = item;
					// Non-null info fills the dialog fields and swaps the progress dialog for the
					// info dialog; null info only removes the progress dialog.
					TrackInfoCallback itemTaskListener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo info) {
						  if (info != null) {
							loadTask = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_INFO_PROGRESS);
							trackTitle = info.title;
							trackAlbum = info.album;
							trackArtist = info.artist;
							trackYear = info.year;
							trackShoutcast = "";
							trackDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_INFO);
						  } else {
							loadTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										removeDialog(DIALOG_INFO_PROGRESS);
									}
									
								});
							}
						  }
						}
					};
					if (item.isAsset() && playlist == null) {
						// Restored before the playlist is back, the asset's folder is not known yet: the
						// lookup ends as one that found no tags.
						itemTaskListener.onTrackInfo(null);
					} else if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(itemTaskListener);
						loadTask = assetInfoTask;
						try {
							// Assets are opened relative to the playlist folder when it is set;
							// for example folder "audio" and URI "a.mp3" open "audio/a.mp3".
							String encFileName = item.uri;
							String prefix = playlist.folder;
							if (prefix != null && !"".equals(prefix)) {
								encFileName = prefix + "/" + encFileName;
							}
							AssetFileDescriptor fileDescriptor = getAssets().openFd(encFileName);
							assetInfoTask.execute(new AssetFileDescriptor[] {fileDescriptor});
						} catch (IOException e) {
							e.printStackTrace();
							loadTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										removeDialog(DIALOG_INFO_PROGRESS);
									}
									
								});
							}
						}
					} else {						
						// Other files are read from their URI.
						ItemInfoTask itemInfoTask = new ItemInfoTask(itemTaskListener);
						loadTask = itemInfoTask;
						itemInfoTask.execute(new String[] {item.uri});
					}
				}
			} else {
				// No pending item, as after a lost fetch, so the dialog only closes itself.
				if (handler != null) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							removeDialog(DIALOG_INFO_PROGRESS);
						}
						
					});
				}
			}
		}
	}
	
	/**
	 * Back from the system write-settings screen: if access now exists and a request is pending,
	 * the storage-permission step follows; otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PERMISSIONS_REQUEST_WRITE_SETTINGS) {
			// check if we got permission
			if (canWriteSettings())
			{
				if (pendingType != -1 && pendingIndex != -1) {
					ensureStoragePermission(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Builds "audio_event" from the lower-cased activity type.
	 */
	private static String eventKey() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Assumes telephony when the service is unavailable; false only when the phone type is
	 * PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasTelephony = true;
		if (tm != null) {
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false;
			}
		}
		return hasTelephony;	
	}
	
	/**
	 * Sets the audio file at the specified position in the Playlist as the 
	 * phone ringtone, notification sound or alarm sound.
	 * @param position The selected position in the playlist
	 */
	private void setRingtone(int position, int ringtoneType) {
		// Checks run in order: mounted external storage, a playlist, a valid row, not a live
		// stream, and for a ringtone a phone; the first failing check shows a toast. Otherwise
		// SetRingtoneService gets the item, the playlist folder and the sound type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(ringtoneType)), Toast.LENGTH_LONG);
						toast.show();
					} else {
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
							toast.show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev585695.app741770.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev585695.app741770.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev585695.app741770.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}		
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
	        // no access to storage
			Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(ringtoneType)), Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	/**
	 * Names the sound type for the toasts; only the three RingtoneManager types are accepted, and
	 * any other value throws.
	 */
	private String typeName(int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}
	
	/**
	 * Builds "Title (Album, Artist, Year)", leaving out empty parts, and appends the URL for
	 * remote items. For example, title "Song", no album, artist "Band", year "1999" gives "Song
	 * (Band, 1999)". A missing title shares only the URL. The result is wrapped in the
	 * listening_to string, or empty when there is nothing to share.
	 */
	private String describeTrack(AudioItem _item) {
		String shareMessage = "";
		if (_item != null) {
			String shareName = _item.title;
			if (shareName != null && shareName.length() > 0) {
				String track = shareName;
				String album = _item.album;
				String artist = _item.artist;
				String year = _item.year;
				boolean includeAlbum = album != null && album.length() > 0;
				boolean includeArtist =  artist != null && artist.length() > 0;
				boolean includeYear = year != null && year.length() > 0;
				if (includeAlbum
						|| includeArtist
						|| includeYear
					) {
					// Album "A" and year "2001" without an artist give "Song (A, 2001)"; the parts
					// are joined with a comma and space in the order album, artist, year.
					shareName = shareName + " (";
					if (includeAlbum) {
						shareName = shareName + album;
						if (includeArtist) {
							shareName = shareName + ", " + artist;
							if (includeYear) {
								shareName = shareName + ", " + year;
							}
						} else if (includeYear) {
							shareName = shareName + ", " + year;
						}
					} else if (includeArtist) {
						shareName = shareName + artist;
						if (includeYear) {
							shareName = shareName + ", " + year;
						}
					} else if (includeYear) {
						shareName = shareName + year;
					}	
					shareName = shareName + ")";
				}
				boolean includeTrack = track != null && !track.isEmpty();
				if (_item.isRemote()) {
			   	 	if (includeTrack) {
			   	 		shareMessage = shareName	 + " " + _item.uri;
			   	 	} else {
			   	 		shareMessage = _item.uri;
			   	 	}
		   		} else {
			   	 	if (includeTrack) {
			   	 		shareMessage = shareName;
			   	 	} else {
			   	 		shareMessage = "";
			   	 	}		   			
		   		}
			} else {
				String url = _item.uri;
				if (url != null && url.length() > 0) {
					shareMessage = _item.uri;
				}
			}
		}
		return shareMessage.length() > 0 ? getString(R.string.listening_to, shareMessage) : "";
	}

    /**
     * Handles the control-bar buttons; the previous and next buttons move the local list when the
     * service plays another list or none.
     */
    @Override
    public void onClick(View view) {
    	Intent intent;
		
		if (view != null) {
			int id = view.getId();
			
			// Hands the local list to the service and plays its current index, or 0 without a
			// list; unlike playTrack it clears only the resume position, not the resume flag.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev585695.app741770.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev585695.app741770.extra.PLAYER_TYPE", 0);
					startService(intent);	
					eventKey();
					getActivityTitleForAnalytics();
				}			
			} else if (id == R.id.pause) {
				if (audioService != null) {
					// send intent to pause playback
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}			
			} else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}			
			} else if (id == R.id.prev) {
				// if the playlist is not playing, an advance will not trigger an adapter update, so do it now
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				// if the playlist is not playing, an advance will not trigger an adapter update, so do it now
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
				if (getPlayOrder() == Playlist.PlayOrder.SEQUENTIAL) {
					setPlayOrder(
							Playlist.PlayOrder.SHUFFLE,
							getString(R.string.audio_shuffle_is_on)
							);
				} else {
					setPlayOrder(
							Playlist.PlayOrder.SEQUENTIAL, 
							getString(R.string.audio_shuffle_is_off)
							);
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each step.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song)
							);
					break;
				case ONE_TRACK:
					setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs)
							);
					break;
				case ALL_TRACKS:
					setRepeatMode(
							Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off)
							);
					break;
				default:
					break;
				}
			}
		}
    }
    
	/**
	 * Without the menu item yet, the request is parked in progressPending for onCreateOptionsMenu.
	 */
	private void startRefreshAnim() {
		if (refreshItem != null) {
				MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}
	
	/**
	 * Clearing progressPending keeps a later menu rebuild from starting the spin again.
	 */
	private void stopRefreshAnim() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		progressPending = false;
	}
	
	/**
	 * Redraws the control bar: with this list playing, the seek bar's maximum is the duration and
	 * its progress the position, the times are formatted, and a one-second progressUpdater loop
	 * starts while playing. Otherwise everything resets to 0:00 and no_track, blinking stops and
	 * the rows are redrawn.
	 */
	private void updateControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				// the music player is playing the current list
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is refreshed from the service when the view was dropped, no text
					// was set yet, or the placeholder is showing.
					if (trackTitleView == null
						|| statusText == null
						|| statusText.equals(getString(R.string.no_track)))
					{
						String trackName = audioService.getNowPlayingText();
						setTrackTitle(trackName);
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTimeTotal(TimeFormat.format(duration));
					} else {
						setTimeTotal("0:00");
					}
					// continue updating the seek bar progress while playing
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while this list is the service's; the elapsed
				// time follows the thumb even when no seek is made.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seek, int position,
							boolean fromUser) {
						if (fromUser) {							
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(position);
								}
								setTimeCurrent(TimeFormat.format(position));
							}
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seek) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar seek) {
					}
					
				});
				// Play or pause is shown from the service's playing state.
				setPlayPauseVisible(audioService.isPlaying());
			} else {
				// a different playlist is playing or stopped, or service is not bound
				seekBar.setEnabled(false);
				// A different playlist is active, playback is stopped or no service is bound, so
				// the bar shows the idle state.
				seekBar.setProgress(0);
				setPlayPauseVisible(false);
				setTimeCurrent("0:00");
				setTimeTotal("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Re-posts itself every 1000 ms while the service plays, and stops once playback stops, the
	 * service is gone, or onStop clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeCurrent("0:00");
					}
					// continue updating the seek bar progress while playing
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Called when bindService from onStart or playTrack connects. The service is taken from the
	 * binder's reference, and the controls, blink, playlist sharing, pending playback and icons
	 * are then brought in line with it.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioService = (AudioService)serviceBinder.serviceRef.get();
			serviceBound = true;
			
			// do UI related to an existing/new service instance
			updateControls();
			
			// A paused service on this list starts the blink, which onStop stopped.
			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			// A matching non-empty service list is adopted, so the screen and the service share
			// one instance and its current index; when the service has no list or an empty one, it
			// is given the local one.
			if (playlist != null && audioService != null) {
				Playlist servicePlayList = audioService.getPlaylist();
				if (servicePlayList != null && servicePlayList.size() != 0) {
					// if the audio service already has this playlist, update our reference to it
					boolean isPlayingThisList = playlist.matches(servicePlayList);
					if (isPlayingThisList) {
						playlist = servicePlayList;
						audioService.resumePosition = 0;
						audioService.setResumePending(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlayList);
						}
					}
				} else {
					// the audio service does not have a playlist, so set it to our current playlist
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setResumePending(false);
				}
				// Pending playback is settled here when the list arrived before the service.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackPending = false;
				} else if (startPlaybackPending) {
					playTrack(0);
					startPlaybackPending = false;
				}
			}

			updateShuffleIcon(getPlayOrder());
	        updateRepeatIcon(getRepeatMode());
						
		}
		
		// Only the flag is cleared; audioService keeps its last value, and playTrack binds again
		// when it sees serviceBound false.
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};


    /**
     * On every connection the shared "audio_cache.dat" cache is selected and then mergeAndDelete
     * is called with this screen's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio260573_cache.dat");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheManager = null;
		}
	};
	
	/**
	 * Exactly one of play and pause is visible; pause only when the service plays and this list is
	 * its list.
	 */
	private void setPlayPauseVisible(boolean isPlaying) {
		boolean playing = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * SHUFFLE keeps the current drawable with the active tint; any other order resets the drawable
	 * and uses the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.PlayOrder order) {
		ImageButton imgShuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (imgShuffle != null) {
			switch (order) {
			case SEQUENTIAL:
				imgShuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imgShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				imgShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imgShuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imgShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);				
			} 
		}
	}
	
	/**
	 * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both in the
	 * active tint; OFF and any other value use the plain drawable in the inactive tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView imgRepeat = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (imgRepeat != null) {
			switch (mode) {
			case OFF:
				imgRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imgRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imgRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imgRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imgRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imgRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imgRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imgRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imgRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			}
			
		}
	}

	/**
	 * maxAgeMillis goes to the manager as MAX_AGE_MILLISECS; onCreate passes 0 when fresh data is
	 * wanted and one day otherwise, and the answer comes back as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev585695.app741770.Audio260573.PlaylistManager.action.LOAD", null, this, Audio260573_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.FILENAME", "Audio260573_playlist.json");
		intent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * Passes the list through the manager's static slot and asks it to save under the same file
	 * name that loading and expanding use.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev585695.app741770.Audio260573.PlaylistManager.action.SAVE", null, this, Audio260573_PlaylistManager.class);	
		intent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.FILENAME", "Audio260573_playlist.json");
		Audio260573_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Synchronizes the current position of a newly loaded playlist with the
	 * AudioService and hands the playlist to the service.
	 */
	private void syncWithService(Playlist newList) {
		// When the service's list already has the new list's content, only the playback state is
		// copied. A service list that neither has that content nor matches returns without handing
		// anything over. Otherwise the current index is carried across before the new list goes to
		// the service.
		if (audioService != null && newList != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepareComparison();
				if (!serviceList.contentEquals(playlist)) {
					if (!serviceList.matches(newList)) {
						return;
					}
					// If the service's index 3 no longer holds the playing item and that item sits
					// at 5 in the new list, the new list's current index becomes 5; a metadata
					// lookup is tried before a lookup by URI.
					int positionToRestore = serviceList.getCurrentIndex();
					// if the indexed item is not the current one, try searching by metadata
					if (positionToRestore == -1
							|| !AudioItem.areSame(serviceList.getItem(positionToRestore), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							positionToRestore = newList.indexOf(item);
							if (positionToRestore == -1) {
								// if the item does not match, try searching by file name 
								positionToRestore = newList.indexOfUri(item.uri);
							}
						} else {
							positionToRestore = -1;
						}
					}
					if (newList.isValidIndex(positionToRestore)) {
						newList.setCurrentIndex(positionToRestore);	
					}
				}
				// The new list takes over the service's playback state whenever the service has a
				// list.
				newList.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * False without a bound cache service or a file name; otherwise checks for the file at the
	 * path the cache service reports.
	 */
	private static boolean cachedFileExists(Audio260573 audio, String fileName) {
		return audio.cacheService != null
				&& fileName != null
				&& fileName.length() > 0
				&& new File(audio.cacheService.getCacheFilePath(fileName)).exists();
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();			
			if (!"com.mivorio.dev585695.app741770.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev585695.app741770.SetRingtoneService.ERROR".equals(action);
			}
	
		}
		
	}

	/**
	 * Applies the manager's results: a loaded or expanded list replaces the local one, takes the
	 * stored repeat mode and play order, is synced with the service and shown. NOT_LOADED falls
	 * back to expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();			
			if ("com.mivorio.dev585695.app741770.Audio260573.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist newList;
				boolean isCurrentPlaylist;
				// Decided before the list is replaced: true when a service is bound and has no
				// list or a list matching the old local one, in which case the service also gets
				// the new list below.
				isCurrentPlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayOrder playOrder = getPlayOrder();
				newList = Audio260573_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					// assign the playlist to this view
					playlist = newList;
					// apply customizations to the new Playlist
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;
					syncWithService(playlist);
					updateAdapter();
					updateShuffleIcon(getPlayOrder());
					updateRepeatIcon(getRepeatMode());
					// A loaded list is written straight back through the static slot.
					savePlaylist();

					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					updateControls();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
				}
				
			} else if ("com.mivorio.dev585695.app741770.Audio260573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A list that could not be loaded is rebuilt by expanding it.
				expandPlaylist();
            } else if ("com.mivorio.dev585695.app741770.Audio260573.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist;
                isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getPlayOrder();
                Playlist newList = Audio260573_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    // assign the playlist to this view
                    playlist = newList;
                    // apply customizations to the new Playlist
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncWithService(playlist);
                    updateAdapter();
                    updateShuffleIcon(getPlayOrder());
                    updateRepeatIcon(getRepeatMode());

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                }

                // Runs whether or not a list came back, ending the spin started by expandPlaylist.
                stopRefreshAnim();

			} else if ("com.mivorio.dev585695.app741770.Audio260573.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev585695.app741770.Audio260573.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must be the exact name of a PlaylistStatus constant; valueOf
					// throws on any other string.
					PlaylistStatus loadStatus = PlaylistStatus.valueOf(status);
					// Only an expansion error stops the spinner; save and load errors are ignored.
					switch (loadStatus) {
					case ERROR_SAVING: {
						break;
					}
					case ERROR_LOADING: {
						break;
					}
					case ERROR_EXPANDING: {
						stopRefreshAnim();
						break;
					}
					default:
						break;
					}
				}
            }
		}
		
	}

	/**
	 * Any status change, deletion or error from the cache service redraws every row.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// the rows show each track's cache state
			RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Updates the control bar from service broadcasts, but only while this list is the one the
	 * service holds.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// all updates must be for the current playlist
			if (!isPlayingThisPlaylist()) {
				return;
			}
			
			if ("com.mivorio.dev585695.app741770.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev585695.app741770.extra.STATE");
				intent.getIntExtra("com.mivorio.dev585695.app741770.extra.PLAYER_TYPE", 0);
				// A missing or unknown STATE extra makes valueOf throw.
				AudioService.PlaybackState trackState = AudioService.PlaybackState.valueOf(state);
				switch (trackState) {
				// Stopped resets the bar and clears the title unless the placeholder is already
				// showing.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeCurrent("0:00");
					setPlayPauseVisible(false);
					stopBlink();
					if (statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				// Preparing already shows the pause button and the new track's title before
				// playback begins.
				case Preparing:
					if (audioService != null) {
						String trackName = audioService.getNowPlayingText();
						setTrackTitle(trackName);
					}
					setPlayPauseVisible(true);
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeCurrent("0:00");
					break;
				case Playing:
					updateControls();
					setPlayPauseVisible(true);
					stopBlink();
					break;
				// Paused shows play and starts the blink; Playing stops it.
				case Paused:
					setPlayPauseVisible(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				default:
					break;
				}
				// Rows are redrawn after every state change, so the current row's state stays
				// current.
				RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev585695.app741770.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates move the bar and elapsed time only when the seek bar has been
				// looked up.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev585695.app741770.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeCurrent(TimeFormat.format(position));
				}

			} else if ("com.mivorio.dev585695.app741770.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying =intent.getStringExtra("com.mivorio.dev585695.app741770.extra.NOW_PLAYING_TEXT");
				// Empty text maps to no_track; non-empty text is blanked when the service is
				// stopped and a title other than the placeholder is showing.
				if (nowPlaying == null 
						|| nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
	                if (audioService != null
	                        && audioService.getState() == AudioService.PlaybackState.Stopped
	                        && statusText != null
	                        && !statusText.equals(getString(R.string.no_track))
	  		   		   ) {
	                	nowPlaying = "";
	                }
				}
				setTrackTitle(nowPlaying);
                
			} else if ("com.mivorio.dev585695.app741770.broadcast.TRACK_CHANGED".equals(action)
			) {
			} else if ("com.mivorio.dev585695.app741770.broadcast.ERROR".equals(action)
					) {
				String msg = intent.getStringExtra("com.mivorio.dev585695.app741770.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
        
	}
	
	/**
	 * One Toast is reused, so a new message replaces the text of one already on screen instead of
	 * queueing behind it.
	 */
	private void showToast(String msg) {		
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * These setters look their views up lazily and cache them, so they work whether or not the bar
	 * has been drawn yet.
	 */
	private void setTimeTotal(String text) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(text);
		}
	}

	private void setTimeCurrent(String text) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(text);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the saved state and the placeholder
	 * checks see the latest text.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Acts only once timeCurrent has been looked up; the view is then forced visible, since the
	 * blink may have stopped on its hidden phase.
	 */
	private void stopBlink() {
		if (blinker != null && timeCurrent != null) {
			blinker.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Background pass over the playlist that brings each row's cache record in line with files on
	 * disk and with what the service is playing; it returns whether anything changed, and
	 * onPostExecute then redraws the rows. owner must be set before execute, because every step
	 * reads through it.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		
		Audio260573 owner;

		@Override
		protected Object doInBackground(Object[] params) {
			Boolean changed = false;
			if (owner.playlist != null && owner.cacheService != null) {
	            // fileExists below is computed only when Wi-Fi is connected and counts as false
	            // otherwise; queued downloads start on any connection.
	            final boolean autoCache = ConnectionChecker.isWifiConnected();
	            final boolean autoDownload = ConnectionChecker.isConnected();
				if (owner.audioService != null) {
					boolean isPlayingThisPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
					AudioItem currentTrack;
					// With another list playing, an empty item stands in for the current track, so
					// no row counts as current.
					if (isPlayingThisPlaylist) {
						currentTrack = owner.audioService.getCurrentItem();
					} else {
						currentTrack = AudioItem.empty();
					}
					int position;
					int count = owner.playlist.size();
					for (position = 0; position < count && !isCancelled(); position++) {
						AudioItem item = owner.playlist.getItem(position);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentTrack = item.isSameTrack(currentTrack);
							// check each item for cached status
							if (owner.cacheService.isCached(url)) {
								CacheItem cacheItem = owner.cacheService.getCacheItem(url);
								// the item is cached, check for valid file
								if (cacheItem.cached) {
									boolean fileExists = autoCache && cachedFileExists(owner, cacheItem.fileName);
									if (!fileExists) {
										// remove the cache record for the file
										owner.cacheService.setCached(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = autoCache && cachedFileExists(owner, cacheItem.fileName);
									if (fileExists) {
										// mark the file as available for playback
										owner.cacheService.setCached(url, true);
									} else {
										// the file was deleted, so cancel cached status
										owner.cacheService.setPlaybackStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// QUEUED rows start downloading when connected, unless they are
								// live streams or not downloadable; a PLAYING or STREAMING row
								// that is not the service's current track of this list is set to
								// STOPPED.
								if (autoDownload
										&& state == CacheItem.CacheState.QUEUED) {
									// start the download
									if (item.isDownloadable()
											&& !item.type.isLiveStream()
											) {
										owner.cacheService.download(item.uri);						
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!isPlayingThisPlaylist || !isCurrentTrack)) {
									// make sure caching state is synchronized
									// with AudioService
									owner.cacheService.setPlaybackStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's record mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if ((isPlayingThisPlaylist && isCurrentTrack)) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setPlaybackStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										owner.cacheService.setPlaybackStatus(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setPlaybackStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file checks run, and rows whose file state needs
					// no change are skipped with continue.
					int position;
					int count = owner.playlist.size();
					for (position = 0; position < count && !isCancelled(); position++) {
						AudioItem item = owner.playlist.getItem(position);
						if (item != null) {
							String url = item.uri;
							// check each item for cached status
							if (owner.cacheService.isCached(url)) {
								CacheItem cacheItem = owner.cacheService.getCacheItem(url);
								// the item is cached, check for valid file
								if (cacheItem.cached) {
									boolean fileExists = autoCache && cachedFileExists(owner, cacheItem.fileName);
									if (fileExists) {
										continue;
									}
									// remove the cache record for the file
									owner.cacheService.setCached(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									boolean fileExists = autoCache && cachedFileExists(owner, cacheItem.fileName);
									if (fileExists) {
										// mark the file as available for playback
										owner.cacheService.setCached(url, true);
									} else {
										// the file was deleted, so cancel cached status
										owner.cacheService.setPlaybackStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}							
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.cacheService;
			}
			return new Boolean(changed);
		}
		
		@Override
		protected void onCancelled() {
			
		}
		
		@Override
		protected void onPostExecute(Object output) {
			// The redraw happens only when the task was not cancelled, something changed and the
			// list view still exists.
			boolean refreshNeeded = ((Boolean)output).booleanValue();
			if (!isCancelled() 
					&& refreshNeeded
					&& owner.recyclerView != null
			) {
				RecyclerView.Adapter<?> adapter = owner.recyclerView.getAdapter();	
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
