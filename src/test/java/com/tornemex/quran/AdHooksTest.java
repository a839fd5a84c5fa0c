/*
 * Robolectric tests that drive Audio136340 through ActivityLauncher and FallbackAdManager, with
 * services run by ServiceHost. setUp gives every MediaPlayer source a 5,000 ms duration, starts
 * the activity and waits until its service is bound and its list adapter is set. Each test then
 * steps pending work with host.run or host.runUntil, so posted work such as the interstitial close
 * runs only when the test asks for it. Static state in InterstitialHelperBase and
 * FallbackAdManager is read directly, and private manager fields through reflection.
 */
package com.tornemex.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.lang.reflect.Field;

/** Screen launches behind the interstitial, the audio it pauses and resumes, and the fallback index. */
@RunWith(RobolectricTestRunner.class)
public class AdHooksTest {
    private ServiceHost host;
    private Audio136340 activity;
    private ShadowActivity shadow;

    @Before
    public void setUp() {
        // MediaInfo(5000, 0) means a 5,000 ms duration and no preparation delay, so every source
        // prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(5000, 0));
        host = new ServiceHost();
        activity = Robolectric.buildActivity(Audio136340.class).setup().get();
        // Both conditions are needed: the bound service for playback and the adapter for item
        // clicks.
        host.runUntil(() -> activity.serviceBound && activity.getListAdapter() != null);
        shadow = shadowOf(activity);
    }

    @Test
    public void launchesByNameBehindTheInterstitial() {
        ActivityLauncher.launchActivityByName(activity, "Audio136340", "list");
        // peek leaves the queue intact, so the same intent is taken again below.
        assertNull("waits while the ad shows", shadow.peekNextStartedActivity());
        // Running the pending work lets the interstitial close, and only then is the screen
        // started.
        host.run();
        Intent started = shadow.getNextStartedActivity();
        assertEquals(Audio136340.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // An unknown class name starts nothing, and a class that is not an activity has its
        // runIntent called instead.
        ActivityLauncher.launchActivityByName(activity, "NoSuchScreen", "list");
        ActivityLauncher.launchActivityByName(activity, "AdHooksTest$Hook", "hook");
        host.run();
        assertNull(shadow.getNextStartedActivity());
        assertSame("runIntent called, its exception ignored", activity, Hook.seen);
    }

    @Test
    public void interstitialPausesPlayingAudioAndTheCloseResumesIt() {
        AudioService service = host.service(AudioService.class);
        // Clicking row 1 with id 1 starts playback of that row.
        activity.getListView().performItemClick(null, 1, 1);
        host.runUntil(service::isPlaying);
        AudioItem item = service.getCurrentItem();

        ActivityLauncher.launchActivityByName(activity, "Audio136340", "list");
        // During the launch, the playing item and the paused flag are kept in static fields until
        // the close.
        assertSame(item, InterstitialHelperBase.pendingAudioItem);
        assertTrue(InterstitialHelperBase.audioPaused);
        host.run();
        assertTrue("paused while the ad showed", service.isPaused());
        assertNull(InterstitialHelperBase.pendingAudioItem);
        assertNull(InterstitialHelperBase.closingContext);
        assertEquals(Audio136340.class.getName(),
                     shadow.getNextStartedActivity().getComponent().getClassName());
        // After the close, playback resumes with the same item.
        host.runUntil(service::isPlaying);
        assertSame(item, service.getCurrentItem());

        // Audio the user paused stays paused after the next close.
        activity.findViewById(R.id.pause).performClick();
        host.run();
        ActivityLauncher.launchActivityByName(activity, "Audio136340", "list");
        // Nothing was playing, so no item is kept and the close has nothing to resume.
        assertNull(InterstitialHelperBase.pendingAudioItem);
        host.run();
        host.run();
        assertTrue(service.isPaused());
    }

    @Test
    public void fallbackIndexAdvancesEachSearchAndPicksNothingWithLeadBoltDisabled() throws Exception {
        FallbackAdManager manager = new FallbackAdManager();
        // The index is static, so it is reset first to keep the tests independent.
        manager.resetFallbackIndex();
        manager.getNextFallbackNetwork(activity, null);
        // With a null ad view the search returns before the index moves.
        assertEquals("no ad view leaves the index", 0, managerField("mCurrentFallbackIndex"));
        View ad = new View(activity);
        // Each search with a view moves the index by one, so after the 11th call it reads 11.
        for (int i = 1; i <= 11; i++) {
            manager.getNextFallbackNetwork(activity, ad);
            assertEquals(i, managerField("mCurrentFallbackIndex"));
        }
        // leadBoltNetwork is still null, so no search selected that network.
        assertNull(managerField("leadBoltNetwork"));
        manager.resetFallbackIndex();
        assertEquals(0, managerField("mCurrentFallbackIndex"));
    }

    private static Object managerField(String name) throws Exception {
        Field field = FallbackAdManager.class.getDeclaredField(name);
        field.setAccessible(true);
        // get(null) works because these fields are static.
        return field.get(null);
    }

    /** A non-activity screen class: launchActivityByName calls its runIntent. */
    static class Hook {
        /**
         * Static, so the test can check which activity the launcher passed in.
         */
        static Activity seen;

        void runIntent(Activity activity) {
            seen = activity;
            // Thrown to show that launchActivityByName swallows exceptions from runIntent.
            throw new IllegalStateException();
        }
    }
}
