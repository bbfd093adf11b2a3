package com.mivorio.dev585695.app741770;

final class TrackInfoLoadListener implements ShoutcastInfoTask.Callback {
	final Audio260586 owner;
	final AudioItem item;
	
	TrackInfoLoadListener(Audio260586 that, AudioItem item) {
		this.owner = that;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(ShoutcastInfo scinfo) {
		owner.showTrackInfo(item, scinfo);
	}

	@Override
	public final void onError(String url, int error) {
		// Only the reading and parsing errors keep the URL in lastBadHtml; other codes are ignored.
		if (error == ShoutcastInfoTask.ERROR_PARSING || error == ShoutcastInfoTask.ERROR_READING) {
			owner.lastBadHtml = url;
		}
	}
}
