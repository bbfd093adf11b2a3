package com.mivorio.dev585695.app741770;

import android.widget.Toast;

final class Audio260580$19
        implements Runnable {
    final Audio260580 this$0;

    Audio260580$19(Audio260580 audio260580) {
        this.this$0 = audio260580;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so it does not stay open.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
