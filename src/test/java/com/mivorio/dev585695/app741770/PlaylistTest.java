/*
 * Exercises Playlist on its own: how next and previous move the current index under each repeat
 * mode and play order, and whether a saved list loads back whole. Lists come from a builder of
 * numbered asset tracks, and -1 is the index of no current track, both before the first next and
 * after the end.
 */
package com.mivorio.dev585695.app741770;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the playlist model that playback and the managers rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * size tracks, files t0.wav onward, titled Track 0 onward.
	 */
	private static Playlist playlist(int size, Playlist.RepeatMode mode) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("list", "Folder");
		for (int i = 0; i < size; i++) {
			builder.addTracks(new String[] { "t" + i + ".wav" }, new String[] { "Track " + i }, new String[] { "" }, new String[] { "asset" });
		}
		builder.repeatMode = mode;
		return builder.build();
	}

	@Test
	public void shuffleVisitsEveryTrackOnceInItsOwnOrder() {
		Playlist list = playlist(20, Playlist.RepeatMode.OFF);
		list.playOrder = Playlist.PlayOrder.SHUFFLE;
		list.shuffle();
		List<Integer> visited = new ArrayList<Integer>();
		// From index -1 a manual next enters the shuffle order; track ends then advance until OFF
		// mode runs past the end to -1.
		for (list.next(Playlist.AdvanceReason.MANUAL); list.getCurrentIndex() != -1; list.next(Playlist.AdvanceReason.TRACK_ENDED)) {
			visited.add(list.getCurrentIndex());
		}
		// Twenty visits with twenty distinct indices means each track came exactly once.
		assertEquals(20, visited.size());
		assertEquals(20, new HashSet<Integer>(visited).size());
		List<Integer> sequential = new ArrayList<Integer>();
		for (int i = 0; i < 20; i++) {
			sequential.add(i);
		}
		// A shuffle equal to 0..19 has a chance of 1 in 20!, so this check practically never fails
		// by luck.
		assertFalse(visited.equals(sequential));
		assertFalse(list.hasSameOrder(playlist(20, Playlist.RepeatMode.OFF)));
	}

	@Test
	public void repeatModesDecideWhatFollowsTheEndsOfTheList() {
		// OFF: a manual next on the last track stays there, a track ending there moves to -1, and
		// previous on the first stays at 0.
		Playlist off = playlist(3, Playlist.RepeatMode.OFF);
		off.setCurrentIndex(2);
		off.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(2, off.getCurrentIndex());
		off.next(Playlist.AdvanceReason.TRACK_ENDED);
		assertEquals(-1, off.getCurrentIndex());
		off.setCurrentIndex(0);
		off.previous();
		assertEquals(0, off.getCurrentIndex());

		// ALL_TRACKS wraps both ways: 2 to 0 when a track ends, 0 back to 2 on previous.
		Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
		all.setCurrentIndex(2);
		all.next(Playlist.AdvanceReason.TRACK_ENDED);
		assertEquals(0, all.getCurrentIndex());
		all.previous();
		assertEquals(2, all.getCurrentIndex());

		// ONE_TRACK replays on a track end, but a manual next still moves from 1 to 2.
		Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK);
		one.setCurrentIndex(1);
		one.next(Playlist.AdvanceReason.TRACK_ENDED);
		assertEquals(1, one.getCurrentIndex());
		one.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(2, one.getCurrentIndex());
	}

	@Test
	public void nextAndPreviousFollowThePlayOrder() {
		Playlist list = playlist(3, Playlist.RepeatMode.OFF);
		assertNull(list.getCurrentItem());
		list.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, list.getCurrentIndex());
		list.next(Playlist.AdvanceReason.MANUAL);
		assertEquals("Track 1", list.getCurrentItem().title);
		list.previous();
		assertTrue(list.isCurrentIndex(0));
		// 7 is past the end of three tracks, so the list drops to no current track.
		list.setCurrentIndex(7);
		assertEquals(-1, list.getCurrentIndex());
	}

	@Test
	public void aSavedPlaylistLoadsBackWithItsSaveTime() throws Exception {
		Playlist list = playlist(3, Playlist.RepeatMode.OFF);
		list.author = "Someone";
		list.setCurrentIndex(1);
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(list).save(context, "round_trip.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "round_trip.json");
		Playlist loaded = loader.createPlaylist(context);
		assertTrue(list.contentEquals(loaded));
		assertTrue(list.matches(loaded));
		assertEquals("Folder", loaded.folder);
		assertEquals("Someone", loaded.author);
		assertEquals(1, loaded.getCurrentIndex());
		// The loader's timestamp must fall between the moment before saving and this check.
		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());

		context.deleteFile("broken.json");
		java.io.OutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE);
		out.write("{\"tracks\": [".getBytes());
		out.close();
		Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
		broken.load(context, "broken.json");
		assertTrue(broken.hasFailed());
	}
}
