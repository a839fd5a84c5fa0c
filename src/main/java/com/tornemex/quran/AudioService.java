/*
 * Owns one MediaPlayer for its whole life and keeps playback in four fields: state, prepared,
 * currentItem and autoPlay. Start intents reach onStartCommand, which picks a track from the
 * playlist and calls prepare; the player's prepared, completion, seek and error listeners then
 * drive onTrackPrepared, onTrackCompleted, notifyPosition and fail. Every state change goes
 * through setState, which copies it into the playlist and broadcasts it. Bound clients hand over
 * the playlist with setPlaylist and align it with the loaded track through reloadPlaylist.
 */
package com.tornemex.quran;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of one playlist through a MediaPlayer. Clients bind to reach the playlist and
 * the player state, and send start intents (PLAY, PAUSE, STOP, NEXT, PREVIOUS, PLAY_IF_PAUSED)
 * to control playback. Every change is announced by broadcast: STATE_CHANGED, POSITION_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR. At the end of a track the playlist moves on
 * as its repeat mode says.
 */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.tornemex.quran.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.tornemex.quran.audio.action.PAUSE";
    static final String ACTION_STOP = "com.tornemex.quran.audio.action.STOP";
    static final String ACTION_NEXT = "com.tornemex.quran.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.tornemex.quran.audio.action.PREVIOUS";
    static final String ACTION_PLAY_IF_PAUSED = "com.tornemex.quran.audio.action.PLAY_IF_PAUSED";

    static final String EXTRA_TRACK_INDEX = "com.tornemex.quran.extra.TRACK_INDEX";
    static final String EXTRA_AUDIO_ITEM = "com.tornemex.quran.extra.AUDIO_ITEM";
    static final String EXTRA_STATE = "com.tornemex.quran.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.tornemex.quran.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.tornemex.quran.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.tornemex.quran.extra.ERROR_MESSAGE";

    static final String STATE_CHANGED = "com.tornemex.quran.broadcast.STATE_CHANGED";
    static final String POSITION_CHANGED = "com.tornemex.quran.broadcast.POSITION_CHANGED";
    static final String NOW_PLAYING_TEXT_CHANGED = "com.tornemex.quran.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String TRACK_CHANGED = "com.tornemex.quran.broadcast.TRACK_CHANGED";
    static final String ERROR = "com.tornemex.quran.broadcast.ERROR";

    private MediaPlayer player;
    /**
     * Shared with bound clients through getPlaylist and setPlaylist; this service writes its
     * current index and player state.
     */
    private Playlist playlist;
    /** The track loaded in the player; null while stopped. */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Set only in onTrackPrepared and cleared by prepare and stop; getDuration, getPosition and
     * seekTo check it because the player does not allow those calls before it is prepared.
     */
    private boolean prepared;
    /** Whether the track being prepared starts as soon as it is ready. */
    private boolean autoPlay;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per service instance and reused for every track through reset; released in
        // onDestroy.
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                onTrackPrepared();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onTrackCompleted();
            }
        });
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                notifyPosition();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail();
                // Returning true marks the error as handled, so the player does not also call the
                // completion listener and skip to the next track.
                return true;
            }
        });
    }

    @Override
    public void onDestroy() {
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    /**
     * START only creates the service. PLAY, NEXT and PREVIOUS need a playlist; intents without
     * one are ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches none of the branches below, so the call
        // only returns.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // -1 when the extra is missing; play treats any invalid index as the current or first
            // track.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_NEXT.equals(action)) {
            // MANUAL marks a user skip, unlike the AUTOMATIC advance at the end of a track; when
            // the playlist cannot move, nothing is prepared.
            if (playlist != null && playlist.moveToNext(AdvanceMode.MANUAL)) {
                prepare(playlist.getCurrentItem());
            }
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                prepare(playlist.getCurrentItem());
            }
        }
        else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // Only the same paused track resumes; for any other item, or in any other state, the
            // intent is dropped.
            if (state == PlaybackState.Paused && AudioItem.areSame(item, currentItem)) {
                resume();
            }
        }
        // Not sticky: if the process is killed the service is not restarted just to receive a null
        // intent.
        return START_NOT_STICKY;
    }

    /**
     * Resumes when paused on the item at index; otherwise that item is prepared and played. An
     * invalid index (-1 when nothing is selected) stands for the playlist's current item, or the
     * first one.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: index -1 with a valid current index 3 plays track 3; with no valid current
            // index it falls back to 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        // Covers a playlist with nothing at the chosen index, such as an empty one falling back to
        // 0.
        if (item == null) {
            return;
        }
        // Only the requested track continues from where it paused; any other request starts its
        // track from the beginning through prepare.
        if (state == PlaybackState.Paused && AudioItem.areSame(item, currentItem)) {
            resume();
        }
        else {
            // The index is stored before preparing so the playlist's current row matches the track
            // the player loads.
            playlist.setCurrentIndex(index);
            prepare(item);
        }
    }

    /**
     * Loads the item into the player and prepares it in the background; onTrackPrepared starts it.
     * Asset tracks are opened from the playlist's content folder, other tracks by URI.
     */
    private void prepare(AudioItem item) {
        if (item == null) {
            return;
        }
        // reset returns the player to its idle state, which setDataSource requires whatever the
        // player was doing before.
        player.reset();
        prepared = false;
        currentItem = item;
        // Each prepare plays by default, undoing a pause or setAutoPlay(false) given while the
        // previous track was preparing.
        autoPlay = true;
        try {
            if (item.isAsset()) {
                String folder = playlist.getContentFolder();
                // Example: folder "audio" and URI "001.mp3" open the asset "audio/001.mp3"; a null
                // or empty folder opens the URI as given.
                String path = (folder != null && folder.length() > 0) ?
                    folder + "/" + item.getUri() : item.getUri();
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player does not need the descriptor once setDataSource has returned, so it
                // is closed at once.
                fd.close();
            }
            else {
                player.setDataSource(item.getUri());
            }
            // prepareAsync returns at once; onTrackPrepared runs when the player is ready, or the
            // error listener calls fail.
            player.prepareAsync();
        }
        catch (IOException | IllegalArgumentException | IllegalStateException ex) {
            // currentItem is already set above, so fail can put the track's title in its message
            // before it stops.
            fail();
            return;
        }
        // Reached only when loading started: the state, the title and the track change are
        // announced in that order.
        setState(PlaybackState.Preparing);
        notifyNowPlayingText();
        broadcast(new Intent(TRACK_CHANGED));
    }

    private void onTrackPrepared() {
        prepared = true;
        // False only when pause or setAutoPlay cleared it while this track was preparing.
        if (autoPlay) {
            player.start();
            setState(PlaybackState.Playing);
        }
        else {
            setState(PlaybackState.Paused);
        }
    }

    /**
     * Moves on as the playlist's repeat mode says and plays the new current track, or stops when
     * there is none.
     */
    private void onTrackCompleted() {
        // AUTOMATIC lets the playlist apply its repeat mode; false means nothing is left to play,
        // so the service stops.
        if (playlist != null && playlist.moveToNext(AdvanceMode.AUTOMATIC)) {
            prepare(playlist.getCurrentItem());
        }
        else {
            stop();
        }
    }

    private void resume() {
        if (state == PlaybackState.Paused && prepared) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * A track still preparing is kept from starting, and lands Paused once ready.
     */
    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
        else if (state == PlaybackState.Preparing) {
            // The player has not started yet, so there is nothing to pause; clearing autoPlay
            // makes onTrackPrepared settle on Paused instead.
            autoPlay = false;
        }
    }

    /**
     * reset stops the player from any state, including after an error.
     */
    private void stop() {
        player.reset();
        prepared = false;
        // Clearing currentItem makes getNowPlayingText fall back to the no-track text.
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    /**
     * Resets the player and reports the failed track in an ERROR broadcast.
     */
    private void fail() {
        // Read before stop, because stop clears currentItem.
        String title = (currentItem != null) ? currentItem.getTitle() : "";
        stop();
        Intent error = new Intent(ERROR);
        // Example: a failed track titled "X" gives the unable_to_play string formatted with "X";
        // with no loaded track the title is empty.
        error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, title));
        broadcast(error);
    }

    /**
     * The playlist keeps the same state, so list rows can show it.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.setPlayerState(newState);
        }
        Intent intent = new Intent(STATE_CHANGED);
        // Sent as the enum constant's name, so receivers get a plain String extra.
        intent.putExtra(EXTRA_STATE, newState.name());
        broadcast(intent);
    }

    private void notifyNowPlayingText() {
        Intent intent = new Intent(NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(intent);
    }

    private void notifyPosition() {
        Intent intent = new Intent(POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // A broadcast matches only filters that list every category the intent carries, so
        // receivers must declare CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist that later PLAY, NEXT and PREVIOUS intents and the end-of-track advance
     * use. The loaded track keeps playing.
     */
    void setPlaylist(Playlist playlist) {
        // Neither state nor index is copied into the new playlist here; updatePlaylist and
        // reloadPlaylist do that.
        this.playlist = playlist;
    }

    /**
     * Copies the player state into the playlist.
     */
    void updatePlaylist() {
        if (playlist != null) {
            playlist.setPlayerState(state);
        }
    }

    /**
     * Brings a newly set playlist in line with the player: its state, and its current index on
     * the loaded track when the playlist holds it (by item, then by URI).
     */
    void reloadPlaylist() {
        updatePlaylist();
        if (playlist != null && currentItem != null) {
            // -1 when this item object is not in the list; the second lookup then looks for an
            // entry with the same URI.
            int index = playlist.indexOf(currentItem);
            if (index == -1) {
                index = playlist.indexOfUri(currentItem.getUri());
            }
            // When neither lookup finds the track, the playlist keeps its own current index.
            if (playlist.isValidIndex(index)) {
                playlist.setCurrentIndex(index);
            }
        }
    }

    void setCurrentIndex(int index) {
        // Only moves the playlist's marker; the player keeps the loaded track until the next play
        // or prepare.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
    }

    /**
     * The track loaded in the player (preparing, playing or paused), or null when stopped.
     */
    AudioItem getCurrentItem() {
        return currentItem;
    }

    PlaybackState getState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True once the loaded track is ready, while it plays or is paused.
     */
    boolean isPrepared() {
        return prepared;
    }

    /**
     * The track length in ms, or -1 when no track is prepared.
     */
    int getDuration() {
        // Example: a prepared three-minute track gives 180000.
        return prepared ? player.getDuration() : -1;
    }

    /**
     * The play position in ms, or -1 when no track is prepared.
     */
    int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Moves the prepared track to ms, as seekTo does.
     */
    void setPosition(int ms) {
        seekTo(ms);
    }

    /**
     * Seeks the prepared track; POSITION_CHANGED follows when the seek completes. Ignored when no
     * track is prepared.
     */
    void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
        }
    }

    /**
     * Sets whether the track being prepared starts once ready. Each prepare sets it again, so
     * clearing it only keeps a track already preparing from starting (it then lands Paused).
     */
    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * The mode is kept by the playlist, whose moveToNext follows it.
     */
    RepeatMode getRepeatMode() {
        // OFF is reported while no playlist is set, and setRepeatMode is then dropped.
        return (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
    }

    void setRepeatMode(RepeatMode mode) {
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
    }

    PlaylistMode getPlaylistMode() {
        return (playlist != null) ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
    }

    /**
     * The loaded track's title while it is preparing or prepared, otherwise the no-track text.
     */
    String getNowPlayingText() {
        // While Preparing, prepared is still false, so the state check lets the title show before
        // the track is ready.
        if (currentItem != null && (prepared || state == PlaybackState.Preparing)) {
            return currentItem.getTitle();
        }
        return getString(R.string.no_track);
    }

    String getPlayAction() {
        // These getters give bound clients the action strings for building start intents.
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
