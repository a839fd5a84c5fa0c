/*
 * Holds the URI and path of one deletion so the task's boolean result can be applied to the right
 * cache item.
 */
package com.tornemex.quran;

/**
 * Finishes AudioCacheService.deleteItem once CacheFileDeleteTask has run: when the file is gone
 * the item is marked not playable and READY, and DELETED is broadcast; a failed deletion changes
 * nothing.
 */
final class DeleteCallback {
    private final AudioCacheService service;
    private final String uri;
    private final String path;

    DeleteCallback(AudioCacheService service, String uri, String path) {
        this.service = service;
        this.uri = uri;
        this.path = path;
    }

    void onDeleteFinished(boolean deleted) {
        // On false the item keeps its playable flag and status, and no DELETED broadcast is sent.
        if (deleted) {
            service.setPlayable(uri, false);
            service.setStatus(uri, CacheStatus.READY);
            service.notifyDeleted(uri, path);
        }
    }
}
