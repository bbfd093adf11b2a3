package com.mivorio.dev585695.app741770;

final class Audio260583$17
	implements TrackInfoCallback
{
	final Audio260583 this$0;
	final AudioItem val$item;
	
	Audio260583$17( Audio260583 audio, AudioItem item)
	{
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void onTrackInfo( TrackInfo trackinfo)
	{
		// Dialog 3 is closed and the loading flag reset before the info dialog 2 is filled and
		// shown.
		this$0.removeDialog(3);
		Audio260583.resetTrackInfoLoading(this$0);
		this$0.trackInfoTitle = val$item.title;
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			// Empty strings rather than nulls, so the views clear any values left from a previous
			// track.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio260583.updateTrackInfoViews( this$0);
		this$0.showingTrackInfo = true;
		Audio260583.prepareTrackInfoDialog(this$0);
		this$0.showDialog(2);
	}
}
