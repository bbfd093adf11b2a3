package com.mivorio.dev585695.app741770;

final class Audio260580$18
        implements Runnable {
    final AudioItem item;
    final Audio260580 this$0;

    Audio260580$18(Audio260580 audio260580, AudioItem audioitem) {

        this.this$0 = audio260580;
        item = audioitem;
    }

    @Override
    public final void run() {
        // This is the fallback when no track info is fetched. Only title and description come from
        // the item; the other fields are blanked.
        this$0.removeDialog(3);
        Audio260580.clearTrackInfo(this$0);
        Audio260580.updateTrackInfoDisplay(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio260580.refreshTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
