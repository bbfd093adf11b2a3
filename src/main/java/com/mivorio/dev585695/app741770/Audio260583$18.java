package com.mivorio.dev585695.app741770;

final class Audio260583$18
	implements Runnable
{
	final Audio260583 this$0;
	final AudioItem val$item;
	
	Audio260583$18( Audio260583 audio, AudioItem item)
	{
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void run()
	{
		// Shows the info dialog using only the item's title and description.
		this$0.removeDialog(3);
		Audio260583.resetTrackInfoLoading(this$0);
		Audio260583.prepareTrackInfoDialog(this$0);
		this$0.trackInfoTitle = val$item.title;
		// Other fields are cleared so no values from the previous track appear.
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio260583.updateTrackInfoViews( this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
