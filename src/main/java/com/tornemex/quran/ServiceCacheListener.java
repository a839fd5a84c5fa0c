/*
 * CacheListener adapter that forwards every status change to one AudioCacheService.
 */
package com.tornemex.quran;

/**
 * Passes status changes of the service's own map on to AudioCacheService, which broadcasts them.
 */
final class ServiceCacheListener implements CacheListener {
    private final AudioCacheService service;

    ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChange(String uri, CacheStatus status) {
        // No filtering: each uri and status reach the service exactly as given.
        service.notifyStatusChange(uri, status);
    }
}
