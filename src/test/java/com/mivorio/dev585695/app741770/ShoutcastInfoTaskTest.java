/*
 * Fetches a stream's status page through ShoutcastInfoTask against the test server and checks the
 * parsed fields, a parse failure and a read failure. The task answers through its callback, so
 * fetch polls until a result arrives.
 */
package com.mivorio.dev585695.app741770;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A stream's status page, fetched from a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ShoutcastInfoTaskTest
{
	/**
	 * result[0] holds the parsed info, or the failing URL with result[1] holding the error code.
	 */
	private final Object[] result = new Object[2];

	private void fetch(String streamUrl) throws InterruptedException {
		result[0] = result[1] = null;
		new ShoutcastInfoTask(new ShoutcastInfoTask.Callback() {
			@Override
			public void onInfoLoaded(ShoutcastInfo info) {
				result[0] = info;
			}

			@Override
			public void onError(String url, int code) {
				result[0] = url;
				result[1] = code;
			}
		}).execute(streamUrl);
		// Polls for up to 500 × 10 ms, five seconds, idling the main looper each time so the
		// callback posted to it can run.
		for (int i = 0; i < 500 && result[0] == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void theStatusPageIsParsedAndABadOneReported() throws Exception {
		try (TestServer server = new TestServer()) {
			// The assertions read this as current listeners 5, status 1, peak 10, max 100, unique
			// 4, bitrate 128, then the title, which keeps its own comma.
			server.serve("/7.html", "text/html", "<html><body>5,1,10,100,4,128,Artist - Song, live</body></html>");
			fetch("http://localhost:8089/stream");
			ShoutcastInfo info = (ShoutcastInfo) result[0];
			assertEquals(1, info.status);
			assertEquals(5, info.currentListeners);
			assertEquals(4, info.uniqueListeners);
			assertEquals(10, info.peakListeners);
			assertEquals(100, info.maxListeners);
			assertEquals(128, info.bitrate);
			assertEquals("Artist - Song, live", info.getSongTitle());

			server.serve("/7.html", "text/html", "<html><body>Not a status page</body></html>");
			fetch("http://localhost:8089/stream");
			// A page without those fields is reported as ERROR_PARSING together with the stream
			// URL.
			assertEquals("http://localhost:8089/stream", result[0]);
			assertEquals(ShoutcastInfoTask.ERROR_PARSING, result[1]);

			server.remove("/7.html");
			fetch("http://localhost:8089/stream");
			// With no page at all, the error is ERROR_READING.
			assertEquals(ShoutcastInfoTask.ERROR_READING, result[1]);
		}
	}
}
