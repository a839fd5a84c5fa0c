/*
 * Starts the activity under Robolectric, waits for its list, checks the row titles against a
 * resource array and prints them.
 */
package com.tornemex.quran;

import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as a user would and prints what its list shows (the README's start command). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsTheTracksOfTheResourceArrays() {
        // Made before the activity so the service binders are registered when setup binds.
        ServiceHost host = new ServiceHost();
        Audio136340 activity = Robolectric.buildActivity(Audio136340.class).setup().get();
        // Waits until the adapter exists and holds three rows.
        host.runUntil(() -> activity.getListAdapter() != null && activity.getListAdapter().getCount() == 3);

        ListAdapter adapter = activity.getListAdapter();
        String[] titles = activity.getResources().getStringArray(R.array.Audio136340_track_titles);
        System.out.println(activity.getTitle());
        for (int i = 0; i < adapter.getCount(); i++) {
            AudioItem item = (AudioItem) adapter.getItem(i);
            // Row i must match the i-th title, so the adapter keeps the array's order.
            assertEquals(titles[i], item.getTitle());
            System.out.println("  " + item.getTitle() + " - " + item.getDescription());
        }
    }
}
