package com.mivorio.dev585695.app741770;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches the status page of a stream's server and parses it, on a background thread. */
public class ShoutcastInfoTask extends ContentLoadTask<String>
{
	/** The page could not be read. */
	static final int ERROR_READING = -1;
	/** The page is not a status page. */
	static final int ERROR_PARSING = -3;
	private static final int TIMEOUT_MS = 10000;

	public interface Callback
	{
		void onInfoLoaded(ShoutcastInfo info);

		/** url is the stream's URL. */
		void onError(String url, int code);
	}

	private final Callback callback;
	private String streamUrl;

	public ShoutcastInfoTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(String... streamUrls) {
		streamUrl = streamUrls[0];
		try {
			URL stream = new URL(streamUrl);
			HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
			// the servers answer the status page to browsers only
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return ERROR_READING;
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n = in.read(buffer); n != -1 && page.size() < 65536; n = in.read(buffer)) {
					page.write(buffer, 0, n);
				}
				in.close();
				ShoutcastInfo info = ShoutcastInfo.parse(page.toString("UTF-8"));
				return info != null ? info : (Object) ERROR_PARSING;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			return ERROR_READING;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if (result instanceof ShoutcastInfo) {
			callback.onInfoLoaded((ShoutcastInfo) result);
		} else {
			callback.onError(streamUrl, (Integer) result);
		}
	}
}
