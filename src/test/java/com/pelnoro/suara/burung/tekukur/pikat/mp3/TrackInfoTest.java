/*
 * Tests the Track info dialog for three kinds of row: asset tracks, whose tags come from
 * ShadowMediaMetadataRetriever, remote files, and live streams. A live stream's status is fetched
 * by RemoteTrackInfoTask from a local HttpServer that each test starts and stops. The server's
 * behaviour is steered through the volatile fields code, answer and page, which tests change while
 * the handler reads them on the server's own thread. dialog() cuts the dialog's texts out of
 * Steps.screen(), so each test compares one whole joined string.
 */
package com.pelnoro.suara.burung.tekukur.pikat.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Long-press a row, Track info. The URL and live-stream items come from a saved playlist file
 * whose URLs point at a SHOUTcast-like server in the test (the status page only for a browser).
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private HttpServer server;
    private String base;
    /**
     * The status code for status page requests only; every other request is answered 200.
     */
    private volatile int code = 200;
    // While set, the server holds its answers back
    private volatile CountDownLatch answer;
    /**
     * A status line that the dialog shows as 3 listeners with 5 unique, stream Online, peak 9, max
     * 100 and 128 kbps; everything after the sixth comma, "Dove, live", stays together as the
     * stream title.
     */
    private volatile String page = "<html><body>3,1,9,100,5,128,Dove, live</body></html>";

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                // A test can set the latch so the server does not answer until the test counts it
                // down; an interrupt sets the thread's flag again and the answer goes on.
                if (answer != null) {
                    answer.await();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            // Only /7.html requested with a User-Agent containing "Mozilla" gets the status page;
            // every other request gets a three-byte body.
            boolean browser = exchange.getRequestURI().getPath().equals("/7.html") && agent != null && agent.contains("Mozilla");
            byte[] body = browser ? page.getBytes(StandardCharsets.UTF_8) : new byte[]{(byte) 0xff, (byte) 0xf3, 0x40};
            exchange.sendResponseHeaders(browser ? code : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** The texts of the dialog on the screen, which end with its OK button. */
    private static String dialog(Steps s) {
        String screen = s.screen();
        int at = screen.indexOf("dialog: ");
        // Cuts from after "dialog: " (8 characters) to the end of the last " | OK"; for "dialog:
        // Track info | X | OK" that gives "Track info | X | OK". With no " | OK", lastIndexOf
        // gives -1, so Math.max keeps the end at the start and the result is empty; with no dialog
        // the result is null.
        return at < 0 ? null : screen.substring(at + 8, Math.max(at + 8, screen.lastIndexOf(" | OK") + 5));
    }

    private Steps openSavedPlaylist() throws Exception {
        // The items point at the test server, and the file is written before new Steps() so the
        // activity loads them as rows 0 and 1.
        String json = "{\"path\":\"Audio262058/playlist_743691_622955_262058\",\"items\":["
                + "{\"uri\":\"" + base + "/dove.mp3\",\"title\":\"Dove file\",\"description\":\"Over http\",\"type\":\"REMOTE\"},"
                + "{\"uri\":\"" + base + "/stream\",\"title\":\"Radio\",\"description\":\"Live one\",\"type\":\"LIVE_STREAM\"}]}";
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("Audio262058_playlist.json", 0)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return new Steps();
    }

    @Test
    public void assetTrackInfoShowsTagsElseRowTitleAndSurvivesRotation() throws Exception {
        // The device's decoder: the first asset's tags hold a title and an artist
        long offset = RuntimeEnvironment.getApplication().getAssets().openFd("tekukur_call.mp3").getStartOffset();
        // Every asset descriptor is turned into the key "asset@" plus its start offset, so the
        // metadata below, stored under the first asset's offset, applies to that asset only.
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        DataSource tagged = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_TITLE, "Dove at Dawn");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Pak Budi");
        Steps s = new Steps();

        s.run("hold 0 Track info");
        // The tag title replaces the row title, and Artist comes before the description; the same
        // text after the rotation shows that the dialog and its loaded tags survive it.
        String shown = "Track info | Dove at Dawn | Artist | Pak Budi | Description | A spotted dove's plain call. | OK";
        assertEquals(shown, dialog(s));
        s.run("rotate");
        assertEquals(shown, dialog(s));

        s.run("dialog positive");
        s.run("hold 1 Track info");
        // No metadata is stored for the second asset, so its dialog falls back to the row title
        // and description.
        assertEquals("Track info | Tekukur Lure | Description | A lure call to draw spotted doves in. | OK", dialog(s));
    }

    @Test
    public void urlItemShowsItsTagsAndLiveStreamItsStatusLines() throws Exception {
        // A remote file's tags are looked up by its URL.
        ShadowMediaMetadataRetriever.addMetadata(base + "/dove.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Steps s = openSavedPlaylist();

        s.run("hold 0 Track info");
        assertEquals("Track info | Dove file | Year | 2024 | Description | Over http | OK", dialog(s));
        s.run("dialog positive");
        s.run("hold 1 Track info");
        // The status lines are joined with the platform's line separator.
        String nl = System.lineSeparator();
        String shown = "Track info | Radio" + nl + nl + "Dove, live | Stream | Online" + nl + "Listeners: 3 (5 unique)" + nl
                + "Peak listeners: 9" + nl + "Max listeners: 100" + nl + "Bitrate: 128 kbps | Description | Live one | OK";
        assertEquals(shown, dialog(s));
        s.run("rotate");
        assertEquals(shown, dialog(s));
    }

    @Test
    public void withTheServerDownTitleAndDescriptionOnly() throws Exception {
        Steps s = openSavedPlaylist();
        // With the server stopped, the live stream's status cannot be fetched, and the stored
        // exception makes the file's tag read fail, so both dialogs show only title and
        // description.
        server.stop(0);
        // The device's retriever cannot reach the file
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(base + "/dove.mp3"), new IllegalArgumentException());

        s.run("hold 0 Track info");
        assertEquals("Track info | Dove file | Description | Over http | OK", dialog(s));
        s.run("dialog positive");
        s.run("hold 1 Track info");
        assertEquals("Track info | Radio | Description | Live one | OK", dialog(s));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        Steps s = openSavedPlaylist();
        Audio262058 activity = s.activity();
        AudioItem.AudioItemBuilder live = new AudioItem.AudioItemBuilder();
        live.uri = base + "/stream";
        live.title = "Radio";
        live.type = AudioItem.AudioItemType.LIVE_STREAM;
        // What the row's Track info item does, while the server has not answered yet
        answer = new CountDownLatch(1);
        activity.pendingInfoItem = live.build();
        activity.showDialog(3);
        // The task is kept here so it can still be checked after cancelling clears the activity's
        // pending item.
        TrackInfoLoader task = activity.infoTask;

        ShadowDialog.getLatestDialog().cancel();
        // The server is released only after the cancel, so the task is still waiting when it is
        // cancelled.
        answer.countDown();
        s.host.settle();
        assertTrue(task.isCancelled());
        assertNull(activity.pendingInfoItem);
        assertNull(dialog(s));
    }

    @Test
    public void statusPageFailures() throws Exception {
        // parse() returns null for a page with no status line and for one whose third field is not
        // a number.
        assertNull(RemoteTrackInfoTask.parse("<html><body>No status here</body></html>"));
        assertNull(RemoteTrackInfoTask.parse("<html><body>3,1,nine,100,5,128,Dove</body></html>"));

        Host host = new Host();
        // Each callback adds a code to the list: 0 for a success and the failure number otherwise,
        // so the order of the list shows each request's outcome.
        List<Integer> failures = new ArrayList<>();
        RemoteTrackInfoTask.ResultListener listener = new RemoteTrackInfoTask.ResultListener() {
            @Override
            public void onTrackInfo(ShoutcastStatus status) {
                failures.add(0);
            }

            @Override
            public void onFailure(String url, int failure) {
                assertEquals(base + "/stream", url);
                failures.add(failure);
            }
        };
        // A page with no status line gives -1, a 404 status page gives -3 and a stopped server
        // gives -2; code only affects requests for the status page, so the 404 shows that the task
        // fetches that page.
        page = "<html><body>Not a status page</body></html>";
        new RemoteTrackInfoTask(listener).execute(base + "/stream");
        host.settle();
        code = 404;
        new RemoteTrackInfoTask(listener).execute(base + "/stream");
        host.settle();
        server.stop(0);
        new RemoteTrackInfoTask(listener).execute(base + "/stream");
        host.settle();
        assertEquals(List.of(-1, -3, -2), failures);
    }
}
