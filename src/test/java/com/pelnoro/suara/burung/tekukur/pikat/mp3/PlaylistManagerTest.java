/*
 * Drives the playlist manager service through intents via Host and checks the broadcast each
 * action sends last, the playlist left current, and the status that readStatus reads back from the
 * app's preferences. The current playlist is held by the manager and set with its static
 * setCurrentPlaylist, so each test sets or clears it before acting, keeping earlier tests from
 * leaking into later ones. Playlists are written to and read from the app's files directory under
 * the file name given in EXTRA_FILENAME.
 */
package com.pelnoro.suara.burung.tekukur.pikat.mp3;

import static com.pelnoro.suara.burung.tekukur.pikat.mp3.Audio262058_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Audio262058_PlaylistManager through its intents: what each action broadcasts, the playlist it
 * leaves current, and the status it keeps in its preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private final Host host = new Host();

    /**
     * Returns only the newest broadcast; when an action sends more than one, a test reads the
     * earlier ones from the list itself.
     */
    private Intent send(Intent intent) {
        host.start(intent);
        host.settle();
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private Intent send(String action, String fileName) {
        return send(new Intent(action, null, host.app, Audio262058_PlaylistManager.class).putExtra(EXTRA_FILENAME, fileName));
    }

    private Intent expand(String fileName) {
        // Expands the current playlist from four string-array resources and then saves it, because
        // SAVE_AFTER_EXPANDING is set.
        return send(new Intent(ACTION_EXPAND, null, host.app, Audio262058_PlaylistManager.class)
                .putExtra(EXTRA_FILES_RES_ID, R.array.Audio262058_track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.Audio262058_track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio262058_track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio262058_track_types)
                .putExtra(EXTRA_FILENAME, fileName)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    private static void assertBroadcast(String action, PlaylistManagerStatus status, Intent broadcast) {
        assertEquals(action, broadcast.getAction());
        // A null status skips the status check for actions whose broadcast carries none.
        if (status != null) {
            assertEquals(status.name(), broadcast.getStringExtra(EXTRA_STATUS));
        }
    }

    private PlaylistManagerStatus status() {
        return readStatus(host.app);
    }

    @Test
    public void expandBuildsTheTrackArraysAndSavesThem() {
        setCurrentPlaylist(null);
        // With no current playlist there is nothing to expand into, so the action fails.
        assertBroadcast(BROADCAST_ERROR, PlaylistManagerStatus.ERROR_EXPANDING, expand("e.json"));

        setCurrentPlaylist(new Playlist.PlaylistBuilder("id", "Birds").build());
        // Expanding and then saving sends EXPANDED and then SAVED, so SAVED comes last and
        // EXPANDED is second to last.
        assertBroadcast(BROADCAST_SAVED, null, expand("e.json"));
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        assertBroadcast(BROADCAST_EXPANDED, null, sent.get(sent.size() - 2));
        assertEquals(PlaylistManagerStatus.SAVED, status());

        Playlist expanded = getCurrentPlaylist();
        assertEquals("Birds", expanded.title);
        assertEquals(3, expanded.size());
        // Item 1 takes the second entry of each resource array.
        assertEquals("tekukur_pikat.mp3", expanded.getItem(1).uri);
        assertEquals("Tekukur Lure", expanded.getItem(1).title);
        assertEquals(AudioItem.AudioItemType.ASSET, expanded.getItem(1).type);

        setCurrentPlaylist(null);
        assertBroadcast(BROADCAST_PLAYLIST_LOADED, null, send(ACTION_LOAD, "e.json"));
        assertEquals(expanded.items, getCurrentPlaylist().items);
    }

    @Test
    public void loadIsFreshStaleMissingOrBad() throws Exception {
        Playlist playlist = new Playlist.PlaylistBuilder("id", "Birds")
                .withTracks(new String[] {"a.mp3", "b.mp3", "c.mp3"}, new String[] {"A", "B", "C"},
                        new String[] {"", "", ""}, new String[] {"ASSET", "ASSET", "ASSET"}).create();
        playlist.order = Playlist.PlaylistOrder.SHUFFLE;
        playlist.shuffleOrder = new java.util.ArrayList<>(Arrays.asList(2, 0, 1));
        // Current index 2 and the shuffle order [2, 0, 1] must both survive the round trip through
        // the file.
        playlist.setCurrentIndex(2);
        setCurrentPlaylist(playlist);
        assertBroadcast(BROADCAST_SAVED, null, send(ACTION_SAVE, "p.json"));

        // Fresh: the playlist comes back whole, its current track and shuffle order included
        setCurrentPlaylist(null);
        assertBroadcast(BROADCAST_PLAYLIST_LOADED, null, send(ACTION_LOAD, "p.json"));
        assertEquals(PlaylistManagerStatus.FRESH, status());
        Playlist loaded = getCurrentPlaylist();
        assertEquals(playlist.items, loaded.items);
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, loaded.order);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Arrays.asList(2, 0, 1), loaded.shuffleOrder);

        // Stale: older than the default day; a max age of 0 turns the check off
        host.app.getFileStreamPath("p.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        assertBroadcast(BROADCAST_PLAYLIST_NOT_LOADED, PlaylistManagerStatus.STALE, send(ACTION_LOAD, "p.json"));
        assertEquals(PlaylistManagerStatus.STALE, status());
        // The same stale file loads once the maximum age is set to 0.
        assertBroadcast(BROADCAST_PLAYLIST_LOADED, null,
                send(new Intent(ACTION_LOAD, null, host.app, Audio262058_PlaylistManager.class)
                        .putExtra(EXTRA_FILENAME, "p.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 0L)));

        assertBroadcast(BROADCAST_PLAYLIST_NOT_LOADED, PlaylistManagerStatus.NOT_FOUND, send(ACTION_LOAD, "none.json"));
        assertEquals(PlaylistManagerStatus.NOT_FOUND, status());

        try (FileOutputStream out = host.app.openFileOutput("bad.json", 0)) {
            // Truncated JSON, so parsing fails and the status becomes ERROR_LOADING.
            out.write("{\"items\": [".getBytes("UTF-8"));
        }
        assertBroadcast(BROADCAST_PLAYLIST_NOT_LOADED, PlaylistManagerStatus.ERROR_LOADING, send(ACTION_LOAD, "bad.json"));
    }

    @Test
    public void saveWithoutAPlaylistFails() {
        setCurrentPlaylist(null);
        assertBroadcast(BROADCAST_ERROR, PlaylistManagerStatus.ERROR_SAVING, send(ACTION_SAVE, "s.json"));
        assertEquals(PlaylistManagerStatus.ERROR_SAVING, status());
        // A failed save leaves no file behind.
        assertFalse(host.app.getFileStreamPath("s.json").exists());
    }

    @Test
    public void cancelStopsLoadingAndExpanding() {
        Playlist current = new Playlist.PlaylistBuilder("id", "Birds").build();
        setCurrentPlaylist(current);
        send(ACTION_SAVE, "c.json");

        // Handled without settle, before the load, so the load that follows is cancelled.
        host.start(new Intent(ACTION_CANCEL, null, host.app, Audio262058_PlaylistManager.class));
        assertBroadcast(BROADCAST_ERROR, PlaylistManagerStatus.CANCELLED_LOADING, send(ACTION_LOAD, "c.json"));
        assertEquals(PlaylistManagerStatus.CANCELLED_LOADING, status());

        // Cleared so that index 0 is the first broadcast from the expand.
        shadowOf(host.app).clearBroadcastIntents();
        expand("c.json");
        assertBroadcast(BROADCAST_ERROR, PlaylistManagerStatus.CANCELLED_EXPANDING,
                shadowOf(host.app).getBroadcastIntents().get(0));
        // A cancelled expand leaves the same playlist object current.
        assertSame(current, getCurrentPlaylist());
    }
}
