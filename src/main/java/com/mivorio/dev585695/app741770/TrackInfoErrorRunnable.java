/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev585695.app741770;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio260586 owner;
	
	TrackInfoErrorRunnable(Audio260586 that) {
		this.owner = that;
	}
	
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();        						
	}
}
