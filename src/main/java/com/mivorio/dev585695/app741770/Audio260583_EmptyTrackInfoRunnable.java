/*
 * Shows an Audio260583 screen's track-info dialog 2 from the item alone: dialog 3 is removed, the
 * title and description come from the item, and the other four fields become empty strings.
 */
package com.mivorio.dev585695.app741770;

final class Audio260583_EmptyTrackInfoRunnable
	implements Runnable
{
	final Audio260583 audio;
	final AudioItem item;
	
	Audio260583_EmptyTrackInfoRunnable( Audio260583 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio260583.resetTrackInfoLoading(audio);
		Audio260583.prepareTrackInfoDialog(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio260583.updateTrackInfoViews( audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
