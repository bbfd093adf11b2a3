package com.mivorio.dev585695.app741770;

final class Audio260583_ShoutcastInfoCallback
	implements ShoutcastInfoTask.Callback
{
	final Audio260583 audio;
	final AudioItem item;
	
	Audio260583_ShoutcastInfoCallback( Audio260583 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo info)
	{
		audio.loadTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only these two error codes keep the URL. Every other error is ignored.
		if (code == ShoutcastInfoTask.ERROR_PARSING || code == ShoutcastInfoTask.ERROR_READING)
			audio.lastBadHtml = url;
	}
}
