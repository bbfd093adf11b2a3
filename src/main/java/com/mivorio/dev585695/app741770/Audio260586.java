/*
 * Shows a playlist of audio tracks with a control bar and drives playback through a bound
 * AudioService, while AudioCacheService keeps download and cache state. onCreate either builds the
 * playlist from resource arrays or has Audio260586_PlaylistManager load or expand it. onStart
 * binds both services and registers local broadcast receivers, and onStop saves, unbinds and
 * unregisters them. The playlist is shared with the service: a matching service list replaces the
 * local one, and autoplay waits until both exist. The track context menu sets sounds after two
 * permission steps, shares a track, or fetches track info in background tasks whose callbacks post
 * to the main-thread handler.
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
 * Acts as the listener for its own control buttons, for taps on playlist rows and for the rows'
 * context menus, so the adapter and every control route their events back into this activity.
 */
public class Audio260586 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextListener {
    private static boolean DEBUG = true;

    /** Shoutcast Metadata */
    int trackInfoScrollY;
    /**
     * The trackInfo fields hold the texts the track info dialog displays. showTrackInfo or the tag
     * lookup callback fills them, and onPrepareDialog copies them into the views, hiding any
     * section whose text is null or empty. They survive recreation through the saved instance
     * state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog; while it is null,
     * onPrepareDialog and refreshTrackInfo skip the refill and onSaveInstanceState cannot read the
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Track whose info is being fetched; non-null from the moment a lookup is requested until its
     * result or failure arrives. It is saved as a parcelable, so a recreated activity with a
     * lookup in flight can start it again when the loading dialog is prepared.
     */
    AudioItem pendingItem;
    /**
     * Task currently fetching track info; canceling the loading dialog or destroying the activity
     * cancels it, and the result paths clear it.
     */
    ContentLoadTask currentLoader;
    /**
     * URI of the last live stream whose status lookup failed. isNewTrackInfo compares against it
     * so that stream is not queried again; it is written from the lookup's error callback and kept
     * across recreation.
     */
    volatile String lastBadHtml;
    
    /**
     * True when the playlist resources describe a list that Audio260586_PlaylistManager must
     * expand. It decides whether the list is loaded through the manager, saved in onStop and
     * refreshed in onRestart, or built locally once.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once both the playlist and the service are available;
     * refreshTrackAdapter and onServiceConnected consume it, and onCreate starts each instance
     * with it cleared.
     */
    private boolean playFirstPending;
    /**
     * Set when the activity is retained across a configuration change and cleared in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner was requested before the menu's refresh item existed, so
     * onCreateOptionsMenu can start it once the item is found; also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it follows playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * Background pass that reconciles cache entries with files and playback; onStop cancels it.
     */
    private PlaylistCacheTask playlistCacheTask;
    /**
     * List shown in the rows. onServiceConnected replaces it with the service's own instance when
     * the two match, so index and order changes made through either side are then seen by both.
     */
    private Playlist playlist;


    /**
     * Bundle keys under which onSaveInstanceState stores the dialog, refresh and title state that
     * onCreate reads back.
     */
    private static final String SAVED_EXTRA_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_EXTRA_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String SAVED_EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_EXTRA_LAST_BAD7_HTML = "LastBad7Html";
    private static final String SAVED_EXTRA_STATUS_TEXT = "StatusText";

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. It is passed as the maximum age
     * of a cached playlist file when loading.
     */
    private static final long MAX_PLAYLIST_AGE = 86400000L;
    /**
     * Ids of the managed dialogs created in onCreateDialog: the filled track info dialog, and the
     * progress dialog shown while the info is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_LOADING = 3;
    /**
     * Sound kinds passed to SetRingtoneService as its type extra and named for messages by
     * getSoundTypeName; they are 1, 2 and 4.
     */
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;


    /**
     * Color from the toolbar palette swatch, applied as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Tint of the main controls and of active indicators, while secondaryThemeColor tints inactive
     * indicators. Both start as white with alpha 0xdf and are replaced in applyToolbarColors.
     */
    private int themeColor = 0xdfffffff;
    private int secondaryThemeColor = 0xdfffffff;
    /**
     * Resource id of the app name, looked up once in onCreate; -1 means not yet looked up. It
     * feeds the fallback share text.
     */
    int appNameResId = -1;
    /**
     * A ringtone, notification or alarm request waiting on a permission step: the REQUEST_STORAGE
     * code and the track position, both -1 when nothing waits. They carry the request across the
     * settings screen and the permission prompt, and every cancel or result path resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * The three storage codes double as permission request codes and as pendingRequestCode values,
     * so a permission result maps straight to the sound kind; 50 identifies the return from the
     * write-settings screen in onActivityResult.
     */
    private static final int REQUEST_STORAGE_RINGTONE = 1;
    private static final int REQUEST_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_STORAGE_ALARM = 3;
    private static final int REQUEST_SYSTEM_SETTINGS = 50;
    /**
     * Playback type preference, reread each time the activity starts.
     */
    private PlaybackType playbackType = PlaybackType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the current one instead of queueing
     * behind it.
     */
    private Toast toast = null;

    /** Audio Service stuff */
    private AudioService audioService;
    /**
     * audioBound turns true in onServiceConnected, and audioBindPending is set as soon as
     * bindService is called. onStart binds only when both are false and onStop unbinds when either
     * is true, so a bind is not made twice and a bind whose connection has not arrived is still
     * undone.
     */
    private boolean audioBound = false;
    private boolean audioBindPending = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Switches for the context menu entries and the share action; each entry is added and handled
     * only while its switch is true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /** Audio Cache Service stuff */
    private AudioCacheService audioCacheService;
    /**
     * True between the cache service's connect and disconnect callbacks.
     */
    private boolean cacheBound;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /** Ringtone providers */
    private SetRingtoneReceiver setRingtoneReceiver;

    /** Playlist Manager */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Local broadcast manager through which all four receivers are registered in onStart and
     * removed in onStop; the broadcasts it delivers stay within the app process.
     */
    private LocalBroadcastManager broadcastManager;

    private PlaybackTask trackInfoLoader;

    /**
     * Phase of the paused-time blink: each blinker run shows the current time when true, hides it
     * when false, then flips it.
     */
    private boolean blinkOn = false;

    /**
     * Views looked up lazily and cached; onStop clears titleView and seekBar so the next start
     * looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no-track text to decide whether a new title may
     * overwrite it.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True while the track info dialog is meant to be visible; its OK and cancel handlers clear
     * it, and onPrepareDialog refills the views only while it is true.
     */
    boolean showingTrackInfo;

    /**
     * Handler created with the activity on its main thread; lookup callbacks post their dialog and
     * toast work through it so those run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Helper shared by every instance through a static field; isParentReachable asks it about the
     * "material" parent.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    @Override protected boolean isParentReachable() { return activityHelper.isReachable(this, "material"); }
    /**
     * Parent activity class names come from a string array resource.
     */
    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio260586_activity_title);
    }

    /**
     * Inflates the layout that the rest of onCreate looks views up in.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Builds the screen and obtains the playlist. Views are looked up first, and saved state is
     * restored before the playlist step, because the restored track info flags decide how old a
     * cached playlist may be. The playlist step itself depends on whether the playlist manager is
     * already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before any receiver is registered in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio260586_activity_title);

        // The controls live in a stub; -1 is View.NO_ID, so the inflated root keeps the id from
        // its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            // Inflate the music controls; hide the stub if that fails
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // -- Get references to dynamic views assigned via android:id in the appropriate layout
        if (playButton == null) {
            // Each control is looked up only if it is not already cached, and every control found
            // reports clicks to onClick.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The list's own size does not depend on its contents, which lets RecyclerView skip
        // remeasuring itself on adapter changes.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Skipped when the field was already set.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // -- Check for saved state
        boolean restoredShowingTrackInfo = false;
        // A saved pending item means a track info lookup was in progress when the state was saved.
        boolean restoredGettingTrackInfo = false;
        if (savedInstanceState != null) {
            restoredShowingTrackInfo = savedInstanceState.getBoolean(SAVED_EXTRA_SHOWING_TRACK_INFO);
            showingTrackInfo = restoredShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString(SAVED_EXTRA_LAST_BAD7_HTML);
            // With pendingItem restored, the lookup for this item starts again when the loading
            // dialog is prepared.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(SAVED_EXTRA_GETTING_TRACK_INFO);
            restoredGettingTrackInfo = restoredGettingTrackInfo || pendingItem != null;
            trackInfoTitle = savedInstanceState.getString(SAVED_EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_EXTRA_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVED_EXTRA_STATUS_TEXT);
            // setTrackTitle also reassigns statusText to the same value and shows it in the title
            // view if one is found.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(SAVED_EXTRA_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_EXTRA_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_EXTRA_PLAYLIST_EXPANDABLE);
        }

        // -- Get intent configuration
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay. A track index here is played once, when both the playlist and
            // the service are available.
            // The launch index is served once; a restored screen has served it already.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;
        // -- Get playlist
        if (!Audio260586_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track type and file arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio260586_track_types, R.array.Audio260586_track_files);
            if (playlistExpandable) {

                // Expandable lists get a refresh action and are loaded through the manager.
                needRefreshAction = true;
                // Load cached playlist, then expand remotely
                boolean justStarted = !restoredShowingTrackInfo && !restoredGettingTrackInfo;
                // Example: a fresh launch accepts a cached file up to 86,400,000 ms old, while a
                // recreation with the track info dialog showing or loading passes 0 instead.
                long maxAgeMS = justStarted ? MAX_PLAYLIST_AGE : 0L;
                requestPlaylistLoad(maxAgeMS);
            } else {
                // Build pregenerated playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Uses the same path, build mode, modes and id as requestPlaylistExpand, with the
                // tracks taken from the resource arrays; shuffle and repeat come from the saved
                // preferences.
                builder.path = "Audio260586/playlist_741770_585695_260586";
                builder = builder.fromResources(this, R.array.Audio260586_track_files, R.array.Audio260586_track_titles, R.array.Audio260586_track_descriptions, R.array.Audio260586_track_types);
                builder.buildMode = Playlist.BuildMode.AUTOMATIC;
                builder.playOrder = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                // Installs the adapter; autoplay from here waits for the service when it is not
                // bound yet.
                refreshTrackAdapter();
            }
        } else {
            // While the manager is busy, the list arrives later through PlaylistManagerReceiver. A
            // restored state already holds both flags, so they are recomputed only on a fresh
            // launch.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio260586_track_types, R.array.Audio260586_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the spinner now; it stops when PLAYLIST_EXPANDED or
            // an expanding error arrives.
            if (Audio260586_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Let device buttons manipulate volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads an ad into the content ad container; onDelayedAdLoad repeats the same call.
        AdController.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Records the display rotation at creation.
            lastRotation = display.getRotation();
        }
        // -1 makes the colors come from the toolbar theme, before any palette swatch is known.
        applyToolbarColors(-1);
    }

    /**
     * Sets themeColor and secondaryThemeColor and tints the controls. An accentColor of -1 means
     * the foreground color of the toolbar theme is used, and if the theme attribute is 0 the
     * previous themeColor stays. The secondary color is derived from the toolbar theme and
     * themeColor, or equals themeColor when there is no theme. SRC_IN replaces each control's
     * color while keeping its shape.
     */
    private void applyToolbarColors(int accentColor) {
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getForegroundColor(ThemeUtils.wrapContext(this, toolbarTheme));
            }
        } else {
            themeColor = accentColor;
        }
        secondaryThemeColor = themeColor;
        // The theme id is looked up again for the secondary color, whichever branch set
        // themeColor.
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryThemeColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapContext(this, toolbarTheme), themeColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(themeColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start in the secondary tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to themeColor when their mode is on.
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(secondaryThemeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(themeColor);
        }
    }
    
    /**
     * Called with the toolbar palette. A swatch of -1 leaves the background alone, but the accent
     * is always passed on, so an accent of -1 falls back to the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int accentColor) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    /**
     * Returns "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * Rebinds and re-registers what onStop released. The receivers are registered before the
     * service connects, and refreshPlayerUi runs at once so the controls show the idle state until
     * onServiceConnected refreshes them again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackType = PodcastPreferences.getPlaybackType(this);

        // audioBindPending is set before bindService because the connection callback arrives
        // later.
        if (!audioBound && !audioBindPending) {
            audioBindPending = true;
            // The action string and the player type extra travel with the bind intent to the
            // service.
            Intent audioIntent = new Intent("com.mivorio.dev585695.app741770.audio.action.START",
                    null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev585695.app741770.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound only alongside the audio service, matching onStop, which
            // unbinds both together.
            bindService(new Intent("com.mivorio.dev585695.app741770.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when onStop has cleared it, so repeated starts do not
        // register it twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev585695.app741770.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev585695.app741770.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev585695.app741770.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev585695.app741770.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev585695.app741770.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev585695.app741770.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev585695.app741770.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev585695.app741770.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev585695.app741770.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev585695.app741770.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // The playlist manager answers load, save and expand requests with these actions.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev585695.app741770.Audio260586.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev585695.app741770.Audio260586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev585695.app741770.Audio260586.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev585695.app741770.Audio260586.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev585695.app741770.Audio260586.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * Refreshes an expandable playlist when the activity returns from being stopped. A
     * PlaylistStatus of EXPANDED starts a new expansion, and SAVED reloads the saved file with the
     * one-day limit; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (!playlistExpandable) {
            // We don't have an updatable playlist at the moment, leave well enough alone
            return;
        }
        AdController.refresh();

        PlaylistStatus status = Audio260586_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            requestPlaylistExpand();
        } else if (status == PlaylistStatus.SAVED) {
            requestPlaylistLoad(MAX_PLAYLIST_AGE);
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
     * Saves the list scroll position and the playlist's playback state each time the activity
     * leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdController.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Hands an expandable playlist to the manager for saving unless the manager is already saving
     * or expanding, then releases what onStart acquired.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio260586_PlaylistManager.isSavingOrExpanding(this)) {
            requestPlaylistSave();
        }
        // cancel(true) allows interruption, and doInBackground also checks isCancelled between
        // tracks.
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }
        // A bind still waiting for its connection is undone as well.
        if (audioBound || audioBindPending) {
            // Both connections are released together, as both were bound together in onStart.
            unbindService(audioConnection);
            unbindService(cacheConnection);
            cacheBound = false;
            audioBound = false;
            audioBindPending = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // A null seekBar also ends the one-second progress loop, which returns without
        // rescheduling. Both views are looked up again on the next start. The blink starts again
        // in onServiceConnected while paused.
        blinker.stop();
        titleView = null;
        seekBar = null;
        // Also drops a deferred spinner request; the menu item itself stays cached.
        stopRefreshing();
    }

    /**
     * Cancels an info lookup that is still running and drops the references to it and to the
     * service before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (currentLoader != null) {
            currentLoader.cancel(true);
            currentLoader = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    
    /**
     * Marks that this instance is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back. The dialog scroll offset is written only while the info
     * dialog is showing with its view; otherwise the key is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a lookup is in flight; an absent key restores as null.
        if (pendingItem != null) {
            outState.putParcelable(SAVED_EXTRA_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(SAVED_EXTRA_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(SAVED_EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVED_EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SAVED_EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVED_EXTRA_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(SAVED_EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVED_EXTRA_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_EXTRA_STATUS_TEXT, statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to expand the playlist from the resource arrays. A new playlist with only
     * path, build mode, modes and id is set as the manager's current one before the request is
     * sent. SAVE_AFTER_EXPANDING is set, and the EXPANDED handler, unlike the LOADED one, sends no
     * save request. The spinner starts here and stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void requestPlaylistExpand() {
        Intent plIntent = new Intent("com.mivorio.dev585695.app741770.Audio260586.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio260586_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio260586/playlist_741770_585695_260586";
        builder.buildMode = Playlist.BuildMode.AUTOMATIC;
        builder.playOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Playlist newPlaylist = builder.build();
        Audio260586_PlaylistManager.setCurrentPlaylist(newPlaylist);

        plIntent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.FILES_RES_ID", R.array.Audio260586_track_files);
        plIntent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio260586_track_titles);
        plIntent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio260586_track_descriptions);
        plIntent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio260586_track_types);
        plIntent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.FILENAME", "Audio260586_playlist.json");
        plIntent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(plIntent);
        startRefreshing();
    }

    /**
     * Shows the current playlist in the list and then serves a pending autoplay. The first call
     * creates the adapter, and later calls only swap its playlist. The scroll position saved under
     * listIndex is restored on every call.
     */
    private void refreshTrackAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio260586);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is private to this activity class, the same store savePlaybackState
        // writes listIndex to.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int visibleIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(visibleIndex);
            }
        }

        // Without both the list and the service, autoplay cannot run; autoPlayTrack and
        // playFirstPending stay set for onServiceConnected.
        if (playlist == null || audioService == null) {
            return;
        }

        // Handle autoplay
        boolean sameList = false;
        // Example: with autoPlayTrack 3 and the service stopped, track 3 plays. If the service is
        // paused on a list that matches this one, or is playing, nothing starts. Either way
        // autoPlayTrack becomes -1, so the index is used once.
        if (autoPlayTrack >= 0) {
            sameList = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (playFirstPending) {
            sameList = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                playTrackAt(0);
            } 
        } else {
            // Only reached when neither request is pending.
            return;
        }
        // Cleared after an autoplay as well, so both requests are spent together.
        playFirstPending = false;
    }

    /**
     * Row tap from the adapter; negative positions are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Index passed in the launch intent, -1 when none. Whichever of refreshTrackAdapter and
     * onServiceConnected first finds both the playlist and the service spends it.
     */
    int autoPlayTrack = -1;
    /**
     * Display rotation recorded in onCreate; -1 when no display was found.
     */
    int lastRotation = -1;

    /**
     * Plays the row at pos. The local index moves first, even when the adapter has no item there,
     * in which case nothing is sent. The service then receives the local playlist, its resume
     * position is set to 0 with resume pending cleared, and it is sent the play action with the
     * index. Without a service reference, only the index moves.
     */
    private void playTrackAt(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(pos) : null;
        if (item == null) {
            return;
        }
        if(audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumePending(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev585695.app741770.extra.TRACK_INDEX", pos);
            // The play action and the track index reach the service through startService.
            startService(intent);
            // Cleared so the next setTrackTitle looks the title view up again.
            titleView = null;
            // After a disconnect the service reference remains but audioBound is false, so the
            // same intent is used to bind again; otherwise the controls are refreshed now.
            if (!audioBound) {
                audioBindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Applies a repeat mode to the service, the local list, the indicator and the REPEAT_MODE
     * preference. The mode is stored as its enum name so getRepeatMode can read it back with
     * valueOf. A null or empty toastText shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences p = getAudioPreferences();
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes the preference before returning, so a following getRepeatMode sees
                // the new value.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies a play order to the local list and to the service's list, then updates the indicator
     * and stores PLAYLIST_MODE as the enum name. Choosing SHUFFLE reshuffles the local list each
     * time.
     */
    private void setShuffleMode(Playlist.PlayOrder shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.playOrder = shuffleMode;
            if (shuffleMode == Playlist.PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = shuffleMode;
            if (shuffleMode == Playlist.PlayOrder.SHUFFLE) {
                // The service's list is reshuffled only when there is no local list or
                // hasSameOrder reports it differs from the local list's order.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences p = getAudioPreferences();
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    /**
     * Preferences file for the repeat and shuffle modes, separate from the activity-private
     * preferences used for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev585695.app741770.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Writes listIndex, playerState and currentTrack to this activity's private preferences;
     * refreshTrackAdapter reads listIndex back. Nothing is written before the layout manager
     * exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // If no item is completely visible, fall back to the top of the list
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs == null){
                return;
            }
            SharedPreferences.Editor editor = prefs.edit();
            if(editor == null) {
                return;
            }
            editor.putInt("listIndex", index);
            if (playlist != null) {
                // Stored as the enum name of the playlist's playback state.
                editor.putString("playerState", playlist.playbackState.name());
                editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            editor.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share item is always shown as an action with its icon; otherwise it is
        // removed.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set, and refreshItem is cached
        // for startRefreshing and stopRefreshing. A spinner requested before now starts here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens, so changes
     * made with the indicator buttons show up there.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if(shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.PlayOrder currentShuffleMode = getShuffleMode();
                // Any order other than SEQUENTIAL checks the shuffle-on entry.
                int matchId = currentShuffleMode == Playlist.PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleSubMenu.findItem(matchId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                int matchId;
                // Modes not listed fall back to checking the off entry.
                switch (currentRepeatMode) {
                    case ONE_TRACK:
                        matchId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        matchId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        matchId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = repeatSubMenu.findItem(matchId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dispatches options menu choices. Repeat entries are handled only when a playlist exists. The
     * shuffle entries apply their mode but leave handled false, so the superclass also receives
     * them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
                break;
            // Saves the scroll state before the list is refreshed through the manager.
            case R.id.refresh:
                savePlaybackState();
                requestPlaylistExpand();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                // Scrolls to the service's current index when the service plays this list;
                // otherwise, or at index -1, a toast is shown.
                if (isCurrentPlaylistPlaying() && audioService.getPlaylist().getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                } else {
                    // Can't find the current track, tell the user as much.
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            // Example: the service has a track and reports now-playing text T, and its current
            // item is remote with URI U, so the message is listening_to filled with T, then a
            // space and U. Without a service track, the local current item's share text is used.
            // If everything is empty, listening_to is filled with the app name.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String playerTitle = audioService.getNowPlayingText();
                    // The no-track placeholder is not shared as a title.
                    if(playerTitle != null && playerTitle.length() > 0 && !playerTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, playerTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildShareText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType(MIME_TEXT);
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        
        // Unhandled items fall through to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /*
     * Context menu
     */
    private boolean isCurrentPlaylistPlaying() {
        // True whenever a service reference exists and its playlist matches this activity's,
        // whether or not audio is playing at the moment. Most controls act on the service only in
        // this case.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Builds the context menu for row index. Each entry's group id names the action, and its item
     * id carries the row index, which onContextItemSelected reads back as the position. An invalid
     * index gets no entries.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, final int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        final AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info option, available for all types
            menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            // A null item still gets the sound and share entries, under a generic header.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // There's no point in trying to set a ringtone if the device has no telephony.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Handles context menu choices: the group id selects the action and the item id the track. The
     * three sound groups go through the write-settings check first and then the storage
     * permission; each step may leave the request pending in pendingRequestCode and
     * pendingTrackIndex. The other groups act on the track directly or through the services.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // item.getItemId() will return the position argument we passed into menu.add(..)
        final int pos = item.getItemId();
        // An item id of -1 carries no track, so the superclass handles it.
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(REQUEST_STORAGE_RINGTONE, pos);
                    } else {
                        requestStoragePermission(REQUEST_STORAGE_RINGTONE, pos);
                    }
                }
                break;
            case GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(REQUEST_STORAGE_NOTIFICATION, pos);
                    } else {
                        requestStoragePermission(REQUEST_STORAGE_NOTIFICATION, pos);
                    }
                }
                break;
            case GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(REQUEST_STORAGE_ALARM, pos);
                    } else {
                        requestStoragePermission(REQUEST_STORAGE_ALARM, pos);
                    }
                }
                break;
            // Shares the chosen row's text, falling back to the app name when the row has neither
            // title nor URI.
            case GROUP_SHARE:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            String message = buildShareText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType(MIME_TEXT);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            // Stores the item and shows the loading dialog; onPrepareDialog then starts the lookup
            // for pendingItem.
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem nextItem = playlist.getItem(pos);
                    if (nextItem != null) {
                        pendingItem = nextItem;
                        showDialog(DIALOG_TRACK_INFO_LOADING);
                    }
                }
                break;
            // Pause and stop act only when the service plays this list and the chosen row is its
            // current track; both also reset the resume position and clear resume pending.
            case GROUP_PAUSE:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                    audioService.resumePosition = 0;
                    audioService.setResumePending(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case GROUP_STOP:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                    audioService.resumePosition = 0;
                    audioService.setResumePending(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Rewinding the current track seeks the service to 0. For any other row, only the
            // cache's last-played position is reset, which needs a bound cache service.
            case GROUP_REWIND: {
                if (audioService != null && playlist != null) {
                    // Keep track of whether we updated anything, so we refresh the view only when necessary
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.resumePosition = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setLastPlayed(playlist.getTrackKey(pos), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setLastPlayed(playlist.getTrackKey(pos), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            // There's no way to tell which entry changed, so just update them all
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached download directly when the cache service is bound, or asks the
            // service through a start intent otherwise.
            case GROUP_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev585695.app741770.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev585695.app741770.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // Downloads the row and plays it when done. The play intent for this index and
            // playlist is wrapped in a PendingIntent that the cache service receives with the
            // download. Live streams and items that are not downloadable are skipped.
            case GROUP_DOWNLOAD_AND_PLAY: {
                // Start download, then start play
                if (playlist != null) {
                    AudioItem nextItem = playlist.getItem(pos);
                    if (nextItem != null && nextItem.isDownloadable() && !nextItem.type.isLiveStream()) {
                        // The play and load PendingIntents each take a new request code, since
                        // PendingIntents that differ only in their extras count as the same one.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = nextItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev585695.app741770.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev585695.app741770.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("com.mivorio.dev585695.app741770.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev585695.app741770.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev585695.app741770.extra.PLAYLIST_MANAGER_PREFIX", Audio260586_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev585695.app741770.extra.TITLE", title);
                        }
                        // The play intent also carries a pending load intent for the saved
                        // playlist file, together with the manager's action prefix.
                        Intent loadIntent = Audio260586_PlaylistManager.createLoadIntent(this, "Audio260586_playlist.json");
                        playIntent.putExtra("com.mivorio.dev585695.app741770.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlayIntent != null) {
                            // Calls the cache service directly when it is bound; otherwise sends a
                            // DOWNLOAD start intent with autoplay and the pending play intent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(nextItem.uri, false, true, pendingPlayIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev585695.app741770.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev585695.app741770.extra.FROM_URI", nextItem.uri);
                                intent.putExtra("com.mivorio.dev585695.app741770.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev585695.app741770.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(intent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case GROUP_DOWNLOAD:
                // Start download only
                if (playlist != null) {
                    // Same download path without autoplay; live streams and items that are not
                    // downloadable are skipped.
                    AudioItem nextItem = playlist.getItem(pos);
                    if (nextItem != null && nextItem.isDownloadable() && !nextItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(nextItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev585695.app741770.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev585695.app741770.extra.FROM_URI", nextItem.uri);
                            intent.putExtra("com.mivorio.dev585695.app741770.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Canceling needs the bound cache service; there is no intent fallback.
            case GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both play groups play the row the same way as a row tap.
            case GROUP_PLAY: {
                // Play: audio panel track tapped
                playTrackAt(pos);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case GROUP_PLAY_PANEL_TRACK: {
                // Play: audio panel track tapped
                playTrackAt(pos);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports true, even when its checks led to no action.
        return true;
    }

    /**
     * Group ids of the context menu entries. Each must be distinct, since onContextItemSelected
     * dispatches on them alone.
     */
    private static final String MIME_TEXT = "text/plain";
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REWIND = 18;
    private static final int GROUP_DELETE_DOWNLOAD = 19;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;

    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_PANEL_TRACK = 15;

    /**
     * Second step of a sound request. With storage permission granted, the sound is set at once.
     * Otherwise the request is remembered and the system prompt is shown, after the rationale
     * dialog when the platform asks for one. The permission request code is the sound request
     * code, so onRequestPermissionsResult can tell the three kinds apart.
     */
    private void requestStoragePermission(int type, int pos) {
        pendingRequestCode = type;
        pendingTrackIndex = pos;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK requests the permission with the code remembered in pendingRequestCode;
                // Cancel and any other button drop the request.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override  public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Show permission request popup
                                ActivityCompat.requestPermissions(Audio260586.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The user canceled the operation.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog without a button drops the request as well.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }  else {
            // Permission has already been granted
            switch (type) {
                case REQUEST_STORAGE_RINGTONE:
                    setItemAsSound(pos, SOUND_TYPE_RINGTONE);
                    break;
                case REQUEST_STORAGE_NOTIFICATION:
                    setItemAsSound(pos, SOUND_TYPE_NOTIFICATION);
                    break;
                case REQUEST_STORAGE_ALARM:
                    setItemAsSound(pos, SOUND_TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request is complete, so nothing stays pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shows the message with OK and Cancel sharing one click listener, which tells the buttons
     * apart by their id, plus a listener for dismissal by back or an outside touch.
     */
    private void showPermissionRationale(String message, 
            DialogInterface.OnClickListener listener, 
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Completes a storage permission request for the track stored in pendingTrackIndex, setting
     * the sound only when the first result is granted. The pending request is cleared after any
     * result, including codes that go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, SOUND_TYPE_RINGTONE);
                }
                break;
            case REQUEST_STORAGE_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, SOUND_TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_STORAGE_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, SOUND_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * First step of a sound request: explains why system settings must be writable and, on OK,
     * opens the system screen for this package. The answer comes back in onActivityResult with
     * REQUEST_SYSTEM_SETTINGS, which continues with the storage step while the request is still
     * pending.
     */
    private void requestWriteSettingsPermission(int type, int pos) {
        pendingRequestCode = type;
        pendingTrackIndex = pos;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override  public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the system settings screen to grant the permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI selects this app's entry on that screen.
                        intent.setData(Uri.parse("package:com.mivorio.dev585695.app741770"));
                        startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // The user canceled the operation.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * The write-settings grant exists only from Android 6.0 (API 23); earlier versions report
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    
    /**
     * Forgets the running lookup and its item without dismissing any dialog.
     */
    void removeSpinner() {
        currentLoader = null;
        pendingItem = null;
    }

    /**
     * Only resets the saved scroll offset of the info dialog.
     */
    void playEmbeddedAudio() {
        trackInfoScrollY = 0;
    }

    /** Refills the track info dialog's views from the trackInfo fields, when the dialog exists. */
    void refreshTrackInfo() {
        if (trackInfoView != null) {
            // The new Dialog only fills the parameter; the views that get refilled are those of
            // trackInfoView.
            onPrepareDialog(DIALOG_TRACK_INFO, new Dialog(this));
        }
    }

    /**
     * Fills the trackInfo fields from a live stream lookup and shows the info dialog. The lookup
     * callbacks call it, so the loader state is cleared at once and all view work is posted to the
     * handler. Null info or ShoutcastInfo.empty() gives only the track title and hides the stream
     * section.
     */
    void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo info) {
        currentLoader = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_LOADING);
                    // empty() is compared by reference, so only that instance counts as no info.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineEnding = System.getProperty("line.separator");
                        // Example: track title "A" with stream song title "B" gives "A", two line
                        // separators, then "B"; an empty song title leaves "A" alone.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = trackItem.title + lineEnding + lineEnding + info.getSongTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }
                        // Five lines: online or offline from status, then current and unique
                        // listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnding
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineEnding
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineEnding
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + lineEnding
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream lookups carry no tags, so artist, album and year are cleared and
                    // their sections hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    // A new result opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfo(trackItem.uri);
                }
            });
        }
    }

    /**
     * True for a non-null id that differs from the last stream whose lookup failed; a null id
     * never counts as new.
     */
    private boolean isNewTrackInfo(String id) {
        return id != null && !id.equals(lastBadHtml);
    }

    /*
     * Dialog methods
     */
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates the two managed dialogs. The framework calls this once per id and reuses the
        // dialog until removeDialog, calling onPrepareDialog before each showing.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_TRACK_INFO_LOADING:
                // Indeterminate progress with a message; the lookup itself starts in
                // onPrepareDialog.
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // Canceling the loading dialog cancels the running lookup and removes the dialog,
                // so a later request creates it fresh.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentLoader != null) {
                            currentLoader.cancel(true);
                            currentLoader = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_LOADING);
                        }
                    }
                });
                dialog = pdialog;
                break;
        }
        // Other ids are left to the superclass.
        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Fills the info dialog, or starts the lookup behind the loading dialog. Starting it here
     * means it also runs when the framework brings the loading dialog back after recreation, using
     * the restored pendingItem. Each info section has a heading, a divider line and a text that
     * are shown or hidden together.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled while the dialog is not meant to be visible or its view does not
            // exist.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // A null or empty title shows a placeholder.
                if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                    textView.setText(getString(R.string.track_has_no_title));
                } else {
                    textView.setText(trackInfoTitle);
                }
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }


            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll position is restored in a post, after the description has been
                    // laid out. The method then returns, since the description is the last
                    // section.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                    return;
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_TRACK_INFO_LOADING) {
            // For get track info
            final AudioItem trackItem = pendingItem; 
            // Without an item nothing can be fetched. The dialog removal is posted, so it runs
            // after the current prepare call rather than during it.
            if (trackItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_LOADING);
                            showToast(getString(R.string.could_not_fetch_info_title));
                        }
                    });
                }
                return;
            }

            // Live streams use the stream status lookup; everything else reads the track's tags.
            if (trackItem.type.isLiveStream()) {
                // Only fetch the data if the stored version is not the version we just tried to obtain
                boolean newShoutcastInfo = isNewTrackInfo(trackItem.uri);
                // A stream that failed last time is not asked again and gets the title-only dialog
                // at once.
                if (newShoutcastInfo) {
                    pendingItem = trackItem;
                    final ShoutcastInfoTask.Callback callback = new ShoutcastInfoTask.Callback() {
                        public void onInfoLoaded(final ShoutcastInfo info) {
                            showTrackInfo(trackItem, info);
                        }

                        public void onError(String url, int code) {
                            // the stream's status page is not asked for again
                            lastBadHtml = url;
                            showTrackInfo(trackItem, null);
                        }
                    };
                    // The task reports to the callback; both outcomes go through showTrackInfo, a
                    // failure with null info.
                    ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                    currentLoader = task;
                    task.execute(new String[]{trackItem.uri});
                } else {
                    showTrackInfo(trackItem, ShoutcastInfo.empty());
                }
            } else {
                // Kept until the callback arrives, so a recreation can restart the lookup.
                pendingItem = trackItem;
                // -- Setup the metadata callback
                final TrackInfoCallback callback = new TrackInfoCallback() {
                    // Clears the lookup state at once and posts the dialog work to the handler. A
                    // null info ends with a toast naming the track instead of a dialog.
                    public void onTrackInfo(final TrackInfo info) {
                        currentLoader = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_TRACK_INFO_LOADING);
                                    if (info == null) {
                                        showToast(getString(R.string.error_unable_to_fetch_metadata, trackItem.title));
                                        return;
                                    }
                                    // Tags fill the title, artist, album and year; the stream
                                    // section is cleared, and the description comes from the
                                    // playlist item.
                                    trackInfoTitle = info.title;
                                    trackInfoShoutcast = "";
                                    trackInfoArtist = info.artist;
                                    trackInfoAlbum = info.album;
                                    trackInfoYear = info.year;
                                    trackInfoDescription = trackItem.description;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                if (trackItem.isAsset() && playlist == null) {
                    // Restored before the playlist is back, the asset's folder is not known yet: the
                    // lookup ends as one that found no tags.
                    callback.onTrackInfo(null);
                } else if (trackItem.isAsset()) {
                    // Assets are opened from the playlist's folder: folder "audio" and uri
                    // "song.mp3" give "audio/song.mp3", and a null or empty folder uses the uri
                    // unchanged.
                    AssetInfoTask metadataTask = new AssetInfoTask(callback);
                    currentLoader = metadataTask;
                    try {
                        String assetPath = trackItem.uri;
                        String assetFolder = playlist.folder;
                        if (assetFolder != null && !"".equals(assetFolder)) {
                            assetPath = assetFolder + "/" + assetPath;
                        }
                        // openFd throws an IOException for an asset that is missing or stored
                        // compressed, which ends the lookup with a toast.
                        metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch (IOException io) {
                        io.printStackTrace();
                        currentLoader = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    removeDialog(DIALOG_TRACK_INFO_LOADING);
                                    showToast(getString(R.string.error_unable_to_fetch_metadata, trackItem.title));
                                }
                            });
                        }
                    }
                } else {
                    // Other items are looked up by URI in the background.
                    ItemInfoTask task = new ItemInfoTask(callback);
                    currentLoader = task;
                    task.execute(new String[]{trackItem.uri});
                }
            }
        }
    }
    
    /**
     * Returning from the write-settings screen continues a pending sound request with the storage
     * step if the grant was given, and drops the request otherwise.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // The user canceled the operation.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return !(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Final step of a sound request. It checks that external storage is mounted, that pos names a
     * playlist item, that the item is not a live stream, and that a ringtone has telephony; each
     * failure ends with a toast naming the problem. On success, SetRingtoneService receives the
     * item, the playlist folder and the sound kind.
     */
    private void setItemAsSound(int pos, int type) {
        String sdCardState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(sdCardState)) {
            Toast.makeText(
                    Audio260586.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem amap = null;
        if (playlist != null) {
            amap = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
            if (amap != null) {
                if (amap.type.isLiveStream()) {
                    Toast.makeText(
                            Audio260586.this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && type == SOUND_TYPE_RINGTONE) {
                    Toast.makeText(
                            Audio260586.this,
                            getString(R.string.unable_to_set_ringtone_on_wifi),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev585695.app741770.SetRingtoneService.AUDIO_ITEM", amap);
                intent.putExtra("com.mivorio.dev585695.app741770.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev585695.app741770.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                String message = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(Audio260586.this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio260586.this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Display name for a sound kind; only the three SOUND_TYPE values are valid, and any other
     * value throws.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case SOUND_TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case SOUND_TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case SOUND_TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds the listening-to line. Example: title T, artist A, album B and year Y give T (A, B,
     * Y); with only a year, T (Y); a remote item adds a space and its URI. Without a title the URI
     * alone is used, and without either the result is empty.
     */
    private String buildShareText(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String year = item.year;
                String album = item.album;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasAlbumExtended = hasArtist || hasYear || hasAlbum;
                String detail = title;
                if (hasAlbumExtended) {
                    detail += " (";
                    if (hasArtist) {
                        detail += artist;
                        if (hasAlbum) {
                            detail += ", " + album;
                        }
                        if (hasYear) {
                            detail += ", " + year;
                        }
                    } else if (hasAlbum) {
                        detail += album;
                        if (hasYear) {
                            detail += ", " + year;
                        }
                    } else if (hasYear) {
                        detail += year;                        
                    }
                    detail += ")";
                }
                if (item.isRemote()) {
                    if (detail.length() > 0) {
                        detail += " ";
                    }
                    detail += item.uri;
                }
                trackTitle = detail;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }
        // An empty result stays empty so callers can substitute the app name.
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    /*
     * View.OnClickListener methods
     */

    @Override
    public void onClick(View v) {
        // Dispatches the control bar buttons by view id.
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play sends the service the local playlist, with resumePosition set to 0, and the play
        // action for the current index, or for 0 without a playlist.
        if (id == R.id.play) {
            // Restart currently loaded track
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev585695.app741770.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev585695.app741770.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this list, it moves the track. Otherwise only the local index
            // moves, and the rows are redrawn to show it.
            if (isCurrentPlaylistPlaying()) {
                Intent skipBackIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(skipBackIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent skipForwardIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(skipForwardIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between sequential and shuffled and announces the new
            // mode.
            Playlist.PlayOrder shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.PlayOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlayOrder.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing
            // each.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /*
     * Private methods
     */

    private void startRefreshing() {
        // Before the menu exists there is no item to animate, so the request is kept in
        // startProgressWhenReady for onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the spinner view and any deferred request.
     */
    private void stopRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the control bar in line with the service. Without a service, or when the service
     * plays a different list, the bar shows the idle state: a disabled seek bar, zero times, the
     * no-track title and a redraw of every row. Otherwise it shows duration, position and title,
     * and wires the seek bar. Nothing happens when the layout has no seek bar.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                if (!isCurrentPlaylistPlaying()) {
                    seekBar.setEnabled(false);
                    seekBar.setProgress(0);
                    setPlayPauseVisible(false);
                    setCurrentTime("0:00");
                    setTotalTime("0:00");
                    setTrackTitle(getString(R.string.no_track));
                    resetBlink();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    seekBar.setEnabled(true);
                    if (audioService.hasTrack()) {
                        int duration = audioService.getDuration();
                        // Positions from getPosition are set on the bar unchanged, so its maximum
                        // is the duration in the same units.
                        seekBar.setMax(duration);
                        // The title is replaced only when no title view has been found yet or no
                        // real title is shown, so a text already set by a broadcast, such as an
                        // error message, stays.
                        if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // -1 means no position is known and shows as zero.
                        int progress = audioService.getPosition();
                        if (progress != -1) {
                            seekBar.setProgress(progress);
                            setCurrentTime(TimeFormat.format(progress));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                        duration = audioService.getDuration();
                        if (duration != -1) {
                            setTotalTime(TimeFormat.format(duration));
                        } else {
                            setTotalTime("0:00");
                        }
                        // While the service reports playing, progressUpdater advances the bar
                        // every 1000 ms.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    } else {
                        seekBar.setProgress(0);
                    }
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only user drags seek, and only when the service plays this list; the
                            // time label follows the thumb either way.
                            if (fromUser && audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
                    // Shows pause while playing and play otherwise.
                    setPlayPauseVisible(audioService.isPlaying());
                }
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reads the repeat mode from REPEAT_MODE, OFF when unset; valueOf throws
     * IllegalArgumentException for a name that is not a RepeatMode. The fallbacks to the playlist,
     * the service and OFF apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences p = getAudioPreferences();
        Playlist.RepeatMode repeat = null;
        if (p != null) {
            String mode = p.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(mode);
        }
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }
    /**
     * Same scheme for the play order, stored under PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.PlayOrder getShuffleMode() {
        SharedPreferences p = getAudioPreferences();
        Playlist.PlayOrder shuffle = null;
        if (p != null) {
            String mode = p.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name());
            shuffle = Playlist.PlayOrder.valueOf(mode);
        }
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.playOrder;
            } else if (audioService != null) {
                shuffle = audioService.getPlayOrder();
            } else {
                shuffle = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAge as its maximum age in
     * milliseconds. The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an
     * expansion.
     */
    private void requestPlaylistLoad(final long maxAge) {
        Intent intent = new Intent("com.mivorio.dev585695.app741770.Audio260586.PlaylistManager.action.LOAD", null, this, Audio260586_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.FILENAME", "Audio260586_playlist.json");
        intent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The list is handed over through setCurrentPlaylist before the save request goes out.
     */
    private void requestPlaylistSave() {
        Intent intent = new Intent("com.mivorio.dev585695.app741770.Audio260586.PlaylistManager.action.SAVE", null, this, Audio260586_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.FILENAME", "Audio260586_playlist.json");
        Audio260586_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Shows exactly one of play and pause: pause only while the service is playing and plays this
     * list, play in every other case.
     */
    private void setPlayPauseVisible(boolean playing) {
        playing = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * Active shuffle keeps the current icon and switches to themeColor; sequential resets the icon
     * and uses the secondary color.
     */
    private void updateShuffleIndicator(Playlist.PlayOrder p) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (p) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One-track repeat uses its own icon; all-tracks and off share the plain repeat icon and
     * differ only in tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode r) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (r) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Ignores null or empty text.
     */
    private void showToast(String text) {
        if (text == null || text.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }
    private void setTotalTime(String message) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(message);
        }
    }

    private void setCurrentTime(String message) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(message);
        }
    }

    /**
     * Records the message in statusText even when the title view cannot be found, so
     * onSaveInstanceState and the no-track comparisons still see it.
     */
    private void setTrackTitle(String message) {
        statusText = message;
        if(titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(message);
        }
    }

    /**
     * Stops the blink and makes the time visible, since the blink may have left it hidden; nothing
     * happens before the time view has been looked up.
     */
    private void resetBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the cache file path
     * for it exists on disk.
     */
    boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /*
     * Receivers, Connections
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Takes the service instance from the binder and refreshes the controls. It then
        // reconciles the playlists: a service with no tracks receives the local list, and a
        // matching service list replaces the local one in the field and in the adapter. A
        // different list is left alone. A pending autoplay runs last, then the indicators are set
        // from the stored modes.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
            audioBound = true;

            refreshPlayerUi();

            // A paused track of this list starts the time blink at once.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumePending(false);
                } else if(playlist.matches(servicePlaylist)) {
                    // From here on both sides share one instance, so moves made through either are
                    // seen by the other.
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setResumePending(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // Unlike refreshTrackAdapter, this serves the request whatever state the service
                // is in.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrackAt(0);
                    playFirstPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        // The service reference is kept; playTrackAt uses audioBound being false to bind again.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Selects the shared cache file and hands this activity's own cache file name to
            // mergeAndDelete.
            audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio260586_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Flips the current time between visible and invisible on each run. It is started while
     * playback is paused; resetBlink and onStop stop it.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Moves the seek bar and the time label to the service position, then reschedules itself 1000
     * ms later while playing. The loop ends when the service is gone, when onStop has cleared
     * seekBar, or when playback stops; refreshPlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormat.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Receives the two SetRingtoneService result actions registered in onStart.
     */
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
     * Applies the playlist manager's replies. A loaded or expanded playlist replaces the local
     * one, keeps the stored shuffle and repeat modes, passes through applyLoadedPlaylist and is
     * shown in the list. NOT_LOADED starts an expansion, and among the errors only an expanding
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev585695.app741770.Audio260586.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local list is replaced: true when the service has no list or
                // its list matches the old local one, and then the service is given the new list
                // below.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlayOrder shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio260586_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio260586.this.playlist = loadedPlaylist;
                    // The stored modes override whatever the loaded file carried.
                    Audio260586.this.playlist.repeatMode = repeat;
                    Audio260586.this.playlist.playOrder = shuffle;

                    applyLoadedPlaylist(Audio260586.this.playlist);

                    // applyLoadedPlaylist runs first, so the index it keeps is already in place
                    // when the adapter shows the list.
                    refreshTrackAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is saved back through the manager.
                    requestPlaylistSave();
                    // Make sure we're currently playing the correct entries
                    if (playing) {
                        audioService.setPlaylist(Audio260586.this.playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev585695.app741770.Audio260586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the list is built by expansion instead.
                requestPlaylistExpand();
            } else if ("com.mivorio.dev585695.app741770.Audio260586.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlayOrder shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio260586_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio260586.this.playlist = loadedPlaylist;
                    Audio260586.this.playlist.repeatMode = repeat;
                    Audio260586.this.playlist.playOrder = shuffle;

                    applyLoadedPlaylist(Audio260586.this.playlist);

                    refreshTrackAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Make sure we're currently playing the correct entries
                    if (playing) {
                        audioService.setPlaylist(Audio260586.this.playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner stops even when the manager had no playlist to give.
                stopRefreshing();

            } else if ("com.mivorio.dev585695.app741770.Audio260586.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.mivorio.dev585695.app741770.Audio260586.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // A status name that is not a PlaylistStatus makes valueOf throw
                    // IllegalArgumentException.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Gives the service the new list while keeping its current track. When the service's list
         * differs in content from the old local list but matches the loaded one, the current index
         * is carried over, and the loaded list also takes the service's playback state. A service
         * list that differs from the old local list and does not match the loaded one is left
         * unchanged.
         */
        private void applyLoadedPlaylist(Playlist loadedPlaylist) {
            if (audioService != null && loadedPlaylist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.prepareComparison();
                    if (!servicePlaylist.contentEquals(playlist)) {
                        if (!servicePlaylist.matches(loadedPlaylist)) {
                            return;
                        }
                        // Keep the currently playing track selected in the new playlist
                        int oldIndex = servicePlaylist.getCurrentIndex();
                        // Example: the service index is 4 and its item 4 is still the playing
                        // item, so 4 is used. If the index is -1 or points elsewhere, the playing
                        // item is searched in the loaded list, first as an item and then by URI,
                        // and the result is -1 when there is no current item.
                        if (oldIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                oldIndex = loadedPlaylist.indexOf(currentItem);
                                if (oldIndex == -1) {
                                    oldIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                oldIndex = -1;
                            }
                        }
                        // An index the loaded list does not have leaves the list's own current
                        // index unchanged.
                        if (loadedPlaylist.isValidIndex(oldIndex)) {
                            loadedPlaylist.setCurrentIndex(oldIndex);
                        }
                    }
                    // Copied whenever the service has a list, even when no index was carried over.
                    loadedPlaylist.playbackState = audioService.getState();
                }
                audioService.setPlaylist(loadedPlaylist);
                audioService.resumePosition = 0;
            }
        }
    }

    /**
     * Every cache broadcast redraws all rows, since the receiver does not read which entry
     * changed.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // the rows show each track's cache state
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Applies the service's playback broadcasts to the controls; they are ignored unless the
     * service is playing this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev585695.app741770.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev585695.app741770.extra.STATE");
                intent.getIntExtra("com.mivorio.dev585695.app741770.extra.PLAYER_TYPE", 0);
                // valueOf throws for a state name that is not a PlaybackState.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // The pause button shows while a track prepares, before audio starts.
                        setPlayPauseVisible(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopping resets the bar and blanks the title unless it already shows the
                    // no-track text. The seek bar is looked up again because onStop may have
                    // cleared it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // A full refresh also schedules the one-second progress loop when the service
                    // reports playing.
                    case Playing:
                        refreshPlayerUi();
                        setPlayPauseVisible(true);
                        resetBlink();
                        break;
                    // Paused playback makes the elapsed time blink.
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // There's no way to tell which entry changed, so just update them all
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev585695.app741770.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while a seek bar is cached.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev585695.app741770.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev585695.app741770.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String playerTitle = intent.getStringExtra("com.mivorio.dev585695.app741770.extra.NOW_PLAYING_TEXT");
                // Example: empty text becomes the no-track text. While the service is stopped, any
                // other text becomes an empty title, unless the no-track text is showing, in which
                // case the new text is shown.
                if (playerTitle == null || playerTitle.length() == 0) {
                    playerTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        playerTitle = "";
                    }
                }
                setTrackTitle(playerTitle);
            } else if ("com.mivorio.dev585695.app741770.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes
            } else if ("com.mivorio.dev585695.app741770.broadcast.ERROR".equals(action)) {
                // Errors replace the track title with the message.
                String message = intent.getStringExtra("com.mivorio.dev585695.app741770.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background pass over the playlist that brings cache entries in line with the files on disk
     * and with playback. It reads the owner's playlist and services, so owner must be set before
     * execute. With the audio service it also sets playing, streaming, paused or stopped states;
     * without it, only the file checks run. It returns whether anything changed, and onPostExecute
     * then redraws every row.
     */
    final class PlaylistCacheTask extends AsyncTask{

        Audio260586 owner;

        @Override
        protected final Object doInBackground(Object[] objectArray) {
            boolean updated = false;
            Playlist playlist = owner.playlist;
            AudioCacheService audioCache = owner.audioCacheService;
            if (playlist != null && audioCache != null) {
                // Connectivity is read once per pass.
                boolean allowWifi = ConnectionChecker.isWifiConnected();
                boolean allowCell = ConnectionChecker.isConnected();
                if (owner.audioService != null) {
                    boolean playingPlaylist = playlist.matches(owner.audioService.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty(),
                    // so no entry counts as active.
                    AudioItem currentActiveItem = playingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int n = playlist.size();
                    // Checking isCancelled on each track lets the cancel in onStop end the pass
                    // between tracks.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean activeEntry = audioItem.isSameTrack(currentActiveItem);
                            // Only entries the cache knows about are checked against their files.
                            if (audioCache.isCached(uri)) {
                                CacheItem item = audioCache.getCacheItem(uri);
                                // A cached entry whose check fails loses its cached flag. A
                                // DOWNLOADED entry without the flag gets it if the check passes,
                                // or is set back to NONE if it fails.
                                if (item.cached) {
                                    // Verify that file is still on the local file system
                                    boolean cacheValid = allowWifi && owner.isCachedFilePresent(item.fileName);
                                    if (!cacheValid) {
                                        audioCache.setCached(uri, false);
                                        updated = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Verify that file is still on the local file system
                                    boolean cacheValid = allowWifi && owner.isCachedFilePresent(item.fileName);
                                    if (cacheValid) {
                                        // Make sure that downloaded items have the download flag set
                                        audioCache.setCached(uri, true);
                                    } else {
                                        audioCache.setPlaybackStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // Queued downloads start when a connection exists; a PLAYING or
                                // STREAMING entry that is no longer the active one becomes
                                // STOPPED.
                                if (allowCell && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        audioCache.download(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingPlaylist || !activeEntry) {
                                        audioCache.setPlaybackStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The active entry's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playingPlaylist && activeEntry) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        audioCache.setPlaybackStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCache.setPlaybackStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    audioCache.setPlaybackStatus(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    // In any other service state the entry is left as it is, and
                                    // the pass does not count it as a change.
                                    continue;
                                }
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without the service, only the file checks run. Any entry they change counts
                    // as updated, while valid cached entries and entries not in the DOWNLOADED
                    // state are skipped.
                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (audioCache.isCached(uri)) {
                                CacheItem item = audioCache.getCacheItem(uri);
                                if (item.cached) {
                                    // Verify that file is still on the local file system
                                    boolean cacheValid = allowWifi && owner.isCachedFilePresent(item.fileName);
                                    if (cacheValid) {
                                        continue;
                                    }
                                    audioCache.setCached(uri, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    // Verify that file is still on the local file system
                                    boolean cacheValid = allowWifi && owner.isCachedFilePresent(item.fileName);
                                    if (cacheValid) {
                                        // Make sure that downloaded items have the download flag set
                                        audioCache.setCached(uri, true);
                                    } else {
                                        audioCache.setPlaybackStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws only when the pass was not canceled, changed
         * something, and the owner's list still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean b = (Boolean) result;
            if (!isCancelled() && b.booleanValue() && owner.recyclerView != null) {
                // notify adapter that we have new data
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    // There's no way to tell which entry changed, so just update them all
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
