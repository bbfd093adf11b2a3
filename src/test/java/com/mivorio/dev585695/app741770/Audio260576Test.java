/*
 * Launches Audio260576 from its launcher entry with the remote entries served, then checks that
 * its list holds three tracks with the live stream last, and that tapping the second row plays
 * from this screen's own playlist folder and shows that track's title. The try-with-resources
 * closes the server even when an assertion fails.
 */
package com.mivorio.dev585695.app741770;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Audio260576's other paths are Audio260577's; here it shows its own list and plays from it. */
@RunWith(RobolectricTestRunner.class)
public class Audio260576Test
{
	@Test
	public void startsFromTheLauncherShowsItsPlaylistAndPlaysATrack() throws Exception {
		try (TestServer server = AudioScreensTest.serveRemoteEntries()) {
			TestSystem system = new TestSystem();
			Audio260576 screen = Robolectric.buildActivity(Audio260576.class,
					DashboardActivityTest.tapEntry(Audio260576.class.getName())).setup().get();
			system.settle();
			RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
			PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
			assertEquals(3, adapter.getItemCount());
			assertEquals("Live stream", adapter.getItem(2).title);
			// Row 1 is the second entry, so the title view must then read "Bundled track 2".
			list.getLayoutManager().findViewByPosition(1).performClick();
			system.settle();
			assertTrue(system.audio.isPlaying());
			assertEquals("Audio260576", system.audio.getPlaylist().folder);
			assertEquals("Bundled track 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
