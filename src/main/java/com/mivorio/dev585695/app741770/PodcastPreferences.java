/*
 * Reads the saved playback type and falls back to STREAM when none is stored. An unknown stored
 * name makes valueOf throw.
 */
package com.mivorio.dev585695.app741770;

import android.content.Context;

/** The user's podcast settings. */
public class PodcastPreferences
{
	private static final String PREFS_NAME = "com.mivorio.dev585695.app741770.PodcastPreferences";

	public static PlaybackType getPlaybackType(Context context) {
		return PlaybackType.valueOf(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
				.getString("PLAYBACK_TYPE", PlaybackType.STREAM.name()));
	}
}
