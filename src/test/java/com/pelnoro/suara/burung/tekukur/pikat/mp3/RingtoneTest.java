/*
 * Sets sounds two ways: through Steps, which long-presses rows on the activity, and by sending
 * intents straight to SetRingtoneService through Host. The result is read back from
 * RingtoneManager's default URI for each type. assertSound follows that URI to a MediaStore row
 * and checks the row's file, title and kind flag against the expected bytes. The service's
 * broadcasts are picked out of the app's sent broadcasts by the SERVICE prefix, which also begins
 * the action and extra names the service uses.
 */
package com.pelnoro.suara.burung.tekukur.pikat.mp3;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * A track becomes the ringtone, notification or alarm sound through the activity's permission
 * flow and SetRingtoneService; the refusals; a remote file, and the ERROR broadcast of a failed step.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Prefix of the service's actions and extra keys, for example SERVICE + ".ERROR"; broadcasts()
     * keeps only intents whose action starts with it.
     */
    private static final String SERVICE = "com.pelnoro.suara.burung.tekukur.pikat.mp3.SetRingtoneService";

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarm() throws Exception {
        Steps s = new Steps();
        // The first set needs the write-settings permission, so long-pressing row 0 and picking
        // the item shows the explaining dialog instead of setting the sound.
        s.run("hold 0 Set as ringtone");
        assertThat(s.screen(), containsString("dialog: To set a sound, allow this app to modify system settings."));
        // The host opens the settings screen, allows, comes back and grants the storage permission
        s.run("dialog positive");
        // The positive button starts the system settings screen; Steps.run then lets the host
        // answer as the user, so the ringtone is already set without another step.
        assertThat(s.screen(), containsString("started: " + Settings.ACTION_MANAGE_WRITE_SETTINGS));
        assertSound(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                MediaStore.Audio.Media.IS_RINGTONE, "Tekukur Call", asset("tekukur_call.mp3"));

        // No dialog step follows here: once the permission is held within this test, the
        // notification and alarm sounds are set straight from the context menu.
        s.run("hold 1 Set as notification sound");
        assertSound(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.Media.IS_NOTIFICATION, "Tekukur Lure", asset("tekukur_pikat.mp3"));
        s.run("hold 2 Set as alarm sound");
        assertSound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                MediaStore.Audio.Media.IS_ALARM, "Tekukur Song", asset("tekukur_gacor.mp3"));
    }

    @Test
    public void refusesWhenDeclinedForALiveStreamAndWithoutStorage() throws Exception {
        // The saved playlist is written before Steps builds the activity, so the activity lists
        // these two items, the second being a live stream on row 1.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("Audio262058_playlist.json", 0)) {
            out.write(("{\"id\":\"Audio262058\",\"title\":\"Tekukur\",\"items\":["
                    + "{\"uri\":\"tekukur_call.mp3\",\"title\":\"Tekukur Call\",\"type\":\"ASSET\"},"
                    + "{\"uri\":\"http://localhost/live\",\"title\":\"Dove Radio\",\"type\":\"LIVE_STREAM\"}]}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        Steps s = new Steps();
        assertThat(s.screen(), containsString("row 1: Dove Radio"));

        s.run("hold 0 Set as ringtone");
        // Declining the permission dialog starts no settings screen, so nothing further happens
        // for that choice.
        s.run("dialog negative");
        assertThat(s.screen(), not(containsString("started:")));

        s.run("hold 1 Set as alarm sound");
        // The permission is granted here, but row 1 is a LIVE_STREAM item, so the app refuses with
        // a toast instead of setting it.
        s.run("dialog positive");
        assertThat(s.screen(), containsString("toast: Unable to set a live stream as the alarm sound"));

        // With external storage reported as removed, the notification sound is refused before any
        // file is written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        s.run("hold 0 Set as notification sound");
        assertThat(s.screen(), containsString("toast: Unable to set the notification sound: no external storage"));

        // None of the refusals changed a default sound, and no broadcast with the service's prefix
        // went out, so none of them reached the service's RINGTONE_SET or ERROR path.
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(s.host.app, type));
        }
        assertEquals(0, broadcasts(s.host).size());
    }

    @Test
    public void fetchesARemoteFileAndBroadcastsErrorWhenAStepFails() throws Exception {
        byte[] audio = "remote dove call".getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, read back below; only /calls/dove.mp3 has a
        // handler, so the JDK server answers other paths, such as /calls/missing.mp3, with 404.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/calls/dove.mp3", exchange -> {
            exchange.sendResponseHeaders(200, audio.length);
            exchange.getResponseBody().write(audio);
            exchange.close();
        });
        server.start();
        try {
            Host host = new Host();
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The intent goes straight to the service, skipping the activity's permission flow;
            // the item is a REMOTE one titled "Dove", which is the title the MediaStore row must
            // carry.
            host.start(setSound(base + "/calls/dove.mp3", RingtoneManager.TYPE_NOTIFICATION));
            host.settle();
            // Success is broadcast as SERVICE + ".RINGTONE_SET", and the stored file must hold the
            // exact bytes the server sent.
            assertEquals(SERVICE + ".RINGTONE_SET", last(host).getAction());
            assertSound(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                    MediaStore.Audio.Media.IS_NOTIFICATION, "Dove", audio);

            // The server has no such file
            host.start(setSound(base + "/calls/missing.mp3", RingtoneManager.TYPE_ALARM));
            host.settle();
            // A failed download is broadcast as ERROR with a message naming the sound type, and it
            // leaves the alarm default unset.
            Intent error = last(host);
            assertEquals(SERVICE + ".ERROR", error.getAction());
            assertEquals("Unable to set the track as the alarm sound",
                    error.getStringExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.ERROR_MESSAGE"));
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            server.stop(0);
        }
    }

    /** The default sound of the type is a MediaStore entry of that kind whose file holds the audio. */
    private static void assertSound(int type, String folder, String flagColumn, String title, byte[] audio) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), type);
        // The query asks for three columns in a fixed order, and the index reads below depend on
        // it: 0 is the file path, 1 the title and 2 the flag column, which must hold 1 for the
        // sound's kind.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE, flagColumn}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            File file = new File(cursor.getString(0));
            // The public folder (Robolectric's getExternalStoragePublicDirectory names another one)
            assertEquals(new File(Environment.getExternalStorageDirectory(), folder), file.getParentFile());
            assertEquals(title, cursor.getString(1));
            assertEquals(1, cursor.getInt(2));
            assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        }
    }

    /**
     * Reads the packaged asset so its bytes can be compared with the copy the app wrote.
     */
    private static byte[] asset(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    /**
     * Builds the intent the service reads: the item under the AUDIO_ITEM extra and a
     * RingtoneManager type under RINGTONE_TYPE.
     */
    private static Intent setSound(String url, int type) {
        AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
        item.uri = url;
        item.title = "Dove";
        item.type = AudioItem.AudioItemType.REMOTE;
        return new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class)
                .putExtra(SERVICE + ".AUDIO_ITEM", item.build())
                .putExtra(SERVICE + ".RINGTONE_TYPE", type);
    }

    private static List<Intent> broadcasts(Host host) {
        // Robolectric records every broadcast the app sent; the non-service ones are removed so
        // counts and last() look only at the service's.
        List<Intent> intents = shadowOf(host.app).getBroadcastIntents();
        intents.removeIf(intent -> !intent.getAction().startsWith(SERVICE));
        return intents;
    }

    private static Intent last(Host host) {
        List<Intent> intents = broadcasts(host);
        // Throws IndexOutOfBoundsException when the service has broadcast nothing, which fails the
        // test.
        return intents.get(intents.size() - 1);
    }
}
