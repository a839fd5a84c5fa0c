package com.tornemex.quran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Maps FileDownloader broadcasts onto cache statuses. URLs the cache does not track are ignored.
 * cache is non-null here, because onDestroy unregisters this receiver before releasing the map.
 */
public class AudioCacheService$FileDownloaderReceiver
        extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.example.quran.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String fromUrl =
                    intent.getStringExtra("com.example.quran.extra.FROM_URI");
            if (null != fromUrl
                    && fromUrl.length() > 0
                    && service.cache.isTracked(fromUrl)) {
                String toPath =
                        intent.getStringExtra("com.example.quran.extra.TO_PATH");
                // TO_PATH is forwarded as received and is null if the downloader left it out.
                service.cache.setStatus(fromUrl, CacheStatus.DOWNLOADING);
                service.notifyDownloading(fromUrl, toPath);
            }
        }
        if ("com.example.quran.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String fromUrl =
                    intent.getStringExtra("com.example.quran.extra.FROM_URI");
            if (null != fromUrl
                    && fromUrl.length() > 0
                    && service.cache.isTracked(fromUrl)) {
                String toPath =
                        intent.getStringExtra("com.example.quran.extra.TO_PATH");
                // The item becomes playable before its status changes, so it is already playable
                // once DOWNLOADED is set.
                service.cache.setPlayable(fromUrl, true);
                service.cache.setStatus(fromUrl, CacheStatus.DOWNLOADED);
                boolean autoPlay =
                        intent.getBooleanExtra("com.example.quran.extra.AUTOPLAY", false);
                service.notifyDownloaded(fromUrl, toPath, autoPlay);
            }
        } else if ("com.example.quran.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUrl =
                    intent.getStringExtra("com.example.quran.extra.FROM_URI");
            if (null != fromUrl
                    && fromUrl.length() > 0
                    && service.cache.isTracked(fromUrl)) {
                // A cancel only updates the status. No broadcast is sent from here.
                service.cache.setStatus(fromUrl, CacheStatus.CANCELLED);
            }
        } else if ("com.example.quran.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUrl =
                    intent.getStringExtra("com.example.quran.extra.FROM_URI");
            if (null != fromUrl
                    && fromUrl.length() > 0
                    && service.cache.isTracked(fromUrl)) {
                service.cache.setStatus(fromUrl, CacheStatus.ERROR);
                // The downloader's error message is forwarded in the FILE extra. If there is none,
                // a generic ERROR with an empty FILE is sent.
                String errorFileName =
                        intent.getStringExtra("com.example.quran.extra.ERROR_MESSAGE");
                if (null != errorFileName && errorFileName.length() > 0)
                    service.notifyErrorFile(errorFileName);
                else service.notifyError();
            }
        }
    }
}
