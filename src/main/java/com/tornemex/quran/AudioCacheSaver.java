/*
 * One-shot started service. onStartCommand takes the parcelled map and the name from the intent,
 * save writes the map through AudioCacheMap.write, and the outcome is broadcast as SAVED or ERROR
 * before the service stops for that start id.
 */
package com.tornemex.quran;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap of the AUDIO_CACHE extra to the FILENAME file in the app's files folder
 * and broadcasts SAVED, or ERROR when there is no map or name or the file can't be written. Both
 * carry FILENAME. The file is small, so it is written at once.
 */
public class AudioCacheSaver extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String fileName = null;
        boolean saved = false;
        if (intent != null) {
            fileName = intent.getStringExtra("com.example.quran.extra.FILENAME");
            AudioCacheMap map = intent.getParcelableExtra("com.example.quran.extra.AUDIO_CACHE");
            if (map != null && fileName != null && fileName.length() > 0) {
                saved = save(map, fileName);
            }
        }
        Intent result = new Intent(saved
                ? "com.example.quran.AudioCacheSaver.broadcast.SAVED"
                : "com.example.quran.AudioCacheSaver.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoed on both outcomes; it is null when the intent had no name.
        result.putExtra("com.example.quran.extra.FILENAME", fileName);
        sendBroadcast(result);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private boolean save(AudioCacheMap map, String fileName) {
        // openFileOutput in MODE_PRIVATE replaces any earlier file of that name, and
        // try-with-resources closes it even when write fails.
        try (DataOutputStream out = new DataOutputStream(openFileOutput(fileName, MODE_PRIVATE))) {
            map.write(out);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
