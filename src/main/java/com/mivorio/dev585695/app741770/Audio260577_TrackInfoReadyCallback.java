/*
 * Callback that removes dialog 3, clears the outer track info, fills it from the item and the
 * returned info, refreshes the views, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev585695.app741770;

/**
 * Shows the track info dialog once the track info has been retrieved.
 */
final class Audio260577_TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio260577 outer;
    final AudioItem item;
    
    Audio260577_TrackInfoReadyCallback(Audio260577 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }    

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        Audio260577.clearTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        // A null info leaves artist, album and year as empty strings, not null; title and
        // description come from the item in both branches.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is blanked even when info is present.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio260577.refreshTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        // Here updateTrackInfoDisplay runs after the fields and views are set.
        Audio260577.updateTrackInfoDisplay(outer);
        outer.showDialog(2);
    }
}
