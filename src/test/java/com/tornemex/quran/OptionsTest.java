/*
 * Drives Audio136340's options and context menus under Robolectric and checks what each choice
 * leads to. SetRingtoneService copies a track into external storage and makes it the default
 * alarm, ringtone or notification sound, a share intent carries the track text, and the about
 * dialog opens. Every test starts from an activity whose playlist has reached its three tracks in
 * startApp. Ringtone tests either pick a context item or start the service directly through start.
 * They then wait on host for the service's RINGTONE_SET or ERROR broadcast, or for a default to
 * appear, and read the result back through RingtoneManager and the MediaStore row.
 */
package com.tornemex.quran;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.widget.AdapterView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.android.internal.view.menu.ContextMenuBuilder;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** Set sound, share and about, driven through Audio136340's menus as a user picks them. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
    /**
     * Made fresh in startApp for each test; every wait below goes through its runUntil.
     */
    private ServiceHost host;
    private Audio136340 activity;

    @Before
    public void startApp() {
        // Storage must read as mounted before the activity and service run, since the copies are
        // checked under the external storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new ServiceHost();
        activity = Robolectric.buildActivity(Audio136340.class).setup().get();
        // Rows 0 to 2 used by the context-menu tests rely on this count of three; tests that
        // append an item get it at index 3.
        host.runUntil(() -> activity.playlist != null && activity.playlist.size() == 3);
    }

    /** Builds the row's context menu as a long press does and picks the item of the group. */
    private void pickContextItem(int row, int group) {
        // Passing row as both position and id gives onCreateContextMenu the same menu info a long
        // press on that row would.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, activity.getListView(),
                new AdapterView.AdapterContextMenuInfo(null, row, row));
        // Takes the first item of the group; as the tests use them, group 2 sets the notification
        // sound, 3 the alarm and 4 shares the row.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        // Reached only when the row's menu had no item in that group.
        throw new AssertionError("no item of group " + group);
    }

    private Uri defaultUri(int type) {
        // Null while no default of that type has been set, which the ERROR case relies on.
        return RingtoneManager.getActualDefaultRingtoneUri(activity, type);
    }

    /** The path of a MediaStore row and its is_alarm and is_ringtone flags. */
    private String[] row(Uri uri) {
        // The cursor returns the flags as strings, so the tests compare them with "1" and "0".
        try (Cursor row = activity.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA,
                MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null)) {
            // An empty result fails the test here instead of reading fields from nothing.
            assertTrue(row.moveToFirst());
            return new String[] {row.getString(0), row.getString(1), row.getString(2)};
        }
    }

    private boolean broadcastSent(String action) {
        // Looks at every broadcast so far, and nothing clears them within a test, so a second wait
        // on the same action would pass at once.
        return shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> action.equals(intent.getAction()));
    }

    @Test
    public void alarmFromContextMenuBecomesTheDefaultAlarm() throws Exception {
        // Row 1, group 3: the second track becomes the alarm.
        pickContextItem(1, 3);
        host.runUntil(() -> broadcastSent(SetRingtoneService.RINGTONE_SET));
        String[] row = row(defaultUri(RingtoneManager.TYPE_ALARM));
        File copy = new File(row[0]);
        assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_ALARMS),
                copy.getParentFile());
        // Item URIs are relative to the Audio136340 asset folder, and the copy must equal the
        // asset byte for byte.
        try (InputStream asset = activity.getAssets().open("Audio136340/" + activity.playlist.getItem(1).getUri())) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        // is_alarm set and is_ringtone cleared for an alarm.
        assertEquals("1", row[1]);
        assertEquals("0", row[2]);
    }

    @Test
    public void liveStreamIsRefused() {
        // Lands at index 3, after the three loaded tracks.
        activity.playlist.add(new AudioItem("http://127.0.0.1/live", "Live", "", AudioItem.TrackType.LIVE_STREAM));
        // Group 2 asks for the notification sound. A live stream is refused with a toast naming
        // that sound type.
        pickContextItem(3, 2);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        // No service was started, so the refusal happens before SetRingtoneService is involved.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    /** Local and remote files are copied like an asset; a remote one that can't be fetched is an ERROR. */
    @Test
    public void fileItemsLocalAndRemoteAreSetAMissingOneIsAnError() throws Exception {
        // Three known bytes, so a copied file length of 3 shows the whole file arrived.
        File local = new File(activity.getCacheDir(), "chime.wav");
        try (FileOutputStream out = new FileOutputStream(local)) {
            out.write(new byte[] {1, 2, 3});
        }
        start(new AudioItem(Uri.fromFile(local).toString(), "Chime", "", AudioItem.TrackType.FILE),
                RingtoneManager.TYPE_RINGTONE);
        host.runUntil(() -> broadcastSent(SetRingtoneService.RINGTONE_SET));
        assertEquals(3, new File(row(defaultUri(RingtoneManager.TYPE_RINGTONE))[0]).length());

        // Port 0 lets the system choose a free port, read back when base is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] served = {4, 5, 6, 7};
        server.createContext("/adhan.wav", exchange -> {
            exchange.sendResponseHeaders(200, served.length);
            exchange.getResponseBody().write(served);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            activity.playlist.add(new AudioItem(base + "/adhan.wav", "Adhan", "", AudioItem.TrackType.FILE));
            // Index 3 is the remote item just added; group 3 makes it the alarm.
            pickContextItem(3, 3);
            // RINGTONE_SET was already broadcast by the local case, so the wait is on the alarm
            // default appearing instead.
            host.runUntil(() -> defaultUri(RingtoneManager.TYPE_ALARM) != null);
            assertArrayEquals(served, Files.readAllBytes(new File(row(defaultUri(RingtoneManager.TYPE_ALARM))[0]).toPath()));

            // No context serves missing.wav, so the server answers 404 and the service is expected
            // to broadcast ERROR.
            start(new AudioItem(base + "/missing.wav", "A", "", AudioItem.TrackType.FILE), RingtoneManager.TYPE_NOTIFICATION);
            host.runUntil(() -> broadcastSent(SetRingtoneService.ERROR));
            // The failed fetch must leave no notification default behind.
            assertNull(defaultUri(RingtoneManager.TYPE_NOTIFICATION));
        } finally {
            // Runs even when an assertion fails, so the port never stays open.
            server.stop(0);
        }
    }

    private void start(AudioItem item, int type) {
        // Starts the service without the menu, so items outside the playlist can be set; the
        // folder names the same asset folder the playlist uses.
        activity.startService(new Intent(activity, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "Audio136340")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, type));
    }

    @Test
    public void shareMenuAndContextItemSendTrackText() throws Exception {
        ComponentName chat = new ComponentName("org.example.chat", "org.example.chat.Share");
        // Registers one activity that accepts text/plain ACTION_SEND, so the share provider has a
        // target to list.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(chat);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(chat, filter);
        // The current index decides which title the share-menu text names.
        activity.playlist.setCurrentIndex(1);
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        ShareActionProvider provider = (ShareActionProvider) menu.findItem(R.id.share).getActionProvider();
        // ShareActionProvider fills this sub-menu with targets; performIdentifierAction(0, 0)
        // picks the item with id 0.
        SubMenu targets = menu.addSubMenu("targets");
        provider.onPrepareSubMenu(targets);
        targets.performIdentifierAction(0, 0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(chat, sent.getComponent());
        assertEquals(activity.getString(R.string.listening_to, activity.playlist.getItem(1).getTitle()),
                sent.getStringExtra(Intent.EXTRA_TEXT));

        // Row 0, group 4 shares that row's track, not the current one at index 1.
        pickContextItem(0, 4);
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(activity.getString(R.string.listening_to, activity.playlist.getItem(0).getTitle()),
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutItemShowsNameAndVersion() {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        // True means the activity handled the about item itself.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.about)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
        assertEquals("Version 1.0", shadowOf(dialog).getMessage().toString());
    }
}
