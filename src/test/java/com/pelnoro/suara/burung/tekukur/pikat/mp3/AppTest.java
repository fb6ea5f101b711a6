/*
 * Robolectric tests that drive the launcher activity through Steps, read its screen as text and
 * check which playlist broadcasts were sent. broadcasts lists the application's sent intents whose
 * action has the PlaylistManager prefix, with the prefix removed and in send order. A first start
 * therefore reads "[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]".
 */
package com.pelnoro.suara.burung.tekukur.pikat.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Opening the app, going to the current track, refreshing and reloading the playlist, and the
 * state kept across a rotation, through the launcher activity as a user drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private static final String BROADCAST = "com.pelnoro.suara.burung.tekukur.pikat.mp3.Audio262058.PlaylistManager.broadcast.";

    private static List<String> broadcasts(Steps s) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(s.host.app).getBroadcastIntents()) {
            // String.valueOf turns a missing action into "null", which never matches the prefix.
            if (String.valueOf(intent.getAction()).startsWith(BROADCAST)) {
                actions.add(intent.getAction().substring(BROADCAST.length()));
            }
        }
        return actions;
    }

    @Test
    public void opensWithTheExpandedPlaylistAndIdleControls() {
        Steps s = new Steps();
        String screen = s.screen();
        assertTrue(screen, screen.contains("title: Tekukur Bird Calls\n"
                + "row 0: Tekukur Call | A spotted dove's plain call.\n"
                + "row 1: Tekukur Lure | A lure call to draw spotted doves in.\n"
                + "row 2: Tekukur Song | A spotted dove's long cooing song.\n"));
        assertTrue(screen, screen.contains("controls: play shown   seek bar disabled"));
        // A first start finds no saved playlist, expands the arrays and saves them
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts(s).toString());
    }

    @Test
    public void gotoCurrentTrackShowsItsToast() throws Exception {
        Steps s = new Steps();
        s.run("menu goto_current_track");
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshSpinsWhileExpandingAndReturnReloadsTheSavedPlaylist() throws Exception {
        Steps s = new Steps();
        Menu menu = s.optionsMenu();
        menu.performIdentifierAction(s.id("refresh"), 0);
        // The refresh item holds an action view while the expansion runs. It loses the view once
        // settle lets the pending work finish.
        assertNotNull(menu.findItem(s.id("refresh")).getActionView());
        s.host.settle();
        assertNull(menu.findItem(s.id("refresh")).getActionView());
        assertTrue(s.screen().contains("row 2: Tekukur Song"));

        // Cleared so that only the broadcasts sent by the restart are checked.
        shadowOf(s.host.app).clearBroadcastIntents();
        s.run("restart");
        assertTrue(broadcasts(s).toString(), broadcasts(s).contains("PLAYLIST_LOADED"));
        assertTrue(s.screen().contains("row 2: Tekukur Song"));
    }

    @Test
    public void rotationKeepsThePausedTrackAndTheTrackInfoDialog() throws Exception {
        Steps s = new Steps();
        s.run("tap 1");
        s.run("click pause");
        s.run("rotate");
        String screen = s.screen();
        // Row 1 stays the current track across the rotation, and the seek bar stays enabled.
        assertTrue(screen, screen.contains("row 1: Tekukur Lure | A lure call to draw spotted doves in. | [ic_pause_black_24dp]"));
        assertTrue(screen, screen.contains("track: Tekukur Lure"));
        assertTrue(screen, screen.contains("controls: play shown   seek bar enabled"));

        s.run("hold 0 Track info");
        // The greedy .* makes the group the last dialog line on the screen. Without such a line,
        // the screen stays whole and the next assertion fails while showing it.
        String dialog = s.screen().replaceAll("(?s).*\n(dialog: [^\n]*).*", "$1");
        // The dialog is for row 0's item, not the paused track in row 1.
        assertTrue(dialog, dialog.startsWith("dialog: Track info | Tekukur Call"));
        s.run("rotate");
        // The same dialog line, followed by a newline, has to appear again after the second
        // rotation.
        assertTrue(s.screen().contains(dialog + "\n"));
    }
}
