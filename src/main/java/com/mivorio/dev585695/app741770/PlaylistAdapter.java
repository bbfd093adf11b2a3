/*
 * Shows each track of a Playlist as a row and hands taps and long presses back to the screen
 * through the two listeners. Each bind reads the playlist's cursor and playbackState, and the
 * shared cache entry for the track's URI, to build a status line. The context menu lets the screen
 * add its own items first and then appends the cache and playback actions. setPlaylist swaps the
 * list and redraws every row, so the adapter always reflects the playlist object it currently
 * holds.
 */
package com.mivorio.dev585695.app741770;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title, description and state. The current track is marked. A tap plays
 * a track; a long press opens its context menu, which the screen fills and this adapter completes
 * with the cache actions that fit the track's cache state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder>
{
	public interface TrackClickListener
	{
		void onTrackSelected(int position);
	}

	public interface TrackContextListener
	{
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final TrackClickListener clickListener;
	private final TrackContextListener contextListener;
	private final int rowLayoutRes;
	/**
	 * May be null. getItemCount then returns 0, so RecyclerView never calls onBindViewHolder,
	 * which reads this field without a check.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackContextListener contextListener,
			Playlist playlist, int rowLayoutRes) {
		this.context = context;
		this.clickListener = clickListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The track at a position, or null for a bad one. */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setText(item.title);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		holder.itemView.setActivated(current);
		CacheItem cache = AudioCacheMap.sharedItem(item.uri);
		StringBuilder status = new StringBuilder();
		if (current && playlist.playbackState != AudioService.PlaybackState.Stopped) {
			// The label is picked by the state's ordinal, so playback_state_labels needs one entry
			// per PlaybackState, in declaration order. A Stopped track shows no playback label.
			status.append(context.getResources().getStringArray(R.array.playback_state_labels)[playlist.playbackState.ordinal()]);
		}
		if (cache.state != CacheItem.CacheState.NONE) {
			// The same ordinal rule holds for cache_state_labels. Parts are joined with " · " only
			// after the first, so a playing, cached track with a saved position reads: playback
			// label · cache label · resume time.
			status.append(status.length() > 0 ? " · " : "").append(context.getResources().getStringArray(R.array.cache_state_labels)[cache.state.ordinal()]);
		}
		if (cache.lastPlayed > 0) {
			status.append(status.length() > 0 ? " · " : "").append(context.getString(R.string.resume_at, TimeFormat.format(cache.lastPlayed)));
		}
		holder.status.setText(status);
		// An empty status hides the line, so rows with nothing to report take no extra space.
		holder.status.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
	}

	class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title, description, status;

		TrackHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.track_row_title);
			description = (TextView) row.findViewById(R.id.track_row_description);
			status = (TextView) row.findViewById(R.id.track_row_status);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row is being
			// removed or rebound, and the listener receives it unchanged.
			clickListener.onTrackSelected(getAdapterPosition());
		}

		/** Groups are the screens' actions and the item id is the row, as onContextItemSelected reads them. */
		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
			// At -1, getItem returns null, so the menu keeps only the screen's items.
			int position = getAdapterPosition();
			contextListener.onCreateTrackContextMenu(menu, position);
			AudioItem item = getItem(position);
			if (item == null || !item.isDownloadable()) {
				return;
			}
			CacheItem cache = AudioCacheMap.sharedItem(item.uri);
			// A track that is queued or downloading offers cancel in place of the download
			// actions. A cached track offers local play and delete. Any other track offers
			// download-and-play, download and play from the server.
			if (cache.state == CacheItem.CacheState.QUEUED || cache.state == CacheItem.CacheState.DOWNLOADING) {
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			} else if (cache.cached) {
				menu.add(14, position, 0, R.string.audio_context_menu_play);
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			} else {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
				menu.add(15, position, 0, R.string.audio_context_menu_play_from_server);
			}
			// Playback actions belong only to the current row: pause while Playing, stop in any
			// state but Stopped.
			if (playlist.isCurrentIndex(position)) {
				if (playlist.playbackState == AudioService.PlaybackState.Playing) {
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
				}
				if (playlist.playbackState != AudioService.PlaybackState.Stopped) {
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
				}
			}
			// Reset is offered when a resume position is stored or the track is the current one.
			if (cache.lastPlayed > 0 || playlist.isCurrentIndex(position)) {
				menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
			}
		}
	}
}
