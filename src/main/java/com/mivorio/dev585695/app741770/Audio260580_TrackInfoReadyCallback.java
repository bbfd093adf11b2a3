/*
 * Takes a tag lookup result for an item and shows it in an Audio260580 screen's track-info dialog
 * 2, after dialog 3 is removed.
 */
package com.mivorio.dev585695.app741770;

final class Audio260580_TrackInfoReadyCallback
        implements TrackInfoCallback {
    final AudioItem item;
    final Audio260580 audio;

    Audio260580_TrackInfoReadyCallback(Audio260580 audio, AudioItem item) {

        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        Audio260580.clearTrackInfo(audio);
        audio.trackInfoTitle = item.title;
        // A null info gives empty strings for artist, album and year; the title and description
        // always come from the item.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Views are refreshed only after all six fields hold the new values.
        Audio260580.refreshTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        Audio260580.updateTrackInfoDisplay(audio);
        audio.showDialog(2);
    }
}
