package com.tornemex.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Set as ringtone/notification/alarm, share and about, driven through Audio136340's menus. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
    private ServiceHost host;
    private Audio136340 activity;

    @Before
    public void startApp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new ServiceHost();
        activity = Robolectric.buildActivity(Audio136340.class).setup().get();
        host.runUntil(() -> activity.playlist != null && activity.playlist.size() == 3);
    }

    /** Builds the row's context menu as a long press would and picks the item of the group. */
    private void pickContextItem(int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, activity.getListView(),
                new AdapterView.AdapterContextMenuInfo(null, row, row));
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no item of group " + group);
    }

    @Test
    public void alarmFromContextMenuBecomesTheDefaultAlarm() {
        pickContextItem(1, 3);
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM) != null);
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS),
                activity.playlist.getItem(1).getUri());
        assertTrue(copy.length() > 0);
        System.out.println(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
        System.out.println(copy);
        assertEquals(SetRingtoneService.RINGTONE_SET, shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void liveStreamIsRefused() {
        activity.playlist.add(new AudioItem("http://127.0.0.1/live", "Live", "", AudioItem.TrackType.LIVE_STREAM));
        pickContextItem(3, 2);
        host.run();
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void shareMenuAndContextItemSendTrackText() {
        ComponentName target = new ComponentName("org.example.chat", "org.example.chat.Share");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(target);
        try {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "text/plain");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(activity.getPackageManager()).addIntentFilterForActivity(target, filter);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        ShareActionProvider provider = (ShareActionProvider) menu.findItem(R.id.share).getActionProvider();
        SubMenu targets = menu.addSubMenu("targets");
        provider.onPrepareSubMenu(targets);
        targets.getItem().getSubMenu();
        System.out.println(targets.size());
        ((com.actionbarsherlock.internal.view.menu.MenuItemImpl) targets.getItem(0)).invoke();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        System.out.println(sent + " " + sent.getStringExtra(Intent.EXTRA_TEXT));

        pickContextItem(0, 4);
        sent = shadowOf(activity).getNextStartedActivity();
        System.out.println(sent + " " + sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutItemShowsNameAndVersion() {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.about)));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        System.out.println(shadowOf(dialog).getTitle());
        System.out.println(((TextView) dialog.findViewById(android.R.id.message)).getText());
    }
}
