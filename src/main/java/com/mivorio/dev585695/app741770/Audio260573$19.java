package com.mivorio.dev585695.app741770;

import android.widget.Toast;

final class Audio260573$19
	implements Runnable
{

	@Override
	public final void run()
	{
		// Leaves the track fields as they were and only shows a long toast.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}

	Audio260573$19(Audio260573 audio)
	{
		super();
		this.audio = audio;
	}

	final Audio260573 audio;
}
