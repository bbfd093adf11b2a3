/*
 * Shows the screen's audio tracks in a RecyclerView and drives a bound AudioService through start
 * intents, mirroring its state in a control bar with seek bar, times, title and mode indicators.
 * The list is either built at once from four resource arrays or, when expandable, loaded, expanded
 * and saved by Audio260580_PlaylistManager, which answers by local broadcast. onStart binds the
 * playback and cache services and registers four local receivers, and onStop unbinds and
 * unregisters them. Context menu choices lead to a two-step track info dialog, permission-gated
 * ringtone, notification or alarm setting, sharing and cache downloads. Shuffle and repeat modes
 * are kept in a private preferences file and pushed to both the local playlist and the service's
 * copy.
 */
package com.mivorio.dev585695.app741770;

import android.Manifest;
import android.app.Activity;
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
 * Serves as the click listener for the control bar buttons and as the adapter's track click and
 * context menu listener; refreshPlaylistAdapter hands this activity to the PlaylistAdapter for
 * those roles.
 */
public class Audio260580 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextListener
{
	/**
	 * Managed dialog ids for showDialog and removeDialog. The progress dialog starts the info
	 * lookup from onPrepareDialog, and the track info dialog shows what the lookup collected.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int PROGRESS_DIALOG = 3;

	/**
	 * One helper shared by every instance; isParentReachable delegates to it with the key
	 * "material".
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	private static boolean defaultFlag = true;

	/**
	 * Each receiver is null while unregistered. onStart creates and registers one only when its
	 * field is null, and onStop unregisters and nulls it, so repeated starts never register a
	 * receiver twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Set from onToolbarSwatchReady when the swatch title color is not the white sentinel, and
	 * used as the music controls' background.
	 */
	private int toolbarColor;
	@Override protected boolean getHandleCustomWindowColor()	{ return false; }
	@Override protected boolean isToolbarEnabled()				{ return true; }
	@Override protected boolean isDetailActivity()				{ return false; }

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override protected String getActivityTitleForAnalytics() { return getString(R.string.Audio260580_activity_title); }
	@Override protected String getActivityTypeForAnalytics() { return "Audio"; }
	@Override protected void setContentView() { this.setContentView(R.layout.audio_main); }

	/**
	 * Cancelled and cleared in onStop so its background pass does not outlive the visible screen.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Content view of the track info dialog, inflated in onCreateDialog and read by
	 * onPrepareDialog and onSaveInstanceState to fill the sections and read the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo values below are what onPrepareDialog writes into the dialog; they are saved
	 * and restored with the instance state so a recreated screen reopens the dialog with the same
	 * text and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means a lookup is under way. It is saved as
	 * "GettingTrackInfo", so a restored screen re-shows the progress dialog and onPrepareDialog
	 * starts the lookup again.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	ContentLoadTask pendingTask;
	/**
	 * Uri of the last live stream whose Shoutcast lookup failed. isLastBadHtmlChanged compares
	 * against it so that stream's next info request opens the dialog with empty radio info instead
	 * of querying again.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the list comes from the playlist manager service; then onStop saves it and
	 * onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * Cleared in onCreate; when set, refreshPlaylistAdapter and onServiceConnected play track 0
	 * and clear it.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set in onRetainCustomNonConfigurationInstance when the screen is being recreated for a
	 * configuration change, and cleared again in onPause.
	 */
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;

	/**
	 * Set when showRefreshAction ran before the options menu existed, so onCreateOptionsMenu shows
	 * the spinner once the refresh item is known.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu; onCreateOptionsMenu removes it when
	 * false.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog should be on screen; the dialog's OK button and cancel both
	 * clear it, and onPrepareDialog fills the views only while it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * -1 means the app name resource has not been looked up yet; onCreate fills it once.
	 */
	int appNameResId = -1;

	private int displayRotation = -1;

	/**
	 * Builds the event name "audio_event" from the screen type.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Order matters: the control stub is inflated before the buttons are looked up, the list is
	 * set up before refreshPlaylistAdapter needs it, and saved state is read before the playlist
	 * source is chosen because a restored dialog forces a fresh load.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio260580_activity_title);

		// The controls live in a ViewStub; View.NO_ID leaves the inflated root with the id from
		// its own layout instead of overriding it with an inflated id.
		ViewStub musicControlsStub = findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View inflated = musicControlsStub.inflate();
			if (inflated == null)
				musicControlsStub.setVisibility(View.GONE);
		}

		// The button fields may already hold a view; the lookup is cached so
		// updatePlayPauseButtons can reuse it.
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = findViewById(R.id.recycler);
		// Row changes never resize the RecyclerView itself, so adapter updates skip a full
		// relayout of the list.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
			appNameResId = AppInfo.getAppNameResId(this);

		// Becomes true when the info dialog was open or a lookup was pending at save time; it then
		// makes loadPlaylist ask for a maximum age of 0 instead of 24 hours.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The last shown title is put back at once, before the service connects, so the bar
			// does not flash the "no track" text.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 means the launching intent asked for no track to autoplay.
			// The launch index is served once; a restored screen has served it already.
			autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

			intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play of the first track is off for every creation; only the launch index can start
		// playback here.
		pendingAutoPlay = false;

		// If the manager is already loading or expanding, no second request is sent; the screen
		// waits for its broadcast and only restores the refresh state.
		boolean isLoading = Audio260580_PlaylistManager.isLoadingOrExpanding(this);
		if (!isLoading)
		{
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio260580_track_types,
					R.array.Audio260580_track_files
			);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// A restored info dialog or lookup asks for a freshly loaded list (age 0);
				// otherwise a saved list up to a day old is accepted.
				long maxAgeMillisecs = (showingTrackInfo || gettingTrackInfo) ? 0 : 86400000;	// 24 hours
				loadPlaylist(maxAgeMillisecs);
			}
			else
			{
				// A non-expandable list is built here from the four resource arrays, with the
				// stored shuffle and repeat modes and the class name as id, the same path and id
				// that expandPlaylist gives the manager.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio260580/playlist_741770_585695_260580";
				Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio260580_track_files, R.array.Audio260580_track_titles, R.array.Audio260580_track_descriptions, R.array.Audio260580_track_types);
				tracksBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
				tracksBuilder.playOrder = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.id = this.getClass().getName();
				playlist = tracksBuilder.build();

				refreshPlaylistAdapter();
			}
		}
		else
		{
			// Only a fresh start recomputes expandability; after recreation the saved
			// PlaylistIsExpandable and NeedRefreshAction values are kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio260580_track_types,
						R.array.Audio260580_track_files
				);
				needRefreshAction = playlistExpandable;
			}
			// The spinner appears for an expand in progress but not for a plain load.
			boolean isExpanding = Audio260580_PlaylistManager.isExpanding(this);
			if (isExpanding)
				showRefreshAction();
		}

		final Activity thisActivity = this;

		// Lets the hardware volume keys change the music stream while this screen is in front.
		thisActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdController.loadAd(thisActivity, adLayout);

		WindowManager wm = (WindowManager) thisActivity.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// 0xFFFFFFFF is the sentinel for "no swatch yet", which makes applyToolbarColors take its
		// colors from the toolbar theme.
		applyToolbarColors(0xFFFFFFFF);
	}

	/**
	 * With the white sentinel, the accent comes from the toolbar theme overlay's foreground color,
	 * and if the theme has no overlay the previous accent (initially 0xDFFFFFFF) stays. Any other
	 * value is used as the accent directly. The tint is the overlay's secondary color derived from
	 * the accent, or the accent itself. Play, pause, prev, next and the texts take the accent; the
	 * shuffle and repeat indicators take the tint.
	 */
	private void applyToolbarColors(int swatchColor)
	{
		// Determine accent color from theme (used for UI tinting)
		if (swatchColor == 0xFFFFFFFF)
		{
			int overlayResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (overlayResId != 0)
				accentColor = ThemeUtils.getForegroundColor(ThemeUtils.wrapContext(this, overlayResId));
		}
		else
			accentColor = swatchColor;

		tintColor = accentColor;	// Default
		int overlayResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (overlayResId != 0)
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapContext(this, overlayResId), accentColor);

		ImageView playButton = (ImageView) this.findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView titleView = (TextView) this.findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(accentColor);

		TextView currentTimeView = (TextView) this.findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setTextColor(accentColor);

		ImageView prevButton = (ImageView) this.findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView nextButton = (ImageView) this.findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		// Indicators use the tint color
		ImageView shuffleButton = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatButton = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		TextView totalTimeView = (TextView) this.findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setTextColor(accentColor);
	}

	/**
	 * A white title color means no usable swatch, so the controls' background is left alone; the
	 * control colors are recomputed in either case.
	 */
	@Override
	protected void onToolbarSwatchReady(int titleColor, int swatchColor)
	{
		if (titleColor != 0xFFFFFFFF)
		{
			toolbarColor = titleColor;

			LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}

		applyToolbarColors(swatchColor);
	}

	/**
	 * The playback type is re-read on every start. Both services are bound together, and
	 * bindRequested blocks a second bind while a connection is still pending. refreshPlayerUi runs
	 * at the end with whatever service reference is held, which onStop does not clear.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getPlaybackType(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			// Player type 0 is the same value the play intents in onClick and the
			// download-then-play context item send.
			Intent i = new Intent("com.mivorio.dev585695.app741770.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.mivorio.dev585695.app741770.extra.PLAYER_TYPE", 0);
			bindService(i, playlistServiceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.mivorio.dev585695.app741770.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			// The service's state, title, position, track and error broadcasts, all handled by
			// AudioServiceReceiver.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev585695.app741770.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev585695.app741770.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev585695.app741770.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev585695.app741770.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev585695.app741770.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev585695.app741770.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev585695.app741770.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if (audioCacheServiceReceiver == null)
		{
			// Any of these cache broadcasts just redraws the rows, since rows show each track's
			// cache state.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev585695.app741770.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev585695.app741770.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev585695.app741770.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null)
		{
			// Results of the load, expand and save requests this screen sends to the playlist
			// manager.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev585695.app741770.Audio260580.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev585695.app741770.Audio260580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev585695.app741770.Audio260580.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev585695.app741770.Audio260580.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev585695.app741770.Audio260580.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		refreshPlayerUi();
	}

	/**
	 * Only expandable lists are refreshed here: EXPANDED triggers a new expand and SAVED a reload
	 * accepting a list up to a day old; other statuses change nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdController.refresh();

			PlaylistStatus status = Audio260580_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Stores the scroll position and playback state each time the screen leaves the foreground, so
	 * refreshPlaylistAdapter can scroll back.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		saveListPosition();

		configChanging = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		final LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdController.loadAd(this, adLayout);
	}

	/**
	 * The list is handed to the manager for saving unless it is already saving or expanding; then
	 * the background sync is cancelled, both services unbound, receivers unregistered and cached
	 * views dropped.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio260580_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind still waiting for its connection is undone as well.
		if (serviceBound || bindRequested)
		{
			unbindService(playlistServiceConnection);
			unbindService(cacheServiceConnection);
			cacheBound = false;
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (audioCacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cleared so refreshPlayerUi and setTrackTitle look the views up again after the next
		// start. The blink starts again in onServiceConnected while paused.
		blinkTimer.stop();
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Cancels the running info lookup and forgets the item so a later recreation does not restart
	 * it; the service reference is dropped as well.
	 */
	@Override
	protected void onDestroy()
	{
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Runs only when the system keeps objects across a configuration change, so configChanging
	 * marks that case.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Every key written here is read back in onCreate under the same name. The scroll offset is
	 * taken live from the dialog's scroll view while it is showing; otherwise no offset is written
	 * and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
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

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Seeds the manager with an empty list carrying the path, stored modes and class-name id, then
	 * asks the manager service to fill it from the four resource arrays and save it to the JSON
	 * file afterwards. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.mivorio.dev585695.app741770.Audio260580.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio260580_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio260580/playlist_741770_585695_260580";
		builder.buildMode = Playlist.BuildMode.AUTOMATIC;
		builder.playOrder = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = this.getClass().getName();
		Audio260580_PlaylistManager.setLoadedPlaylist(builder.build());

		expandIntent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.FILES_RES_ID", R.array.Audio260580_track_files);
		expandIntent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio260580_track_titles);
		expandIntent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio260580_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio260580_track_types);
		expandIntent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.FILENAME", "Audio260580_playlist.json");
		expandIntent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		showRefreshAction();
	}

	/**
	 * Track index asked for by the launching intent, -1 for none; refreshPlaylistAdapter or
	 * onServiceConnected serves it once and resets it to -1.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Creates the adapter on first use or swaps the list into the existing one, scrolls to the row
	 * saved by saveListPosition (0 if none), then serves any pending auto-play once both a list
	 * and a service exist.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio260580));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null)
		{
			boolean playingThisPlaylist;

			// With no launch index, track 0 plays only if pendingAutoPlay is set; returning early
			// leaves that flag untouched.
			if (autoPlayTrackIndex < 0)
			{
				if (!pendingAutoPlay)
					return;
				playingThisPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
					playTrackAt(0);
			}
			else
			{
				// The launch track plays only when the service is stopped, or paused on another
				// list. Example: index 3 while the service plays another list is neither case, so
				// nothing plays and the index is still reset to -1.
				playingThisPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
					playTrackAt(autoPlayTrackIndex);
				autoPlayTrackIndex = -1;
			}

			pendingAutoPlay = false;
		}
	}

	// Play item at index
	@Override
	public final void onTrackSelected(int index)
	{
		if (index < 0)
			return;

		playTrackAt(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	// Play track at index
	private void playTrackAt(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setResumePending(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev585695.app741770.extra.TRACK_INDEX", index);

			startService(playIntent);

			trackTitleView = null;

			// When the connection was lost, the play intent itself is used to bind again;
			// otherwise the bar is refreshed at once.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(playIntent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
				refreshPlayerUi();
		}
	}

	/**
	 * A named preferences file separate from getPreferences, which holds only the list position
	 * and playback snapshot.
	 */
	private SharedPreferences getPlaybackPrefs()
	{
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev585695.app741770.AudioActivity", Context.MODE_PRIVATE);
		return prefs;
	}

	// Store repeat mode in the audio service, preferences and playlist (if any)
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPlaybackPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * The local list is reshuffled each time SHUFFLE is chosen. The service's copy is reshuffled
	 * only when there is no local list or the two orders differ, so a copy already in the local
	 * order is not shuffled a second time.
	 */
	private void setShuffleMode(Playlist.PlayOrder mode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.playOrder = mode;
			if (mode == Playlist.PlayOrder.SHUFFLE)
				playlist.shuffle();
		}

		Playlist playlistCopy = null;
		if (audioService != null)
		{
			playlistCopy = audioService.getPlaylist();
			if (playlistCopy != null)
			{
				playlistCopy.playOrder = mode;

				if (mode == Playlist.PlayOrder.SHUFFLE)
				{
					if (playlist == null || !playlistCopy.hasSameOrder(playlist))
						playlistCopy.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPlaybackPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * A missing key yields OFF from the default, and an unknown stored name makes valueOf throw
	 * IllegalArgumentException. The fallback to the playlist, the service or OFF runs only when
	 * getPlaybackPrefs returned null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPlaybackPrefs();
		Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode with SEQUENTIAL as the default.
	 */
	private Playlist.PlayOrder getShuffleMode()
	{
		SharedPreferences prefs = getPlaybackPrefs();
		Playlist.PlayOrder playOrder = prefs != null ? Playlist.PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name())) : null;
		if (playOrder == null)
		{
			if (playlist != null)
				playOrder = playlist.playOrder;
			else if (audioService != null)
				playOrder = audioService.getPlayOrder();
			else
				playOrder = Playlist.PlayOrder.SEQUENTIAL;
		}

		return playOrder;
	}

	/**
	 * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for example
	 * with an empty list, so 0 is stored instead. With a list, its playback state name and current
	 * index are written too.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean shareActionEnabled = true;
	/**
	 * The share item is pinned to the action bar with its icon. The refresh item is kept only when
	 * needRefreshAction is set, and its reference is remembered so showRefreshAction can put the
	 * spinner on it; a spinner requested before the menu existed is applied here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final Activity thisActivity = this;

		MenuInflater inflater = thisActivity.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries matching the stored modes each time the menu opens. Any order
	 * other than SEQUENTIAL checks "shuffle on", and an unlisted repeat mode leaves "off" checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null)
		{
			SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeSubMenu != null)
			{
				Playlist.PlayOrder currentMode = getShuffleMode();
				int choiceId = (currentMode == Playlist.PlayOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleModeChoice = shuffleModeSubMenu.findItem(choiceId);
				if (shuffleModeChoice != null)
					shuffleModeChoice.setChecked(true);
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{
			SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
			if (repeatModeSubMenu != null)
			{
				Playlist.RepeatMode currentMode = getRepeatMode();
				int choiceId = R.id.repeat_mode_off;
				switch (currentMode)
				{
					case OFF:
						choiceId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						choiceId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						choiceId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem repeatModeChoice = repeatModeSubMenu.findItem(choiceId);
				if (repeatModeChoice != null)
					repeatModeChoice.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shuffle choices leave handled false, so the item also reaches the superclass. Repeat choices
	 * are handled only with a list present; without one nothing changes.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			{
				handled = true;
				// Scrolls to the service's current index only when it plays this list and has a
				// current track.
				if (isPlayingThisPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1)
					layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
		case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
		case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
		case R.id.refresh:
			{
				// The scroll position is saved before the expand so the refreshed list comes back
				// at the same row.
				handled = true;
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
		case R.id.share:
			{
				handled = true;

				// Share text from the service's now-playing text plus the uri of a remote track,
				// or from the local current item when the service has no track; the app name is
				// the last fallback.
				String listeningTo = "";

				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						listeningTo = getString(R.string.listening_to, title);

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (listeningTo.length() > 0)
							listeningTo += " ";
						listeningTo += currentItem.uri;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
						listeningTo = getListeningToText(playlist.getCurrentItem());
				}

				if (listeningTo.length() == 0)
					listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));

				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(i);

				break;
			}
		case R.id.stop:
			{
				handled = true;
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}
		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only with both a service and a list, and when the local list matches the one the
	 * service holds.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * The group id selects the action and the item id carries the track index, which
	 * onContextItemSelected decodes. Group 6 is info, 1 ringtone (added only on devices with phone
	 * service), 2 notification sound, 3 alarm sound and 4 share.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		if (playlist == null || !playlist.isValidIndex(index))
			return;

		AudioItem selectedItem = playlist.getItem(index);
		if (selectedItem != null)
		{
			menu.setHeaderTitle(selectedItem.title);

			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (ringtoneMenuEnabled && isPhoneAvailable())
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

		if (notificationMenuEnabled)
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

		if (alarmMenuEnabled)
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

		if (shareMenuEnabled)
			menu.add(4, index, 0, R.string.audio_context_menu_share);
	}

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Mode 1, 2 or 3 and the track index of a permission flow in progress, both -1 when none. The
	 * mode doubles as the request code for requestPermissions and is read again when the
	 * write-settings screen returns.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Item id -1 is passed to the superclass. Every group listed below returns true, even when a
	 * guard stops it before any work.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();

		switch (groupId)
		{
			// Stores the item as pending and opens the progress dialog, whose onPrepareDialog
			// starts the actual lookup.
			case 6:
				{
					if (playlist == null)
						break;
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem == null)
						break;

					boolean isLiveStream = audioItem.type.isLiveStream();
					pendingItem = audioItem;
					showDialog(PROGRESS_DIALOG);
					break;
				}
			// If the app may already change system settings, the flow goes straight to the storage
			// permission; otherwise the write-settings screen comes first, and onActivityResult
			// resumes with the storage step.
			case 1:
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
						requestWritePermission(1, index);
					else
						requestWriteSettingsPermission(1, index);
				}
				break;
			case 2:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
						requestWritePermission(2, index);
					else
						requestWriteSettingsPermission(2, index);
				}
				break;
			case 3:
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
						requestWritePermission(3, index);
					else
						requestWriteSettingsPermission(3, index);
				}
				break;
			case 4:
				if (shareMenuEnabled)
				{
					Intent i = null;

					if (this.playlist != null)
					{
						AudioItem selectedItem = this.playlist.getItem(index);
						if (selectedItem != null)
						{
							String listeningTo = getListeningToText(selectedItem);
							if (listeningTo.length() == 0)
								listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));

							i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_TEXT, listeningTo);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (i != null)
						startActivity(i);
				}
				break;
			// Queues a download without auto-play, through the bound cache service or, when not
			// bound, by a start intent to AudioCacheService.
			case 12:
				{
					if (playlist == null)
						break;

					AudioItem audioItem = playlist.getItem(index);
					if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream())
						break;

					if (cacheService != null)
						cacheService.download(audioItem.uri);
					else
					{
						Intent i = new Intent("com.mivorio.dev585695.app741770.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						i.putExtra("com.mivorio.dev585695.app741770.extra.FROM_URI", audioItem.uri);
						i.putExtra("com.mivorio.dev585695.app741770.extra.AUTOPLAY", false);
						startService(i);
					}
					break;
				}
			// Download then play: the play intent carries index, player type, list id, manager
			// prefix, title and a PendingIntent that reloads the saved list JSON, and is wrapped
			// as a PendingIntent for the cache service to fire when the file is ready. Each
			// PendingIntent gets its own request code from RequestCodeGenerator.
			case 11:
				{
					if (playlist == null)
						break;

					AudioItem audioItem = playlist.getItem(index);
					if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream())
						break;

					int requestCode = RequestCodeGenerator.next();
					PendingIntent autoPlayIntent = null;

					Playlist thisPlaylist = playlist;
					String title = audioItem.title;

					Intent play2Intent = new Intent("com.mivorio.dev585695.app741770.audio.action.PLAY", null, this, AudioService.class);
					play2Intent.putExtra("com.mivorio.dev585695.app741770.extra.TRACK_INDEX", index);
					play2Intent.putExtra("com.mivorio.dev585695.app741770.extra.PLAYER_TYPE", 0);
					if (thisPlaylist != null)
						play2Intent.putExtra("com.mivorio.dev585695.app741770.extra.PLAYLIST_ID", thisPlaylist.id);

					play2Intent.putExtra("com.mivorio.dev585695.app741770.extra.PLAYLIST_MANAGER_PREFIX", Audio260580_PlaylistManager.getActionPrefix());

					if (title != null && !title.isEmpty())
						play2Intent.putExtra("com.mivorio.dev585695.app741770.extra.TITLE", title);

					Intent preloadIntent = Audio260580_PlaylistManager.createLoadIntent(this, "Audio260580_playlist.json");
					play2Intent.putExtra("com.mivorio.dev585695.app741770.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), preloadIntent, 0));

					autoPlayIntent = PendingIntent.getService(this, requestCode, play2Intent, 0);
					if (autoPlayIntent != null)
					{
						if (cacheService != null)
							cacheService.downloadFile(audioItem.uri, false, true, autoPlayIntent);
						else
						{
							Intent i = new Intent("com.mivorio.dev585695.app741770.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev585695.app741770.extra.FROM_URI", audioItem.uri);
							i.putExtra("com.mivorio.dev585695.app741770.extra.AUTOPLAY", true);
							i.putExtra("com.mivorio.dev585695.app741770.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(i);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
					else
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					break;
				}
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				{
					if (playlist == null || cacheService == null)
						break;

					AudioItem audioItem = playlist.getItem(index);
					if (audioItem == null)
						break;

					cacheService.cancelDownload(audioItem.uri);
					break;
				}
			case 14:
				{
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
			case 15:
				{
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
			// Pause and stop act only on the service's current track of this list, so a menu on
			// another row changes nothing.
			case 16:
				{
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.resumePosition = 0;
						audioService.setResumePending(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				}
			case 17:
				{
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.resumePosition = 0;
						audioService.setResumePending(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				}
			// Resetting the position: for the playing track the service seeks to 0 and the cache
			// record's last-played position is set to 0; for other tracks only the cache record is
			// reset. Rows are redrawn when either happened.
			case 18:
				{
					boolean changed = false;
					if (audioService != null && playlist != null)
					{
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.resumePosition = 0;
							audioService.setResumePending(false);
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setLastPlayed(playlist.getTrackKey(index), 0);
							changed = true;
						}
						else if (cacheService != null)
						{
							cacheService.setLastPlayed(playlist.getTrackKey(index), 0);
							changed = true;
						}

						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				}
			case 19:
				{
					if (playlist == null)
						break;

					AudioItem audioItem = playlist.getItem(index);
					if (audioItem == null)
						break;

					if (cacheService != null)
						cacheService.deleteDownload(audioItem.uri);
					else
					{
						Intent i = new Intent("com.mivorio.dev585695.app741770.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						i.putExtra("com.mivorio.dev585695.app741770.extra.FROM_URI", audioItem.uri);
						startService(i);
					}
					break;
				}
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Records mode and index first, because both the permission result and the rationale dialog
	 * read them back. Without storage permission it shows a rationale or requests the permission
	 * with the mode as request code; with it, the ringtone job starts at once and the pending
	 * state is cleared.
	 */
	private void requestWritePermission(int mode, int index)
	{
		final int finalMode = mode;
		this.permissionRequestCode = finalMode;
		this.pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int buttonId)
							{
								switch (buttonId)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// User selected the positive button clicked
									{
										ActivityCompat.requestPermissions(Audio260580.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// User selected the negative button clicked OR an unexpected button was clicked
										permissionRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			}
			else
			{
				ActivityCompat.requestPermissions(Audio260580.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						mode);
			}
		}
		else
		{
			switch (mode)
			{
				case 1:
					startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by button id; a cancel by back or
	 * outside touch goes to the separate cancel listener.
	 */
	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener
	)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
		;
		builder.create().show();
	}

	/**
	 * Request codes 1 to 3 are the ringtone, notification and alarm modes sent by
	 * requestWritePermission. The pending mode and index are cleared after every result, granted
	 * or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The pending state stays set while the system write-settings screen is open; request code 50
	 * is matched in onActivityResult. Declining or cancelling the prompt clears it.
	 */
	private void requestWriteSettingsPermission(final int mode, final int index)
	{
		final int finalMode = mode;
		this.permissionRequestCode = finalMode;
		this.pendingTrackIndex = index;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int buttonId)
					{
						switch (buttonId)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// User selected the positive button clicked
							{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev585695.app741770"));
								startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// User selected the negative button clicked OR an unexpected button was clicked
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Below API 23 there is no runtime check for writing system settings, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= 23)
		{
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * Drops the pending task and item without cancelling the task.
	 */
	static void clearTrackInfo(Audio260580 a)
	{
		a.pendingTask = null;
		a.pendingItem = null;
	}

	static void refreshTrackInfoViews(Audio260580 a)
	{
		a.trackInfoScrollY = 0;
	}

	/** Refills the track info dialog's views from the trackInfo fields, when the dialog exists. */
	static void updateTrackInfoDisplay(Audio260580 a)
	{
		// A throwaway Dialog is enough because the info branch of onPrepareDialog only fills
		// trackInfoView.
		if (a.trackInfoView != null)
			a.onPrepareDialog(TRACK_INFO_DIALOG, new Dialog(a));
	}

	/**
	 * Clears the pending state, then on the main thread closes the progress dialog and builds the
	 * dialog text. Example: item title "A" with song title "B" gives "A", two line separators,
	 * "B". The Shoutcast block lists status, current and unique listeners, peak, maximum and
	 * bitrate, one per line. Artist, album and year are emptied so their sections hide.
	 */
	void loadTrackInfo(final AudioItem item, final ShoutcastInfo radioInfo)
	{
		pendingTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post
			(
				new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(PROGRESS_DIALOG);

						String newLine = System.getProperty("line.separator");

						if (radioInfo != null && radioInfo != ShoutcastInfo.empty())
						{
							if (radioInfo.getSongTitle().length() > 0)
								trackInfoTitle = item.title + newLine + newLine + radioInfo.getSongTitle();
							else
								trackInfoTitle = item.title;
							trackInfoShoutcast = getString(radioInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
									+ getString(R.string.metadata_current_listeners, radioInfo.currentListeners, radioInfo.uniqueListeners) + newLine
									+ getString(R.string.metadata_peak_listeners, radioInfo.peakListeners) + newLine
									+ getString(R.string.metadata_max_listeners, radioInfo.maxListeners) + newLine
									+ getString(R.string.metadata_bitrate, radioInfo.bitrate);
						}
						else
						{
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
						}
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(TRACK_INFO_DIALOG);

						isLastBadHtmlChanged(item.uri);
					}
				}
			);
		}
	}

	/**
	 * Null counts as already failed: a live stream with a null uri goes straight to loadTrackInfo
	 * with empty info instead of a network lookup.
	 */
	private boolean isLastBadHtmlChanged(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * The info dialog's view is kept in a field so later preparations and instance saving can
	 * reach it; OK and cancel both clear showingTrackInfo. Cancelling the progress dialog while a
	 * task runs cancels it and removes the dialog, so the next showDialog creates a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case TRACK_INFO_DIALOG:
			{
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(this.trackInfoView)
						.setPositiveButton
						(
							android.R.string.ok, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									showingTrackInfo = false;
								}
							}
						)
						.setOnCancelListener
						(
							new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface dialog)
								{
									showingTrackInfo = false;
								}
							}
						)
						.create();
			}
			case PROGRESS_DIALOG:
			{
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener
				(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							if (pendingTask != null)
							{
								pendingTask.cancel(true);
								pendingTask = null;

								pendingItem = null;

								removeDialog(PROGRESS_DIALOG);
							}
						}
					}
				);
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Runs each time a managed dialog is shown, including when a recreated activity re-shows
	 * restored dialogs, which is how a saved pending item restarts its lookup.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case TRACK_INFO_DIALOG:
			{
				// Each section's heading, line and text are shown for a non-empty value and hidden
				// otherwise.
				if (showingTrackInfo && this.trackInfoView != null)
				{
					TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
							titleText.setText(this.trackInfoTitle);
						else
							titleText.setText(getString(R.string.track_has_no_title));
					}

					View trackArtistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
					View trackArtistLine = this.trackInfoView.findViewById(R.id.artist_line);
					TextView trackArtistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
					{
						if (trackArtistHeading != null) trackArtistHeading.setVisibility(View.VISIBLE);
						if (trackArtistLine != null) trackArtistLine.setVisibility(View.VISIBLE);
						if (trackArtistText != null)
						{
							trackArtistText.setText(this.trackInfoArtist);
							trackArtistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (trackArtistHeading != null) trackArtistHeading.setVisibility(View.GONE);
						if (trackArtistLine != null) trackArtistLine.setVisibility(View.GONE);
						if (trackArtistText != null) trackArtistText.setVisibility(View.GONE);
					}

					View trackAlbumHeading = this.trackInfoView.findViewById(R.id.album_heading);
					View trackAlbumLine = this.trackInfoView.findViewById(R.id.album_line);
					TextView trackAlbumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
					{
						if (trackAlbumHeading != null) trackAlbumHeading.setVisibility(View.VISIBLE);
						if (trackAlbumLine != null) trackAlbumLine.setVisibility(View.VISIBLE);
						if (trackAlbumText != null)
						{
							trackAlbumText.setText(this.trackInfoAlbum);
							trackAlbumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (trackAlbumHeading != null) trackAlbumHeading.setVisibility(View.GONE);
						if (trackAlbumLine != null) trackAlbumLine.setVisibility(View.GONE);
						if (trackAlbumText != null) trackAlbumText.setVisibility(View.GONE);
					}

					View trackYearHeading = this.trackInfoView.findViewById(R.id.year_heading);
					View trackYearLine = this.trackInfoView.findViewById(R.id.year_line);
					TextView trackYearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
					{
						if (trackYearHeading != null) trackYearHeading.setVisibility(View.VISIBLE);
						if (trackYearLine != null) trackYearLine.setVisibility(View.VISIBLE);
						if (trackYearText != null)
						{
							trackYearText.setText(this.trackInfoYear);
							trackYearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (trackYearHeading != null) trackYearHeading.setVisibility(View.GONE);
						if (trackYearLine != null) trackYearLine.setVisibility(View.GONE);
						if (trackYearText != null) trackYearText.setVisibility(View.GONE);
					}

					View trackShoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					View trackShoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
					TextView trackShoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
					{
						if (trackShoutcastHeading != null) trackShoutcastHeading.setVisibility(View.VISIBLE);
						if (trackShoutcastLine != null) trackShoutcastLine.setVisibility(View.VISIBLE);
						if (trackShoutcastText != null)
						{
							trackShoutcastText.setText(this.trackInfoShoutcast);
							trackShoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (trackShoutcastHeading != null) trackShoutcastHeading.setVisibility(View.GONE);
						if (trackShoutcastLine != null) trackShoutcastLine.setVisibility(View.GONE);
						if (trackShoutcastText != null) trackShoutcastText.setVisibility(View.GONE);
					}

					View trackDescriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
					View trackDescriptionLine = this.trackInfoView.findViewById(R.id.description_line);
					TextView trackDescriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
					{
						if (trackDescriptionHeading != null) trackDescriptionHeading.setVisibility(View.VISIBLE);
						if (trackDescriptionLine != null) trackDescriptionLine.setVisibility(View.VISIBLE);
						if (trackDescriptionText != null)
						{
							trackDescriptionText.setText(this.trackInfoDescription);
							trackDescriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
							// The scroll is posted because the dialog has no layout yet; restoring
							// runs only when there is a description.
							if (scrollView != null) scrollView.post
							(
									new Runnable()
									{
										@Override
										public void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									}
							);
						}
					}
					else
					{
						if (trackDescriptionHeading != null) trackDescriptionHeading.setVisibility(View.GONE);
						if (trackDescriptionLine != null) trackDescriptionLine.setVisibility(View.GONE);
						if (trackDescriptionText != null) trackDescriptionText.setVisibility(View.GONE);
					}
				}
				break;
			}
			// Starts the lookup for the pending item. Live streams query Shoutcast unless their
			// uri failed last time. Assets are opened from the assets folder, and any other item
			// is looked up by uri. Each path reports through a callback that clears the pending
			// state.
			case PROGRESS_DIALOG:
			{
				if (pendingItem != null)
				{
					final AudioItem item = pendingItem;

					if (item.type.isLiveStream())
					{
						if (isLastBadHtmlChanged(item.uri))
						{
							pendingItem = item;
							ShoutcastInfoTask.Callback delegate = new ShoutcastInfoTask.Callback()
							{
								@Override
								public void onInfoLoaded(ShoutcastInfo info)
								{
									onShoutcastInfoReceived(true, info);
								}

								@Override
								public void onError(String url, int code)
								{
									onShoutcastInfoReceived(false, null);
								}

								// Success goes on to loadTrackInfo. Failure closes the progress
								// dialog on the main thread, shows an error and remembers the uri
								// so the next request for it skips the query.
								private void onShoutcastInfoReceived(boolean success, final ShoutcastInfo info)
								{
									pendingTask = null;
									pendingItem = null;

									if (success)
										loadTrackInfo(item, info);
									else
									{
										if (handler != null)
										{
											handler.post
											(
												new Runnable()
												{
													@Override
													public void run() {
														removeDialog(PROGRESS_DIALOG);

														Toast.makeText(Audio260580.this, R.string.error_getting_shoutcast_info, Toast.LENGTH_LONG).show();

														lastBadHtml = item.uri;
													}
												}
											);
										}
									}
								}
							};
							ShoutcastInfoTask task = new ShoutcastInfoTask(delegate);
							pendingTask = task;
							task.execute(item.uri);
						}
						else
							loadTrackInfo(item, ShoutcastInfo.empty());
					}
					else
					{
						pendingItem = item;

						TrackInfoCallback delegate = new TrackInfoCallback()
						{
							@Override
							public void onTrackInfo(final TrackInfo info)
							{
								pendingTask = null;
								pendingItem = null;

								// No info means a lookup that found nothing: the progress dialog
								// closes with an error toast and the info dialog does not open.
								if (info != null)
								{
									if (handler != null)
									{
										handler.post
										(
											new Runnable()
											{
												@Override
												public void run()
												{
													removeDialog(PROGRESS_DIALOG);

													String newLine = System.getProperty("line.separator");

													trackInfoTitle = item.title;
													trackInfoShoutcast = "";

													if (info != null)
													{
														trackInfoArtist = info.artist;
														trackInfoAlbum = info.album;
														trackInfoYear = info.year;

														// Looked-up description text is appended after a
														// blank line. Example: "Intro" and "Notes" give
														// "Intro", two line separators, "Notes".
														if (info.description.length() > 0)
															trackInfoDescription = item.description + newLine + newLine + info.description;
														else
															trackInfoDescription = item.description;

														trackInfoScrollY = 0;
														showingTrackInfo = true;
														showDialog(TRACK_INFO_DIALOG);
													}
												}
											}
										);
									}
								}
								else
								{
									if (handler != null)
									{
										handler.post
										(
											new Runnable()
											{
												@Override
												public void run()
												{
													removeDialog(PROGRESS_DIALOG);

													Toast.makeText(Audio260580.this, R.string.error_getting_itunes_info, Toast.LENGTH_LONG).show();
												}
											}
										);
									}
								}
							}
						};

						if (item.isAsset() && playlist == null)
						{
							// Restored before the playlist is back, the asset's folder is not known yet: the
							// lookup ends as one that found no tags.
							delegate.onTrackInfo(null);
						}
						else if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(delegate);
							pendingTask = task;

							try
							{
								// The list's folder is prefixed when set. Example: folder "songs"
								// and uri "a.mp3" open "songs/a.mp3"; a null or empty folder uses
								// the uri alone.
								String assetFileName = item.uri;
								String audioFolder = playlist.folder;
								if (audioFolder != null && !"".equals(audioFolder))
									assetFileName = audioFolder + "/" + assetFileName;
								// openFd throws IOException for an asset it cannot open as a file
								// descriptor, such as a compressed one; the catch below then ends
								// the lookup with an error toast.
								AssetFileDescriptor afd = getAssets().openFd(assetFileName);
								task.execute(afd);
							}
							catch (IOException e1)
							{
								e1.printStackTrace();

								pendingTask = null;
								pendingItem = null;

								if (handler != null)
								{
									handler.post
									(
										new Runnable()
										{
											@Override
											public void run()
											{
												removeDialog(PROGRESS_DIALOG);

												Toast.makeText(Audio260580.this, R.string.error_getting_asset_info, Toast.LENGTH_LONG).show();
											}
										}
									);
								}
							}
						}
						else
						{
							ItemInfoTask task = new ItemInfoTask(delegate);
							pendingTask = task;
							task.execute(item.uri);
						}
					}
				}
				else
				{
					if (handler != null)
					{
						handler.post
						(
								new Runnable()
								{
									@Override
									public void run()
									{
										if (pendingTask != null)
											pendingTask.cancel(true);
										pendingTask = null;

										removeDialog(PROGRESS_DIALOG);

										Toast.makeText(Audio260580.this, R.string.no_item, Toast.LENGTH_LONG).show();
									}
								}
						);
					}
				}
			}
		}
	}

	// Result of the write-settings screen
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
	{
		// Request 50 is the write-settings screen. If the permission is now granted and a request
		// is pending, the flow continues with the storage permission; otherwise the pending state
		// is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && pendingTrackIndex != -1)
					requestWritePermission(permissionRequestCode, pendingTrackIndex);
			}
			else
			{
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, resultData);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * A missing telephony service counts as available; only a reported PHONE_TYPE_NONE makes it
	 * false, which hides the ringtone menu item.
	 */
	private boolean isPhoneAvailable()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Checks run in order: mounted external storage, a list, a valid index, an item, not a live
	 * stream, and phone support for ringtones. Each failure shows a toast naming the sound type.
	 * Then SetRingtoneService gets the item, the list's folder and the type.
	 */
	private void startSetRingtone(int index, int type)
	{
		boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (!mounted)
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist.isValidIndex(index))
		{
			AudioItem selectedItem = playlist.getItem(index);
			if (selectedItem != null)
			{
				if (selectedItem.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}

				final boolean phoneAvailable = isPhoneAvailable();
				if (!phoneAvailable && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev585695.app741770.SetRingtoneService.AUDIO_ITEM", selectedItem);
				intent.putExtra("com.mivorio.dev585695.app741770.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev585695.app741770.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	}

	/**
	 * Display names for the three sound types in toasts; any other type throws.
	 */
	private String getRingtoneTypeName(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
			case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
			default: throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Builds "title (album, artist, year)" leaving out missing parts, then adds the uri for remote
	 * items. Example: title "Song", artist "A", year "1999" and no album give "Song (A, 1999)".
	 * Without a title the uri alone is used, with no parentheses.
	 */
	private String getListeningToText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			text = item.title;
			if (text != null && text.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear)
				{
					text += " (";
					if (hasAlbum)
					{
						text += album;
						if (hasArtist)
							text += ", " + artist;
						if (hasYear)
							text += ", " + year;
					}
					else if (hasArtist)
					{
						text += artist;
						if (hasYear)
							text += ", " + year;
					}
					else if (hasYear)
						text += year;
					text += ")";
				}

				if (item.isRemote())
				{
					if (text.length() > 0)
						text += " ";
					text += item.uri;
				}
			}
			else
			{
				text = item.uri;
				if (text == null || text.length() <= 0)
					text = "";
			}
		}

		// Empty when there is nothing to share, so the caller falls back to the app name.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	// Click listeners
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int viewId = view.getId();

		// Play sends this list to the service with the current index, or 0 when there is no list.
		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev585695.app741770.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev585695.app741770.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (viewId == R.id.prev)
		{
			// When the service plays this list it changes track. Otherwise only the local current
			// index moves and the rows are redrawn, so the highlight moves but nothing plays.
			if (isPlayingThisPlaylist())
			{
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (viewId == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			// Toggles shuffle from the stored mode, with a toast naming the new state.
			Playlist.PlayOrder currentMode = getShuffleMode();
			if (currentMode == Playlist.PlayOrder.SEQUENTIAL)
				setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (viewId == R.id.indicator_repeat)
		{
			// Cycles repeat OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
			// step.
			Playlist.RepeatMode currentRepeatMode = getRepeatMode();
			switch (currentRepeatMode)
			{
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
	 * One Toast is reused so quick repeated taps replace the text instead of queueing toasts.
	 */
	private Toast toast = null;

	private int accentColor = 0xDFFFFFFF;			// Swatch color or theme accent color for controls
	private int tintColor = 0xDFFFFFFF;				// Theme overlay tint of the accent color for indicators

	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlaybackType streamType = PlaybackType.STREAM;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private TextView totalTimeView;
	private TextView currentTimeView;

	/**
	 * Cleared in onStop and playTrackAt so the next setTrackTitle looks the view up again.
	 */
	private TextView trackTitleView;
	/**
	 * Last title text shown. It is saved and restored, and is compared with the "no track" string
	 * to decide whether a service title may overwrite it.
	 */
	private String statusText;

	/**
	 * The binder is a ServiceBinder whose serviceRef yields the cache service. Once connected it
	 * selects "audio_cache.dat" and calls mergeAndDelete with this screen's own cache file name.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service.  Because we have bound to a explicit
			// service that we know is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio260580_cache.dat");
		}

		public void onServiceDisconnected(ComponentName arg0)
		{
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			// Because it is running in our same process, we should never
			// see this happen.
			cacheBound = false;

			// The pending playback task reference is dropped together with the cache binding.
			trackInfoTask = null;
		}
	};

	/**
	 * Runs after the bind made in onStart or playTrackAt. It refreshes the bar, starts the blink
	 * when paused on this list, reconciles the list with the service's copy and then serves any
	 * pending auto-play.
	 */
	private ServiceConnection playlistServiceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service.  Because we have bound to a explicit
			// service that we know is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			refreshPlayerUi();

			if (audioService != null && isPlayingThisPlaylist())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinkTimer != null)
						blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist playlistCopy = audioService.getPlaylist();
				// A non-empty service list that matches is adopted as the local list, so both
				// share one object with the same current index and order. A service with no list
				// or an empty one receives this list; a non-matching list is left alone.
				if (playlistCopy != null && playlistCopy.size() != 0)
				{
					if (playlist.matches(playlistCopy))
					{
						playlist = playlistCopy;

						audioService.resumePosition = 0;
						audioService.setResumePending(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(playlistCopy);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setResumePending(false);
				}

				// The launch index wins over pendingAutoPlay, and both are cleared once served.
				if (autoPlayTrackIndex >= 0)
				{
					playTrackAt(autoPlayTrackIndex);

					autoPlayTrackIndex = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					playTrackAt(0);

					pendingAutoPlay = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag drops; the audioService reference stays until onDestroy.
		public void onServiceDisconnected(ComponentName arg0)
		{
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			// Because it is running in our same process, we should never
			// see this happen.
			serviceBound = false;
		}
	};

	/**
	 * serviceBound is true once connected; bindRequested covers the time from the bind call until
	 * onStop, so onStart never binds twice.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Each tick flips the current-time text between visible and hidden while paused. blinkVisible
	 * starts false, so the first tick hides it and the second shows it again.
	 */
	private Blinker blinkTimer = new Blinker
	(
		new Runnable()
		{
			@Override
			public void run()
			{
				if (currentTimeView != null)
				{
					if (blinkVisible)
						currentTimeView.setVisibility(View.VISIBLE);
					else
						currentTimeView.setVisibility(View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		}
	);

	private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed on the main thread, so runnables posted from task
	 * callbacks update views there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Updates the seek bar and elapsed time, then reposts itself one second later while the
	 * service plays. It stops as soon as playback stops or seekBar is cleared. A position of -1
	 * shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null || seekBar == null)
				return;

			int seekPosition = audioService.getPosition();
			if (seekPosition != -1)
			{
				seekBar.setProgress(seekPosition);
				setCurrentTimeText(TimeFormat.format(seekPosition));
			}
			else
			{
				seekBar.setProgress(seekPosition);
				setCurrentTimeText("0:00");
			}

			if (audioService.isPlaying())
				seekBar.postDelayed(progressRunnable, 1000);
		}
	};

	/**
	 * Puts the spinner layout on the refresh item when the menu exists; otherwise remembers the
	 * request for onCreateOptionsMenu.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	private SeekBar seekBar;

	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private Playlist playlist;

	private PlaybackTask trackInfoTask;

	/**
	 * Looks the seek bar up again on each call, so it works after onStop cleared it, and does
	 * nothing if the layout has none. When the service is not playing this list everything is
	 * zeroed and the title set to "no track". Otherwise the bar is sized to the duration, and a -1
	 * position or duration shows "0:00".
	 */
	private void refreshPlayerUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		if (audioService == null || !isPlayingThisPlaylist())
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
		else
		{
			seekBar.setEnabled(true);
			if (audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());
				// The service title replaces the shown one only when no title view is cached,
				// nothing is shown, or "no track" is shown, so error text set by a broadcast is
				// kept.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getNowPlayingText());

				int seekPosition = audioService.getPosition();
				if (seekPosition != -1)
				{
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				seekPosition = audioService.getDuration();
				if (seekPosition != -1)
					setTotalTimeText(TimeFormat.format(seekPosition));
				else
					setTotalTimeText("0:00");

				if (audioService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000);
			}
			else
				seekBar.setProgress(0);

			seekBar.setOnSeekBarChangeListener
			(
				new SeekBar.OnSeekBarChangeListener()
				{
					// A user drag seeks only while the service plays this list, but the elapsed
					// time text follows the thumb either way.
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				}
			);

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which
	 * PlaylistManagerReceiver turns into an expand.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		Activity thisActivity = this;

		Intent loadIntent = new Intent("com.mivorio.dev585695.app741770.Audio260580.PlaylistManager.action.LOAD", null, thisActivity, Audio260580_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.FILENAME", "Audio260580_playlist.json");
		loadIntent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(loadIntent);
	}

	/**
	 * The list is placed in the manager's static slot before the save request is started, because
	 * the manager takes the list to save from there.
	 */
	private void savePlaylist()
	{
		Activity thisActivity = this;

		Intent saveIntent = new Intent("com.mivorio.dev585695.app741770.Audio260580.PlaylistManager.action.SAVE", null, thisActivity, Audio260580_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.FILENAME", "Audio260580_playlist.json");
		Audio260580_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	// Hand the freshly loaded playlist to the service, keeping its current track when it plays the same list
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		// Both callers assign the loaded list to playlist first, so the content check below
		// compares the service's list with the loaded one. The playback state is copied and the
		// loaded list handed over unless the service holds a different, non-matching list.
		if (audioService == null || loadedPlaylist == null)
			return;

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.prepareComparison();
			if (!servicePlaylist.contentEquals(playlist))
			{
				if (!servicePlaylist.matches(loadedPlaylist))
					return;

				// The service's index is kept when it still points at the service's current item;
				// otherwise that item is found in the loaded list by identity, then by uri.
				// Example: service index 4 while its current item sits at 2 in the loaded list
				// gives 2. An invalid index leaves the loaded list's own current index.
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
				{
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						index = loadedPlaylist.indexOf(currentItem);
						if (index == -1)
							index = loadedPlaylist.indexOfUri(currentItem.uri);
					}
					else
						index = -1;
				}

				if (loadedPlaylist.isValidIndex(index))
					loadedPlaylist.setCurrentIndex(index);
			}
			loadedPlaylist.playbackState = audioService.getState();
		}

		audioService.setPlaylist(loadedPlaylist);
		audioService.resumePosition = 0;
	}

	/**
	 * True only when the cache service is bound and a file with that name exists at its cache
	 * path.
	 */
	private boolean isCacheFileAvailable(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCacheFilePath(fileName)).exists();
	}

	/**
	 * Pause shows only while playing this list; in every other case play shows. Both views are
	 * looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean isPlaying = playing && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * SHUFFLE only recolors the current icon with the accent; other modes also reset the icon and
	 * use the tint.
	 */
	private void updateShuffleIndicator(Playlist.PlayOrder mode)
	{
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch (mode)
			{
				case SHUFFLE:
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK has its own icon; OFF and ALL_TRACKS share an icon and differ only by tint versus
	 * accent color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			switch (repeatMode)
			{
				case OFF:
					repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String text)
	{
		if (text == null || text.length() <= 0)
			return;
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null)
		{
			toast.setText(text);
			toast.show();
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * The text is stored in statusText even when the view is missing, so it survives until the
	 * view exists and is saved with the instance state.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Leaves the elapsed time visible after stopping; does nothing if that view was never looked
	 * up.
	 */
	private void stopBlink()
	{
		if (blinkTimer == null || currentTimeView == null)
			return;

		blinkTimer.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	/**
	 * Every broadcast is ignored unless the service plays this list. A missing or unknown state
	 * extra makes valueOf throw.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
				return;

			String stateText;

			if ("com.mivorio.dev585695.app741770.broadcast.STATE_CHANGED".equals(action))
			{
				stateText = intent.getStringExtra("com.mivorio.dev585695.app741770.extra.STATE");
				intent.getIntExtra("com.mivorio.dev585695.app741770.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch (state)
				{
					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);
						stopBlink();

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					}
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					case Paused:
					{
						updatePlayPauseButtons(false);

						if (blinkTimer != null)
							blinkTimer.start();
						break;
					}
					// A stop zeroes the bar and clears the title to an empty string unless "no
					// track" is already shown.
					case Stopped:
					{
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						stopBlink();

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					}

					default:
						break;
				}

				// Rows are redrawn after every state change because rows show playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

				return;
			}

			if ("com.mivorio.dev585695.app741770.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar == null)
					return;

				int seekPosition = intent.getIntExtra("com.mivorio.dev585695.app741770.extra.SEEK_POSITION", 0);
				seekBar.setProgress(seekPosition);
				setCurrentTimeText(TimeFormat.format(seekPosition));
				return;
			}

			if ("com.mivorio.dev585695.app741770.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev585695.app741770.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText != null && nowPlayingText.length() != 0)
				{
					// Non-empty text while stopped and with a real title shown becomes empty;
					// empty text becomes "no track".
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}
				else
					nowPlayingText = getString(R.string.no_track);

				setTrackTitle(nowPlayingText);
				return;
			}

			if ("com.mivorio.dev585695.app741770.broadcast.TRACK_CHANGED".equals(action))
				return;

			if ("com.mivorio.dev585695.app741770.broadcast.ERROR".equals(action))
			{
				// Error text replaces the title; a broadcast without a message changes nothing.
				String errorMessage = intent.getStringExtra("com.mivorio.dev585695.app741770.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
				return;
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// the rows show each track's cache state
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// LOADED and EXPANDED replace the local list with the manager's, so
			// playingThisPlaylist is measured against the old list first; a service with no list
			// counts as playing it.
			String action = intent.getAction();

			boolean playingThisPlaylist = false;

			Playlist.RepeatMode repeatMode;
			Playlist.PlayOrder playOrder;

			if ("com.mivorio.dev585695.app741770.Audio260580.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Remember if the service was playing this playlist.
				playingThisPlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				repeatMode = getRepeatMode();
				playOrder = getShuffleMode();

				// The loaded list takes the stored modes and is synced with the service, shown,
				// saved back to the manager, and handed to the service when it was playing the old
				// list.
				Playlist loadedPlaylist = Audio260580_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					savePlaylist();

					if (playingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					refreshPlayerUi();

					if (audioService != null)
					{
						if (isPlayingThisPlaylist())
						{
							if (audioService.getState() == AudioService.PlaybackState.Paused)
							{
								if (blinkTimer != null)
									blinkTimer.start();
							}
						}
					}
				}

				return;
			}

			// No saved list yet, so it is built by expanding the resource arrays instead.
			if ("com.mivorio.dev585695.app741770.Audio260580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}

			if ("com.mivorio.dev585695.app741770.Audio260580.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Remember if the service was playing this playlist.
				playingThisPlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				repeatMode = getRepeatMode();
				playOrder = getShuffleMode();

				// Same handling as LOADED, except the list is not saved here, since the expand
				// request already asks the manager to save, and the refresh spinner is hidden.
				Playlist loadedPlaylist = Audio260580_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				hideRefreshAction();
				return;
			}

			if ("com.mivorio.dev585695.app741770.Audio260580.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
				return;

			if ("com.mivorio.dev585695.app741770.Audio260580.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The local name shadows the statusText field, which stays unchanged. Only an
				// expand error hides the spinner.
				String statusText = intent.getStringExtra("com.mivorio.dev585695.app741770.PlaylistManager.extra.STATUS");
				if (statusText == null)
					return;
				PlaylistStatus status = PlaylistStatus.valueOf(statusText);
				switch (status)
				{
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
				}
				return;
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev585695.app741770.SetRingtoneService.RINGTONE_SET".equals(action))
				return;
			if ("com.mivorio.dev585695.app741770.SetRingtoneService.ERROR".equals(action))
				return;
		}
	}

	/**
	 * Background pass that reconciles each track's cache record with the files on disk and the
	 * service's playback, returning whether any record changed so onPostExecute can redraw the
	 * rows. activity must be set before execute, since every step reads its fields.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio260580 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean dataChanged = false;

			if (activity.playlist == null || activity.cacheService == null)
			{
				if (activity.playlist != null)
				{
					AudioCacheService service = activity.cacheService;
				}
				return new Boolean(dataChanged);
			}

			// A cached file counts as available only when Wi-Fi is connected and the file exists,
			// so while off Wi-Fi every cached record is marked not cached.
			boolean downloadByWifi = ConnectionChecker.isWifiConnected();
			boolean online = ConnectionChecker.isConnected();

			// With a service: stale cache flags are fixed, queued downloads are restarted when
			// online, PLAYING or STREAMING records of tracks not playing become STOPPED, and the
			// playing track's record gets STREAMING, PLAYING or PAUSED.
			if (activity.audioService != null)
			{
				boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
				AudioItem serviceItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int playlistSize = activity.playlist.size();
				for (int i = 0; i < playlistSize; i++)
				{
					if (isCancelled())
						break;

					AudioItem item = activity.playlist.getItem(i);
					if (item == null)
						continue;

					String filePath = item.uri;
					boolean thisItemPlaying = item.isSameTrack(serviceItem);

					if (activity.cacheService.isCached(filePath))
					{
						CacheItem cacheItem = activity.cacheService.getCacheItem(filePath);
						if (cacheItem.cached)
						{
							boolean isCacheFileAvailable = downloadByWifi && activity.isCacheFileAvailable(cacheItem.fileName);
							if (!isCacheFileAvailable)
							{
								activity.cacheService.setCached(filePath, false);

								dataChanged = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
						{
							boolean isCacheFileAvailable = downloadByWifi && activity.isCacheFileAvailable(cacheItem.fileName);
							if (isCacheFileAvailable)
								activity.cacheService.setCached(filePath, true);
							else
								activity.cacheService.setPlaybackStatus(filePath, CacheItem.CacheState.NONE);

							dataChanged = true;
						}

						// The old state may have become obsolete
						CacheItem.CacheState tmpState = cacheItem.state;
						if (online && tmpState == CacheItem.CacheState.QUEUED)
						{
							if (item.isDownloadable() && !item.type.isLiveStream())
								activity.cacheService.download(item.uri);
						}
						else if ((tmpState == CacheItem.CacheState.PLAYING || tmpState == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !thisItemPlaying))
						{
							activity.cacheService.setPlaybackStatus(filePath, CacheItem.CacheState.STOPPED);

							dataChanged = true;
						}
					}

					if (playingThisPlaylist && thisItemPlaying)
					{
						if (activity.audioService.isPlaying())
						{
							if (activity.audioService.isStreaming())
								activity.cacheService.setPlaybackStatus(filePath, CacheItem.CacheState.STREAMING);
							else
								activity.cacheService.setPlaybackStatus(filePath, CacheItem.CacheState.PLAYING);
						}
						else if (activity.audioService.isPaused())
							activity.cacheService.setPlaybackStatus(filePath, CacheItem.CacheState.PAUSED);
						else
							continue;

						dataChanged = true;
					}
				}
			}
			else
			{
				// Go through all cached items
				int playlistSize = activity.playlist.size();
				for (int i = 0; i < playlistSize; i++)
				{
					if (isCancelled())
						break;

					AudioItem item = activity.playlist.getItem(i);
					if (item == null)
						continue;

					String filePath = item.uri;

					// Without a service, only records the cache knows are checked: a cached record
					// whose file is gone is uncached, a DOWNLOADED record becomes cached or NONE,
					// and any other state is skipped.
					if (!activity.cacheService.isCached(filePath))
						continue;

					CacheItem cacheItem = activity.cacheService.getCacheItem(filePath);
					if (cacheItem.cached)
					{
						boolean isCacheFileAvailable = downloadByWifi && activity.isCacheFileAvailable(cacheItem.fileName);
						if (isCacheFileAvailable)
							continue;
						activity.cacheService.setCached(filePath, false);
					}
					else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
					{
						boolean isCacheFileAvailable = downloadByWifi && activity.isCacheFileAvailable(cacheItem.fileName);
						if (isCacheFileAvailable)
							activity.cacheService.setCached(filePath, true);
						else
							activity.cacheService.setPlaybackStatus(filePath, CacheItem.CacheState.NONE);
					}
					else
						continue;

					dataChanged = true;
				}
			}

			return new Boolean(dataChanged);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// The result is unboxed before the cancel check; a cancelled pass redraws nothing.
			boolean dataChanged = ((Boolean) result).booleanValue();
			if (isCancelled())
				return;

			if (dataChanged && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
		@Override
		protected void onCancelled() {}
	}

}
