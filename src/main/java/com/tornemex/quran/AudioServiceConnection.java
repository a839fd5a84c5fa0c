/*
 * Connects Audio136340 to its AudioService. On connect it stores the service, marks it bound and
 * notifies the activity, starts blinking if playback is paused, reconciles the playlists, sets up
 * the list when playOnConnect is set, and refreshes the seek bar. A disconnect only clears the
 * bound flag.
 */
package com.tornemex.quran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection implements ServiceConnection {
    final Audio136340 audio;


    AudioServiceConnection(Audio136340 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        ServiceBinder binder = (ServiceBinder) service;
        audio.audioService = (AudioService) binder.getService();
        audio.serviceBound = true;
        // serviceBound is set before onAudioServiceBound, so that callback sees the bound state.
        audio.onAudioServiceBound();

        if (audio.audioService.getState() == PlaybackState.Paused) {
            audio.startBlinking();
        }
        // A non-empty service playlist is kept only if it matches the activity's. A missing,
        // empty or different one is replaced by the activity's playlist.
        if ((audio.playlist != null) && (audio.audioService != null)) {
            Playlist playlist = audio.audioService.getPlaylist();
            if ((playlist != null) && (playlist.size() != 0) && audio.playlist.matches(playlist)) {
                // Adopting the service's instance makes the activity and the service share one
                // playlist object, and the adapter is repointed to it as well.
                audio.playlist = playlist;
                audio.audioService.reloadPlaylist();
                // The index comes from the playlist just adopted.
                audio.audioService.setCurrentIndex(audio.playlist.getCurrentIndex());
                AudioListAdapter listAdapter = (AudioListAdapter) audio.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            } else {
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.reloadPlaylist();
                audio.audioService.setCurrentIndex(audio.playlist.getCurrentIndex());
            }
            if (audio.playOnConnect) {
                audio.setupList(audio.getListView());
            }
        }
        // Runs whether or not a playlist was reconciled.
        audio.updateSeekBar();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        audio.serviceBound = false;
    }
}
