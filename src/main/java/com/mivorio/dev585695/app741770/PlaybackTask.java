package com.mivorio.dev585695.app741770;

/** What a screen holds of the cache service while it is bound. */
public interface PlaybackTask
{
	interface CacheStatusListener
	{
		void onStatusChanged(String uri, CacheItem.CacheState state);
	}
}
