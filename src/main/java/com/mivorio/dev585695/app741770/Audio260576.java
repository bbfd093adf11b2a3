/*
 * Runs the audio playlist screen: a RecyclerView of tracks, a bar of playback controls, and menus
 * for playing, sharing, downloading and setting tracks as phone sounds. Playback goes to a bound
 * AudioService and downloads to a bound AudioCacheService. An expandable playlist is loaded,
 * expanded and saved by the Audio260576_PlaylistManager service, which answers through local
 * broadcasts. onCreate restores saved fields and starts the playlist load. onStart binds both
 * services and registers four receivers, and onStop saves, unbinds and unregisters them again. The
 * playlist field, the audioService reference and the track info fields are shared by the
 * callbacks, receivers and dialog code.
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
 * Acts as the click listener for the control buttons and as both the row click and row context
 * listener of PlaylistAdapter, which is why refreshPlaylistView passes this three times to the
 * adapter.
 */
public class Audio260576 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextListener {

    /**
     * Managed dialog ids passed to showDialog and removeDialog. The loader dialog is shown first,
     * its onPrepareDialog starts the lookup, and the info dialog replaces it once the data is in
     * the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_LOADER = 3;

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo, and the share actions use it to
     * build the fallback text naming the app.
     */
    int appNameResId = -1;

    private static boolean defaultEnabled = true;

    /**
     * True when the track list comes from the playlist manager service rather than straight from
     * resource arrays. It is saved across recreation and gates the reload in onRestart and the
     * save in onStop.
     */
    private boolean playlistExpandable;
    private LocalBroadcastManager localBroadcastManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation that was asked for before the menu existed; onCreateOptionsMenu
     * starts it once the refresh item can be found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Cached control views, looked up lazily. onStop and playTrackAt set seekBar or titleView to
     * null, so the next use finds the current view again.
     */
    private SeekBar seekBar;
    private TextView titleView;
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;

    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding is set before bindService and
     * stays set until onStop. Together they stop onStart from binding a second time while a bind
     * is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cancelled and cleared in onStop so a background pass does not outlive the started screen.
     */
    private Audio260576.TrackInfoSyncTask playlistTask;

    /**
     * The list the adapter shows. onServiceConnected may replace it with the service's own
     * playlist object when the two match, so later changes to order or repeat mode then reach the
     * service as well.
     */
    private Playlist playlist;
    /**
     * True while the track info dialog is open; saved in the instance state, and cleared by the
     * dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Set when onCreateDialog inflates the info layout; onPrepareDialog fills it, and
     * onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description ScrollView. It is saved only while the dialog shows and is
     * reapplied in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the info dialog; a null or empty value hides that section, including its
     * heading and separator line.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is saved as a parcelable, so a recreated screen
     * sees it and resumes the lookup when the managed loader dialog is prepared again.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when a result arrives.
     */
    ContentLoadTask trackInfoLoader;
    /**
     * URI of the last stream whose status could not be read; hasNewTrackInfo compares against it.
     * It is volatile, so a write made on one thread is seen by reads on another.
     */
    volatile String lastFailedUrl;

    private PlaybackTask activeTask;

    /**
     * Static, so every instance shares one helper; it is used only to answer isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Feature switches for the track context menu. Each one both adds the menu entry and lets
     * onContextItemSelected act on it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true and both the playlist and the service are ready, track 0 plays once, under the
     * same conditions that apply to autoPlayTrack.
     */
    private boolean pendingFirstTrack;
    /**
     * Track index requested by the launching intent, or -1. It is reset to -1 as soon as it has
     * been served.
     */
    private int autoPlayTrack = -1;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean configChanging;
    /**
     * Read from the podcast preferences on every onStart.
     */
    private PlaybackType playerType = PlaybackType.STREAM;

    /**
     * One reused Toast, so quick toggles of shuffle or repeat replace the text instead of queuing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * Both colors start as the same ARGB value until applyColorScheme derives them from the
     * toolbar theme or from the toolbar swatch.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Delegates to the shared helper with the tag "material"; the parent class list comes from a
     * string array resource.
     */
    @Override protected boolean isParentReachable() { return activityHelper.isReachable(this, "material"); }
    @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Audio260576_activity_title); }
    @Override protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override protected boolean isToolbarEnabled() { return true; }
    @Override protected boolean isDetailActivity() { return false; }
    /**
     * Called by the base class to set the layout; onCreate depends on the IDs in audio_main, such
     * as recycler and contentAdLayout.
     */
    @Override protected void setContentView() { setContentView(R.layout.audio_main); }
    @Override protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * The order matters: controls are inflated and wired first, the saved state is read next, and
     * only then is the playlist source chosen, because that choice reads the restored flags. The
     * ad, the display rotation and the initial colors come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio260576_activity_title);

        // The controls come from a stub. setInflatedId(View.NO_ID) lets the inflated view keep the
        // id declared in its own layout.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            // A stub that inflates to nothing is hidden so it takes no space.
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons may already be cached, so they are looked up only when null. All six
        // controls share one listener, which dispatches on the view id.
        if (playButton == null) {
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
        ImageButton b = (ImageButton)findViewById(R.id.prev);
        if (b != null) b.setOnClickListener(this);
        b = (ImageButton)findViewById(R.id.next);
        if (b != null) b.setOnClickListener(this);
        b = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (b != null) b.setOnClickListener(this);
        b = (ImageButton)findViewById(R.id.indicator_repeat);
        if (b != null) b.setOnClickListener(this);

        // The layout must contain the recycler: unlike the controls, it is used without a null
        // check. The list uses a vertical LinearLayoutManager, which savePlaybackState later
        // queries.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // setup variable defaults
        if (appNameResId == -1) appNameResId = AppInfo.getAppNameResId(this);

        // restore instance state
        boolean isTrackInfoLoading = false;
        // Restores exactly the keys written in onSaveInstanceState; a fresh start skips this and
        // keeps the field defaults.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means the info lookup was in progress, which changes the max
            // age used for the playlist load below.
            if (pendingItem != null) isTrackInfoLoading = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when the dialog was not showing, because the scroll offset is written
            // only in that case.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is shown right away, so the title does not flash the
            // placeholder until the service reports in.
            if (statusText != null) {
                setTitleText(statusText);
            }
            // Restores the two menu flags and the expandable flag before the branch below, which
            // relies on them when a load is already running.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // read the launch extras
        Intent intent = this.getIntent();
        // The launch extras are read only when the activity has an intent.
        if (intent != null) {
            // -1 means no track was requested at launch.
            // The launch index is served once; a restored screen has served it already.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        // load the playlist
        pendingFirstTrack = false;
        // When the manager is already loading or expanding for this screen, no new request is
        // sent: its broadcast reaches the receiver registered in onStart.
        if (!Audio260576_PlaylistManager.isLoadingOrExpanding(this)) {
            // The list is expandable when the track type and file arrays call for it; in that case
            // the content comes from the manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio260576_track_types, R.array.Audio260576_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The value becomes the MAX_AGE_MILLISECS extra. A screen recreated with the info
                // dialog open or loading sends 0; otherwise it sends one day.
                long time = (showingTrackInfo || isTrackInfoLoading) ? 0 : 86400000;    // 86400000 = 24 hours in milliseconds
                loadPlaylist(time);
            } else {
                // use static playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio260576/playlist_741770_585695_260576";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(
                        this,
                        R.array.Audio260576_track_files, R.array.Audio260576_track_titles, R.array.Audio260576_track_descriptions,
                        R.array.Audio260576_track_types);
                trackBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
                trackBuilder.playOrder = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                // The adapter is created here for fixed lists; for expandable lists that happens
                // when the manager's broadcast arrives.
                refreshPlaylistView();
            }
        } else {
            // Only on a fresh start; after recreation the restored expandable and refresh flags
            // already hold.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio260576_track_types, R.array.Audio260576_track_files);
            }
            // Shows the refresh spinner while an expansion started earlier is still running. If
            // the menu does not exist yet, the start is deferred.
            if (Audio260576_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Asks for an ad in the content container; onDelayedAdLoad repeats the same call.
        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdController.loadAd(this, adContainer);

        // Records the rotation at creation; a missing default display leaves it at -1.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 tells applyColorScheme to take the foreground color from the toolbar theme.
        applyColorScheme(-1);
    }

    /**
     * Sets the play, pause, previous and next tints and the title and time colors to the active
     * color. The shuffle and repeat indicators get the inactive color until updateShuffleIcon and
     * updateRepeatIcon recolor them for the current mode. color -1 means read the theme's
     * foreground color.
     */
    private void applyColorScheme(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // A theme id of 0 means the attribute is not set, so activeColor keeps its earlier
            // value.
            if (theme != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.wrapContext(this, theme));
            }
        } else {
            activeColor = color;
        }

        // Without a toolbar theme the inactive color equals the active one; with a theme, it is a
        // secondary shade derived from the active color.
        inactiveColor = activeColor;

        int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapContext(this, theme), activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(activeColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(activeColor);

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(activeColor);
    }

    /**
     * The swatch arrives from the base class. A background of -1 leaves the controls background
     * alone, and a foreground of -1 falls back to the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBg, int toolbarFg) {
        if (toolbarBg != -1) {
            toolbarColor = toolbarBg;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null) linearLayout.setBackgroundColor(toolbarColor);
        }
        applyColorScheme(toolbarFg);
    }

    /**
     * Produces "audio_event" by lowercasing the activity type and adding a suffix.
     */
    private static String buildEventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * Runs on every start. The binds and each receiver registration are guarded by flags or null
     * checks, so repeated starts without an onStop in between do not double-register.
     * refreshPlaybackUi then draws whatever state is known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlaybackType(this);

        // bind to the audio service
        if (!serviceBound && !serviceBinding) {
            // Set before binding, so a second onStart that comes before onServiceConnected does
            // not bind again.
            serviceBinding = true;
            Intent bindIntent = new Intent("com.mivorio.dev585695.app741770.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev585695.app741770.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioConnection, BIND_AUTO_CREATE);
            // The cache service is bound under the same guard; onStop always unbinds both
            // connections together.
            bindService(new Intent("com.mivorio.dev585695.app741770.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // register broadcast receivers for audio service
        if (audioServiceReceiver == null) {
            // Listens for state, now playing text, position, track and error broadcasts from the
            // audio service; AudioServiceReceiver ignores them unless this playlist is the active
            // one.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev585695.app741770.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev585695.app741770.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev585695.app741770.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev585695.app741770.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev585695.app741770.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            // Results from SetRingtoneService after setTrackAsSound starts it.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev585695.app741770.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev585695.app741770.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        // register broadcast receivers for the cache service's changes of a track
        if (cacheReceiver == null) {
            // Cache status, deletion and error broadcasts only cause the rows to be redrawn,
            // because each row shows its track's cache state.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev585695.app741770.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev585695.app741770.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev585695.app741770.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // register broadcast receivers for playlist manager
        if (playlistReceiver == null) {
            // Answers to the LOAD, EXPAND and SAVE requests sent to the playlist manager;
            // PlaylistManagerReceiver handles each action.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev585695.app741770.Audio260576.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev585695.app741770.Audio260576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev585695.app741770.Audio260576.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev585695.app741770.Audio260576.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev585695.app741770.Audio260576.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // setup the playback UI
        refreshPlaybackUi();
    }

    /**
     * Only expandable playlists react here. The manager's stored status picks the step: EXPANDED
     * expands again, SAVED reloads with a one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // Ads are refreshed only on the expandable path.
            AdController.refresh();

            PlaylistStatus status = Audio260576_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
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
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the list position and playlist state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        configChanging = false;
    }

    /**
     * Repeats the ad request once the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdController.loadAd(this, adContainer);
    }

    /**
     * Undoes what onStart set up, in reverse: saves the playlist, cancels the sync task, unbinds
     * the services and unregisters the receivers. Clearing each reference lets the next onStart
     * set it up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // save the playlist
        if (playlistExpandable && !Audio260576_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (playlistTask != null) {
            playlistTask.cancel(true);
            playlistTask = null;
        }

        // Unbinding here pairs with the bind in onStart, also while the connection is pending. Both
        // flags are reset so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            // Both connections were bound together in onStart, so both are unbound together.
            unbindService(audioConnection);
            unbindService(cacheConnection);
            cacheBound = false;
            serviceBound = false;
            serviceBinding = false;
        }

        // Each receiver is set to null after unregistering, which is what makes the next onStart
        // register it again.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These cached views are dropped so they are looked up again after a restart. The blink
        // starts again in onServiceConnected while paused.
        timeBlinker.stop();
        // titleView and seekBar are dropped so they are looked up again after a restart.
        titleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a stopped screen does not start the spinner when
        // its menu is built.
        stopRefreshAnimation();
    }

    /**
     * Cancels an info lookup still in flight and drops the pending item so no dialog is posted for
     * a dead activity. audioService is cleared before the superclass runs.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks the coming destruction as a configuration change before handing back the superclass's
     * retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. pendingItem is written only when set, and the
     * scroll offset only while the info dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live ScrollView position is read here, so a rotation keeps the reader's place in a
        // long description.
        if (showingTrackInfo && trackInfoView != null) {
            View childView = trackInfoView.findViewById(R.id.scrollview);
            if (childView != null) {
                trackInfoScrollY = childView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Restoring is done in onCreate, because the playlist branch there needs the restored flags
     * first.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Sends EXPAND to the playlist manager with the four resource array IDs and the playlist file
     * name. The result comes back as PLAYLIST_EXPANDED or as an ERROR broadcast, which stops the
     * spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev585695.app741770.Audio260576.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio260576_PlaylistManager.class);

        // add the playlist id and the build parameters
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio260576/playlist_741770_585695_260576";
        builder.buildMode = Playlist.BuildMode.AUTOMATIC;
        builder.playOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The shell playlist, with path, mode, order, repeat and id, is handed to the manager
        // through its static setter before the service is started.
        Audio260576_PlaylistManager.setCurrentPlaylist(builder.build());

        // add the resource arrays specific to this activity
        intent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.FILES_RES_ID", R.array.Audio260576_track_files);
        intent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio260576_track_titles);
        intent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio260576_track_descriptions);
        intent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio260576_track_types);

        intent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.FILENAME", "Audio260576_playlist.json");

        // Asks the manager to save the expanded list to the same JSON file that loadPlaylist
        // reads.
        intent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and later just swaps its playlist, then scrolls back
     * to the saved row. The pending autoplay is served here only when the service is already
     * connected; otherwise onServiceConnected serves it.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The row layout is specific to this screen; the adapter gets this as context, click
            // listener and context menu listener.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio260576);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is the first fully visible row recorded by savePlaybackState; it defaults
            // to the top row.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // apply autoplay track index
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaylistActive = playlist.matches(audioService.getPlaylist());
                // A launch track plays only when the service is stopped, or paused on another
                // playlist. For example, with autoPlayTrack 3 and the service paused on this same
                // list, nothing plays, but the index is still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistActive)) {
                    playTrackAt(autoPlayTrack);
                }
                // Cleared whether it played or not, so the request is served at most once.
                autoPlayTrack = -1;
                pendingFirstTrack = false;
            } else if (pendingFirstTrack) {
                boolean isPlaylistActive = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistActive)) {
                    playTrackAt(0);
                }
                pendingFirstTrack = false;
            }
        }
    }

    /**
     * A negative position means no row and is ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) return;
        playTrackAt(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the track as current in the local list, then hands the whole list and the index to the
     * service with a PLAY intent. It returns early when the adapter has no item at that position,
     * so no intent is sent.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        AudioItem audioItem = null;
        // The adapter's item is used rather than the playlist's, so the lookup follows the list as
        // displayed.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }
        if (audioItem == null) {
            return;
        }
        if (audioService != null) {
            // update service playlist
            audioService.setPlaylist(playlist);
            // Clears the resume position and resume flag, so the chosen track does not continue
            // from a position kept for an earlier one.
            audioService.resumePosition = 0;
            audioService.setResumePending(false);

            // setup the intent
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev585695.app741770.extra.TRACK_INDEX", position);

            // start the service
            startService(intent);
            // Forces setTitleText to look up the title view again on its next call.
            titleView = null;

            // bind if not yet bound
            if (!serviceBound) {
                // When not yet bound, the same play intent is used to bind; onServiceConnected
                // then refreshes the UI. When already bound, the UI is refreshed now.
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Shared preferences file holding the REPEAT_MODE and PLAYLIST_MODE keys that the getters and
     * setters below use.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev585695.app741770.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the local list, updates the icon, then persists it.
     * Callers from the menu pass a null toast text, so only the button shows a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes at once, so a getRepeatMode call right afterwards, for example
                // from onPrepareOptionsMenu, reads the new value.
                editor.commit();
            }
        }

        // show the toast text
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shuffles the local list, then shuffles the service's list only when there is no local list
     * or hasSameOrder reports that its order differs from the local one. This avoids a second
     * shuffle when both already agree.
     */
    private void setShuffleMode(Playlist.PlayOrder playOrder, String toastText) {
        if (playlist != null) {
            playlist.playOrder = playOrder;
            if (playOrder == Playlist.PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = playOrder;
            if (playOrder == Playlist.PlayOrder.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(playOrder);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }

        // show the toast text
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The stored name wins; valueOf throws IllegalArgumentException if the stored text is not a
     * RepeatMode name. The fallbacks to the playlist, the service and then OFF apply only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String playModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(playModeString);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, for the play order, with SEQUENTIAL as the stored default and
     * the last fallback.
     */
    private Playlist.PlayOrder getShuffleMode() {
        Playlist.PlayOrder playOrder = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String playModeString = prefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name());
            playOrder = Playlist.PlayOrder.valueOf(playModeString);
        }

        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.playOrder;
            } else if (audioService != null) {
                playOrder = audioService.getPlayOrder();
            } else {
                playOrder = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    /**
     * Writes the first fully visible row, the playback state name and the current track index in
     * one commit. When no row is fully visible, NO_POSITION, row 0 is saved. Nothing is written
     * when the layout manager does not exist yet.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // save the primary list index
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // save the playlist state
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit the change
                    editor.commit();
                }
            }
        }
    }

    /**
     * Share is forced into the action bar when enabled and removed otherwise. The refresh item is
     * kept only for expandable lists, and a spinner requested before the menu existed starts now.
     * The menu then goes to the base class's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Kept so startRefreshAnimation and stopRefreshAnimation can swap its action view
            // later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }


        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Re-checks the shuffle and repeat submenu entries from the stored modes each time the menu
     * opens, so changes made with the buttons show up.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // mark the check for shuffle mode
        MenuItem shufflePlaylist = menu.findItem(R.id.shuffle_mode);
        if (shufflePlaylist != null) {
            SubMenu subMenu = shufflePlaylist.getSubMenu();
            if (subMenu != null) {

                Playlist.PlayOrder shuffleMode = getShuffleMode();
                // Any order other than SEQUENTIAL checks the "on" entry.
                MenuItem item = subMenu.findItem(shuffleMode == Playlist.PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // mark the check for repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode playerMode = getRepeatMode();

                // OFF, and any value the switch does not list, check the "off" entry.
                int id = R.id.repeat_mode_off;
                switch (playerMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * isHandled false passes the item to the superclass; the repeat items do so only when there is
     * no playlist to apply them to.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean isHandled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Jumps to the service's current row only when the service is playing this list
                // and has a current index; otherwise a toast explains that there is no current
                // track.
                if (isPlaylistActive() && audioService.getPlaylist().getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    isHandled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    isHandled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    isHandled = false;
                }
                break;

            // After the mode changes, isHandled stays false, so the item is passed to the
            // superclass as well.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
                isHandled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
                isHandled = false;
                break;

            // Saves the scroll position first, then asks the manager to rebuild the list; the
            // spinner runs until the expand result arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                break;

            // Prefers the service's now playing text, skipping the no_track placeholder, and
            // appends the item's URI when the item is remote. Example: text "Song" and remote URI
            // u give the listening_to text for "Song", then a space, then u. Otherwise the local
            // current item is used, and the app name is the last fallback.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String statusText = audioService.getNowPlayingText();
                    if (statusText != null && statusText.length() > 0 && !statusText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, statusText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

                // Shared as plain text through the system share chooser.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                break;

            default:
                isHandled = false;
                break;
        }

        return isHandled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is connected, a local list exists, and it matches the service's
     * list. Controls, broadcasts and the seek bar all act on the service only in that case.
     */
    private boolean isPlaylistActive() {
        boolean isActive = false;
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            isActive = playlist != null && playlist.matches(servicePlaylist);
        }
        return isActive;
    }

    /**
     * The group id carries the action and the item id carries the row position;
     * onContextItemSelected decodes both. Track info (group 6) is offered only when the row has an
     * item, and the ringtone entry only on devices with voice telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasVoiceTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Item id -1 carries no row and goes straight to the superclass. Groups 1 to 3 set sounds, 4
     * shares, 6 shows info, 11 to 19 drive playback and downloads, and any other group goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean isHandled = true;

        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;

        switch (item.getGroupId()) {
            // Setting a sound needs two grants in turn: system settings write access, checked
            // here, then storage, checked in checkSoundPermission. Without settings access, a
            // dialog leads to the settings screen, and the flow resumes in onActivityResult.
            case 1: // set ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkSoundPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2: // set notification tone
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkSoundPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3: // set alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkSoundPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Shares one row's text built by buildNowPlayingText, with the app name as the
            // fallback; missing items and playlists get an error toast instead.
            case 4: // share
                if (shareEnabled) {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Only records the item and shows the progress dialog; the lookup itself starts in
            // onPrepareDialog when that dialog is prepared.
            case 6: // track info
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_LOADER);
                    }
                }
                break;
            // Only downloadable, non-live items qualify. A PLAY intent for the track is wrapped in
            // a PendingIntent and given to the cache service to fire after the download. It
            // carries another PendingIntent that reloads this screen's playlist file.
            case 11: {  // download and play
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code. Intents that differ
                            // only in extras would otherwise be treated as the same PendingIntent
                            // and replace one another.
                            int requestCode = RequestCodeGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String trackTitle = audioItem.title;

                            // create the play intent
                            Intent startIntent = new Intent("com.mivorio.dev585695.app741770.audio.action.PLAY", null, this, AudioService.class);
                            startIntent.putExtra("com.mivorio.dev585695.app741770.extra.TRACK_INDEX", position);
                            startIntent.putExtra("com.mivorio.dev585695.app741770.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                startIntent.putExtra("com.mivorio.dev585695.app741770.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            startIntent.putExtra("com.mivorio.dev585695.app741770.extra.PLAYLIST_MANAGER_PREFIX", Audio260576_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                startIntent.putExtra("com.mivorio.dev585695.app741770.extra.TITLE", trackTitle);
                            }

                            // create the load playlist intent
                            Intent loadIntent = Audio260576_PlaylistManager.createLoadIntent(this, "Audio260576_playlist.json");
                            startIntent.putExtra("com.mivorio.dev585695.app741770.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

                            // convert to a pending intent
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
                            if (pendingIntent != null) {

                                // hand the download to the cache service
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev585695.app741770.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev585695.app741770.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev585695.app741770.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev585695.app741770.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                buildEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
            break;
            // Pause and stop act only when the row is the current track of the service's list and
            // that list matches this one.
            case 16:
                if (audioService != null && this.playlist != null
                        && this.playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setResumePending(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && this.playlist != null
                        && this.playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setResumePending(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the playing track, seeks to 0 and records last played as 0. For another track,
            // only the cache record is reset, which needs the cache service. The rows are redrawn
            // only when one of these happened.
            case 18:    // reset
                if (audioService != null && this.playlist != null) {
                    boolean isCurrentTrack = false;
                    if (this.playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setLastPlayed(playlist.getTrackKey(position), 0);
                        }
                        isCurrentTrack = true;
                    } else if (cacheService != null) {
                        cacheService.setLastPlayed(playlist.getTrackKey(position), 0);
                        isCurrentTrack = true;
                    }
                    if (isCurrentTrack) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the downloaded copy, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19: {  // remove offline
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteDownload(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev585695.app741770.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev585695.app741770.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
            }
            break;
            // Queues a download without autoplay, under the same downloadable and non-live rule as
            // download and play.
            case 12:    // cache track
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev585695.app741770.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev585695.app741770.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev585695.app741770.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback for it.
            case 13:
                if (this.playlist != null && cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both group 14 and group 15 play the row the same way a tap does.
            case 14:
                playTrackAt(position);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrackAt(position);
                buildEventName();
                getActivityTitleForAnalytics();
                break;

            default:
                isHandled = super.onContextItemSelected(item);
                break;
        }

        return isHandled;
    }

    /**
     * Stores the action and row, then checks storage access. If it is missing, the request uses
     * the action type (1, 2 or 3) as its request code, so onRequestPermissionsResult knows which
     * sound to set. If access is already granted, the sound is set now and the pending pair is
     * cleared.
     */
    private void checkSoundPermission(int type, int position) {
        pendingPermissionAction = type;
        pendingPermissionTrack = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored action as the request code, since the dialog
                                // callback runs later.
                                ActivityCompat.requestPermissions(Audio260576.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionAction);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining, or any other button, abandons the pending action.
                                pendingPermissionAction = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new Dialog.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionAction = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Maps 1 to ringtone, 2 to notification and 3 to alarm; any other type does nothing.
            switch (type) {
                case 1:
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionAction = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * The action and row of a sound request waiting on a permission; -1 in both means nothing is
     * pending.
     */
    private int pendingPermissionAction = -1;
    private int pendingPermissionTrack = -1;

    /**
     * One listener serves both buttons; each callback tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, Dialog.OnClickListener listener, Dialog.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Request codes 1 to 3 come from checkSoundPermission. A cancelled request returns empty
     * arrays, so the length is checked before reading the result. The pending pair is cleared
     * afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionAction = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Explains the need, then opens the system screen that grants settings write access to this
     * package. The answer comes back to onActivityResult under request code 50.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingPermissionAction = type;
        pendingPermissionTrack = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev585695.app741770"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionAction = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new Dialog.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionAction = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Before Android M the permission is granted at install, so the answer is always true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Drops the loader and pending item from outside an instance method; the task itself is not
     * cancelled here.
     */
    static void clearTrackInfo(Audio260576 a) {
        a.trackInfoLoader = null;
        a.pendingItem = null;
    }

    static void refreshTrackInfoViews(Audio260576 a) {
        a.trackInfoScrollY = 0;
    }

    /** Refills the track info dialog's views from the trackInfo fields, when the dialog exists. */
    static void updateTrackInfoDisplay(Audio260576 a) {
        if (a.trackInfoView != null) {
            a.onPrepareDialog(DIALOG_TRACK_INFO, new Dialog(a));
        }
    }

    /**
     * Stream lookups end here. The loader fields are cleared at once, and the dialog swap is
     * posted to the handler because onPrepareDialog may have called this directly. Example: title
     * "Radio" with song "Tune" gives "Radio", a blank line, then "Tune". The stream statistics
     * fill the extra section.
     */
    void loadTrackInfo(final AudioItem albumTrack, final ShoutcastInfo shoutcastInfo) {
        trackInfoLoader = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_LOADER);
                    // Null info, or the same object that empty() returns (compared by reference),
                    // shows only the item title and hides the stream section.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = albumTrack.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = albumTrack.title;
                        }
                        trackInfoShoutcast =
                                new StringBuilder()
                                        .append(getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                        .append(lineSeparator)
                                        .append(getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners))
                                        .append(lineSeparator)
                                        .append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners))
                                        .append(lineSeparator)
                                        .append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners))
                                        .append(lineSeparator)
                                        .append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate))
                                        .toString();
                    } else {
                        trackInfoTitle = albumTrack.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams have no artist, album or year, so blanking them hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = albumTrack.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewTrackInfo(albumTrack.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI other than the last one that failed. Example: after "u1" fails, "u1"
     * gives false and "u2" gives true.
     */
    private boolean hasNewTrackInfo(String page7Content) {
        return page7Content != null && !page7Content.equals(lastFailedUrl);
    }

    /**
     * The info dialog inflates trackInfoView once per creation, and OK or cancel mark it closed.
     * Cancelling the loader dialog cancels the task and removes the dialog, so the next showDialog
     * creates it again and onPrepareDialog runs the lookup again.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;

        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                         .setTitle(R.string.track_info_dialog_title)
                         .setView(trackInfoView)
                         .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                             @Override
                             public void onClick(android.content.DialogInterface dialogInterface, int i) {
                                 showingTrackInfo = false;
                             }
                         })
                         .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                             @Override
                             public void onCancel(android.content.DialogInterface dialogInterface) {
                                 showingTrackInfo = false;
                             }
                         })
                         .create();
                break;

            case DIALOG_TRACK_INFO_LOADER:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingItem = null;
                            // removeDialog discards the managed instance, so it is not restored or
                            // reshown with stale state.
                            removeDialog(DIALOG_TRACK_INFO_LOADER);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    /**
     * Managed dialogs are prepared on every show, including after recreation. That is why the info
     * branch refills from the fields and the loader branch starts the lookup here, resuming a
     * restored pendingItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        TextView textView;
        View heading;
        View line;

        if (dialogId == DIALOG_TRACK_INFO) {
            // Skipped when the dialog is closed or its view was never inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty title shows the track_has_no_title string instead of a blank line.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    textView.setText(trackInfoTitle);
                }
                else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, divider and text are shown together only when the value is
            // non-empty; otherwise all three are gone.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the text is laid out; before
                        // layout the view cannot scroll that far.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
        } else if (dialogId == DIALOG_TRACK_INFO_LOADER) {
            AudioItem albumTrack = pendingItem;
            // No pending item means nothing to look up. The loader dialog is removed in a posted
            // step, after this prepare call returns.
            if (albumTrack == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            trackInfoLoader = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_LOADER);
                        }
                    });
                }
                return;
            }

            // get the track info by category
            final AudioItem finalAlbumTrack = albumTrack;
            // Live streams ask for stream status, unless this URI failed last time; then the empty
            // info is used at once and the dialog shows the plain title.
            if (albumTrack.type.isLiveStream()) {
                if (hasNewTrackInfo(albumTrack.uri)) {
                    pendingItem = albumTrack;
                    ShoutcastInfoTask.Callback shoutcastListener = new ShoutcastInfoTask.Callback() {
                        @Override
                        public void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
                            loadTrackInfo(finalAlbumTrack, shoutcastInfo);
                        }

                        @Override
                        public void onError(String url, int code) {
                            // remember a stream whose status page could not be read
                            // A stream whose info could not be read is remembered. The next info
                            // request for the same URI skips the network and shows the plain
                            // title.
                            lastFailedUrl = url;
                            loadTrackInfo(finalAlbumTrack, null);
                        }
                    };
                    // Kept in trackInfoLoader so cancelling the dialog or destroying the activity
                    // can stop it.
                    ShoutcastInfoTask contentLoader = new ShoutcastInfoTask(shoutcastListener);
                    trackInfoLoader = contentLoader;
                    contentLoader.execute(new String[] {albumTrack.uri});
                } else {
                    loadTrackInfo(albumTrack, ShoutcastInfo.empty());
                }
                return;
            }

            // For non-live items, one callback covers the asset and URI lookups. A null result
            // falls back to the item title with artist, album and year blank.
            pendingItem = albumTrack;
            TrackInfoCallback albumInfoLoaderListener = new TrackInfoCallback() {
                @Override
                public void onTrackInfo(final TrackInfo albumInfo) {
                    trackInfoLoader = null;
                    pendingItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_LOADER);
                                if (albumInfo != null) {
                                    trackInfoTitle = albumInfo.title;
                                    trackInfoAlbum = albumInfo.album;
                                    trackInfoArtist = albumInfo.artist;
                                    trackInfoYear = albumInfo.year;
                                } else {
                                    trackInfoTitle = finalAlbumTrack.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                }
                                trackInfoShoutcast = "";
                                trackInfoDescription = finalAlbumTrack.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }
                }
            };

            if (albumTrack.isAsset() && playlist == null) {
                // Restored before the playlist is back, the asset's folder is not known yet: the
                // lookup ends as one that found no tags.
                albumInfoLoaderListener.onTrackInfo(null);
            } else if (albumTrack.isAsset()) {
                // The asset path joins the playlist folder and the item URI. Example: folder
                // "audio" and "a.mp3" give "audio/a.mp3"; an empty folder leaves just "a.mp3".
                AssetInfoTask assetLoader = new AssetInfoTask(albumInfoLoaderListener);
                trackInfoLoader = assetLoader;
                try {
                    String fileName = albumTrack.uri;
                    String folder = playlist.folder;
                    String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                    assetLoader.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                } catch (IOException ioe) {
                    // A missing or unreadable asset ends the lookup quietly: the state is cleared
                    // and the loader dialog is removed, with no info dialog.
                    ioe.printStackTrace();
                    trackInfoLoader = null;
                    pendingItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_LOADER);
                            }
                        });
                    }
                }
                return;
            }

            // Other items are read from their URI by ItemInfoTask.
            ItemInfoTask itemInfoLoader = new ItemInfoTask(albumInfoLoaderListener);
            trackInfoLoader = itemInfoLoader;
            itemInfoLoader.execute(new String[] {albumTrack.uri});
        }
    }

    private int lastRotation = -1;

    /**
     * Request code 50 returns from the settings screen. If write access is now granted and a
     * request is pending, the flow continues with the storage check; otherwise the pending pair is
     * dropped. Every code is also passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // start the set sound process
                if (pendingPermissionAction != -1 && pendingPermissionTrack != -1) {
                    checkSoundPermission(pendingPermissionAction, pendingPermissionTrack);
                }
            } else {
                pendingPermissionAction = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Defaults to true when no telephony manager is returned; only a phone type of NONE counts as
     * no voice.
     */
    private boolean hasVoiceTelephony() {
        boolean hasVoice = true;
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            hasVoice = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasVoice;
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid row, not a live stream, and
     * voice telephony for ringtones. Each failure shows a toast. On success SetRingtoneService
     * gets the item, folder and type, and reports back to SetRingtoneReceiver.
     */
    private void setTrackAsSound(int position, int folderType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(folderType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {

            AudioItem audioItem = null;
            if (playlist.isValidIndex(position)) {
                audioItem = playlist.getItem(position);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(folderType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasVoiceTelephony() && folderType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev585695.app741770.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev585695.app741770.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.mivorio.dev585695.app741770.SetRingtoneService.RINGTONE_TYPE", folderType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callers pass only the three RingtoneManager types; any other value throws.
     */
    private String getSoundTypeName(int folderType) {
        String name;
        switch (folderType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + folderType);
        }
        return name;
    }

    /**
     * Builds "title (artist, album, year)", keeping only the parts that are present, then appends
     * the link and wraps it in the listening_to string. Example: title "Song", artist "A", year
     * "1999" gives "Song (A, 1999)". With no title, the URI is used; with neither, the result is
     * empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String title = audioItem != null ? audioItem.title : null;
        String nowPlayingText = "";
        if (audioItem != null && title != null && title.length() > 0) {
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                nowPlayingText = title + " (";
                if (hasArtist) {
                    nowPlayingText += artist;
                    if (hasAlbum) {
                        nowPlayingText += ", " + album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += ", " + year;
                    }
                } else if (hasAlbum) {
                    nowPlayingText += album;
                    if (hasYear) {
                        nowPlayingText += ", " + year;
                    }
                } else if (hasYear) {
                    nowPlayingText += year;
                }
                nowPlayingText += ")";
            } else {
                nowPlayingText = title;
            }
            // Remote items add their URI after a space, so the shared text carries a link.
            if (audioItem.isRemote()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }
                nowPlayingText += audioItem.uri;
            }
        } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            nowPlayingText = audioItem.uri;
        }
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Play hands the local list to the service and plays its current index. Previous and next go
     * to the service when it plays this list; otherwise they move the local current index and
     * redraw the rows. Shuffle toggles, and repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and
     * back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // update service playlist
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                // setup the intent
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist, index 0 is sent.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev585695.app741770.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev585695.app741770.extra.PLAYER_TYPE", 0);

                // start the service
                startService(intent);

                buildEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlaylistActive()) {
                // call prev on the background audio service if we are listening in the background
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                // refresh the list to show the current song
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                // call next on the background audio service if we are listening in the background
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                // refresh the list to show the current song
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.PlayOrder shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.PlayOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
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

    /**
     * Without the menu item, the request is stored and onCreateOptionsMenu starts the spinner once
     * the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again each time. While the service plays this list, the bar is
     * enabled, sized to the duration and set to the position, and the title is filled when none is
     * shown. Otherwise every control returns to the no track state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when none is shown yet or it is
                    // the no_track placeholder, so a restored status is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int prog = audioService.getPosition();
                    // A position or duration of -1 is unknown and shows as 0:00.
                    if (prog != -1) {
                        seekBar.setProgress(prog);
                        setCurrentTimeText(TimeFormat.format(prog));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTimeText(TimeFormat.format(dur));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the once a second ticker; progressUpdater posts itself again only
                        // while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Changes made in code, and changes while no service is connected, do
                        // nothing. A drag seeks the service only when it plays this list, but the
                        // elapsed time label still follows the thumb.
                        if (!fromUser || audioService == null) return;

                        if (isPlaylistActive()) {
                            // change time position only for current song playing in background service
                            audioService.seekTo(progress);
                        }

                        // update the time elapsed
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopTimeBlink();

                // refresh album list view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Pause shows only while playing and this list is active; in every other case play shows
     * instead.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isActive = isPlaying && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the manager to read the saved playlist file no older than maxAge milliseconds. The
     * answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to an expansion.
     */
    private void loadPlaylist(long maxAge) {

        Intent intent = new Intent("com.mivorio.dev585695.app741770.Audio260576.PlaylistManager.action.LOAD", null, this, Audio260576_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.FILENAME", "Audio260576_playlist.json");
        intent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * The list is handed to the manager through its static setter before the SAVE intent, so it is
     * in place when the save request is sent.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.mivorio.dev585695.app741770.Audio260576.PlaylistManager.action.SAVE", null, this, Audio260576_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.FILENAME", "Audio260576_playlist.json");

        Audio260576_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // hands the new playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist listPlaylist) {
        if (audioService != null && listPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // prepareComparison is called before the contentEquals and matches checks below.
                Playlist.prepareComparison();
                // When the service's list differs in content from the current one, it must still
                // match the new list, or nothing is handed over. The service's track is then found
                // in the new list: first at the service's own index, then by item, then by URI.
                // Example: service playing "b" at index 2, new list with "b" at 4, gives current
                // index 4.
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.matches(listPlaylist)) {
                        return;
                    }
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            position = listPlaylist.indexOf(audioItem);
                            if (position == -1) {
                                position = listPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (listPlaylist.isValidIndex(position)) {
                        listPlaylist.setCurrentIndex(position);
                    }
                }
                // The new list takes over the service's playback state, so the rows show what is
                // playing.
                listPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(listPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED both take the manager's current list, apply the stored
     * modes, sync it to the service and redraw. A loaded list is then saved back, and an expansion
     * stops the spinner. PLAYLIST_NOT_LOADED starts an expansion. ERROR stops the spinner only for
     * expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isPlaylistActive;
            Playlist servicePlaylist;
            Playlist.RepeatMode listRepeatMode;
            Playlist.PlayOrder listPlayOrder;
            String action = intent.getAction();
            if ("com.mivorio.dev585695.app741770.Audio260576.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: the service counts as active when it has
                // no list or its list matches the old one.
                isPlaylistActive = false;
                if (audioService != null) {
                    servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
                        isPlaylistActive = true;
                    }
                }
                listRepeatMode = getRepeatMode();
                listPlayOrder = getShuffleMode();
                Playlist listPlaylist;
                listPlaylist = Audio260576_PlaylistManager.getCurrentPlaylist();
                if (listPlaylist != null) {

                    playlist = listPlaylist;
                    playlist.repeatMode = listRepeatMode;
                    playlist.playOrder = listPlayOrder;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the loaded list back through the manager, with the current modes
                    // applied.
                    savePlaylist();

                    if (isPlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    refreshPlaybackUi();

                    // Resumes the blinking time when the service is paused on this list.
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev585695.app741770.Audio260576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev585695.app741770.Audio260576.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isPlaylistActive = false;
                if (audioService != null) {
                    servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
                        isPlaylistActive = true;
                    }
                }
                listRepeatMode = getRepeatMode();
                listPlayOrder = getShuffleMode();
                Playlist listPlaylist;
                listPlaylist = Audio260576_PlaylistManager.getCurrentPlaylist();
                if (listPlaylist != null) {

                    playlist = listPlaylist;
                    playlist.repeatMode = listRepeatMode;
                    playlist.playOrder = listPlayOrder;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if ("com.mivorio.dev585695.app741770.Audio260576.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            if ("com.mivorio.dev585695.app741770.Audio260576.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must hold a PlaylistStatus name; valueOf throws otherwise.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The view is looked up once, cached, and ignored if missing; setCurrentTimeText below works
     * the same way.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is stored even when the view is missing, because refreshPlaybackUi and the
     * receivers compare it with the no_track string and it is saved with the instance state.
     */
    private void setTitleText(String titleText) {
        statusText = titleText;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * SHUFFLE only recolors, keeping whatever icon is set; the other orders reset the icon and use
     * the inactive color.
     */
    private void updateShuffleIcon(Playlist.PlayOrder playOrder) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (playOrder) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon, and ALL_TRACKS uses the plain icon in the active
     * color. The second setColorFilter call replaces the first, so the active color is the one
     * shown.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The toast is created once with empty text and reused for every later message.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * On connect, the UI is refreshed, the list is reconciled and the pending autoplay is served.
     * An empty service gets the local list. A matching service list replaces the local one, so
     * both sides then work on one object.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder)iBinder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A paused service on this list starts the blinking time.
            if (audioService != null && isPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    // start blinking the timer
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumePending(false);
                } else {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setResumePending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Unlike refreshPlaylistView, this path plays the requested track without checking
                // whether the service is stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingFirstTrack = false;
                } else if (pendingFirstTrack) {
                    playTrackAt(0);
                    pendingFirstTrack = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Selects the shared cache file and calls mergeAndDelete with this screen's own cache
            // file name.
            cacheService = (AudioCacheService) ((ServiceBinder)iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio260576_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // activeTask is cleared together with the bound flag.
            cacheBound = false;
            activeTask = null;
        }
    };

    /**
     * Every broadcast is ignored unless the service plays this list. The state extra must hold a
     * PlaybackState name, because valueOf throws for a missing or unknown value. Each state change
     * then redraws the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // discard broadcast messages if the playlist is not active
            if (!isPlaylistActive()) return;

            if ("com.mivorio.dev585695.app741770.broadcast.STATE_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev585695.app741770.extra.STATE");
                intent.getIntExtra("com.mivorio.dev585695.app741770.extra.PLAYER_TYPE", 0);
                // Preparing shows pause and resets the time to zero. Stopped resets the bar and
                // blanks a real title. Playing refreshes everything, and Paused shows play and
                // blinks the time.
                switch (AudioService.PlaybackState.valueOf(status)) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // refresh album list view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Moves the bar and label only when the seek bar is cached.
            if ("com.mivorio.dev585695.app741770.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev585695.app741770.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
                return;
            }
            // Empty text shows the no_track placeholder. While the service is stopped and a real
            // title is shown, new text blanks the title instead.
            if ("com.mivorio.dev585695.app741770.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev585695.app741770.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTitleText(nowPlayingText);
                return;
            }
            if ("com.mivorio.dev585695.app741770.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            // The error message replaces the title until the next state or text broadcast.
            if ("com.mivorio.dev585695.app741770.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev585695.app741770.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTitleText(errorText);
                }
            }
        }
    }

    /**
     * Any cache broadcast redraws the rows, since each row shows its track's cache state.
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev585695.app741770.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev585695.app741770.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the file exists at the
     * path the service gives.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Reconciles the cache records with the files on disk and with the service's playback state,
     * off the main thread. It reads the playlist and both services through the activity field. It
     * returns whether any record changed, and onPostExecute then redraws the rows.
     */
    final class TrackInfoSyncTask extends AsyncTask<Object, Object, Boolean> {

        Audio260576 activity;
        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist playlist = activity.playlist;
            boolean isDirty = false;
            if (playlist != null && activity.cacheService != null) {
                // Cached files count as readable only while wifi is connected; re-queuing a
                // download needs any connection.
                boolean canReadCache = ConnectionChecker.isWifiConnected();
                boolean canDownload = ConnectionChecker.isConnected();
                if (activity.audioService != null) {
                    boolean isPlaylistActive = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another list plays, the empty item stands in, so no row counts as the
                    // current track.
                    AudioItem activeAudioItem = isPlaylistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameTrack(activeAudioItem);

                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // A record marked cached loses that mark when its file cannot
                                    // be read.
                                    if (!(canReadCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setCached(uri, false);
                                        isDirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // keep the downloaded track only if its file still exists
                                    if (canReadCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // A finished download becomes cached when its file is
                                        // there; otherwise its state goes back to NONE.
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.setPlaybackStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    isDirty = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are started again when a connection exists.
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistActive || !isCurrentTrack)) {
                                    // A row still marked playing or streaming, but no longer the
                                    // service's current track, is marked STOPPED.
                                    activity.cacheService.setPlaybackStatus(uri, CacheItem.CacheState.STOPPED);
                                    isDirty = true;
                                }
                            }

                            // check if audio item matches the item playing in the background audio service
                            if (isPlaylistActive && isCurrentTrack) {
                                // The current track's state follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setPlaybackStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setPlaybackStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // A current track that is neither playing nor paused is
                                        // left unchanged.
                                        continue;
                                    }
                                    activity.cacheService.setPlaybackStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                isDirty = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached and downloaded records are checked;
                    // playback states stay as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        final AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            final String uriString = listItem.uri;
                            if (activity.cacheService.isCached(uriString)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uriString);
                                if (cacheItem.cached) {
                                    if (canReadCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setCached(uriString, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canReadCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setCached(uriString, true);
                                    } else {
                                        activity.cacheService.setPlaybackStatus(uriString, CacheItem.CacheState.NONE);
                                    }
                                }
                                isDirty = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return new Boolean(isDirty);
        }

        @Override
        protected final void onPostExecute(Boolean updated) {
            // Redraws only when the pass was not cancelled, changed something, and the list view
            // exists.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Reads the position once a second and posts itself again only while playing, so a pause ends
     * the loop. An unknown position shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Created without a looper argument, so it uses the looper of the thread that builds the
     * activity, the main thread, and posted dialog work runs there.
     */
    private final Handler handler = new Handler();

    private boolean timeBlinkVisible = false;
    /**
     * Each time the Blinker runs this, the elapsed time label toggles between visible and
     * invisible.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Stops blinking and leaves the label visible; this does nothing until the label has been
     * cached.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
