/*
 * Opens one HTTP connection with 15-second connect and read timeouts, checks the status and
 * content type, then streams the body into a .part file beside the target. Only once the whole
 * body has arrived is the part file renamed to the target. The listener first gets the advertised
 * length, then a progress call each time the byte count passes another interval, and can stop the
 * copy from there.
 */
package com.mivorio.dev585695.app741770;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** Fetches a URL into a file over HTTP, reporting progress. */
public class DownloadHelper
{
	private static final int TIMEOUT_MS = 15000;

	public interface ProgressListener
	{
		/** Bytes between two onProgress calls. */
		int getProgressInterval();

		void setTotalBytes(long totalBytes);

		/** Returns true to stop the download. */
		boolean onProgress(long bytes);
	}

	/**
	 * Throws IOException when the server refuses the file or answers with an unacceptable type.
	 * A download the listener stops leaves no file behind.
	 */
	public static void download(String url, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
			ProgressListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		if (acceptHeader != null) {
			connection.setRequestProperty("Accept", acceptHeader);
		}
		File partFile = new File(toFile.getPath() + ".part");
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(url + ": HTTP " + connection.getResponseCode());
			}
			String type = connection.getContentType();
			if (type != null && unacceptableMimeTypes != null
					&& unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(java.util.Locale.ROOT))) {
				throw new IOException(url + ": unacceptable type " + type);
			}
			// getContentLength gives -1 when the server sends no length.
			listener.setTotalBytes(connection.getContentLength());
			long interval = Math.max(1, listener.getProgressInterval());
			long bytes = 0;
			// With interval 40000 and full 16384-byte reads, bytes reach 49152 on the third read,
			// which reports and moves nextReport to 80000.
			long nextReport = interval;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(partFile);
			try {
				byte[] buffer = new byte[16384];
				for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
					out.write(buffer, 0, n);
					bytes += n;
					if (bytes >= nextReport) {
						nextReport += interval;
						if (listener.onProgress(bytes)) {
							return;
						}
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (!partFile.renameTo(toFile)) {
				throw new IOException("Unable to write " + toFile);
			}
		} finally {
			// Always runs: after a rename the part file no longer exists, and after a stop or
			// failure its partial data is removed.
			partFile.delete();
			connection.disconnect();
		}
	}
}
