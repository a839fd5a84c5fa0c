/*
 * Runs the Audio136340 screen against a real AudioService held by ServiceHost, with Robolectric's
 * ShadowMediaPlayer giving every source a length of 5000 ms. Tests tap rows or click controls,
 * then advance the main looper and the host together through tap, click and idle, and compare the
 * widgets with the service's state. playing ties the two sides: the service must be playing and
 * its current item must match the screen playlist's item at the given index. Later tests cover
 * service rules: track end under each repeat mode, pausing during preparation, player errors, and
 * resuming after an ad closes.
 */
package com.tornemex.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The audio screen's playback controls with the real AudioService, then the service's rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Every track's length in ms, shown by the screen as 0:05.
     */
    private static final int LENGTH = 5000;
    private ServiceHost host;
    private ActivityController<Audio136340> controller;
    private Audio136340 activity;
    private AudioService service;

    @Before
    public void setUp() {
        // Set before any player exists; the second value is the preparation delay, raised to 500
        // ms in pauseWhilePreparingLandsPaused.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(LENGTH, 0));
        host = new ServiceHost();
        // The one service instance all assertions read.
        service = host.service(AudioService.class);
        controller = Robolectric.buildActivity(Audio136340.class).setup();
        activity = controller.get();
        // Tests begin only once the screen is bound and its list adapter is set.
        host.runUntil(() -> activity.serviceBound && activity.getListAdapter() != null);
    }

    /** Runs until the screen shows the reloaded or re-expanded playlist in place of old. */
    private void reloaded(Playlist old) {
        // A reload is recognised by a new playlist object, not by its content; passing null
        // accepts a fresh screen's first playlist.
        host.runUntil(() -> activity.playlist != null && activity.playlist != old);
        // After a reload, screen and service must share one playlist object.
        assertSame(activity.playlist, service.getPlaylist());
    }

    @Test
    public void aNewScreenRotationOrRefreshKeepsThePlayingTrack() {
        tap(1);
        // The screen is destroyed while the service keeps playing row 1.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio136340.class).setup();
        activity = controller.get();
        reloaded(null);
        // The new screen picks up the index that is still playing.
        assertEquals(1, activity.playlist.getCurrentIndex());
        click(R.id.next);
        host.runUntil(() -> playing(2));

        // Pauses one second in and notes the position before recreate.
        idle(1000);
        click(R.id.pause);
        int position = service.getPosition();
        controller.recreate();
        activity = controller.get();
        reloaded(null);
        click(R.id.play);
        assertTrue(playing(2));
        // Within 100 ms of the noted position, so play resumed instead of restarting.
        assertEquals(position, service.getPosition(), 100);

        // With shuffle on, a refresh can reorder the list, so the playing track is looked up by
        // indexOf after each of the five refreshes.
        click(R.id.indicator_shuffle_box);
        for (int i = 0; i < 5; i++) {
            Playlist old = activity.playlist;
            assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
            reloaded(old);
            assertTrue(playing(activity.playlist.indexOf(service.getCurrentItem())));
        }
    }

    @Test
    public void aScreenBroughtBackResumesWhatASecondScreenPaused() {
        tap(2);
        // The first screen is stopped but kept, while row 2 plays.
        controller.pause().stop();
        Audio136340 first = activity;
        ActivityController<Audio136340> second = Robolectric.buildActivity(Audio136340.class).setup();
        activity = second.get();
        reloaded(null);
        // The second screen takes over and pauses row 0 at about 1000 ms before it is destroyed.
        tap(0);
        idle(1000);
        click(R.id.pause);
        second.pause().stop().destroy();
        // Back on the first screen, play must resume the paused row 0 from 1000 ms, not its own
        // old row 2.
        controller.restart().resume();
        activity = first;
        // The service connects before the playlist manager answers the reload.
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.play);
        assertTrue(playing(0));
        assertEquals(1000, service.getPosition(), 100);
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        tap(1);
        assertEquals("Al-Ikhlas", text(R.id.track_title));
        assertEquals(LENGTH, seekBar().getMax());
        // LENGTH of 5000 ms is shown as 0:05.
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        // After 2500 ms the bar is expected within 100 of 2000 and the clock at 0:02.
        idle(2500);
        assertEquals(2000, seekBar().getProgress(), 100);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void pauseBlinksPlayResumesStopResets() {
        tap(0);
        idle(1000);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // While paused, the current time blinks: hidden after 500 ms, shown again after another
        // 500.
        idle(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        idle(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        idle(500);
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        // The paused time did not count, so the position is still about 1000.
        assertEquals(1000, service.getPosition(), 100);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        // Stop comes through the menu, so host.run lets the service act on it before the reset is
        // checked.
        host.run();
        assertTrue(service.isStopped());
        assertEquals(0, seekBar().getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
        assertEquals("No track", service.getNowPlayingText());
    }

    @Test
    public void prevAndNextMoveTheServiceOnlyWhenItHoldsThisPlaylist() {
        // The service holds a different playlist. Next and prev then move only the screen's own
        // index, leaving the service stopped and other still at -1.
        Playlist other = new PlaylistBuilder(activity).setContext(activity)
            .setPath("Other/playlist").setOwner("other").build();
        service.setPlaylist(other);
        click(R.id.next);
        click(R.id.next);
        assertEquals(1, activity.playlist.getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, activity.playlist.getCurrentIndex());
        assertTrue(service.isStopped());
        assertEquals(-1, other.getCurrentIndex());

        // Tapping a row hands this playlist to the service, after which next and prev play tracks.
        tap(0);
        click(R.id.next);
        host.runUntil(() -> playing(1));
        click(R.id.prev);
        host.runUntil(() -> playing(0));
        assertEquals("Al-Fatiha", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatBoxesSetTheModesAndKeepThem() {
        click(R.id.indicator_shuffle_box);
        assertEquals(PlaylistMode.SHUFFLE, service.getPlaylistMode());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertIcon(R.id.indicator_shuffle, R.drawable.ic_indicator_shuffle_on);
        // The repeat box cycles: the first click gives ONE_TRACK, the second ALL_TRACKS.
        click(R.id.indicator_repeat_box);
        assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat_box);
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertIcon(R.id.indicator_repeat, R.drawable.ic_indicator_repeat_all);

        // A new screen reads both modes from its own playlist, so they outlast the screen that set
        // them.
        Audio136340 again = Robolectric.buildActivity(Audio136340.class).setup().get();
        host.runUntil(() -> again.playlist != null);
        assertEquals(PlaylistMode.SHUFFLE, again.playlist.getPlaylistMode());
        assertEquals(RepeatMode.ALL_TRACKS, again.playlist.getRepeatMode());
    }

    @Test
    public void draggingTheSeekBarSeeksTheTrack() {
        tap(0);
        SeekBar bar = seekBar();
        // Calls the listener as a user drag to 3000 ms. The label changes at once; the service
        // seeks only after host.run.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        assertEquals("0:03", text(R.id.time_current));
        host.run();
        assertEquals(3000, service.getPosition(), 100);
        assertEquals(3000, bar.getProgress(), 100);
    }

    @Test
    public void closingAnAdResumesOnlyTheItemItPaused() {
        tap(1);
        click(R.id.pause);
        // An ad that paused item 0 must not resume item 1, which the user paused.
        closeAd(activity.playlist.getItem(0));
        assertTrue(service.isPaused());
        closeAd(activity.playlist.getItem(1));
        assertTrue(playing(1));
    }

    @Test
    public void trackEndMovesOnAsTheRepeatModeSays() {
        // Each step taps a row, sets the mode and idles one track length. OFF from 0 moves to 1,
        // ONE_TRACK from 2 replays 2, ALL_TRACKS from 2 wraps to 0, and OFF from 2 stops.
        assertAfterEnd(RepeatMode.OFF, 0, 1);
        assertAfterEnd(RepeatMode.ONE_TRACK, 2, 2);
        assertAfterEnd(RepeatMode.ALL_TRACKS, 2, 0);
        assertAfterEnd(RepeatMode.OFF, 2, -1);
        // After the last track ends with repeat off, the index stays on 2 while the title clears.
        assertEquals(2, activity.playlist.getCurrentIndex());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void pauseWhilePreparingLandsPaused() {
        // A 500 ms preparation delay keeps the player in Preparing right after the click.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(LENGTH, 500));
        // A direct click rather than tap, because tap would wait for playing.
        activity.getListView().performItemClick(null, 2, 2);
        host.run();
        assertEquals(PlaybackState.Preparing, service.getState());
        assertEquals("An-Nas", text(R.id.track_title));
        click(R.id.pause);
        // Once preparation ends the pause holds: Paused at position 0.
        idle(500);
        assertEquals(PlaybackState.Paused, service.getState());
        assertEquals(0, service.getPosition());
    }

    @Test
    public void playerErrorStopsAndShowsTheMessage() {
        MediaInfo info = new MediaInfo(LENGTH, 0);
        // An unknown error fires 1000 ms into playback.
        info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> info);
        tap(2);
        idle(1000);
        assertTrue(service.isStopped());
        assertEquals("Unable to play An-Nas", text(R.id.track_title));
    }

    private void assertAfterEnd(RepeatMode mode, int row, int expected) {
        tap(row);
        service.setRepeatMode(mode);
        idle(LENGTH);
        if (expected == -1) {
            assertTrue(service.isStopped());
        } else {
            // A position under 1000 shows the expected track started again, which tells a replay
            // apart from play that simply continued.
            host.runUntil(() -> playing(expected) && service.getPosition() < 1000);
        }
    }

    private void closeAd(AudioItem item) {
        // Fills the static InterstitialHelperBase fields an ad close uses: the screen, whether to
        // resume, and the item that was paused for the ad.
        InterstitialHelperBase.closingContext = activity;
        InterstitialHelperBase.shouldResume = true;
        InterstitialHelperBase.pendingAudioItem = item;
        new InterstitialAdListener(new InterstitialManager()).onAdClosed();
        host.run();
    }

    private boolean playing(int index) {
        return service.isPlaying() && activity.playlist.isCurrentIndex(index)
            && AudioItem.areSame(service.getCurrentItem(), activity.playlist.getItem(index));
    }

    private void tap(int row) {
        // Null view, with row as both position and id.
        activity.getListView().performItemClick(null, row, row);
        host.runUntil(() -> playing(row));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void idle(int ms) {
        // Advances the main looper's clock by ms, then lets host run what that posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private SeekBar seekBar() {
        return (SeekBar) activity.findViewById(R.id.seekbar);
    }

    private void assertIcon(int viewId, int drawableId) {
        ImageView view = (ImageView) activity.findViewById(viewId);
        // getCreatedFromResId tells which drawable resource the view was given.
        assertEquals(drawableId, shadowOf(view.getDrawable()).getCreatedFromResId());
    }
}
