package com.mivorio.dev585695.app741770;

final class Audio260573$16
	implements ShoutcastInfoTask.Callback
{

	@Override
	public final void onInfoLoaded(ShoutcastInfo info)
	{
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String reason, int requestState)
	{
		// Only request states -3 and -1 record the reason; other errors are ignored.
		if (requestState == -3 || requestState == -1)
			audio.lastBadHtml = reason;
	}

	Audio260573$16(Audio260573 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}

	final Audio260573 audio;
	final AudioItem item;
}
