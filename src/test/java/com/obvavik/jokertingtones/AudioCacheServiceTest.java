/*
 * Drives AudioCacheService through Robolectric against a local HttpServer, using its intents, its
 * bound control and its broadcasts. The server declares 40000 bytes for every path and sends them
 * in two halves: /missing as a 404, /page as text/html, and /slow holding the second half until
 * release is counted down. ServiceRunner is given the broadcast actions to collect and hands over
 * the intents of services started along the way. Each test starts work, runs it, then checks the
 * cache item, the file and the broadcasts.
 */
package com.obvavik.jokertingtones;

import static com.obvavik.jokertingtones.ServiceRunner.app;
import static com.obvavik.jokertingtones.ServiceRunner.await;
import static com.obvavik.jokertingtones.ServiceRunner.idle;
import static com.obvavik.jokertingtones.ServiceRunner.nextStarted;
import static com.obvavik.jokertingtones.ServiceRunner.run;
import static com.obvavik.jokertingtones.ServiceRunner.runStarted;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every extra key, e.g. X + FROM_URI.
     */
    private static final String X = "com.obvavik.jokertingtones.extra.";
    /**
     * AudioCacheService actions are this plus action. and a name, and its broadcasts are this plus
     * broadcast. and a name.
     */
    private static final String CACHE = "com.obvavik.jokertingtones.AudioCache.";
    private static final String DOWNLOADER = "com.obvavik.jokertingtones.FileDownloader.broadcast.";
    /**
     * Filled with 7 in setUp so a downloaded file can be compared byte for byte.
     */
    private static final byte[] AUDIO = new byte[40000];

    /**
     * Holds /slow halfway; tearDown counts it down so the server thread need not wait out its 10
     * seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private AudioCacheControl control;
    private ServiceRunner runner;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(AUDIO, (byte) 7);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            final boolean html = path.startsWith("/page");
            // FileDownloader reduces the html type to text/html, which failedDownloadsLeaveNoFile
            // expects the service to reject.
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, AUDIO.length / 2);
                // Flushed so the client gets the first half, and a PROGRESS broadcast, while /slow
                // holds the rest.
                out.flush();
                if (path.startsWith("/slow")) {
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(AUDIO, AUDIO.length / 2, AUDIO.length / 2);
            } catch (Exception ignored) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The broadcast actions runner is told to record; last and got query them below.
        runner = new ServiceRunner(CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE",
                CACHE + "broadcast.DELETED", CACHE + "broadcast.ERROR", CACHE + "broadcast.SAVED",
                CACHE + "broadcast.LOADED", CACHE + "broadcast.STATUS_CHANGE", DOWNLOADER + "PROGRESS",
                DOWNLOADER + "CANCELLED");
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // onBind returns a ServiceBinder, and its service is used through the AudioCacheControl
        // interface.
        control = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
        controller.destroy();
        runner.close();
    }

    private void send(final String action, final String extra, final String value) {
        controller.withIntent(new Intent(CACHE + "action." + action).putExtra(X + extra, value)).startCommand(0, 1);
    }

    private String download(final String name) {
        final String url = base + name;
        send("DOWNLOAD", "FROM_URI", url);
        // Completes the work the DOWNLOAD started, so callers can check the finished result.
        runStarted();
        return url;
    }

    @Test
    public void downloadsIntoTheCacheOnceAndOnlyWhenOnline() throws Exception {
        final String url = download("ring.mp3");

        final File file = new File(control.getCachedPath(url));
        // The cached file is named after the URL's last segment and sits in the cache directory.
        assertEquals(new File(control.getCacheDirectory(), "ring.mp3"), file);
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(control.isFileCached(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, control.getCacheItem(url).status);
        assertEquals(file.getPath(), runner.last(CACHE + "broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A URL already cached still returns true, but only ALREADY_IN_CACHE follows and no
        // service is started.
        assertTrue(control.requestDownload(url));
        idle();
        assertNotNull(runner.last(CACHE + "broadcast.ALREADY_IN_CACHE"));
        assertNull(nextStarted());
        assertTrue(shadowOf(service).isForegroundStopped());

        // With no active network, ConnectivityChecker.isAvailable is false, so requestDownload
        // returns false and adds no item.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(control.requestDownload(base + "other.mp3"));
        assertNull(nextStarted());
        assertFalse(control.isInCache(base + "other.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsLeaveNoFile() {
        // One 404 and one text/html response, each ending as ERROR with no file.
        for (final String name : new String[] {"missing.mp3", "page.mp3"}) {
            final String url = download(name);
            assertEquals(CacheItem.CacheStatus.ERROR, control.getCacheItem(url).status);
            assertFalse(new File(control.getCachedPath(url)).exists());
            assertFalse(control.isFileCached(url));
        }
        // The last ERROR is the page.mp3 one, whose message names the rejected type.
        assertTrue(runner.last(CACHE + "broadcast.ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelsARunningDownload() {
        final String url = base + "slow.mp3";
        // The FileDownloader is built from the started intent directly so that the CANCEL can
        // later be delivered to the same instance.
        assertTrue(control.requestDownload(url));
        final ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, nextStarted()).create().startCommand(0, 1);
        // The download must be mid-stream, with /slow holding its second half, before the cancel.
        await(() -> runner.got(DOWNLOADER + "PROGRESS"));

        control.cancelDownload(url);
        // The CANCEL reaches onStartCommand as a second start, which marks the key that the
        // running loop checks.
        downloader.withIntent(nextStarted()).startCommand(0, 2);
        // Lets the blocked read return so the loop can see the key.
        release.countDown();
        await(() -> runner.got(DOWNLOADER + "CANCELLED"));

        // The service records CANCELLED, and the downloader has deleted the partial file.
        assertEquals(CacheItem.CacheStatus.CANCELLED, control.getCacheItem(url).status);
        assertFalse(new File(control.getCachedPath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deletesACachedFile() {
        final String url = download("ring.mp3");
        final File file = new File(control.getCachedPath(url));
        assertTrue(file.exists());

        send("DELETE", "FROM_URI", url);
        await(() -> runner.got(CACHE + "broadcast.DELETED"));
        // Checked only once DELETED has come.
        assertFalse(file.exists());
        assertFalse(control.isFileCached(url));
    }

    @Test
    public void whatIsSavedIsWhatLoads() {
        // The cache is backed by saved.json from here on.
        control.switchToFile("saved.json");
        runStarted();
        control.updateItemWithStatus("a", 5, CacheItem.CacheStatus.DOWNLOADED);
        control.setItemStatus("b", CacheItem.CacheStatus.QUEUED);

        // With ONLY_IF_CHANGED a save starts because items changed. The same request again starts
        // nothing, while a save naming the file starts one anyway.
        controller.withIntent(new Intent(CACHE + "action.SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true)).startCommand(0, 1);
        runStarted();
        assertEquals("saved.json", runner.last(CACHE + "broadcast.SAVED").getStringExtra(X + "FILENAME"));
        controller.withIntent(new Intent(CACHE + "action.SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true)).startCommand(0, 1);
        assertNull(nextStarted());
        send("SAVE_CACHE", "FILENAME", "saved.json");
        assertNotNull(nextStarted());

        // Clears what is registered for saved.json, so the second service's values come from the
        // saved file.
        AudioCacheService.registerCache("saved.json", null);
        final ServiceController<AudioCacheService> otherController = Robolectric.buildService(AudioCacheService.class).create();
        final AudioCacheService other = otherController.get();
        other.switchToFile("saved.json");
        runStarted();
        assertEquals(5, other.getCacheItem("a").size);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, other.getCacheItem("a").status);
        assertEquals(CacheItem.CacheStatus.QUEUED, other.getCacheItem("b").status);
        otherController.destroy();

        send("LOAD_CACHE", "FILENAME", "saved.json");
        runStarted();
        assertEquals("saved.json", runner.last(CACHE + "broadcast.LOADED").getStringExtra(X + "FILENAME"));
    }

    @Test
    public void mergesAnOlderCacheFileAndDeletesIt() {
        final AudioCacheMap older = new AudioCacheMap(10, null);
        older.setStatus("old", CacheItem.CacheStatus.DOWNLOADED);
        older.setStatus("both", CacheItem.CacheStatus.ERROR);
        // The older map is registered under older.json so that AudioCacheSaver writes it there.
        AudioCacheService.registerCache("older.json", older);
        run(new Intent(app(), AudioCacheSaver.class).putExtra(X + "FILENAME", "older.json"));
        AudioCacheService.registerCache("older.json", null);
        final File olderFile = app().getFileStreamPath("older.json");
        assertTrue(olderFile.exists());

        control.switchToFile("current.json");
        runStarted();
        control.setItemStatus("both", CacheItem.CacheStatus.DOWNLOADED);
        control.requestLoad("older.json");
        runStarted();
        await(() -> !olderFile.exists());

        assertEquals(CacheItem.CacheStatus.DOWNLOADED, control.getCacheItem("old").status);
        // both keeps this map's DOWNLOADED, not the older file's ERROR.
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, control.getCacheItem("both").status);
        control.requestLoad("older.json");
        // Once the older file is merged and deleted, a second load starts nothing.
        assertNull(nextStarted());
    }

    @Test
    public void aDownloadFinishingAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        control.switchToFile("first.json");
        runStarted();
        final String url = base + "ring.mp3";
        assertTrue(control.requestDownload(url));
        // Taken now but run only after the switch to second.json.
        final Intent download = nextStarted();

        control.switchToFile("second.json");
        runStarted();
        run(download);
        runStarted();

        // The current map, now second.json's, never gets the URL; the result goes to first.json,
        // read back here from disk.
        assertFalse(control.isInCache(url));
        assertNotNull(runner.last(CACHE + "broadcast.DOWNLOADED"));
        assertTrue(shadowOf(service).isForegroundStopped());
        final AudioCacheMap first = AudioCacheLoader.read(app(), "first.json");
        assertTrue(first.isCached(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, first.getStatus(url));
        assertEquals("ring.mp3", first.getName(url));
    }

    @Test
    public void aBoundClientQueriesAndSetsItems() {
        control.setItemStatus("k", CacheItem.CacheStatus.QUEUED);
        idle();
        // setItemStatus leads to a STATUS_CHANGE broadcast, seen after idle, with the key as FILE
        // and the status name as STATUS.
        final Intent change = runner.last(CACHE + "broadcast.STATUS_CHANGE");
        assertEquals("k", change.getStringExtra(X + "FILE"));
        assertEquals("QUEUED", change.getStringExtra(X + "STATUS"));
        assertTrue(control.isInCache("k"));
        assertFalse(control.isFileCached("k"));
        // An item with no file name gives an empty path.
        assertEquals("", control.getCachedPath("k"));

        // Sets size and status together and broadcasts the new status.
        control.updateItemWithStatus("k", 10, CacheItem.CacheStatus.ERROR);
        assertEquals(10, control.getCacheItem("k").size);
        idle();
        assertEquals("ERROR", runner.last(CACHE + "broadcast.STATUS_CHANGE").getStringExtra(X + "STATUS"));
        control.setItemSize("k", 12);
        assertEquals(12, control.getCacheItem("k").size);
        assertFalse(control.isInCache("none"));
    }
}
