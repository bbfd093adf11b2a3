/*
 * Reads the title, artist, album and year tags of an asset file descriptor in doInBackground, then
 * hands the result to the callback in onPostExecute. A null result means either that no tag was
 * found or that the read failed.
 */
package com.mivorio.dev585695.app741770;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled audio file, on a background thread. */
public class AssetInfoTask extends ContentLoadTask<AssetFileDescriptor>
{
	private final TrackInfoCallback callback;

	public AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	/** The tags the retriever found, or null when it found none. */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// For example, a file with only a title still returns the info. A file with all four tags
		// null returns null, the same as a failed read.
		return info.title == null && info.artist == null && info.album == null && info.year == null ? null : info;
	}

	@Override
	protected Object doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length select this asset's bytes within the descriptor's file.
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
				// The task closes the descriptor after releasing the retriever, so the caller
				// hands it over.
				files[0].close();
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
