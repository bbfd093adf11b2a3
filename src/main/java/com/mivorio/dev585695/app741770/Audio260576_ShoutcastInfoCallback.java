/*
 * Callback for a shoutcast info request about one item, which passes loaded info with that item to
 * outer.loadTrackInfo.
 */
package com.mivorio.dev585695.app741770;

/**
 * Receives the stream info requested for an audio item.
 */
final class Audio260576_ShoutcastInfoCallback implements ShoutcastInfoTask.Callback {
    final Audio260576 outer;
    final AudioItem item;
    
    Audio260576_ShoutcastInfoCallback(Audio260576 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }    

    @Override
    public final void onInfoLoaded(ShoutcastInfo info) {
        outer.loadTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int error) {
        // Only parsing and reading errors store the URL in lastFailedUrl; any other error code
        // leaves its previous value unchanged.
        if ((error == ShoutcastInfoTask.ERROR_PARSING) || (error == ShoutcastInfoTask.ERROR_READING)) {
            // -- remember the URL that failed
            outer.lastFailedUrl = url;
        }
    }
}
