/*
 * One-shot started service. onStartCommand reads the file name extra. load returns a fresh map for
 * an absent file, the deserialised map for a readable one, or null on a read failure. The result
 * is then broadcast as LOADED or ERROR before the service stops for that start id.
 */
package com.tornemex.quran;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Reads the AudioCacheMap from the FILENAME file in the app's files folder and broadcasts LOADED
 * with the map in AUDIO_CACHE, or ERROR when the file can't be read. Both carry FILENAME. A file
 * that does not exist yet (the first run) loads as an empty map.
 */
public class AudioCacheLoader extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an empty or missing name leaves map null, so the result is ERROR, with
        // a null FILENAME when none was given.
        String fileName = intent != null
                ? intent.getStringExtra("com.example.quran.extra.FILENAME") : null;
        AudioCacheMap map = null;
        if (fileName != null && fileName.length() > 0) {
            map = load(fileName);
        }
        Intent result = new Intent(map != null
                ? "com.example.quran.AudioCacheLoader.broadcast.LOADED"
                : "com.example.quran.AudioCacheLoader.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.quran.extra.FILENAME", fileName);
        if (map != null) {
            result.putExtra("com.example.quran.extra.AUDIO_CACHE", map);
        }
        sendBroadcast(result);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Returns null when the file exists but can't be read.
     */
    private AudioCacheMap load(String fileName) {
        if (!new File(getFilesDir(), fileName).exists()) {
            return new AudioCacheMap();
        }
        // try-with-resources closes the stream on every path; IllegalArgumentException covers an
        // unknown status name in the file.
        try (DataInputStream in = new DataInputStream(openFileInput(fileName))) {
            return AudioCacheMap.read(in);
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }
}
