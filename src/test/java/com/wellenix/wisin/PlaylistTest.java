/*
 * Checks Playlist's stepping, repeat, shuffle and identity rules on small playlists built by a
 * helper, with no screen involved. Each test builds its own playlists, so no state is shared
 * between tests. The identity test relies on every helper playlist having the same owner class
 * name and cache key.
 */
package com.wellenix.wisin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/** The playlist rules the screens and AudioService rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Builds size tracks named track0.mp3, track1.mp3 and so on, titled Track 0 and up, all of
	 * type asset. The titles array goes in as both the second and third argument. For example,
	 * size 3 gives indexes 0 to 2.
	 */
	private static Playlist playlist(int size, Playlist.RepeatMode repeatMode) {
		String[] files=new String[size], titles=new String[size], types=new String[size];
		for(int i=0; i<size; i++) {
			files[i]="track"+i+".mp3";
			titles[i]="Track "+i;
			types[i]="asset";
		}
		// Every playlist from this helper shares this owner name and the cache key "key", which is
		// what makes isSameAs true across sizes below.
		Playlist.PlaylistBuilder builder=new Playlist.PlaylistBuilder("com.wellenix.wisin.Audio464778", "key");
		builder.repeatMode=repeatMode;
		return builder.addTracks(files, titles, titles, types).toPlaylist();
	}

	@Test
	public void nextAndPreviousStopAtTheEndsWithoutRepeat() {
		Playlist playlist=playlist(3, Playlist.RepeatMode.OFF);
		assertEquals(0, playlist.getCurrentIndex());
		// At index 0 without repeat, previous stays on 0 and doesn't wrap.
		assertEquals(0, playlist.previous());
		assertEquals(1, playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, playlist.advance(Playlist.AdvanceReason.AUTOMATIC));
		// At the last row a manual advance stays on 2, while an automatic one returns -1. The
		// following previous gives 1, so the -1 didn't move the current index off 2.
		assertEquals(2, playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(-1, playlist.advance(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(1, playlist.previous());
	}

	@Test
	public void repeatAllWrapsBothWaysAndRepeatOneReplaysAtTheEndOfATrack() {
		Playlist all=playlist(3, Playlist.RepeatMode.ALL_TRACKS);
		// With ALL_TRACKS, previous from 0 wraps to 2 and an automatic advance from 2 wraps back
		// to 0.
		assertEquals(2, all.previous());
		assertEquals(0, all.advance(Playlist.AdvanceReason.AUTOMATIC));

		Playlist one=playlist(3, Playlist.RepeatMode.ONE_TRACK);
		// With ONE_TRACK, an automatic advance replays index 0, but a manual one still moves on to
		// 1.
		assertEquals(0, one.advance(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(1, one.advance(Playlist.AdvanceReason.MANUAL));
	}

	@Test
	public void shufflePlaysEveryRowOnceStartingFromTheCurrentOne() {
		Playlist playlist=playlist(20, Playlist.RepeatMode.OFF);
		// Index 7 is set before shuffle(), and the test expects the shuffled order to start from
		// it. Each of the 19 further advances must return an index not yet in the set, so all 20
		// rows play once and the next advance gives -1.
		playlist.setCurrentIndex(7);
		playlist.shuffleMode=Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		Set<Integer> played=new HashSet<Integer>();
		played.add(playlist.getCurrentIndex());
		for(int i=1; i<20; i++) {
			assertTrue(played.add(playlist.advance(Playlist.AdvanceReason.AUTOMATIC)));
		}
		assertEquals(-1, playlist.advance(Playlist.AdvanceReason.AUTOMATIC));
		// After shuffling, getItem(3) is still Track 3, yet hasSameItems is expected to be false
		// against a fresh unshuffled playlist of the same 20 tracks.
		assertEquals("Track 3", playlist.getItem(3).title);
		assertFalse(playlist.hasSameItems(playlist(20, Playlist.RepeatMode.OFF)));
	}

	@Test
	public void identityIsTheOwnerAndTheCacheKey() {
		Playlist playlist=playlist(2, Playlist.RepeatMode.OFF);
		Playlist other=playlist(3, Playlist.RepeatMode.OFF);
		// A 2-track and a 3-track playlist are the same by owner and key but not equal, so
		// isEqualTo also looks at content.
		assertTrue(playlist.isSameAs(other));
		assertFalse(playlist.isEqualTo(other));
		other.cacheKey="another";
		assertFalse(playlist.isSameAs(other));
		assertFalse(playlist.isSameAs(null));
		other=playlist(2, Playlist.RepeatMode.OFF);
		assertTrue(playlist.isEqualTo(other));
		// Same tracks at a different current index are not equal, so isEqualTo compares the
		// position too.
		other.setCurrentIndex(1);
		assertFalse(playlist.isEqualTo(other));
	}
}
