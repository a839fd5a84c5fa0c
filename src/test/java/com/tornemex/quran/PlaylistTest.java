/*
 * Checks how Audio136340 gets and keeps its playlist through Audio136340_PlaylistManager. A first
 * start expands the built-in arrays and saves Audio136340_playlist.json, while later starts load
 * that file unless it is over a day old or unreadable. Refresh re-expands the arrays, showing the
 * refresh item's action view while it works. Other tests call Playlist directly: next and previous
 * at the ends under each repeat mode, shuffle keeping the current item, and save, load and parcel
 * round trips. The manager is driven by the activity or by send, and its static playlist is set or
 * cleared between steps to choose what is saved or to force an error.
 */
package com.tornemex.quran;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

/** The playlist as Audio136340 uses it (start, second start, refresh, age limit, shuffle) and its rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The three titles in array order; REVERSED is the order reversed() produces.
     */
    private static final String[] ORDER = {"Al-Fatiha", "Al-Ikhlas", "An-Nas"};
    private static final String[] REVERSED = {"An-Nas", "Al-Ikhlas", "Al-Fatiha"};
    /**
     * One day in ms; files are backdated by 2 * DAY to pass a one-day limit.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final Context app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();

    private static MenuItem refreshItem(Audio136340 activity) throws Exception {
        // refreshItem is private, so it is read by reflection. Its action view is set while a
        // refresh runs and null afterwards.
        Field field = Audio136340.class.getDeclaredField("refreshItem");
        field.setAccessible(true);
        return (MenuItem)field.get(activity);
    }

    private static void assertRows(Audio136340 activity, String... titles) {
        ListAdapter adapter = activity.getListAdapter();
        assertEquals(titles.length, adapter.getCount());
        for (int i = 0; i < titles.length; i++) {
            // A null convert view makes the adapter build each row fresh.
            View row = adapter.getView(i, null, activity.getListView());
            assertEquals(titles[i], ((TextView)row.findViewById(R.id.audio_item_title)).getText().toString());
        }
    }

    private Audio136340 start() {
        Audio136340 activity = Robolectric.buildActivity(Audio136340.class).setup().get();
        // Ready once the adapter holds all three tracks.
        host.runUntil(() -> activity.getListAdapter() != null && activity.getListAdapter().getCount() == 3);
        return activity;
    }

    /** The array tracks in reverse order. */
    private Playlist reversed() {
        // Uses the same path and owner as the activity's playlist, so the reversed copy passes as
        // that playlist when saved.
        Playlist source = new PlaylistBuilder(app).setPath("Audio136340/playlist_597492_584610_136340")
            .setContext(app).setOwner(Audio136340.class.getName()).build();
        Playlist reversed = new Playlist(source.getPath(), source.getOwner());
        for (int i = source.size() - 1; i >= 0; i--) {
            reversed.add(source.getItem(i));
        }
        return reversed;
    }

    @Test
    public void firstStartExpandsTheArraysSavesAndHidesTheSpinner() throws Exception {
        Audio136340 activity = start();
        // Saving happens after the list appears, so it gets its own wait.
        host.runUntil(() -> Audio136340_PlaylistManager.isSaved(app));

        View row = activity.getListAdapter().getView(2, null, activity.getListView());
        assertEquals("Surah 114, Mankind",
                     ((TextView)row.findViewById(R.id.audio_item_description)).getText().toString());
        assertRows(activity, ORDER);
        assertTrue(Audio136340_PlaylistManager.hasPlaylistFile(app));
        assertEquals("Audio136340", activity.playlist.getContentFolder());
        // No action view means the refresh spinner is hidden once expansion is done.
        assertNull(refreshItem(activity).getActionView());
    }

    @Test
    public void secondStartShowsTheSavedPlaylistInItsSavedOrder() throws Exception {
        ActivityController<Audio136340> first = Robolectric.buildActivity(Audio136340.class).setup();
        host.runUntil(() -> Audio136340_PlaylistManager.isSaved(app));
        // Saves the reversed order, so a second start can only show REVERSED by loading the file.
        first.get().playlist = reversed();
        first.get().savePlaylist();
        host.run();
        first.pause().stop().destroy();
        // Clears the manager's static playlist so the next start cannot reuse it from memory.
        Audio136340_PlaylistManager.setPlaylist(null);

        assertRows(start(), REVERSED);
    }

    @Test
    public void aSavedFileOlderThanADayIsExpandedAgain() throws Exception {
        Audio136340_PlaylistManager.setPlaylist(reversed());
        // maxAge 0 for the save; the file is then backdated two days, past the one-day limit.
        send("SAVE", 0);
        File file = new File(app.getFilesDir(), "Audio136340_playlist.json");
        file.setLastModified(System.currentTimeMillis() - 2 * DAY);
        Audio136340 activity = start();
        assertRows(activity, ORDER);
        // The re-expansion rewrote the file, so its age is under a day again.
        assertTrue(System.currentTimeMillis() - file.lastModified() < DAY);
    }

    @Test
    public void restartReloadsAndRefreshReExpandsUntilDoneOrError() throws Exception {
        ActivityController<Audio136340> controller = Robolectric.buildActivity(Audio136340.class).setup();
        Audio136340 activity = controller.get();
        host.runUntil(() -> Audio136340_PlaylistManager.isSaved(app));
        Playlist expanded = activity.playlist;
        // A restart with the same activity reloads a new playlist object equal to the expanded
        // one.
        controller.pause().stop().restart().start().resume();
        host.runUntil(() -> activity.playlist != expanded && activity.playlist.matches(expanded));

        MenuItem refresh = refreshItem(activity);
        Playlist before = activity.playlist;

        // Refresh shows the action view at once and clears it when a new playlist arrives.
        activity.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        host.runUntil(() -> activity.playlist != before && refresh.getActionView() == null);
        assertRows(activity, ORDER);

        activity.onOptionsItemSelected(refresh);
        // Cleared mid-refresh, the refresh is expected to end with the action view gone and status
        // ERROR_EXPANDING.
        Audio136340_PlaylistManager.setPlaylist(null);
        host.runUntil(() -> refresh.getActionView() == null);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio136340_PlaylistManager.getStatus(app));
    }

    private static Playlist list(RepeatMode repeat, int count) {
        // Items t0, t1 and so on with null descriptions, all under path f/p and owner owner.
        Playlist playlist = new Playlist("f/p", "owner");
        for (int i = 0; i < count; i++) {
            playlist.add(new AudioItem("t" + i, "T" + i, null, AudioItem.TrackType.FILE));
        }
        playlist.setRepeatMode(repeat);
        return playlist;
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        // With OFF, no move past either end, whether automatic or manual.
        Playlist off = list(RepeatMode.OFF, 3);
        off.setCurrentIndex(2);
        assertFalse(off.moveToNext(AdvanceMode.AUTOMATIC));
        assertFalse(off.moveToNext(AdvanceMode.MANUAL));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertFalse(off.moveToPrevious());
        assertEquals(0, off.getCurrentIndex());

        // ONE_TRACK: an automatic move replays the same index and returns true, while a manual
        // move goes on and stops at the last track.
        Playlist one = list(RepeatMode.ONE_TRACK, 3);
        one.setCurrentIndex(1);
        assertTrue(one.moveToNext(AdvanceMode.AUTOMATIC));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.moveToNext(AdvanceMode.MANUAL));
        assertEquals(2, one.getCurrentIndex());
        assertFalse(one.moveToNext(AdvanceMode.MANUAL));

        // ALL_TRACKS wraps both ways: from 2 forward to 0 and back again.
        Playlist all = list(RepeatMode.ALL_TRACKS, 3);
        all.setCurrentIndex(2);
        assertTrue(all.moveToNext(AdvanceMode.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.moveToPrevious());
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentItemAndChangesOnlyTheOrder() {
        // 30 items make an unchanged shuffle very unlikely. The first matches is false only
        // because copy has no current index yet, so matches also compares it.
        Playlist playlist = list(RepeatMode.OFF, 30);
        Playlist copy = list(RepeatMode.OFF, 30);
        playlist.setCurrentIndex(7);
        AudioItem current = playlist.getCurrentItem();
        assertFalse(playlist.matches(copy));
        copy.setCurrentIndex(7);
        assertTrue(playlist.matches(copy));

        // After shuffling, isSameAs still holds while hasSameOrder and matches fail, so isSameAs
        // ignores order.
        playlist.setPlaylistMode(PlaylistMode.SHUFFLE);
        assertSame(current, playlist.getCurrentItem());
        assertTrue(playlist.isSameAs(copy));
        assertFalse(playlist.hasSameOrder(copy));
        assertFalse(playlist.matches(copy));
        // Records the shuffled order; setting SHUFFLE again keeps that order instead of
        // reshuffling.
        Playlist shuffled = new Playlist("f/p", "owner");
        for (int i = 0; i < 30; i++) {
            shuffled.add(playlist.getItem(i));
        }
        playlist.setPlaylistMode(PlaylistMode.SHUFFLE);
        assertTrue(playlist.hasSameOrder(shuffled));
        // SEQUENTIAL brings back the original order with the same current item.
        playlist.setPlaylistMode(PlaylistMode.SEQUENTIAL);
        assertTrue(playlist.matches(copy));
        assertSame(current, playlist.getCurrentItem());

        Playlist other = new Playlist("f/p", "another owner");
        for (int i = 0; i < 30; i++) {
            other.add(copy.getItem(i));
        }
        // The owner differs, so the same items in the same order are not the same playlist.
        assertFalse(other.isSameAs(copy));
        // 31 items with t0 twice do not count as the same as t0 to t30.
        copy.add(new AudioItem("t0", "T0", null, AudioItem.TrackType.FILE));
        assertFalse(copy.isSameAs(list(RepeatMode.OFF, 31)));
    }

    private void send(String action, long maxAge) {
        // The action and extra keys are spelled out as full strings; host.run lets the manager
        // finish before send returns.
        Intent intent = new Intent("com.tornemex.quran.Audio136340.PlaylistManager.action." + action,
                                   null, app, Audio136340_PlaylistManager.class);
        intent.putExtra("com.tornemex.quran.PlaylistManager.extra.FILENAME", "Audio136340_playlist.json");
        // Age limit in ms. The test below shows 0 means no limit: a two-day-old file loads with 0
        // but not with DAY.
        intent.putExtra("com.tornemex.quran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        app.startService(intent);
        host.run();
    }

    @Test
    public void saveAndLoadKeepEverythingAndTheAgeRules() throws Exception {
        Playlist playlist = list(RepeatMode.ALL_TRACKS, 2);
        // A live stream with every optional field set, made current and shuffled, so all of it
        // must survive save and load.
        AudioItem stream = new AudioItem("http://127.0.0.1/s", "S", "d", "al", "ar", "1999",
                                         AudioItem.TrackType.LIVE_STREAM);
        playlist.add(stream);
        playlist.setCurrentIndex(2);
        playlist.setPlaylistMode(PlaylistMode.SHUFFLE);
        Audio136340_PlaylistManager.setPlaylist(playlist);
        send("SAVE", 0);
        assertTrue(Audio136340_PlaylistManager.isSaved(app));

        Audio136340_PlaylistManager.setPlaylist(null);
        send("LOAD", DAY);
        Playlist loaded = Audio136340_PlaylistManager.getPlaylist();
        assertNotSame(playlist, loaded);
        assertTrue(loaded.matches(playlist));
        assertEquals(RepeatMode.ALL_TRACKS, loaded.getRepeatMode());
        assertEquals(PlaylistMode.SHUFFLE, loaded.getPlaylistMode());
        assertEquals("1999", loaded.getCurrentItem().getYear());

        Parcel parcel = Parcel.obtain();
        stream.writeToParcel(parcel, 0);
        // The position is reset to 0 so the item is read back from the start.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(AudioItem.areSame(stream, copy));
        assertEquals("d al ar", copy.getDescription() + " " + copy.getAlbum() + " " + copy.getArtist());

        File file = new File(app.getFilesDir(), "Audio136340_playlist.json");
        file.setLastModified(System.currentTimeMillis() - 2 * DAY);
        send("LOAD", DAY);
        // A two-day-old file under a one-day limit loads nothing and leaves status NONE.
        assertEquals(PlaylistStatus.NONE, Audio136340_PlaylistManager.getStatus(app));
        send("LOAD", 0);
        assertEquals(PlaylistStatus.LOADED, Audio136340_PlaylistManager.getStatus(app));
    }

    @Test
    public void anUnreadableSavedPlaylistIsRebuiltFromTheArrays() throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "Audio136340_playlist.json"))) {
            // A lone brace is not a readable playlist, so start must fall back to the arrays.
            out.write("{".getBytes("UTF-8"));
        }
        assertRows(start(), ORDER);
    }

    /** The titles of the rows that the laid-out list shows. */
    private static String[] shown(Audio136340 activity) {
        // Idles so the list has laid out its children before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.getListView();
        String[] titles = new String[list.getChildCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((TextView)list.getChildAt(i).findViewById(R.id.audio_item_title)).getText().toString();
        }
        return titles;
    }

    private static String[] titles(Playlist playlist) {
        String[] titles = new String[playlist.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = playlist.getItem(i).getTitle();
        }
        return titles;
    }

    private void clickShuffle(Audio136340 activity) {
        activity.findViewById(R.id.indicator_shuffle_box).performClick();
        host.run();
    }

    @Test
    public void shuffleBoxRedrawsTheShownList() {
        Audio136340 activity = start();
        String[] order;
        // A three-item shuffle can leave ORDER unchanged, so the loop repeats until it doesn't.
        // Each pass checks that the shown rows follow the playlist when shuffling and return to
        // ORDER when unshuffling.
        do {
            clickShuffle(activity);
            order = titles(activity.playlist);
            assertArrayEquals(order, shown(activity));
            clickShuffle(activity);
            assertArrayEquals(ORDER, shown(activity));
        } while (Arrays.equals(order, ORDER));
    }

    /**
     * A saved shuffled playlist comes back in its sequential order while shuffle is off, with the
     * same track current; with shuffle on, every playlist that arrives is shuffled.
     */
    @Test
    public void shuffleOffBringsBackTheSequentialOrderAndOnShufflesWhatArrives() throws Exception {
        Playlist sequential = reversed();
        Playlist shuffled = reversed();
        // Reshuffles until the order really differs, then makes current the track at sequential
        // index 1.
        while (shuffled.hasSameOrder(sequential)) {
            shuffled.shuffle();
        }
        shuffled.setCurrentIndex(shuffled.indexOf(sequential.getItem(1)));
        Audio136340_PlaylistManager.setPlaylist(shuffled);
        send("SAVE", 0);
        Audio136340 activity = start();
        // With shuffle off, the saved shuffle is undone and the same track sits at index 1.
        assertArrayEquals(REVERSED, shown(activity));
        assertEquals(1, activity.playlist.getCurrentIndex());

        // With shuffle on, each refresh's expansion must arrive shuffled. The loop stops once the
        // titles differ from ORDER and fails on the 30th refresh, allowing 29 tries.
        clickShuffle(activity);
        MenuItem refresh = refreshItem(activity);
        int refreshes = 0;
        do {
            assertTrue(++refreshes < 30);
            Playlist before = activity.playlist;
            activity.onOptionsItemSelected(refresh);
            host.runUntil(() -> activity.playlist != before);
        } while (Arrays.equals(ORDER, titles(activity.playlist)));
    }
}
