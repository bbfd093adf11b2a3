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
	public final void onError(String scInfoJson, int error) {
		// Only errors -3 and -1 keep the raw response in lastBadHtml; other codes are ignored.
		if (error == -3 || error == -1) {
			owner.lastBadHtml = scInfoJson;
		}
	}
}
