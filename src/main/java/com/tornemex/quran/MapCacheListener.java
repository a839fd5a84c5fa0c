/*
 * Holds the receiver and forwards each uri and status pair unchanged to
 * receiver.service.notifyStatusChange, on whatever thread reports the change.
 */
package com.tornemex.quran;

/**
 * Listener for a map that AudioCacheLoader loaded: passes its status changes on to the receiver's
 * AudioCacheService, which broadcasts them.
 */
final class MapCacheListener implements CacheListener {
    private final AudioCacheService.AudioCacheLoaderReceiver receiver;

    MapCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onStatusChange(String uri, CacheStatus status) {
        receiver.service.notifyStatusChange(uri, status);
    }
}
