package com.mivorio.dev585695.app741770;

final class Audio260580_ShoutcastInfoCallback implements ShoutcastInfoTask.Callback {
    final AudioItem item;
    final Audio260580 audio;

    Audio260580_ShoutcastInfoCallback(Audio260580 audio, AudioItem item) {

        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo info) {
        // The result goes out with the item captured when this callback was made.
        audio.loadTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Only the reading and parsing errors store the URL. Any other code is ignored, leaving the
        // earlier URL in place.
        if (code == ShoutcastInfoTask.ERROR_PARSING)
            audio.lastBadHtml = url;
        else if (code == ShoutcastInfoTask.ERROR_READING) {
            audio.lastBadHtml = url;
        }
    }
}
