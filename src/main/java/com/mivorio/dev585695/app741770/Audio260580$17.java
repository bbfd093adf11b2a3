package com.mivorio.dev585695.app741770;

final class Audio260580$17
        implements TrackInfoCallback {
    final AudioItem item;
    final Audio260580 this$0;

    Audio260580$17(Audio260580 audio260580, AudioItem audioitem) {

        this.this$0 = audio260580;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown. All fields are set first so dialog 2 reads
        // the new values.
        this$0.removeDialog(3);
        Audio260580.clearTrackInfo(this$0);
        this$0.trackInfoTitle = item.title;
        // With no track info, artist, album and year become empty strings rather than null.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared for a track.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio260580.refreshTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        Audio260580.updateTrackInfoDisplay(this$0);
        this$0.showDialog(2);
    }
}
