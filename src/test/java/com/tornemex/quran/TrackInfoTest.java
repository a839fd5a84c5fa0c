/*
 * Drives the activity's long-press track info under Robolectric and checks the dialog it shows.
 * Each test starts the activity with its three resource rows loaded through ServiceHost, may
 * append rows, and opens info through onContextItemSelected. Live streams come from a local
 * HttpServer that records request paths and can hold its reply until the release latch falls, so a
 * test can cancel a lookup mid-flight. Assertions read the dialog's text sections, toasts and the
 * activity's fields showingTrackInfo, pendingItem, infoTask and lastHtml.
 */
package com.tornemex.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/** Long-press "Track info" on rows of each kind, and the ways a lookup ends. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * JUnit makes a new instance per test, so each test gets fresh service instances, registered
     * before start binds.
     */
    private final ServiceHost host = new ServiceHost();
    /**
     * Written on the server's handler thread and read on the test thread, hence a thread-safe
     * list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Also counted down in stop, so a handler still holding its reply is let go when the test
     * ends.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private ActivityController<Audio136340> controller;
    private Audio136340 activity;
    private HttpServer server;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(Audio136340.class).setup();
        activity = controller.get();
        // Appended rows therefore start at index 3.
        host.runUntil(() -> activity.playlist != null && activity.playlist.size() == 3);
    }

    @After
    public void stop() {
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /** A stream server answering every path with body once release is counted down. */
    private int stream(String body, boolean hold) throws Exception {
        // Port 0 lets the system choose a free port, read back below to build the stream's URI.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            try {
                if (hold) {
                    release.await();
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Returns the new row's index; every path the app requests gets the same body.
        return add("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3", "Radio", "Live",
                   AudioItem.TrackType.LIVE_STREAM);
    }

    private int add(String uri, String title, String description, AudioItem.TrackType type) {
        activity.playlist.add(new AudioItem(uri, title, description, type));
        // The index is what longPress passes as the menu item's id.
        return activity.playlist.size() - 1;
    }

    private void longPress(int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        // The item id carries the row index; the group id picks the track info action in
        // onContextItemSelected.
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    private void showInfo(int index) {
        longPress(index);
        // Dialog 3 must be gone and the latest dialog must be the shown info dialog, not a
        // ProgressDialog.
        host.runUntil(() -> activity.showingTrackInfo);
        assertNull(shadowOf(activity).getDialogById(3));
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The text of a section of the shown dialog, null when hidden. */
    private String text(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // GONE and INVISIBLE both read as null, which lets tests assert a section is absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void assetShowsItsTitleAndDescriptionButNoTags() {
        // Asset descriptors resolve to the key "asset", so the artist added below could be found;
        // the test asserts it still is not shown.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        showInfo(0);
        assertEquals("Al-Fatiha", text(R.id.title_text));
        assertEquals("Surah 1, The Opening", text(R.id.description_text));
        assertNull(text(R.id.artist_text));
        assertNull(text(R.id.shoutcast_text));
        assertNull(activity.pendingItem);
    }

    @Test
    public void eachTrackInfoShowsThePickedRow() {
        showInfo(0);
        // button1 is the positive button; clicking it and running closes this dialog before the
        // next row is opened.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        host.run();
        showInfo(1);
        assertEquals("Al-Ikhlas", text(R.id.title_text));
        ShadowDialog.getLatestDialog().cancel();
        host.run();
        showInfo(2);
        assertEquals("An-Nas", text(R.id.title_text));
    }

    @Test
    public void liveStreamShowsTheServersStatistics() throws Exception {
        // Fields 12,1,40,100,9,128 then the title: listeners 12, online flag 1, peak 40, maximum
        // 100, unique 9, bitrate 128; everything after the sixth comma, commas included, is the
        // title.
        showInfo(stream("<html><head></head><body>12,1,40,100,9,128,Qari - Surah, Part 2</body></html>", false));
        assertEquals("/7.html", requests.get(0));
        String nl = System.getProperty("line.separator");
        // Row title and stream title are joined by a blank line in the platform line separator.
        assertEquals("Radio" + nl + nl + "Qari - Surah, Part 2", text(R.id.title_text));
        assertEquals("Server is online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
                     + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", text(R.id.shoutcast_text));
        assertEquals("Live", text(R.id.description_text));
    }

    @Test
    public void unreadablePageIsRememberedAndTheItemShownAlone() throws Exception {
        // "forty" is not a number, so the page cannot be read; the test expects the plain item and
        // lastHtml set to the row's URI.
        int index = stream("<html><body>12,1,forty,100,9,128,Song</body></html>", false);
        showInfo(index);
        assertEquals("Radio", text(R.id.title_text));
        assertNull(text(R.id.shoutcast_text));
        assertEquals(activity.playlist.getItem(index).getUri(), activity.lastHtml);

        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        host.run();
        assertFalse(activity.showingTrackInfo);
        showInfo(index);
        // Still one request: showing the same row again does not fetch the page a second time.
        assertEquals(1, requests.size());
    }

    @Test
    public void fileTrackThatCannotBeReadStillShowsTheItem() {
        String uri = "http://127.0.0.1:9/surah.mp3";
        // The shadow retriever throws for this data source, so the lookup fails yet the row's own
        // text is expected.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri), new IllegalArgumentException());
        showInfo(add(uri, "Surah", "From the web", AudioItem.TrackType.FILE));
        assertEquals("Surah", text(R.id.title_text));
        assertEquals("From the web", text(R.id.description_text));
    }

    @Test
    public void missingAssetClosesTheWaitDialogAndTellsTheUser() {
        // No asset of this name exists: the test expects a toast naming the row, dialog 3 removed
        // and both fields cleared.
        longPress(add("missing.wav", "Gone", "", AudioItem.TrackType.ASSET));
        host.run();
        assertEquals("Could not get the track info for Gone", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
        assertFalse(activity.showingTrackInfo);
        assertNull(activity.pendingItem);
    }

    @Test
    public void cancellingTheWaitDialogDropsTheLookup() throws Exception {
        longPress(stream("<body>1,1,1,1,1,1,x</body>", true));
        // Once the request arrives, the lookup is running and its reply is held.
        host.runUntil(() -> requests.size() == 1);
        // Kept so the test can wait for the dropped task after the activity clears infoTask.
        AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) activity.infoTask;
        ShadowDialog.getLatestDialog().cancel();
        host.run();
        assertNull(activity.infoTask);
        assertNull(activity.pendingItem);
        // Letting the held reply through after cancelling checks that a late result shows no
        // dialog and leaves showingTrackInfo false.
        release.countDown();
        host.runUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        host.run();
        assertFalse(activity.showingTrackInfo);
        // A new lookup still works after the dropped one.
        showInfo(0);
        assertEquals("Al-Fatiha", text(R.id.title_text));
    }

    @Test
    public void rotationKeepsTheDialogAndItsScrollPosition() {
        // 201 lines give the description enough height to scroll.
        StringBuilder description = new StringBuilder("Line");
        for (int i = 0; i < 200; i++) {
            description.append("\nLine");
        }
        showInfo(add("http://127.0.0.1:9/long.mp3", "Long", description.toString(), AudioItem.TrackType.FILE));
        ((ScrollView) ShadowDialog.getLatestDialog().findViewById(R.id.scrollview)).scrollTo(0, 300);

        // recreate builds a new activity, so the field is reread; the dialog must come back with
        // the same title and a scroll offset of 300.
        controller.recreate();
        activity = controller.get();
        host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(activity.showingTrackInfo && dialog.isShowing());
        assertEquals("Long", text(R.id.title_text));
        assertEquals(300, dialog.findViewById(R.id.scrollview).getScrollY());
    }
}
