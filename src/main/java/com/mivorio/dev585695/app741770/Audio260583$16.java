package com.mivorio.dev585695.app741770;

final class Audio260583$16
	implements ShoutcastInfoTask.Callback
{
	final Audio260583 this$0;
	final AudioItem val$item;
	
	Audio260583$16( Audio260583 audio, AudioItem item)
	{
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void onInfoLoaded( ShoutcastInfo shoutcastinfo)
	{
		this$0.loadTrackInfo(val$item, shoutcastinfo);
	}

	@Override
	public final void onError( String s, int i)
	{
		// Only these two error codes keep the response text. Every other error is ignored.
		if (i == -3 || i == -1)
			this$0.lastBadHtml = s;
	}
}
