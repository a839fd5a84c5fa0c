package com.tornemex.quran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives results from AudioCacheLoader. It acts only on the file named in loadingFileName, so a
 * late result for an earlier load is ignored.
 */
public class AudioCacheService$AudioCacheLoaderReceiver
        extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.example.quran.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String fromFileName = intent.getStringExtra("com.example.quran.extra.FILENAME");
            if (null != fromFileName
                    && fromFileName.equals(service.loadingFileName)) {
                // The loaded file becomes the one to save back before the next load and on
                // destroy.
                service.pendingSaveName = fromFileName;
                // The whole map is replaced. A LOADED broadcast must carry AUDIO_CACHE, or the
                // setListener call throws. The new map gets its own listener, because the one set
                // in onCreate stays on the old map.
                service.cache =
                        (AudioCacheMap) intent.getParcelableExtra("com.example.quran.extra.AUDIO_CACHE");
                if (fromFileName.equals(service.pendingLoadName))
                    service.pendingLoadName = "";
                service.cache.setListener(new MapCacheListener(this));
                service.notifyLoaded(fromFileName);
                service.isLoading = false;
                service.loadingFileName = "";
            }
        } else if ("com.example.quran.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String fromFileName = intent.getStringExtra("com.example.quran.extra.FILENAME");
            if (null != fromFileName
                    && fromFileName.equals(service.loadingFileName)) {
                service.notifyCancelled(fromFileName);
                service.isLoading = false;
                service.loadingFileName = "";
            }
        } else if ("com.example.quran.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String fromFileName = intent.getStringExtra("com.example.quran.extra.FILENAME");
            if (null != fromFileName
                    && fromFileName.equals(service.loadingFileName)) {
                service.notifyError();
                service.isLoading = false;
                service.loadingFileName = "";
            }
        }
    }
}
