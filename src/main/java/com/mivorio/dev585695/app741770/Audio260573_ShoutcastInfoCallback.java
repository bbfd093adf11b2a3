package com.mivorio.dev585695.app741770;

final class Audio260573_ShoutcastInfoCallback
	implements ShoutcastInfoTask.Callback
{

	@Override
	public final void onInfoLoaded(ShoutcastInfo info)
	{
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int requestState)
	{
		// Only the reading and parsing errors record the URL; other errors are ignored.
		if (requestState == ShoutcastInfoTask.ERROR_PARSING || requestState == ShoutcastInfoTask.ERROR_READING)
			audio.lastBadHtml = url;
	}

	Audio260573_ShoutcastInfoCallback(Audio260573 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}

	final Audio260573 audio;
	final AudioItem item;
}
