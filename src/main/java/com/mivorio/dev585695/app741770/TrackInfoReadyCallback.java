/*
 * Handles fetched track info. It closes dialog 3 and the spinner, and fills the owner's fields
 * from the item and the info, blanking artist, album and year when the info is null. It then plays
 * embedded audio, refreshes, and opens dialog 2.
 */
package com.mivorio.dev585695.app741770;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	final Audio260586 owner;
	final AudioItem item;
	
	TrackInfoReadyCallback(Audio260586 that, AudioItem item) {
		this.owner = that;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.removeSpinner();

		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.playEmbeddedAudio();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfo();
		owner.showDialog(2); // show track info
	}
}
