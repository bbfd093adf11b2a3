/*
 * Shows track info when no metadata is fetched. It closes dialog 3 and the spinner, refreshes,
 * fills the title and description from the item, blanks the other fields, plays embedded audio,
 * then opens dialog 2.
 */
package com.mivorio.dev585695.app741770;

final class EmptyTrackInfoRunnable implements Runnable {
	final Audio260586 owner;
	final AudioItem item;
	
	EmptyTrackInfoRunnable(Audio260586 that, AudioItem item) {
		this.owner = that;
		this.item = item;
	}
	
	public final void run() {
		owner.removeDialog(3);
		owner.removeSpinner();
		
		owner.refreshTrackInfo(); 

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.playEmbeddedAudio();
		owner.showingTrackInfo = true;

        owner.showDialog(2); // show track info			
	}
}
