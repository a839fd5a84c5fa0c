/*
 * Runs playlist persistence steps on request: each started intent carries one action,
 * onStartCommand dispatches it to load, expand or save, then stops the service for that start id.
 * The playlist lives in a static volatile field. Callers fill it before EXPAND or SAVE and read it
 * after a LOADED or EXPANDED broadcast, so the order is set, start, then read after the broadcast.
 * Every step commits its PlaylistStatus to private preferences before broadcasting, so getStatus
 * already shows the outcome when a receiver runs.
 */
package com.tornemex.quran;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Started service that loads the saved playlist from a JSON file in the app's files folder,
 * expands a playlist from the app's track arrays and saves the playlist to that file. The
 * playlist is handed over through the static getPlaylist/setPlaylist, each step is recorded in
 * preferences (getStatus) and its result is broadcast to the activity.
 */
public class Audio136340_PlaylistManager extends Service {
    /**
     * Actions accepted by onStartCommand; any other action only stops the service.
     */
    static final String ACTION_LOAD = "com.tornemex.quran.Audio136340.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.tornemex.quran.Audio136340.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.tornemex.quran.Audio136340.PlaylistManager.action.SAVE";

    /**
     * Only ERROR carries EXTRA_STATUS, which names the failed step.
     */
    static final String BROADCAST_LOADED = "com.tornemex.quran.Audio136340.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_NOT_LOADED = "com.tornemex.quran.Audio136340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_SAVED = "com.tornemex.quran.Audio136340.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_EXPANDED = "com.tornemex.quran.Audio136340.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = "com.tornemex.quran.Audio136340.PlaylistManager.broadcast.ERROR";

    /**
     * FILENAME defaults to PLAYLIST_FILENAME, MAX_AGE defaults to 0 (no age limit) and the
     * resource ids default to 0.
     */
    static final String EXTRA_FILENAME = "com.tornemex.quran.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.tornemex.quran.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.tornemex.quran.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.tornemex.quran.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.tornemex.quran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.tornemex.quran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.tornemex.quran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.tornemex.quran.PlaylistManager.extra.STATUS";

    /** The file the activity saves to, also used when no FILENAME extra is given. */
    static final String PLAYLIST_FILENAME = "Audio136340_playlist.json";

    private static final String PREFS = "com.tornemex.quran.Audio136340.PlaylistManager";
    private static final String STATUS_KEY = "status";

    /**
     * Volatile so a playlist set on any thread is visible to the next reader.
     */
    private static volatile Playlist playlist;

    /**
     * The playlist last loaded or expanded, or the one handed over for expanding or saving.
     */
    public static Playlist getPlaylist() {
        return playlist;
    }

    public static void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    /**
     * The last recorded step, NONE when nothing was recorded yet.
     */
    public static PlaylistStatus getStatus(Context context) {
        // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
        // name; setStatus writes it with name().
        String status = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(STATUS_KEY, PlaylistStatus.NONE.name());
        return PlaylistStatus.valueOf(status);
    }

    public static boolean hasPlaylistFile(Context context) {
        // Checks only the default file name, not a FILENAME extra that a request may have used.
        return new File(context.getFilesDir(), PLAYLIST_FILENAME).exists();
    }

    /**
     * True while a playlist is being loaded or expanded.
     */
    public static boolean isLoading(Context context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    public static boolean isSaved(Context context) {
        return getStatus(context) == PlaylistStatus.SAVED;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Handles one LOAD, EXPAND or SAVE request and stops when it is done; the files are small.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips all work, but the start is still stopped below.
        if (intent != null) {
            String action = intent.getAction();
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null) {
                filename = PLAYLIST_FILENAME;
            }
            if (ACTION_LOAD.equals(action)) {
                load(filename, intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 0));
            }
            else if (ACTION_EXPAND.equals(action)) {
                expand(intent);
                // Saves only when expand recorded EXPANDED, so after ERROR_EXPANDING nothing is
                // written; both steps use the same file name.
                if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                    && getStatus(this) == PlaylistStatus.EXPANDED) {
                    save(filename);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                save(filename);
            }
        }
        // stopSelf with the start id stops the service only if no newer start has arrived, so a
        // queued request still runs. START_NOT_STICKY keeps a killed service from being restarted
        // until a new start comes.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * A missing file, or one older than maxAgeMillis (when above 0), is PLAYLIST_NOT_LOADED; so is
     * an unreadable one, recorded as ERROR_LOADING.
     */
    private void load(String filename, long maxAgeMillis) {
        // LOADING is recorded first so that isLoading is true for the whole read.
        setStatus(PlaylistStatus.LOADING);
        File file = new File(getFilesDir(), filename);
        // Example: with maxAgeMillis 86400000 and a file last modified 90000000 ms ago, 90000000 >
        // 86400000, so it counts as not loaded; with 0 the age is never checked.
        if (!file.exists()
            || (maxAgeMillis > 0 && System.currentTimeMillis() - file.lastModified() > maxAgeMillis)) {
            setStatus(PlaylistStatus.NONE);
            broadcast(BROADCAST_NOT_LOADED, null);
            return;
        }
        try {
            // setPlaylist runs only after fromJson returns, so a read or parse failure leaves the
            // previous static playlist unchanged.
            setPlaylist(Playlist.fromJson(new JSONObject(readFile(file))));
            setStatus(PlaylistStatus.LOADED);
            broadcast(BROADCAST_LOADED, null);
        }
        catch (IOException | JSONException | IllegalArgumentException e) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcast(BROADCAST_NOT_LOADED, null);
        }
    }

    /**
     * Fills the handed-over playlist from the four resource arrays named in the intent.
     */
    private void expand(Intent intent) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expands the handed-over playlist in place, so setPlaylist must come before EXPAND; a
        // null playlist fails at once.
        Playlist scratch = playlist;
        if (scratch == null) {
            error(PlaylistStatus.ERROR_EXPANDING);
            return;
        }
        try {
            scratch.addTracks(getResources(), intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                              intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                              intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                              intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0));
            setStatus(PlaylistStatus.EXPANDED);
            broadcast(BROADCAST_EXPANDED, null);
        }
        catch (RuntimeException e) {
            // unknown array ids (Resources.NotFoundException) or track type names
            error(PlaylistStatus.ERROR_EXPANDING);
        }
    }

    private void save(String filename) {
        setStatus(PlaylistStatus.SAVING);
        // Taken into a local so a concurrent setPlaylist can't swap it between the null check and
        // toJson.
        Playlist current = playlist;
        if (current == null) {
            error(PlaylistStatus.ERROR_SAVING);
            return;
        }
        try {
            // Serialised fully before the file is opened, so a JSON failure leaves the existing
            // file untouched.
            byte[] data = current.toJson().toString().getBytes("UTF-8");
            OutputStream out = new FileOutputStream(new File(getFilesDir(), filename));
            try {
                out.write(data);
            }
            finally {
                // Closed in finally so a failed write still releases the stream; the IOException
                // then reaches the catch below.
                out.close();
            }
            setStatus(PlaylistStatus.SAVED);
            broadcast(BROADCAST_SAVED, null);
        }
        catch (IOException | JSONException e) {
            error(PlaylistStatus.ERROR_SAVING);
        }
    }

    private static String readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            // Sized from the file length at open time; the loop stops early at end of stream, and
            // only the bytes actually read are decoded.
            byte[] data = new byte[(int)file.length()];
            int read = 0;
            while (read < data.length) {
                // read may return fewer bytes than asked for, hence the loop. Example: a 10-byte
                // file read as 6 and then 4 bytes fills the array, so no third call is made.
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(data, 0, read, "UTF-8");
        }
        finally {
            in.close();
        }
    }

    private void error(PlaylistStatus status) {
        setStatus(status);
        broadcast(BROADCAST_ERROR, status);
    }

    private void setStatus(PlaylistStatus status) {
        // commit writes synchronously, so the status is stored before the broadcast that follows
        // each call.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(STATUS_KEY, status.name()).commit();
    }

    private void broadcast(String action, PlaylistStatus status) {
        Intent intent = new Intent(action);
        // setPackage limits delivery to this app's receivers whose filters match the action and
        // DEFAULT category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        if (status != null) {
            intent.putExtra(EXTRA_STATUS, status.name());
        }
        sendBroadcast(intent);
    }
}
