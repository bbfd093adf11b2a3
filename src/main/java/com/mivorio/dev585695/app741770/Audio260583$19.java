package com.mivorio.dev585695.app741770;

import android.widget.Toast;

final class Audio260583$19
	implements Runnable
{
	final Audio260583 this$0;
	
	Audio260583$19( Audio260583 audio)
	{
		this$0 = audio;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// 1 is Toast.LENGTH_LONG. The loading dialog is dismissed first.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
