/*
 * Tests Playlist building and track order without any service. A helper expands one URL list into
 * files, titles and descriptions and then sets the repeat and shuffle modes. The order tests walk
 * advance and previous step by step; -1 means there is no next track. They show that ONE_TRACK
 * repeats only on COMPLETED, that ALL_TRACKS wraps in both directions, and that shuffle plays each
 * track once per round while previous walks back through the tracks already played.
 */
package net.mivorio.dev459376.app948098;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static final String[] ONE = {"a"};
    private static final String[] TWO = {"a", "b"};

    private static Playlist playlist(int size, Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "https://example.org/" + i + ".mp3";
            types[i] = "PODCAST";
        }
        // The same array is passed as files, titles and descriptions, so every item has a distinct
        // URL and its title equals its file.
        Playlist playlist = new Playlist.PlaylistExpander("owner/list", "List").expand(files, files, files, types).toPlaylist();
        playlist.repeatMode = repeat;
        playlist.shuffleMode = shuffle;
        return playlist;
    }

    @Test
    public void expanderNeedsEqualArraysAndKnownKinds() {
        // The descriptions array is one item short, so expand gives an empty playlist instead of
        // throwing. The kinds "a" and "b" are never parsed, which shows the length check runs
        // before the kind check.
        assertEquals(0, new Playlist.PlaylistExpander("id", "name").expand(TWO, TWO, ONE, TWO).toPlaylist().size());
        try {
            // Kind names must match an AudioKind constant exactly, so lowercase "podcast" is
            // rejected.
            new Playlist.PlaylistExpander("id", "name").expand(ONE, ONE, ONE, new String[]{"podcast"});
            fail("a kind must be an AudioKind name");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void sequentialOrderFollowsRepeatMode() {
        Playlist off = playlist(3, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // A new playlist has no current track, so the first advance gives 0, and previous at index
        // 0 stays at 0.
        assertEquals(0, off.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, off.previous());
        assertEquals(1, off.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, off.advance(Playlist.AdvanceReason.MANUAL));
        // With repeat off, advancing past the last of three tracks gives -1. The next previous
        // still returns 2, the last valid index.
        assertEquals(-1, off.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, off.previous());

        Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        one.setCurrentIndex(1);
        // Repeat-one replays index 1 only when the track completed; a manual advance still moves
        // on, and at the end gives -1.
        assertEquals(1, one.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, one.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(-1, one.advance(Playlist.AdvanceReason.MANUAL));

        Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        all.setCurrentIndex(2);
        // Repeat-all wraps from the last index 2 to 0, and previous wraps from 0 back to 2.
        assertEquals(0, all.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, all.previous());
    }

    @Test
    public void shufflePlaysEveryItemOnceAndPreviousRetracesIt() {
        Playlist off = playlist(5, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        List<Integer> played = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            played.add(off.advance(Playlist.AdvanceReason.COMPLETED));
        }
        // Five completed advances over five tracks give five distinct indices, so no track repeats
        // within one pass.
        assertEquals(5, new HashSet<>(played).size());
        assertTrue(off.isValidIndex(played.get(4)));
        for (int i = 3; i >= 0; i--) {
            assertEquals((int) played.get(i), off.previous());
        }
        // Previous at the first shuffled track stays on it rather than leaving the playlist.
        assertEquals((int) played.get(0), off.previous());
        off.setCurrentIndex(played.get(4));
        // With the current index set to the last shuffled track and repeat off, a manual advance
        // reports the end with -1.
        assertEquals(-1, off.advance(Playlist.AdvanceReason.MANUAL));

        Playlist all = playlist(5, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE);
        Set<Integer> round = new HashSet<>();
        for (int i = 0; i < 5; i++) {
            round.add(all.advance(Playlist.AdvanceReason.MANUAL));
        }
        assertEquals(5, round.size());
        // A sixth advance under repeat-all starts a new round and still returns a valid index.
        assertTrue(all.isValidIndex(all.advance(Playlist.AdvanceReason.MANUAL)));
    }
}
