package com.mivorio.dev585695.app741770;

import android.widget.Toast;

final class Audio260580_TrackInfoErrorRunnable
        implements Runnable {
    final Audio260580 audio;

    Audio260580_TrackInfoErrorRunnable(Audio260580 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Dialog 3 is removed first so it does not stay open.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
