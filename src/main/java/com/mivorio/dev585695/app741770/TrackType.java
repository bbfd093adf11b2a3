package com.mivorio.dev585695.app741770;

/** The kind of a playlist entry, as named in a screen's track types array. */
public enum TrackType
{
	/** A file bundled in assets/<playlist folder>/. */
	ASSET,
	/** A file on a server, which can be downloaded. */
	REMOTE,
	/** A live stream. */
	STREAM,
	/** A podcast feed: expanding the playlist turns it into its episodes. */
	PODCAST;

	public boolean isLiveStream() {
		return this == STREAM;
	}

	/** Parses an entry of a track types array, such as "asset" or "stream". */
	public static TrackType parse(String name) {
		return valueOf(name.trim().toUpperCase(java.util.Locale.ROOT));
	}
}
