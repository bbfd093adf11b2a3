/*
 * Closes dialog 3 on the outer audio screen, then shows a long toast saying the track info could
 * not be retrieved.
 */
package com.mivorio.dev585695.app741770;

import android.widget.Toast;

final class Audio260583_TrackInfoErrorRunnable
	implements Runnable
{
	final Audio260583 audio;
	
	Audio260583_TrackInfoErrorRunnable( Audio260583 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// The loading dialog is dismissed first.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
