/*
 * Exercises the audio cache service end to end against an HttpServer on loopback that has three
 * fixed replies. Each test sends the service intents through Host, lets Host.settle run whatever
 * the service starts and wait for fetch threads, and then checks the broadcasts Robolectric
 * recorded, the service's per-URL state and the files on disk. Because Host keeps one instance per
 * class, the field service is the object that receives every start intent. Two latches let a test
 * hold the slow reply after its first chunk so that a cancel arrives while the transfer is still
 * open.
 */
package com.pelnoro.suara.burung.tekukur.pikat.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** AudioCacheService driven by its intents, downloading from a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Every action and extra name used here is this prefix followed by a suffix such as
     * "extra.FROM_URI".
     */
    private static final String P = "com.pelnoro.suara.burung.tekukur.pikat.mp3.";
    private static final byte[] AUDIO = "ID3 tekukur call".getBytes();

    private final Host host = new Host();
    private final AudioCacheService service = host.service(AudioCacheService.class);
    /**
     * Counts hits on /call.mp3 only, so a test can prove that a second download request was
     * answered from the cache.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Counted down once /slow.mp3 has flushed its first chunk, which tells the test that the
     * download is under way.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Holds the slow handler until the test has sent its cancel; the 10 second cap keeps a failed
     * test from blocking a server thread forever.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, and url() reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool keeps the blocked slow handler from stalling the other contexts.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/call.mp3", exchange -> {
            requests.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length equals the body length, so the client receives exactly the AUDIO
            // bytes.
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // Length 0 sends a chunked body; the status is still 200, so only the HTML content
            // type tells this reply apart from audio.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html>moved</html>".getBytes());
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Chunked here too, so the flushed first chunk reaches the client before the handler
            // starts waiting.
            exchange.sendResponseHeaders(200, 0);
            OutputStream body = exchange.getResponseBody();
            body.write(AUDIO);
            body.flush();
            slowStarted.countDown();
            try {
                slowRelease.await(10, TimeUnit.SECONDS);
                // Written only after release; an uncancelled download would end up with AUDIO
                // twice.
                body.write(AUDIO);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        // Delay 0 stops the server at once; each test gets a new server on a new port.
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Intent cacheIntent(String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
        intent.putExtra(P + "extra." + extra, value);
        return intent;
    }

    private void download(String url) {
        // AUTOPLAY is set so the test can check that it is carried through to the DOWNLOADED
        // broadcast.
        host.start(cacheIntent("DOWNLOAD", "FROM_URI", url).putExtra(P + "extra.AUTOPLAY", true));
        host.settle();
    }

    /** The last broadcast with this action, or null. */
    private static Intent sent(String action) {
        List<Intent> intents = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Scans from the end, so when an action was broadcast more than once the newest one is
        // returned.
        for (int i = intents.size() - 1; i >= 0; i--) {
            if ((P + action).equals(intents.get(i).getAction())) {
                return intents.get(i);
            }
        }
        return null;
    }

    @Test
    public void downloadStoresTheServedFileOnce() throws Exception {
        String url = url("call.mp3");
        download(url);

        CacheItem item = service.getItem(url);
        assertTrue(item.completed);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(item.path).toPath()));
        Intent downloaded = sent("AudioCache.broadcast.DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(P + "extra.FROM_URI"));
        assertTrue(downloaded.getBooleanExtra(P + "extra.AUTOPLAY", false));

        // Asked again, the cached file is reported and nothing is fetched
        download(url);
        Intent already = sent("AudioCache.broadcast.ALREADY_IN_CACHE");
        assertEquals(item.path, already.getStringExtra(P + "extra.TO_PATH"));
        // Only the first download reached the server.
        assertEquals(1, requests.get());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String url = url("call.mp3");
        download(url);
        File file = new File(service.getPath(url));

        host.start(cacheIntent("DELETE", "FROM_URI", url));
        host.settle();

        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        assertEquals(url, sent("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void deleteReportsAfterTheServiceIsDestroyed() {
        String url = url("call.mp3");
        download(url);
        File file = new File(service.getPath(url));

        host.start(cacheIntent("DELETE", "FROM_URI", url));
        service.onDestroy(); // before the delete task reports
        host.settle();

        assertFalse(file.exists());
        assertEquals(url, sent("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String url = url("slow.mp3");
        host.start(cacheIntent("DOWNLOAD", "FROM_URI", url));
        // The DOWNLOAD intent makes the service start a FileDownloader; the test takes that queued
        // intent and starts it directly, without settle, so it keeps control while the body is
        // still being sent.
        host.start(shadowOf(host.app).getNextStartedService()); // the FileDownloader, on its own thread
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));

        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class);
        host.start(cancel.putExtra(P + "extra.FROM_URI", url));
        // The release comes after the cancel has been handled, so the transfer is still open when
        // it is cancelled.
        slowRelease.countDown();
        host.settle();

        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getStatus(url));
        assertNotNull(sent("FileDownloader.broadcast.CANCELLED"));
        assertFalse(service.isCached(url));
        // The partial file is gone as well as the cache entry.
        assertFalse(new File(service.getPath(url)).exists());
    }

    @Test
    public void htmlReplyIsAnError() {
        String url = url("page.mp3");
        download(url);

        assertFalse(service.isCached(url));
        assertEquals(CacheItem.CacheStatus.ERROR, service.getStatus(url));
        assertNotNull(sent("AudioCache.broadcast.ERROR"));
        assertFalse(new File(service.getPath(url)).exists());
    }

    @Test
    public void savedCacheLoadsIntoANewInstance() {
        String url = url("call.mp3");
        download(url);
        host.start(cacheIntent("SAVE_CACHE", "FILENAME", "test_cache.dat"));
        host.settle();
        assertNotNull(sent("AudioCache.broadcast.SAVED"));

        // Built directly rather than through Host, so it shares nothing in memory with service and
        // only the saved file connects the two; for the same reason onStartCommand is called on it
        // by hand.
        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        other.onStartCommand(cacheIntent("LOAD_CACHE", "FILENAME", "test_cache.dat"), 0, 1);
        host.settle();

        assertEquals("test_cache.dat", other.loadedFileName);
        assertTrue(other.isCached(url));
        assertEquals(service.getPath(url), other.getPath(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, other.getStatus(url));
    }

    @Test
    public void loadWaitsForTheSaveOfTheSameFile() {
        String url = url("call.mp3");
        download(url);
        host.start(cacheIntent("SAVE_CACHE", "FILENAME", "test_cache.dat"));
        host.start(cacheIntent("LOAD_CACHE", "FILENAME", "test_cache.dat"));
        // While the save of the same file is pending, the load must not start an AudioCacheLoader;
        // the loop checks every intent started so far.
        for (Intent started : shadowOf(host.app).getAllStartedServices()) {
            assertNotEquals(AudioCacheLoader.class.getName(), started.getComponent().getClassName());
        }
        // settle finishes the save first, and only then does the load run and succeed.
        host.settle();

        assertEquals("test_cache.dat", service.loadedFileName);
        assertTrue(service.isCached(url));
        assertNull(sent("AudioCache.broadcast.ERROR"));
    }

    @Test
    public void openingTheAppLoadsItsCacheAndLeavingSavesIt() {
        Steps steps = new Steps();
        AudioCacheService bound = steps.host.service(AudioCacheService.class);
        // Creating Steps opens the app, which binds this same cache instance; by this point it has
        // already loaded the app's cache file.
        assertEquals("Audio262058_cache.dat", bound.loadedFileName);
        assertEquals("Audio262058_cache.dat", sent("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));

        File saved = new File(steps.host.app.getFilesDir(), "Audio262058_cache.dat");
        // Nothing is written while the app stays open.
        assertFalse(saved.exists());
        steps.controller.pause().stop();
        // Unbound and never started, the service is destroyed by the system
        bound.onDestroy();
        steps.host.settle();
        // The save happens during onDestroy and completes once the queued work has settled.
        assertTrue(saved.exists());
    }
}
