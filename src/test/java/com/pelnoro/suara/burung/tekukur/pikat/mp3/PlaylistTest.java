/*
 * Tests how Playlist moves its current index on a three-track list of assets a, b and c. next()
 * takes a reason, either a track ending or a manual skip, and previous() takes none; both return a
 * boolean that the tests check together with getCurrentIndex(). Each test builds a fresh playlist
 * with playlist() and then sets repeatMode, order and shuffleOrder directly on the built object
 * between calls. A freshly built playlist's first next() lands on index 0.
 */
package com.pelnoro.suara.burung.tekukur.pikat.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Playlist's index rules: what comes next and before in play order under each repeat mode.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static final Playlist.AdvanceReason ENDED = Playlist.AdvanceReason.TRACK_ENDED;
    private static final Playlist.AdvanceReason MANUAL = Playlist.AdvanceReason.MANUAL;

    /**
     * The builder's items list is created here before items are added, and every item is an ASSET,
     * so only the repeat mode differs between tests.
     */
    private static Playlist playlist(Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "title");
        builder.items = new ArrayList<>();
        for (String uri : new String[]{"a.mp3", "b.mp3", "c.mp3"}) {
            AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
            item.uri = uri;
            item.type = AudioItem.AudioItemType.ASSET;
            builder.items.add(item.build());
        }
        builder.repeatMode = repeatMode;
        return builder.build();
    }

    @Test
    public void lastTrackWrapsOnlyWhenSkippedOrRepeatingAll() {
        Playlist playlist = playlist(Playlist.RepeatMode.OFF);
        assertTrue(playlist.next(ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // With OFF at the last index 2, a track end returns false and leaves the index at 2.
        assertFalse(playlist.next(ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        // A manual skip from index 2 wraps to 0 even with OFF.
        assertTrue(playlist.next(MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // Under ALL_TRACKS the same track end from index 2 wraps to 0 and returns true.
        assertTrue(playlist.next(ENDED));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void repeatOneReplaysAtTrackEndButSkipMovesOn() {
        Playlist playlist = playlist(Playlist.RepeatMode.ONE_TRACK);
        playlist.setCurrentIndex(1);
        // Under ONE_TRACK a track end replays: it returns true and the index stays 1, while a
        // manual skip goes on to 2.
        assertTrue(playlist.next(ENDED));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.next(MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void previousAtFirstStaysUnlessRepeatingAll() {
        Playlist playlist = playlist(Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(0);
        // With OFF, previous() at index 0 returns true and stays at 0; under ALL_TRACKS it wraps
        // back to the last index, 2.
        assertTrue(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleFollowsShuffleOrderAndRemakesOneThatNoLongerFits() {
        Playlist playlist = playlist(Playlist.RepeatMode.OFF);
        playlist.order = Playlist.PlaylistOrder.SHUFFLE;
        // shuffleOrder lists indexes in play order, so next goes 2, then 0, and previous from 0
        // returns to 2; index 1 is last in this order, so a track end from it with OFF returns
        // false.
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        assertTrue(playlist.next(ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(1);
        assertFalse(playlist.next(ENDED));

        // A one-entry order no longer covers the three items, so next() remakes it; only its
        // contents are checked, by sorting a copy to 0, 1, 2, because the new order is random.
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(0));
        assertTrue(playlist.next(MANUAL));
        ArrayList<Integer> order = new ArrayList<>(playlist.shuffleOrder);
        Collections.sort(order);
        assertEquals(Arrays.asList(0, 1, 2), order);
    }
}
