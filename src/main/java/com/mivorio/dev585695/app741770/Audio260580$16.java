package com.mivorio.dev585695.app741770;

final class Audio260580$16 implements ShoutcastInfoTask.Callback {
    final AudioItem item;
    final Audio260580 this$0;

    Audio260580$16(Audio260580 audio260580, AudioItem audioitem) {

        this.this$0 = audio260580;
        item = audioitem;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastinfo) {
        // The result goes out with the item captured when this callback was made.
        this$0.loadTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int code) {
        // Only codes -3 and -1 store the message. Any other code is ignored, leaving the earlier
        // message in place.
        if (code == -3)
            this$0.lastBadHtml = s;
        else if (code == -1) {
            this$0.lastBadHtml = s;
        }
    }
}
