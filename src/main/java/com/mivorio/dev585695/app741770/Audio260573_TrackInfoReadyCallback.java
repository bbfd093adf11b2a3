/*
 * A callback that receives fetched track info for an item. It closes dialog 3 and the loading
 * dialog and sets the title and description from the item. It refreshes the track view, stops
 * playback and shows dialog 2.
 */
package com.mivorio.dev585695.app741770;

final class Audio260573_TrackInfoReadyCallback
	implements TrackInfoCallback
{

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		Audio260573.dismissLoadingDialog(audio);
		audio.trackTitle = item.title;
		// A null result blanks the artist, album and year instead of failing.
		if (trackInfo != null)
		{
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;
		} else
		{
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		Audio260573.refreshTrackView(audio);
		audio.showingTrackInfo = true;
		Audio260573.stopPlayback(audio);
		audio.showDialog(2);
	}

	Audio260573_TrackInfoReadyCallback(Audio260573 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}

	final Audio260573 audio;
	final AudioItem item;
}
