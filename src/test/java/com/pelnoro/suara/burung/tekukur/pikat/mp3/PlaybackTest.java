/*
 * Tests playback as a user drives it, using Steps to run text commands such as "tap 1", "wait
 * 2.5", "click pause" and "menu share" against the app and then reading views, toasts and started
 * activities. Every track lasts Host.TRACK_MS, so the wait figures are seconds measured against 5
 * second tracks. The last test works without the UI: it plays an asset playlist on AudioService
 * through intents and records each broadcast as its action suffix plus one extra, so the order of
 * state changes can be checked as a single string.
 */
package com.pelnoro.suara.burung.tekukur.pikat.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Playback as a user drives it (play, transport, shuffle, repeat, share) and AudioService through
 * its intents.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Prefix for the service's actions and extras; broadcasts are APP + "broadcast." + name.
     */
    private static final String APP = "com.pelnoro.suara.burung.tekukur.pikat.mp3.";

    private static String text(Steps s, String id) {
        return ((TextView) s.view(id)).getText().toString();
    }

    @Test
    public void tappedRowPlaysAndRepeatOffMovesOnThenStopsAfterLast() throws Exception {
        Steps s = new Steps();
        s.run("tap 1");
        assertEquals("Tekukur Lure", text(s, "track_title"));
        assertTrue(s.view("pause").isShown());
        SeekBar seekBar = (SeekBar) s.view("seekbar");
        assertTrue(seekBar.isEnabled());
        assertEquals(Host.TRACK_MS, seekBar.getMax());
        assertEquals("0:05", text(s, "time_total"));
        assertTrue(s.screen().contains("doves in. | [ic_play_arrow_black_24dp]"));
        // Three seconds into a five second track.
        s.run("wait 3");
        assertEquals("0:03", text(s, "time_current"));
        // 3 + 2.5 seconds passes the end of row 1, so with repeat off the player moves on to the
        // next row.
        s.run("wait 2.5");
        assertEquals("Tekukur Song", text(s, "track_title"));
        // Another 5 seconds ends that row, which is the last one, so playback stops and the title
        // is cleared.
        s.run("wait 5");
        assertEquals("", text(s, "track_title"));
        assertTrue(s.view("play").isShown());
    }

    @Test
    public void transportPausesBlinksResumesSeeksSkipsAndStops() throws Exception {
        Steps s = new Steps();
        s.run("tap 0");
        s.run("wait 2");
        s.run("click pause");
        assertTrue(s.view("play").isShown());
        // While paused, the current time blinks: hidden for half a second, then shown for the next
        // half.
        s.run("wait 0.5");
        assertEquals(View.INVISIBLE, s.view("time_current").getVisibility());
        s.run("wait 0.5");
        assertEquals(View.VISIBLE, s.view("time_current").getVisibility());
        s.run("click play");
        assertTrue(s.view("pause").isShown());
        // Playback resumes from the paused position of two seconds.
        assertEquals("0:02", text(s, "time_current"));
        s.run("seek 4000");
        assertEquals("0:04", text(s, "time_current"));
        s.run("click next");
        assertEquals("Tekukur Lure", text(s, "track_title"));
        s.run("click prev");
        assertEquals("Tekukur Call", text(s, "track_title"));
        s.run("menu stop");
        assertEquals("", text(s, "track_title"));
        assertEquals("0:00", text(s, "time_current"));
        assertTrue(s.view("play").isShown());
        // Stopped, next only moves the selection; play then starts there
        s.run("click next");
        assertEquals("", text(s, "track_title"));
        s.run("click play");
        assertEquals("Tekukur Lure", text(s, "track_title"));
    }

    @Test
    public void shuffleAndRepeatShowTheirModeAndKeepItAcrossRestart() throws Exception {
        Steps s = new Steps();
        ImageView shuffle = (ImageView) s.view("indicator_shuffle");
        ImageView repeat = (ImageView) s.view("indicator_repeat");
        // The play button carries the active tint; an indicator that is off must differ from it.
        ColorFilter active = ((ImageView) s.view("play")).getColorFilter();
        assertNotEquals(active, shuffle.getColorFilter());
        s.run("click indicator_shuffle");
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        s.run("click indicator_repeat");
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        // The activity is recreated, so both modes must come back from saved state rather than
        // from the old views.
        s.run("restart");
        assertTrue(s.screen().contains("Shuffle [On] Repeat [Current song]"));
        assertEquals(active, shuffle.getColorFilter());
        assertEquals(active, repeat.getColorFilter());
        // Repeat of the current song shows the repeat-one icon.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // The last track replays instead of stopping
        s.run("tap 2");
        // Row 2 is the last; 5.5 seconds pass its end, yet with repeat on the same track is
        // playing again.
        s.run("wait 5.5");
        assertEquals("Tekukur Song", text(s, "track_title"));
        assertTrue(s.view("pause").isShown());
    }

    private static String shared(Steps s, String step) throws Exception {
        s.run(step);
        // getNextStartedActivity removes the intent it returns, so each call reads the share
        // started by this step.
        Intent intent = shadowOf(s.host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareTellsWhatIsListenedTo() throws Exception {
        Steps s = new Steps();
        // With nothing playing, the share text names the app instead of a track.
        assertEquals("Listening to Suara Burung Tekukur", shared(s, "menu share"));
        s.run("tap 1");
        assertEquals("Listening to Tekukur Lure", shared(s, "menu share"));
        // Sharing from a row's long-press menu names that row, not the track now playing.
        assertEquals("Listening to Tekukur Call", shared(s, "hold 0 Share"));
    }

    /**
     * The title is set to the uri, so NOW_PLAYING_TEXT broadcasts show the file name.
     */
    private static AudioItem asset(String uri) {
        AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
        builder.uri = uri;
        builder.title = uri;
        builder.type = AudioItem.AudioItemType.ASSET;
        return builder.build();
    }

    @Test
    public void serviceAnswersIntentsThroughBinderAndBroadcasts() {
        Host host = new Host();
        AudioService service = host.service(AudioService.class);
        // The binder holds a reference to this same service instance.
        assertSame(service, ((ServiceBinder<?>) service.onBind(new Intent())).serviceRef.get());

        final List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(APP + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Object extra = null;
                for (String key : new String[]{"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION"}) {
                    // If more than one of these extras is present, the later key in the list wins.
                    extra = intent.hasExtra(APP + "extra." + key) ? intent.getExtras().get(APP + "extra." + key) : extra;
                }
                // APP.length() + 10 strips the prefix and "broadcast." (10 characters), leaving
                // names such as "STATE_CHANGED".
                heard.add(intent.getAction().substring(APP.length() + 10) + (extra != null ? " " + extra : ""));
            }
        }, filter);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "title");
        builder.items = new ArrayList<>();
        builder.items.add(asset("tekukur_call.mp3"));
        // This asset cannot be played; moving to it ends in Stopped followed by ERROR.
        builder.items.add(asset("missing.mp3"));
        Playlist playlist = builder.build();
        service.setPlaylist(playlist);

        host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(APP + "extra.TRACK_INDEX", 0));
        // Queued right behind play; settle runs both commands in order, so playback ends paused.
        host.app.startService(new Intent(service.getPauseAction(), null, host.app, AudioService.class));
        host.settle();
        assertEquals(AudioService.PlaybackState.Paused, playlist.playbackState);
        // The seek is made while paused, which yields POSITION_CHANGED 1000; the next play resumes
        // from there.
        service.seekTo(1000);
        host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(APP + "extra.TRACK_INDEX", 0));
        host.settle();
        assertTrue(service.isPlaying() && service.getPosition() >= 1000);
        host.app.startService(new Intent(service.getNextAction(), null, host.app, AudioService.class));
        host.settle();

        assertEquals("[STATE_CHANGED Preparing, NOW_PLAYING_TEXT_CHANGED tekukur_call.mp3, TRACK_CHANGED, STATE_CHANGED Playing,"
                + " STATE_CHANGED Paused, POSITION_CHANGED 1000, STATE_CHANGED Playing,"
                + " STATE_CHANGED Preparing, NOW_PLAYING_TEXT_CHANGED missing.mp3, TRACK_CHANGED, STATE_CHANGED Stopped, ERROR]",
                heard.toString());
        // After the failed track the service reports no duration, as -1.
        assertEquals(-1, service.getDuration());
    }
}
