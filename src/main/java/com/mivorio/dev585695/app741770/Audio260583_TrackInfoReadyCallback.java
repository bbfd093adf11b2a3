/*
 * Puts a tag lookup result for an item into an Audio260583 screen's track-info fields and shows
 * dialog 2, after dialog 3 is removed.
 */
package com.mivorio.dev585695.app741770;

final class Audio260583_TrackInfoReadyCallback
	implements TrackInfoCallback
{
	final Audio260583 audio;
	final AudioItem item;
	
	Audio260583_TrackInfoReadyCallback( Audio260583 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		audio.removeDialog(3);
		Audio260583.resetTrackInfoLoading(audio);
		audio.trackInfoTitle = item.title;
		// With null info, artist, album and year become empty strings; the shoutcast field is
		// emptied either way.
		if (info != null)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio260583.updateTrackInfoViews( audio);
		audio.showingTrackInfo = true;
		Audio260583.prepareTrackInfoDialog(audio);
		audio.showDialog(2);
	}
}
