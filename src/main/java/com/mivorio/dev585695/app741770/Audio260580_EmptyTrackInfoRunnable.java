/*
 * Shows an Audio260580 screen's track-info dialog 2 from the item alone: dialog 3 is removed, the
 * title and description come from the item, and the other four fields become empty strings.
 */
package com.mivorio.dev585695.app741770;

final class Audio260580_EmptyTrackInfoRunnable
        implements Runnable {
    final AudioItem item;
    final Audio260580 audio;

    Audio260580_EmptyTrackInfoRunnable(Audio260580 audio, AudioItem item) {

        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio260580.clearTrackInfo(audio);
        Audio260580.updateTrackInfoDisplay(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Runs after all six fields are set, so the views show this item's values.
        Audio260580.refreshTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
