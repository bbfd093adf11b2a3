package com.mivorio.dev585695.app741770;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a cursor, a play order and a repeat mode. The play order is a
 * permutation of the track indexes: the identity, or a shuffled one.
 */
public class Playlist
{
	public enum BuildMode { AUTOMATIC }

	public enum PlayOrder { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** MANUAL: the user asked for the move; TRACK_ENDED: the player finished a track. */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	/** The identity: the class name of the screen the list belongs to. */
	public String id;
	public String title;
	/** The asset folder of the bundled tracks. */
	public String folder;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	/** The feed's metadata, for an expanded playlist. */
	public String author, imageUrl, description, link;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private List<Integer> order = new ArrayList<Integer>();
	private int currentIndex = -1;

	/** True when a track of the list is a podcast feed, which the manager expands. */
	public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
		for (String type : context.getResources().getStringArray(typesArrayRes)) {
			if (TrackType.parse(type) == TrackType.PODCAST) {
				return true;
			}
		}
		return false;
	}

	/** Called before a service list is compared with a screen's; nothing needs preparing. */
	public static void prepareComparison() {
	}

	private void add(AudioItem item) {
		order.add(items.size());
		items.add(item);
	}

	/** The same list, by identity. */
	public boolean matches(Playlist other) {
		return other != null && TextUtils.equals(id, other.id);
	}

	/** The same tracks in the same order. */
	public boolean contentEquals(Object other) {
		if (!(other instanceof Playlist) || ((Playlist) other).size() != size()) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			if (!items.get(i).isSameTrack(((Playlist) other).items.get(i))) {
				return false;
			}
		}
		return true;
	}

	public boolean hasSameOrder(Playlist other) {
		return other != null && order.equals(other.order);
	}

	public void shuffle() {
		Collections.shuffle(order);
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The cache key of a track: its URI. */
	public String getTrackKey(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	/** -1 when no track is current. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameTrack(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The shuffled order under SHUFFLE; under SEQUENTIAL the list's own. */
	private List<Integer> activeOrder() {
		if (playOrder == PlayOrder.SHUFFLE) {
			return order;
		}
		List<Integer> sequential = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			sequential.add(i);
		}
		return sequential;
	}

	/**
	 * Moves to the next track of the play order. A track that ends is played again under
	 * ONE_TRACK. Past the last track the list starts over when a repeat mode is on; otherwise a
	 * manual move stays on the last track and an ended track leaves no current track.
	 */
	public void next(AdvanceReason reason) {
		if (items.isEmpty() || (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)) {
			return;
		}
		List<Integer> order = activeOrder();
		int position = order.indexOf(currentIndex) + 1;
		if (position < order.size()) {
			currentIndex = order.get(position);
		} else if (repeatMode != RepeatMode.OFF) {
			currentIndex = order.get(0);
		} else if (reason == AdvanceReason.TRACK_ENDED) {
			currentIndex = -1;
		}
	}

	/** Moves to the previous track of the play order; before the first only with a repeat mode on. */
	public void previous() {
		if (items.isEmpty()) {
			return;
		}
		List<Integer> order = activeOrder();
		int position = order.indexOf(currentIndex) - 1;
		if (position >= 0) {
			currentIndex = order.get(position);
		} else if (repeatMode != RepeatMode.OFF) {
			currentIndex = order.get(order.size() - 1);
		} else {
			currentIndex = order.get(0);
		}
	}

	/**
	 * Builds a playlist from the four parallel track arrays. A podcast feed is fetched and
	 * expanded into its episodes, so build() blocks on the network for an expandable list. It is
	 * safe to cancel() from another thread while build() runs.
	 */
	public static class PlaylistBuilder
	{
		private static final int TIMEOUT_MS = 15000;

		/** "<folder>/<name>": the folder of the bundled tracks. */
		public String path;
		public BuildMode buildMode = BuildMode.AUTOMATIC;
		public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String id;
		public String title;
		public String folder;
		public String author, imageUrl, description, link;

		private final List<String[]> entries = new ArrayList<String[]>();
		private volatile boolean cancelled, started, running, failed;

		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistBuilder fromResources(Context context, int files, int titles, int descriptions, int types) {
			return addTracks(context.getResources().getStringArray(files), context.getResources().getStringArray(titles),
					context.getResources().getStringArray(descriptions), context.getResources().getStringArray(types));
		}

		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			for (int i = 0; i < files.length; i++) {
				entries.add(new String[] { files[i], titles[i], descriptions[i], types[i] });
			}
			return this;
		}

		/** The playlist, or null when it was cancelled or a feed could not be read. */
		public Playlist build() {
			started = true;
			running = true;
			try {
				Playlist playlist = new Playlist();
				playlist.id = id;
				String pathFolder = path != null && path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : null;
				playlist.folder = folder != null ? folder : pathFolder != null ? pathFolder : title;
				playlist.title = title != null ? title : playlist.folder;
				playlist.playOrder = playOrder;
				playlist.repeatMode = repeatMode;
				for (String[] entry : entries) {
					if (cancelled) {
						return null;
					}
					TrackType type = TrackType.parse(entry[3]);
					if (type == TrackType.PODCAST) {
						readFeed(entry[0], playlist);
					} else {
						playlist.add(new AudioItem(entry[1], entry[2], entry[0], type));
					}
				}
				if (cancelled) {
					return null;
				}
				playlist.author = author;
				playlist.imageUrl = imageUrl;
				playlist.description = description;
				playlist.link = link;
				if (playOrder == PlayOrder.SHUFFLE) {
					playlist.shuffle();
				}
				return playlist;
			} catch (IOException | XmlPullParserException e) {
				failed = true;
				return null;
			} finally {
				running = false;
			}
		}

		/** Adds the episodes of an RSS feed; the channel fills the metadata that is not set yet. */
		private void readFeed(String feedUrl, Playlist playlist) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("Feed " + feedUrl + " answered " + connection.getResponseCode());
				}
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(connection.getInputStream(), null);
				String itemTitle = null, itemDescription = null, enclosure = null;
				boolean inItem = false, inImage = false;
				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
					String name = parser.getName();
					if (event == XmlPullParser.START_TAG) {
						if ("item".equals(name)) {
							inItem = true;
							itemTitle = itemDescription = enclosure = null;
						} else if ("image".equals(name) && !inItem) {
							inImage = parser.getAttributeValue(null, "href") == null;
							if (!inImage && imageUrl == null) {
								imageUrl = parser.getAttributeValue(null, "href");
							}
						} else if ("enclosure".equals(name) && inItem) {
							enclosure = parser.getAttributeValue(null, "url");
						} else if ("title".equals(name) && inItem) {
							itemTitle = parser.nextText();
						} else if ("description".equals(name)) {
							String text = parser.nextText();
							if (inItem) {
								itemDescription = text;
							} else if (description == null) {
								description = text;
							}
						} else if ("url".equals(name) && inImage && imageUrl == null) {
							imageUrl = parser.nextText();
						} else if ("link".equals(name) && !inItem && !inImage && link == null) {
							link = parser.nextText();
						} else if ("author".equals(name) && !inItem && author == null) {
							author = parser.nextText();
						}
					} else if (event == XmlPullParser.END_TAG) {
						if ("item".equals(name)) {
							inItem = false;
							if (enclosure != null) {
								playlist.add(new AudioItem(itemTitle, itemDescription != null ? itemDescription : "", enclosure, TrackType.REMOTE));
							}
						} else if ("image".equals(name)) {
							inImage = false;
						}
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** build() was called. */
		public boolean isStarted() {
			return started;
		}

		/** build() is running now. */
		public boolean isRunning() {
			return running;
		}

		public boolean hasFailed() {
			return failed;
		}
	}

	/** Reads and writes a playlist as a JSON file in the app's files folder. */
	public static class PlaylistLoader
	{
		public enum State { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		/** When the file was saved, in epoch milliseconds. */
		public long timestamp;
		/** Setting CANCELLED aborts a running load. */
		public volatile State state = State.IDLE;

		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Throws FileNotFoundException when there is no such file. */
		public void load(Context context, String fileName) throws IOException {
			state = State.LOADING;
			InputStream in = context.openFileInput(fileName);
			try {
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n = in.read(buffer); n != -1 && state != State.CANCELLED; n = in.read(buffer)) {
					data.write(buffer, 0, n);
				}
				if (state == State.CANCELLED) {
					return;
				}
				JSONObject json = new JSONObject(data.toString("UTF-8"));
				Playlist loaded = new Playlist();
				loaded.id = json.optString("id", null);
				loaded.title = json.optString("title", null);
				loaded.folder = json.optString("folder", null);
				loaded.author = json.optString("author", null);
				loaded.imageUrl = json.optString("imageUrl", null);
				loaded.description = json.optString("description", null);
				loaded.link = json.optString("link", null);
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length() && state != State.CANCELLED; i++) {
					JSONObject track = tracks.getJSONObject(i);
					loaded.add(new AudioItem(track.optString("title", null), track.optString("description", null),
							track.getString("uri"), TrackType.valueOf(track.getString("type"))));
				}
				loaded.setCurrentIndex(json.optInt("currentIndex", -1));
				if (state == State.CANCELLED) {
					return;
				}
				timestamp = json.getLong("timestamp");
				playlist = loaded;
				state = State.LOADED;
			} catch (JSONException | IllegalArgumentException e) {
				state = State.FAILED;
			} finally {
				in.close();
			}
		}

		public void save(Context context, String fileName) throws IOException {
			state = State.SAVING;
			try {
				JSONObject json = new JSONObject();
				timestamp = System.currentTimeMillis();
				json.put("timestamp", timestamp);
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				json.put("folder", playlist.folder);
				json.put("author", playlist.author);
				json.put("imageUrl", playlist.imageUrl);
				json.put("description", playlist.description);
				json.put("link", playlist.link);
				json.put("currentIndex", playlist.currentIndex);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
							.put("uri", item.uri).put("type", item.type.name()));
				}
				json.put("tracks", tracks);
				OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				state = State.SAVED;
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException(e);
			}
		}

		/** The loaded playlist. */
		public Playlist createPlaylist(Context context) {
			return playlist;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean hasFailed() {
			return state == State.FAILED;
		}

		public boolean isLoading() {
			return state == State.LOADING;
		}

		public boolean isSaving() {
			return state == State.SAVING;
		}
	}
}
