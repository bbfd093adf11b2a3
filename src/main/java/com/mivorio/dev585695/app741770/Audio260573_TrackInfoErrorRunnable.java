/*
 * A Runnable that closes dialog 3 on the activity and shows a long toast saying that track info
 * could not be obtained.
 */
package com.mivorio.dev585695.app741770;

import android.widget.Toast;

final class Audio260573_TrackInfoErrorRunnable
	implements Runnable
{

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio260573_TrackInfoErrorRunnable(Audio260573 audio)
	{
		super();
		this.audio = audio;
	}

	final Audio260573 audio;
}
