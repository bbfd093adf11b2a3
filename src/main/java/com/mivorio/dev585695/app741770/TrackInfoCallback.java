package com.mivorio.dev585695.app741770;

/** The result of a tag lookup; info is null when the file has no tags or could not be read. */
public interface TrackInfoCallback
{
	void onTrackInfo(TrackInfo info);
}
