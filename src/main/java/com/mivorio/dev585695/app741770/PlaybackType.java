package com.mivorio.dev585695.app741770;

/** How remote tracks are played. */
public enum PlaybackType
{
	STREAM
}
