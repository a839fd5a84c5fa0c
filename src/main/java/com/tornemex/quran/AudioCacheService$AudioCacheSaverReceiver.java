package com.tornemex.quran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives results from AudioCacheSaver for the file named in savingFileName. Saved, cancelled and
 * error all free the saving slot and start the load that queuePlayback deferred.
 */
public class AudioCacheService$AudioCacheSaverReceiver
        extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.example.quran.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String fromFileName =
                    intent.getStringExtra("com.example.quran.extra.FILENAME");
            if (null != fromFileName
                    && fromFileName.equals(service.savingFileName)) {
                service.notifySaved(fromFileName);
                service.isSaving = false;
                service.savingFileName = "";
                // The deferred load starts even when the save failed, so a failed save never
                // blocks switching files.
                if (null != service.pendingLoadName
                        && service.pendingLoadName.length() > 0) {
                    service.loadCache(service.pendingLoadName);
                    // loadCache clears this itself when it starts the load. Clearing it here also
                    // drops the request if that name was already loading and loadCache skipped it.
                    service.pendingLoadName = "";
                }
            }
        } else if ("com.example.quran.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String fromFileName =
                    intent.getStringExtra("com.example.quran.extra.FILENAME");
            if (null != fromFileName
                    && fromFileName.equals(service.savingFileName)) {
                service.notifyCancelled(fromFileName);
                service.isSaving = false;
                service.savingFileName = "";
                if (null != service.pendingLoadName
                        && service.pendingLoadName.length() > 0) {
                    service.loadCache(service.pendingLoadName);
                    service.pendingLoadName = "";
                }
            }
        } else if ("com.example.quran.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String fromFileName =
                    intent.getStringExtra("com.example.quran.extra.FILENAME");
            if (null != fromFileName
                    && fromFileName.equals(service.savingFileName)) {
                service.notifyError();
                service.isSaving = false;
                service.savingFileName = "";
                if (null != service.pendingLoadName
                        && service.pendingLoadName.length() > 0) {
                    service.loadCache(service.pendingLoadName);
                    service.pendingLoadName = "";
                }
            }
        }
    }
}
