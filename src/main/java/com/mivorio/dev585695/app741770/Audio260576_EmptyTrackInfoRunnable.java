/*
 * Runnable that removes dialog 3, clears the outer track info, sets the title and description from
 * the item with empty artist, album, year and shoutcast fields, and then shows dialog 2.
 */
package com.mivorio.dev585695.app741770;

/**
 * Shows the track info dialog with the item's own details only.
 */
final class Audio260576_EmptyTrackInfoRunnable implements Runnable {
    final Audio260576 outer;
    final AudioItem item;
    
    Audio260576_EmptyTrackInfoRunnable(Audio260576 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }    

    @Override
    public final void run() {
        // updateTrackInfoDisplay runs here before any field is assigned; refreshTrackInfoViews
        // runs only after all six are set.
        outer.removeDialog(3);
        Audio260576.clearTrackInfo(outer);
        Audio260576.updateTrackInfoDisplay(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio260576.refreshTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
