package com.tornemex.quran;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/** The audio cache driven through Audio136340 and AudioCacheService against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The handlers send these fixed bytes, and a downloaded file must equal them exactly.
     */
    private static final byte[] AUDIO = "ID3 not really audio".getBytes();
    private final List<String> urls = new ArrayList<>();
    /**
     * Bound to port 0 in setUp, so the system picks a free port for each test.
     */
    private HttpServer server;
    /**
     * Written on the server's threads and read on the test thread, hence volatile.
     */
    private volatile String accept;
    private ServiceHost host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // page.mp3 is served as HTML; slow.mp3 streams 500 chunks 20 ms apart, about ten seconds,
        // which leaves time to cancel.
        server.createContext("/a.mp3", x -> reply(x, "audio/mpeg", 1));
        server.createContext("/page.mp3", x -> reply(x, "text/html; charset=utf-8", 1));
        server.createContext("/slow.mp3", x -> reply(x, "audio/mpeg", 500));
        // A thread pool lets the server answer several downloads at once.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        host = new ServiceHost();
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Deletes the local copy path of every URL the test used; a file that doesn't exist is
        // simply skipped.
        for (String url : urls) new File(cache.createLocalPath(url)).delete();
    }

    /** Sends AUDIO `times` times, 20 ms apart, until the client goes away. */
    private void reply(HttpExchange exchange, String type, int times) {
        // Remembers the Accept header so that a test can check what the downloader asked for.
        accept = exchange.getRequestHeaders().getFirst("Accept");
        exchange.getResponseHeaders().set("Content-Type", type);
        try (OutputStream out = exchange.getResponseBody()) {
            // A single chunk has a known length; for repeated chunks, 0 makes HttpServer use
            // chunked encoding with no set length.
            exchange.sendResponseHeaders(200, times == 1 ? AUDIO.length : 0);
            for (int i = 0; i < times; i++) {
                out.write(AUDIO);
                out.flush();
                if (times > 1) Thread.sleep(20);
            }
        } catch (IOException | InterruptedException e) {
            // the download was cancelled
        }
    }

    private String url(String name) {
        // The port is read from the running server because it was only chosen at bind time.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
        urls.add(url);
        return url;
    }

    private static boolean sent(String action) {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Action names carry a prefix, so sent("DELETED") is true once any intent with that
            // prefixed action has been broadcast, whatever its extras.
            if (intent.getAction().equals("com.example.quran.AudioCache.broadcast." + action)) return true;
        }
        return false;
    }

    /** The started screen, once its cache file is loaded, showing FILE tracks for the URLs. */
    private Audio136340 screen(String... trackUrls) {
        Audio136340 activity = Robolectric.buildActivity(Audio136340.class).setup().get();
        // Waits until the playlist exists and the screen's cache file is loaded, which the service
        // records in pendingSaveName.
        host.runUntil(() -> activity.playlist != null && "Audio136340_cache.dat".equals(cache.pendingSaveName));
        Playlist playlist = new PlaylistBuilder(activity).build();
        // Each URL becomes a FILE track whose title is also the URL, and the new playlist replaces
        // the screen's own.
        for (String url : trackUrls) playlist.add(new AudioItem(url, url, "", AudioItem.TrackType.FILE));
        activity.playlist = playlist;
        return activity;
    }

    private static void menu(Audio136340 activity, int group, int position) {
        // The position goes in as the item id and the action as the group id;
        // onContextItemSelected must report the item as handled.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        assertTrue(activity.onContextItemSelected(item));
    }

    @Test
    public void downloadFromTheScreenFetchesOnceThenAnswersAlreadyInCache() throws IOException {
        String a = url("a.mp3");
        Audio136340 activity = screen(a);
        // Group 12 at position 0 starts the download of the first added track, as the wait below
        // confirms.
        menu(activity, 12, 0);
        host.runUntil(() -> cache.getStatus(a) == CacheStatus.DOWNLOADED);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getLocalPath(a)).toPath()));
        assertTrue(cache.getItem(a).isPlayable() && activity.isCached(a) && sent("DOWNLOADED"));
        assertEquals("audio/*", accept);
        assertFalse(sent("ALREADY_IN_CACHE"));
        // A second request for a file already downloaded gets ALREADY_IN_CACHE and leaves the
        // status READY.
        menu(activity, 12, 0);
        host.run();
        assertTrue(sent("ALREADY_IN_CACHE"));
        assertEquals(CacheStatus.READY, cache.getStatus(a));
    }

    @Test
    public void cancelFromTheScreenStopsTheDownload() {
        String slow = url("slow.mp3");
        Audio136340 activity = screen(slow);
        menu(activity, 12, 0);
        // The cancel is sent only once the transfer is running, so it stops an active download.
        host.runUntil(() -> cache.getStatus(slow) == CacheStatus.DOWNLOADING);
        // Group 13 cancels the download of row 0.
        menu(activity, 13, 0);
        host.runUntil(() -> cache.getStatus(slow) == CacheStatus.CANCELLED);
        // A cancelled download leaves no partial file behind.
        assertFalse(new File(cache.getLocalPath(slow)).exists());
        assertFalse(cache.getItem(slow).isPlayable());
    }

    @Test
    public void deleteFromTheScreenRemovesTheCopy() {
        String a = url("a.mp3");
        Audio136340 activity = screen(a);
        menu(activity, 12, 0);
        host.runUntil(() -> cache.getStatus(a) == CacheStatus.DOWNLOADED);
        File copy = new File(cache.getLocalPath(a));
        // Group 19 deletes the local copy of row 0.
        menu(activity, 19, 0);
        host.runUntil(() -> sent("DELETED"));
        assertFalse(copy.exists() || cache.getItem(a).isPlayable() || activity.isCached(a));
        assertEquals(CacheStatus.READY, cache.getStatus(a));
    }

    @Test
    public void saveCacheAndLoadCacheRoundTrip() {
        String u = "http://host/1.mp3";
        // The entry is set up directly on the service, with no download.
        cache.setStatus(u, CacheStatus.DOWNLOADED);
        cache.setLocalPath(u, "/somewhere/1.mp3");
        cache.setPlayable(u, true);
        start("SAVE_CACHE", "t.dat");
        host.runUntil(() -> sent("SAVED"));
        // Kept so the test can check that loading builds a new store rather than reusing the old
        // one.
        AudioCacheStore saved = cache.cache;
        start("LOAD_CACHE", "t.dat");
        host.runUntil(() -> sent("LOADED"));
        assertNotSame(saved, cache.cache);
        assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(u));
        assertEquals("/somewhere/1.mp3", cache.getLocalPath(u));
        assertTrue(cache.getItem(u).isPlayable());
        // the loaded map reports its status changes too
        cache.setStatus(u, CacheStatus.ERROR);
        List<Intent> all = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The newest broadcast carries the status name in its STATUS extra.
        assertEquals("ERROR", all.get(all.size() - 1).getStringExtra("com.example.quran.extra.STATUS"));
    }

    private void start(String action, String fileName) {
        // The service reads the prefixed action and the FILENAME extra, which names the cache
        // file.
        Intent intent = new Intent("com.example.quran.AudioCache.action." + action, null,
                RuntimeEnvironment.getApplication(), AudioCacheService.class);
        intent.putExtra("com.example.quran.extra.FILENAME", fileName);
        RuntimeEnvironment.getApplication().startService(intent);
    }

    @Test
    public void startedScreenBindsTheCacheAndLoadsItsFileUntilStopped() {
        ActivityController<Audio136340> controller = Robolectric.buildActivity(Audio136340.class).setup();
        Audio136340 activity = controller.get();
        // The started screen queues its own cache file, which then shows as pendingSaveName.
        host.runUntil(() -> "Audio136340_cache.dat".equals(cache.pendingSaveName));
        assertSame(cache, activity.audioCacheService);
        assertTrue(activity.cacheServiceBound);
        // Pausing and stopping the screen unbinds it from the cache.
        controller.pause().stop();
        assertFalse(activity.cacheServiceBound);
    }

    @Test
    public void queuePlaybackSavesTheLoadedFileBeforeLoadingAnother() {
        String u = "http://host/1.mp3";
        // Once a queued file is loaded, its name becomes pendingSaveName.
        cache.queuePlayback("one.dat");
        host.runUntil(() -> "one.dat".equals(cache.pendingSaveName));
        cache.setStatus(u, CacheStatus.DOWNLOADED);
        cache.queuePlayback("two.dat");
        // The second name waits in pendingLoadName until the first file has been saved.
        assertEquals("two.dat", cache.pendingLoadName);
        host.runUntil(() -> "two.dat".equals(cache.pendingSaveName));
        // two.dat holds no entry for u.
        assertFalse(cache.isTracked(u));
        cache.queuePlayback("one.dat");
        host.runUntil(() -> "one.dat".equals(cache.pendingSaveName));
        // Loading one.dat again brings back u's DOWNLOADED status, which shows it was saved before
        // the switch.
        assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(u));
    }

    @Test
    public void trackedItemWhoseFileIsGoneIsNotPlayableAndDownloadsAgain() {
        String a = url("a.mp3");
        cache.download(a, false, false);
        host.runUntil(() -> cache.getStatus(a) == CacheStatus.DOWNLOADED);
        File copy = new File(cache.getLocalPath(a));
        // With the file deleted by hand, deleteItem still succeeds and resets the status to READY,
        // but no DELETED broadcast goes out.
        assertTrue(copy.delete());
        assertTrue(cache.deleteItem(a));
        assertEquals(CacheStatus.READY, cache.getStatus(a));
        assertFalse(cache.getItem(a).isPlayable() || sent("DELETED"));
        // A new download is accepted and queued, and it writes the file again.
        assertTrue(cache.download(a, false, false));
        assertEquals(CacheStatus.QUEUED, cache.getStatus(a));
        host.runUntil(() -> cache.getStatus(a) == CacheStatus.DOWNLOADED && copy.exists());
    }

    @Test
    public void downloaderRefusesListedTypesAndFailedAnswers() {
        String page = url("page.mp3");
        String missing = url("missing.mp3");
        // Both end in ERROR: one because of its text/html type, the other because no context
        // matches its path and the server answers 404.
        cache.download(page, false, false);
        cache.download(missing, false, false);
        host.runUntil(() -> cache.getStatus(page) == CacheStatus.ERROR
                && cache.getStatus(missing) == CacheStatus.ERROR);
        // The refused page leaves no file and is not playable.
        assertFalse(new File(cache.getLocalPath(page)).exists() || cache.getItem(page).isPlayable());
    }
}
