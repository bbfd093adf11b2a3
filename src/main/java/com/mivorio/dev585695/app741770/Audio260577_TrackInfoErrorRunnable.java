/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string;
 * it does not change any track info field.
 */
package com.mivorio.dev585695.app741770;

import android.widget.Toast;

/**
 * Reports that the track info could not be retrieved.
 */
final class Audio260577_TrackInfoErrorRunnable implements Runnable {
    final Audio260577 outer;
    
    Audio260577_TrackInfoErrorRunnable(Audio260577 outer) {
        this.outer = outer;
    }    

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
