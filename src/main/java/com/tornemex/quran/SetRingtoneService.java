/*
 * Started service that turns one intent into a system default sound and reports the outcome by
 * broadcast. onStartCommand hands each intent to a new thread that runs setSound. setSound checks
 * the extras, opens a stream for the source, writes the copy and its MediaStore row, and then sets
 * the default. The boolean result goes back to the main thread through the shared Handler. The
 * handler is the only state that requests share, so several requests can run at once.
 */
package com.tornemex.quran;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. The track (an asset
 * under the playlist's content folder, a local file or an http or https URL) is copied to the
 * public Ringtones, Notifications or Alarms folder, added to MediaStore with the matching flag and
 * set as the default. RINGTONE_SET is broadcast when that worked, ERROR when it didn't.
 */
public class SetRingtoneService extends Service {
    /**
     * Extra keys read by setSound: AUDIO_ITEM is a parcelable AudioItem, AUDIO_FOLDER is the asset
     * folder and RINGTONE_TYPE is a RingtoneManager type.
     */
    public static final String AUDIO_ITEM = "com.tornemex.quran.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.tornemex.quran.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.tornemex.quran.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Result actions, sent with CATEGORY_DEFAULT and no extras.
     */
    public static final String RINGTONE_SET = "com.tornemex.quran.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.tornemex.quran.SetRingtoneService.ERROR";

    /**
     * Built when the service is constructed, so it uses the main looper, which is where results
     * are posted.
     */
    private final Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }

    /**
     * Each request runs on its own thread; its result is broadcast from the main thread, which
     * then stops the service for that request.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // setSound does disk and network I/O, so it runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean done = setSound(intent);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent result = new Intent(done ? RINGTONE_SET : ERROR);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        sendBroadcast(result);
                        // stopSelf(startId) stops the service only if this is the latest start, so
                        // a newer request keeps it running.
                        stopSelf(startId);
                    }
                });
            }
        }).start();
        // After the process is killed the service is not recreated with a null intent, so an
        // unfinished request is lost.
        return START_NOT_STICKY;
    }

    /**
     * The public folder for a RingtoneManager type, or null for any other value.
     */
    private static String getFolderName(int type) {
        // Example: TYPE_ALARM maps to DIRECTORY_ALARMS, while a combined value such as TYPE_ALL
        // falls to default and makes setSound fail.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * Copies, registers and sets the track; false when any step fails. Assets, local files (a path
     * or a file: URI) and remote files (an http or https URL) can be copied. From Android 10 the
     * copy is written through MediaStore, which places it in the public folder; before that it is
     * written there directly and its path is registered.
     */
    private boolean setSound(Intent intent) {
        // A null intent or a missing extra gives null or -1, and both fail the check below.
        AudioItem item = (intent == null) ? null : (AudioItem)intent.getParcelableExtra(AUDIO_ITEM);
        int type = (intent == null) ? -1 : intent.getIntExtra(RINGTONE_TYPE, -1);
        String folderName = getFolderName(type);
        if (item == null || folderName == null) {
            return false;
        }
        String source;
        boolean remote = false;
        if (item.isAsset()) {
            // Same rule as the activity: no content folder means the assets root.
            String folder = intent.getStringExtra(AUDIO_FOLDER);
            // A folder value is joined with a slash, so folder audio and uri x.mp3 give
            // audio/x.mp3; without a folder the uri is used as it is.
            source = (folder != null && !"".equals(folder)) ? folder + "/" + item.getUri() : item.getUri();
        }
        else {
            Uri uri = Uri.parse(item.getUri());
            // The scheme is compared exactly, so an uppercase HTTP is not remote and is refused
            // below.
            remote = "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
            // A null scheme means a plain path and counts as local, as file does; any other
            // scheme, content for example, is refused.
            if (uri.getScheme() != null && !"file".equals(uri.getScheme()) && !remote) {
                return false;
            }
            // For a remote URL this path only supplies the file name; the stream itself is opened
            // from the full URL.
            source = uri.getPath();
        }
        // Example: a source of audio/x.mp3 gives x.mp3, the name used both for the copy and for
        // DISPLAY_NAME.
        String fileName = new File(source).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
        // Guessed from the extension only; an unknown extension yields null and the column is left
        // unset.
        String mimeType = MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName));
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.getArtist());
        // Exactly one of the three flags matches type, and IS_MUSIC is false so the copy is not
        // marked as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        try {
            // An asset opens through AssetManager with the relative source, a remote track from
            // the full original URL, and a local track from its path.
            InputStream in = item.isAsset() ? getAssets().open(source)
                : remote ? new URL(item.getUri()).openStream() : new FileInputStream(source);
            try {
                Uri newUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // RELATIVE_PATH puts the row in the public folder, for example Alarms/ for
                    // TYPE_ALARM.
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName + "/");
                    newUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    // A failed insert leaves newUri null; nothing is copied and the check below
                    // returns false.
                    if (newUri != null) {
                        copy(in, resolver.openOutputStream(newUri));
                    }
                }
                else {
                    // Before Android 10 the file is written first, and its absolute path then goes
                    // into DATA so that MediaStore indexes that file.
                    File folder = Environment.getExternalStoragePublicDirectory(folderName);
                    // The result of mkdirs is ignored; if the folder is missing, the
                    // FileOutputStream below throws and the method returns false.
                    folder.mkdirs();
                    // A file of the same name already in the folder is overwritten.
                    File target = new File(folder, fileName);
                    copy(in, new FileOutputStream(target));
                    values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                    newUri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
                }
                if (newUri == null) {
                    return false;
                }
                // The new MediaStore uri, not the file path, becomes the default for this type.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
            }
            finally {
                // The input is closed on every path, including the early false return; copy closes
                // the output itself.
                in.close();
            }
        }
        catch (IOException | SecurityException e) {
            // SecurityException: the app may not write to MediaStore or to the system settings
            return false;
        }
        return true;
    }

    /**
     * Copies everything from in to out and closes out.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Reads go in 8 KB chunks, and a short read writes only count bytes; read returns -1
            // only at end of stream.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        finally {
            // out is closed even when a read or write throws; in stays open for the caller to
            // close.
            out.close();
        }
    }
}
