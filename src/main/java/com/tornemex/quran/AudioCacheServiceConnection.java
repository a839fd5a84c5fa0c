/*
 * Binds Audio136340 to AudioCacheService: on connect it takes the service from the ServiceBinder,
 * marks it bound, then queues playback of the cache data file.
 */
package com.tornemex.quran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioCacheServiceConnection implements ServiceConnection {
    final Audio136340 audio;

    AudioCacheServiceConnection(Audio136340 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder; any other IBinder makes this cast throw.
        audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        audio.cacheServiceBound = true;
        audio.audioCacheService.queuePlayback("Audio136340_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Clears the flag on loss. audioCacheService keeps its last reference.
        audio.cacheServiceBound = false;
    }
}
