package com.mivorio.dev585695.app741770;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of an audio file on a server, on a background thread. */
public class ItemInfoTask extends ContentLoadTask<String>
{
	private final TrackInfoCallback callback;

	public ItemInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return AssetInfoTask.readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException | RuntimeException e) {
				// nothing is left to free
			}
		}
	}

	@Override
	protected void onPostExecute(Object info) {
		callback.onTrackInfo((TrackInfo) info);
	}
}
