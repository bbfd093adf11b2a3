package com.mivorio.dev585695.app741770;

/** The cache record of one track. */
public class CacheItem
{
	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED }

	private static final CacheItem EMPTY = new CacheItem();

	/** A downloaded file is present and usable. */
	public boolean cached;
	/** The downloaded file, as AudioCacheService.getCacheFilePath resolves it. */
	public String fileName;
	public CacheState state = CacheState.NONE;
	/** Where playback last stopped, in milliseconds. */
	public int lastPlayed;

	/** The record returned when there is no map. */
	public static CacheItem empty() {
		return EMPTY;
	}
}
