/*
 * A Runnable for an item with no fetched track info: it closes dialog 3 and the loading dialog and
 * stops playback. It fills the activity's track fields from the item's title and description,
 * blanking the rest, then refreshes the track view and shows dialog 2.
 */
package com.mivorio.dev585695.app741770;

final class Audio260573_EmptyTrackInfoRunnable
	implements Runnable
{

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio260573.dismissLoadingDialog(audio);
		Audio260573.stopPlayback(audio);
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		Audio260573.refreshTrackView(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	Audio260573_EmptyTrackInfoRunnable(Audio260573 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}

	final Audio260573 audio;
	final AudioItem item;
}
