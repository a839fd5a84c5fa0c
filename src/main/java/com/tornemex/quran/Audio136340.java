/*
 * Shows one playlist of audio tracks as a list with play, pause, stop, previous, next, shuffle and
 * repeat controls, a seek bar and time labels, and drives playback by sending intents to a bound
 * AudioService. The playlist is either built directly or produced by Audio136340_PlaylistManager,
 * which loads a saved file or expands and saves a new one and reports back through broadcasts that
 * PlaylistManagerReceiver turns into a fresh list synced with the player. AudioServiceReceiver
 * mirrors playback state into the controls. Shuffle and repeat modes persist in shared
 * preferences. onStart binds the services and registers receivers, and onStop undoes both.
 */
package com.tornemex.quran;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every transport and mode button wired up in onCreate, and the
 * long-press context menu on the list offers sound, share and track-info actions for a single
 * track.
 */
public class Audio136340 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Playlist path handed to PlaylistBuilder.setPath both when onCreate builds a playlist
     * directly and when expandPlaylist builds the one to be expanded.
     */
    private static final String PLAYLIST_URL = "Audio136340/playlist_597492_584610_136340";
    /**
     * File name the playlist manager uses to save and load this activity's playlist; loadPlaylist,
     * expandPlaylist and savePlaylist all send the same name, so they refer to one file.
     */
    private static final String PLAYLIST_FILENAME = "Audio136340_playlist.json";

    private static final String DEFAULT_THEME = "classic";
    /**
     * Keys from here through GETTING_TRACK_INFO_KEY name entries in the instance-state bundle
     * written by onSaveInstanceState and read back in onCreate, so the status line, progress
     * spinner and track-info dialog survive recreation.
     */
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String PROGRESS_PENDING_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    /**
     * Name of the shared preferences file holding the shuffle and repeat modes; the list scroll
     * position goes instead to the activity's own preferences from getPreferences.
     */
    private static final String AUDIO_PREFS = "com.tornemex.quran.AudioActivity";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * LIST_STATE_KEY lives in the instance-state bundle, while LIST_INDEX_KEY and LIST_TOP_KEY are
     * written to the activity preferences by savePosition and read by setupList.
     */
    private static final String LIST_STATE_KEY = "listState";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String LIST_TOP_KEY = "listTop";
    /**
     * Written by savePosition together with the scroll position whenever a playlist exists.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    private static ThemeHelper themeHelper = new ThemeHelper();
    /**
     * -1 means the theme has not been resolved yet; onCreate fills it in, and buildShareIntent and
     * the share context item use it to look up the app name.
     */
    int themeId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private ImageButton playButton, pauseButton;
    private ImageView backgroundImage;
    private CancellableTask bgTask;
    /**
     * Compared by isNewHtml against a live stream URI to decide whether a new lookup is needed;
     * volatile so a write made on another thread is visible to that comparison, and it is kept in
     * the instance-state bundle.
     */
    volatile String lastHtml;
    /**
     * True while the track-info dialog should show its contents; onPrepareDialog fills the dialog
     * only when it is set, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text, saved in onSaveInstanceState so the dialog can
     * reopen at the same place.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by setTrackInfo, shown by onPrepareDialog and saved across
     * recreation; an empty or null one hides its dialog section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private Toast toast = null;
    /**
     * Lookup currently gathering track info; postTrackInfo clears it, and onDestroy cancels it if
     * still set.
     */
    CancellableTask infoTask;
    /**
     * Item whose track info is being requested; while set, onSaveInstanceState keeps it and
     * onCreate treats the info dialog as in use.
     */
    AudioItem pendingItem;
    /**
     * Set by the service connection once bound; bindRequested marks a bindService call not yet
     * undone, so onStart does not bind twice and onStop unbinds even if the connection never
     * arrived.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches gating the context menu entries and the share action; all start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareItemEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The activity's own playlist; it stays null until it is built in onCreate or delivered by
     * PlaylistManagerReceiver, so every use checks for null.
     */
    Playlist playlist;
    AudioCacheStore cacheStore;
    AudioService audioService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    AudioCacheService audioCacheService;
    boolean cacheServiceBound = false;
    private boolean cacheBindRequested = false;
    boolean dialogShown = false;
    SeekBar seekBar;
    /**
     * Created on the thread that constructs the activity, the UI thread, and used to post
     * track-info results back to it.
     */
    private final Handler handler = new Handler();
    private TextView trackTitleView;
    String statusText;
    private TextView timeTotalView;
    TextView timeCurrentView;
    boolean blinkVisible;
    /**
     * Screen rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Added to list positions to get playlist indexes; at its default of 0 the two are equal.
     */
    private int listOffset;
    /**
     * Refresh menu item whose action view becomes a spinner during expansion; null when the menu
     * is not created or has no refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that a spinner was requested before the menu existed, so onCreateOptionsMenu can
     * show it once refreshItem is available.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh entry stays in the options menu; set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * List scroll state taken in onRestoreInstanceState and applied once in onResume, after the
     * list has its data.
     */
    private Parcelable listState;
    /**
     * Requests automatic start of the first track the next time setupList runs with a bound
     * service; onCreate clears it.
     */
    boolean playOnConnect;
    /**
     * True between onRetainNonConfigurationInstance and the next onPause, marking a
     * configuration-change restart.
     */
    private boolean retainingConfig;
    boolean playerReady;

    /**
     * Both connection objects keep a reference to this activity so they can set its service fields
     * and flags when binding completes.
     */
    private ServiceConnection serviceConnection = new AudioServiceConnection(this);

    private ServiceConnection cacheConnection = new AudioCacheServiceConnection(this);

    /**
     * Builds the sharing line for an item: title plus whichever of album, artist and year exist,
     * in that order, comma-separated in parentheses, then the URI when the item shows it. Title
     * "T", artist "B", year "1999", no album gives "T (B, 1999)". With no title the URI alone is
     * used, and a null item passes an empty string. The result is always run through the
     * listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String extra = "";
        String msg = "";
        if (item != null) {
            extra = item.getTitle();
            if ((extra != null) && (extra.length() > 0)) {
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                if (haveAlbum || haveArtist || haveYear) {
                    extra += " (";
                    if (haveAlbum) {
                        extra += album;
                        if (haveArtist) extra += ", " + artist;
                        if (haveYear) extra += ", " + year;
                    }
                    else if (haveArtist) {
                        extra += artist;
                        if (haveYear) extra += ", " + year;
                    }
                    else if (haveYear) extra += year;
                    extra += ")";
                }
                if (item.showsUri()) {
                    if (extra.length() > 0) extra += " ";
                    extra += item.getUri();
                }
            }
            else {
                // msg serves only as a temporary here; it is replaced by the formatted string
                // below either way.
                msg = item.getUri();
                if ((msg != null) && (msg.length() > 0)) {
                    extra = item.getUri();
                }
                else {
                    extra = "";
                }
            }
        }
        msg = getString(R.string.listening_to, extra);
        return msg;
    }

    /**
     * Maps a RingtoneManager type to its user-facing label for messages; any type other than
     * ringtone, notification or alarm throws IllegalArgumentException, so callers must pass one of
     * those three.
     */
    private String getSoundTypeName(int type) {
        String typeName;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and a ringtone target is on a phone; each failure shows a long
     * toast. On success SetRingtoneService receives the item, the playlist's content folder and
     * the type, and reports back through broadcasts.
     */
    private void setSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) item = playlist.getItem(index);
                if (item != null) {
                    // live streams can't be set as ringtones or notification sounds
                    if (item.getTrackType().isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(Audio136340.this, msg, Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneDevice() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Audio136340.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(Audio136340.this, SetRingtoneService.class);
                        intent.putExtra("com.tornemex.quran.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.tornemex.quran.SetRingtoneService.AUDIO_FOLDER", playlist.getContentFolder());
                        intent.putExtra("com.tornemex.quran.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(Audio136340.this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only for a non-null string that differs from lastHtml, so null never starts a new
     * lookup and a repeat of the last URI reuses the earlier result.
     */
    private boolean isNewHtml(String html) {
        boolean newHtml = html != null && !html.equals(lastHtml);
        return newHtml;
    }

    /**
     * False until the cache service is bound or for a null or empty URI; otherwise checks whether
     * the cache's local file for that URI exists on disk.
     */
    boolean isCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
            && new File(audioCacheService.getLocalPath(uri)).exists();
    }

    /**
     * Reuses one Toast so quick mode toggles replace the text on screen rather than queueing
     * several toasts; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio136340.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Moves the playlist's current index first so the service sees the new position when it takes
     * the playlist. Without a bound service only the index changes and nothing plays. The play
     * intent carries the track index; if the service is not bound yet the same intent is used to
     * bind, otherwise the seek bar is refreshed immediately.
     */
    private void playItem(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = (AudioItem)getListAdapter().getItem(position);
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.updatePlaylist();
            audioService.setAutoPlay(false);
            Intent service = new Intent(audioService.getPlayAction(), null,
                                        Audio136340.this, audioService.getClass());
            service.putExtra("com.tornemex.quran.extra.TRACK_INDEX", position);
            startService(service);
            // Dropping the cached title view makes the next updateSeekBar look it up again and
            // rewrite the title from the service's now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so it can be saved and shown
     * again after recreation; the view is found lazily and cached.
     */
    final void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Same lazy lookup and caching as setTrackTitle, for the total-time label.
     */
    private void setTimeTotal(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Used by the receiver and updateSeekBar with formatted positions such as "0:00"; the view is
     * looked up once and cached.
     */
    final void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Hands a newly delivered playlist to the service while keeping its place. With no service
     * playlist the new one is simply handed over. If the service's list matches the activity's,
     * which callers have already set to playlist, no index work is needed; if it is the same
     * playlist in another form the current index is recovered; if it is a different playlist the
     * service is left alone.
     */
    private static void syncPlayerPlaylist(Audio136340 activity, Playlist playlist) {
        AudioService audioService = activity.audioService;
        if (audioService != null && playlist != null) {
            Playlist playerList = audioService.getPlaylist();

            if (playerList != null) {
                boolean matching = playerList.matches(activity.playlist);
                if (!matching) {
                    boolean samePlaylist = playerList.isSameAs(playlist);
                    if (samePlaylist) {
                        int index = playerList.getCurrentIndex();
                        // The service's own index is trusted only when, in the new list, it points
                        // at the item the service reports as current. Otherwise the current item is
                        // looked up in the new list, because expansion or reshuffling can move it,
                        // for example from index 3 to index 5.
                        if ((index == -1) || !AudioItem.areSame(playlist.getItem(index), audioService.getCurrentItem())) {
                            // The current item is searched for by item first and by URI second, so
                            // an item rebuilt as a new object with the same URI is still found.
                            AudioItem current = audioService.getCurrentItem();
                            if (current != null) {
                                index = playlist.indexOf(current);
                                if (index == -1) {
                                    index = playlist.indexOfUri(current.getUri());
                                }
                            }
                            else {
                                index = -1;
                            }
                        }
                        if (playlist.isValidIndex(index)) {
                            playlist.setCurrentIndex(index);
                        }
                    }
                    else {
                        // The service is playing some other playlist, so its list is left in place
                        // and the new one is not handed over.
                        return;
                    }
                }
                // Carries the service's playback state over into the new list so it starts out in
                // step with the player.
                playlist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(playlist);
            audioService.updatePlaylist();
        }
    }

    /**
     * True only when the service's playlist is this one; the receiver, prev/next and the
     * play/pause buttons use it to tell this playlist's playback from another's.
     */
    final boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, a device with no
     * telephony, returns false.
     */
    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Prefers the service's now-playing text when a track is prepared, skipping it when it equals
     * the no_track placeholder, and appends the URI if the item shows it. Without a prepared track
     * it describes the playlist's current item; if that still gives nothing it falls back to
     * listening_to with the app name. The result is a plain-text ACTION_SEND intent.
     */
    private Intent buildShareIntent() {
        String shareText = "";
        if (audioService != null && audioService.isPrepared()) {
            String track = audioService.getNowPlayingText();
            if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                shareText = getString(R.string.listening_to, track);
            }
            AudioItem current = audioService.getCurrentItem();
            if (current != null && current.showsUri()) {
                if (shareText.length() > 0) {
                    shareText += " ";
                }
                shareText += current.getUri();
            }
        }
        else {
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = buildNowPlayingText(playlist.getCurrentItem());
            }
        }
        if (shareText.length() == 0) {
            shareText = getString(R.string.listening_to,
                                  AppUtils.getAppName(Audio136340.this, themeId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        return intent;
    }

    @Override
    public void onBackPressed() {
        // The hook runs before super, which may finish the activity.
        ActivityHook.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Play, pause and stop do nothing until the service is bound. Prev and next let the service
     * change track when it is playing this playlist; otherwise they only move the playlist's
     * cursor and redraw the list without starting playback. The shuffle box toggles two modes, and
     * the repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed over and refreshed before the play intent, so the
                    // service plays from this list at its current index, or index 0 when there is
                    // no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.updatePlaylist();
                    Intent start = new Intent(audioService.getPlayAction(), null,
                                              Audio136340.this, audioService.getClass());
                    int position = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    start.putExtra("com.tornemex.quran.extra.TRACK_INDEX", position);
                    start.putExtra("com.tornemex.quran.extra.PLAYER_TYPE", 0);
                    startService(start);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pause = new Intent(audioService.getPauseAction(), null,
                                              Audio136340.this, audioService.getClass());
                    startService(pause);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null,
                                             Audio136340.this, audioService.getClass());
                    startService(stop);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent rew = new Intent(audioService.getPreviousAction(), null,
                                            Audio136340.this, audioService.getClass());
                    startService(rew);
                }
                else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent ff = new Intent(audioService.getNextAction(), null,
                                           Audio136340.this, audioService.getClass());
                    startService(ff);
                }
                else {
                    if (playlist != null) {
                        playlist.moveToNext(AdvanceMode.MANUAL);
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle_box) {
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    applyPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    applyPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat_box) {
                RepeatMode rp = getRepeatMode();
                switch (rp) {
                    case OFF:
                        applyRepeatMode(RepeatMode.ONE_TRACK,
                                        getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(RepeatMode.ALL_TRACKS,
                                        getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Shows exactly one of the two buttons: pause only when the caller reports playing and the
     * service is playing this playlist, play otherwise, so playback of another playlist shows play
     * here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Any mode other than SHUFFLE shows the shuffle-off icon.
     */
    private void updateShuffleIcon(PlaylistMode newMode) {
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (newMode) {
                case SHUFFLE:
                    shuffleIndicator.setImageDrawable(getResources().
                                                      getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().
                                                      getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().
                                                      getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                }
        }
    }

    /**
     * Applies the mode to the activity's playlist and shuffles it, then to the service's playlist,
     * shuffling that one only when there is no activity playlist or hasSameOrder reports a
     * different order, so a list already in this order is not reshuffled. It then redraws the
     * list, updates the icon and persists the mode with a synchronous commit. Menu callers pass a
     * null message and get no toast.
     */
    private void applyPlaylistMode(PlaylistMode newMode, String message) {
        if (playlist != null) {
            playlist.setPlaylistMode(newMode);
            if (newMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist list = (audioService != null) ? audioService.getPlaylist() : null;
        if (list != null) {
            list.setPlaylistMode(newMode);
            if (newMode == PlaylistMode.SHUFFLE) {
                boolean same = (playlist != null) ? list.hasSameOrder(playlist) : false;
                if (!same) {
                    list.shuffle();
                }
            }
        }
        BaseAdapter adapter = (BaseAdapter)getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateShuffleIcon(newMode);
        SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the saved mode name, defaulting to SEQUENTIAL when nothing is stored; a stored name
     * that matches no constant makes valueOf throw IllegalArgumentException. The playlist and
     * service fallbacks apply only when no preferences object is returned.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode savedMode = null;
        SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            savedMode = PlaylistMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY,
                                                             PlaylistMode.SEQUENTIAL.name()));
        }
        if (savedMode == null) {
            if (playlist != null) {
                savedMode = playlist.getPlaylistMode();
            }
            else if (audioService != null) {
                savedMode = audioService.getPlaylistMode();
            }
            else {
                savedMode = PlaylistMode.SEQUENTIAL;
            }
        }
        return savedMode;
    }

    /**
     * Any value other than ONE_TRACK or ALL_TRACKS shows the repeat-off icon.
     */
    private void updateRepeatIcon(RepeatMode newMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (newMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().
                                                     getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().
                                                     getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().
                                                     getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().
                                                     getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                }
        }
    }

    /**
     * Sets the mode on the service and the playlist, whichever exist, then updates the icon and
     * persists it; unlike shuffle there is no reordering, and a null or empty message shows no
     * toast.
     */
    private void applyRepeatMode(RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(newMode);
        }
        updateRepeatIcon(newMode);
        SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Mirrors getPlaylistMode: OFF when nothing is stored, and an unknown stored name makes
     * valueOf throw.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode savedMode = null;
        SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            savedMode = RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY,
                                                           RepeatMode.OFF.name()));
        }
        if (savedMode == null) {
            if (playlist != null) {
                savedMode = playlist.getRepeatMode();
            }
            else if (audioService != null) {
                savedMode = audioService.getRepeatMode();
            }
            else {
                savedMode = RepeatMode.OFF;
            }
        }
        return savedMode;
    }

    /**
     * Both icons follow the persisted modes, so they are correct even before a playlist exists.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
    }

    // stops the blinking of the current time and leaves it visible
    void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            // Removing the pending runnable ends the blink cycle, and clearing running lets a
            // later startBlinking post it again.
            blinkTimer.handler.removeCallbacks(blinkTimer.runnable);
            blinkTimer.running = false;
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posting only when not running keeps this method from adding a second pending blink post
     * while one cycle is active.
     */
    void startBlinking() {
        if (blinkTimer != null) {
            if (!blinkTimer.running) {
                blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.delayMillis);
                blinkTimer.running = true;
            }
        }
    }

    /**
     * Looks up the seek bar if it was dropped in onStop, then shows position zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Registered in onStart and unregistered in onStop, so it only updates the activity while it
     * is visible. Every broadcast is ignored unless the service is playing this activity's
     * playlist.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {
        final Audio136340 activity;

        public AudioServiceReceiver(Audio136340 theActivity) {
            super();
            activity = theActivity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean fromPlaylist = activity.isPlayingPlaylist();
            if (!fromPlaylist) {
                return;
            }
            // The state name is parsed with valueOf, so a missing or unknown name throws. Playing
            // refreshes the seek bar and stops blinking; Preparing shows the new title and resets
            // the position to 0:00; Paused blinks the current time; Stopped resets the bar and
            // clears the title unless it already shows no_track. The list is redrawn afterwards in
            // every case.
            if ("com.tornemex.quran.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.tornemex.quran.extra.STATE");
                PlaybackState state = PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Playing:
                        activity.updateSeekBar();
                        activity.updatePlayPauseButtons(true);
                        activity.stopBlinking();
                        break;
                    case Preparing:
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        activity.updatePlayPauseButtons(true);
                        activity.stopBlinking();
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        break;
                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        activity.startBlinking();
                        break;
                    case Stopped:
                        activity.resetSeekBar();
                        activity.updatePlayPauseButtons(false);
                        activity.stopBlinking();
                        if (activity.statusText != null &&
                            !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                    }
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.tornemex.quran.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // The position goes straight into the seek bar, whose maximum updateSeekBar
                    // set from the track duration, and into the current-time label.
                    int pos = intent.getIntExtra("com.tornemex.quran.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(pos);
                    activity.setCurrentTime(TimeFormatter.format(pos));
                }
            }
            else if ("com.tornemex.quran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no_track placeholder; a real title arriving
                // while the service is stopped is blanked unless the placeholder is showing, which
                // matches how the Stopped state leaves the title.
                String trackTitle = intent.getStringExtra("com.tornemex.quran.extra.NOW_PLAYING_TEXT");
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = activity.getString(R.string.no_track);
                }
                else if ((activity.audioService != null) &&
                         activity.audioService.getState() == PlaybackState.Stopped &&
                         activity.statusText != null &&
                         !activity.statusText.equals(activity.getString(R.string.no_track))) {
                    trackTitle = "";
                }
                activity.setTrackTitle(trackTitle);
            }
            else if ("com.tornemex.quran.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.tornemex.quran.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line rather than in a dialog.
                String errorMessage = intent.getStringExtra("com.tornemex.quran.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService results, RINGTONE_SET and ERROR, and
     * unregistered in onStop.
     */
    public static class SetRingtoneReceiver extends BroadcastReceiver {
        final Audio136340 activity;

        public SetRingtoneReceiver(Audio136340 theActivity) {
            super();
            activity = theActivity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tornemex.quran.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.tornemex.quran.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public static class AudioCacheServiceReceiver extends BroadcastReceiver {
        Audio136340 activity;

        @Override
        public void onReceive(Context context, Intent intent) {
            // cache events need no handling here
        }
    }

    /**
     * Handles the playlist manager's results. For a loaded or expanded playlist it decides
     * beforehand whether the service should take the new list, installs it with the persisted
     * modes, syncs it with the player and rebuilds the list. NOT_LOADED triggers an expansion, and
     * an expansion error removes the progress spinner.
     */
    public static class PlaylistManagerReceiver extends BroadcastReceiver {
        final Audio136340 activity;

        public PlaylistManagerReceiver(Audio136340 theActivity) {
            super();
            activity = theActivity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tornemex.quran.Audio136340.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ||
                "com.tornemex.quran.Audio136340.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Computed before the activity's playlist is replaced: the service takes the new
                // list only if it has none or is playing the list being replaced.
                boolean handOver = (activity.audioService != null) &&
                    (activity.audioService.getPlaylist() == null ||
                     activity.audioService.getPlaylist().isSameAs(activity.playlist));
                boolean expanded = "com.tornemex.quran.Audio136340.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);

                // Modes are read from preferences before the swap so the new list carries the
                // user's current choices, not whatever it was saved with.
                RepeatMode currentRepeatMode = activity.getRepeatMode();
                PlaylistMode currentPlaylistMode = activity.getPlaylistMode();
                Playlist newPlaylist = Audio136340_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    activity.playlist = newPlaylist;
                    activity.playlist.setRepeatMode(currentRepeatMode);
                    activity.playlist.setPlaylistMode(currentPlaylistMode);
                    syncPlayerPlaylist(activity, activity.playlist);
                    activity.setupList(activity.getListView());
                    activity.updateModeIcons();
                    // A loaded list is saved again here; an expanded list is not, because
                    // expandPlaylist already asks the manager to save after expanding.
                    if (!expanded) {
                        activity.savePlaylist();
                    }
                    if (handOver) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.updatePlaylist();
                    }
                    // Only after a load: refresh the seek bar and resume blinking if the service
                    // sits paused on this playlist.
                    if (!expanded) {
                        activity.updateSeekBar();

                        if (activity.audioService != null && activity.isPlayingPlaylist() &&
                            activity.audioService.getState() == PlaybackState.Paused) {
                            activity.startBlinking();
                        }
                    }
                }
                // Hidden even when no playlist was delivered, so the spinner started by
                // expandPlaylist never stays up after an expansion result.
                if (expanded) {
                    activity.hideProgress();
                }
            }
            else if ("com.tornemex.quran.Audio136340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist was found, so a new one is built by expansion.
                activity.expandPlaylist();
            }
            else if ("com.tornemex.quran.Audio136340.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.tornemex.quran.Audio136340.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.tornemex.quran.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on an unknown status name; only ERROR_EXPANDING has handling,
                    // which stops the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            activity.hideProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Drives the blinking current-time label while paused; startBlinking and stopBlinking use its
     * handler, runnable and running flag.
     */
    BlinkTimer blinkTimer = new BlinkTimer(new BlinkRunnable(this));

    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, which still fits in an int.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Asks the playlist manager to load the saved file, passing the maximum age the caller allows;
     * the outcome comes back as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent load = new Intent("com.tornemex.quran.Audio136340.PlaylistManager.action.LOAD",
                                 null, this, Audio136340_PlaylistManager.class);
        load.putExtra("com.tornemex.quran.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        load.putExtra("com.tornemex.quran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(load);
    }

    /**
     * Called by AudioServiceConnection right after binding. When a saved playlist file exists,
     * onCreate loads nothing, so the saved playlist is loaded here while the activity has none.
     */
    final void onAudioServiceBound() {
        if (playlist == null && Audio136340_PlaylistManager.hasPlaylistFile(this)) {
            loadPlaylist(DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
        }
    }

    /**
     * Builds a new playlist from the path and current modes and stores it in the manager's static
     * slot before sending EXPAND, so the service expands that list. The resource arrays supply the
     * track files, titles, descriptions and types. The manager is asked to save afterwards, and a
     * spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    final void expandPlaylist() {
        Intent expand = new Intent("com.tornemex.quran.Audio136340.PlaylistManager.action.EXPAND",
                                   null, getApplicationContext(), Audio136340_PlaylistManager.class);
        Playlist scratchPlaylist = new PlaylistBuilder(this)
            .setPath(PLAYLIST_URL)
            .setLoadMode(PlaylistLoadMode.AUTOMATIC)
            .setPlaylistMode(getPlaylistMode())
            .setRepeatMode(getRepeatMode())
            .setOwner(getClass().getName()).build();
        if (scratchPlaylist != null) {
            Audio136340_PlaylistManager.setPlaylist(scratchPlaylist);
            expand.putExtra("com.tornemex.quran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio136340_track_files);
            expand.putExtra("com.tornemex.quran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio136340_track_titles);
            expand.putExtra("com.tornemex.quran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio136340_track_descriptions);
            expand.putExtra("com.tornemex.quran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio136340_track_types);
            expand.putExtra("com.tornemex.quran.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
            expand.putExtra("com.tornemex.quran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(expand);
            showProgress();
        }
        else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            setupList(getListView());
        }
    }

    /**
     * The playlist goes to the manager through its static slot before the SAVE intent is sent, so
     * the service saves this list.
     */
    final void savePlaylist() {
        Intent save = new Intent("com.tornemex.quran.Audio136340.PlaylistManager.action.SAVE",
                                 null, this, Audio136340_PlaylistManager.class);
        save.putExtra("com.tornemex.quran.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio136340_PlaylistManager.setPlaylist(playlist);
        startService(save);
    }

    /**
     * Creates the adapter the first time and afterwards only swaps in the current playlist, then
     * restores the scroll position saved by savePosition, defaulting to the top.
     */
    void setupList(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                AudioListAdapter adapter = new AudioListAdapter(this, playlist);
                setListAdapter(adapter);
            }
            else {
                AudioListAdapter adapter = (AudioListAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt(LIST_INDEX_KEY, 0);
                int top = prefs.getInt(LIST_TOP_KEY, 0);
                getListView().setSelectionFromTop(index, top);
            }
            // When playOnConnect is set, the first track starts if the service is stopped, or
            // paused on a different playlist. The flag is cleared so this happens only once.
            if (playOnConnect && (playlist != null) && (audioService != null)) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playItem(0);
                }
                playOnConnect = false;
            }
        }
    }

    /**
     * With real metadata the title becomes the item title, a blank line and the stream title, and
     * a multi-line block lists online status (any nonzero status counts as online), listeners,
     * peak, maximum and bitrate. Artist, album and year are always emptied, which hides those
     * dialog sections. The item must not be null.
     */
    void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.none()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getStreamTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getStreamTitle();
            }
            else {
                trackInfoTitle = item.getTitle();
            }
            trackInfoShoutcast = new StringBuilder()
                .append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
                        : getString(R.string.metadata_status_offline)).append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners,
                                  metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners,
                                  metadata.getPeakListeners())).append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners,
                                  metadata.getMaxListeners())).append(lineSeparator)
                .append(getString(R.string.metadata_bitrate, metadata.getBitrate()))
                .toString();
        }
        else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Clears the running task and pending item before posting, so a state save from this point on
     * no longer records a pending lookup; the result is shown on the UI thread via the handler.
     */
    void postTrackInfo(AudioItem item, TrackMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new TrackInfoResultRunnable(this, item, metadata));
        }
    }

    /**
     * Inflates the controls, wires the buttons, applies theme and background, restores saved
     * state, then gets the playlist in one of three ways. Without a saved file an expandable
     * playlist is loaded through the manager, otherwise one is built and shown at once. With a
     * saved file nothing is loaded here, and onAudioServiceBound loads it later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep their own id rather than taking one from the
            // stub.
            stub.setInflatedId(View.NO_ID);
            View music_controls_view = stub.inflate();
            if (music_controls_view == null) {
                stub.setVisibility(View.GONE);
            }
            else {
                TextView music_controls_title = (TextView)music_controls_view.findViewById(R.id.track_title);
                if (music_controls_title != null) {
                    try {
                        int titleColor = Color.parseColor("#bebebe");
                        music_controls_title.setTextColor(titleColor);
                    }
                    catch (IllegalArgumentException ex) {
                    }
                }
            }
        }

        // play/pause buttons
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // prev/next buttons
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // shuffle/repeat buttons
        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null) {
            shuffleBox.setOnClickListener(this);
        }
        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) {
            repeatBox.setOnClickListener(this);
        }

        if (themeId == -1) {
            themeId = AppUtils.getThemeId(Audio136340.this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            AppUtils.setActionBarBackground(actionBar, themeHelper.getActionBarBackground(this, DEFAULT_THEME));
        }

        ListView listView = getListView();
        registerForContextMenu(listView);

        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageUtils.setScaledImage(backgroundImage, getResources(),
                                      R.drawable.audio136340_background_image);
        }
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            // ARGB value: alpha 0x7F, 127 of 255 or about half opacity, over dark grey 0x333333,
            // dimming the background image behind the list.
            int color = 0x7F333333;
            frosting.setBackgroundColor(color);
        }
        boolean showingOrGettingTrackInfo = false;
        if (savedInstanceState != null) {
            // The flag is true if the track-info dialog was showing or a lookup was pending, which
            // changes the age limit passed to loadPlaylist below.
            showingOrGettingTrackInfo =
                showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null) {
                showingOrGettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(PROGRESS_PENDING_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        playOnConnect = false;
        boolean fileExists = Audio136340_PlaylistManager.hasPlaylistFile(this);
        if (!fileExists) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Passes 0 rather than the one-day limit while track info is in use.
                long maxAgeMillis = showingOrGettingTrackInfo ? 0 : DEFAULT_PLAYLIST_MAX_AGE_MILLISECS;
                loadPlaylist(maxAgeMillis);
            }
            else {
                playlist = new PlaylistBuilder(this)
                    .setPath(PLAYLIST_URL)
                    .setContext(this)
                    .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                    .setPlaylistMode(getPlaylistMode())
                    .setRepeatMode(getRepeatMode())
                    .setOwner(getClass().getName()).build();
                setupList(listView);
            }
        }
        else {
            // Only a fresh start recomputes expandability; after recreation the values restored
            // from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // A load still in progress from before shows the spinner until its result broadcast
            // arrives.
            if (Audio136340_PlaylistManager.isLoading(this)) {
                showProgress();
            }
        }
        // make the volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentLayout);
        ActivityHook.onCreate(this, layout);
        AppStartup.onCreate(this);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Each item's id is the list position before the offset, so onContextItemSelected adds
     * listOffset again; the group id selects the action: 6 track info, 1 ringtone, 2 notification,
     * 3 alarm, 4 share. The ringtone entry appears only on phones, and no entries appear for an
     * index outside the playlist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int position = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareItemEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Also clears the pending flag, so a menu created later does not show a spinner.
     */
    final void hideProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Before the menu exists the request is only remembered; onCreateOptionsMenu calls back here
     * once refreshItem is set.
     */
    private void showProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Runs each time the menu is shown, so the checked shuffle and repeat entries always reflect
     * the persisted modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null) {
                int id = (getPlaylistMode() == PlaylistMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem mode = shuffleSubmenu.findItem(id);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                int id;
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatSubmenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share provider gets an intent built now, so its text is a snapshot from menu creation;
     * the share menu action builds a fresh one. The refresh entry stays only when
     * needRefreshAction is set, and a pending spinner is shown on it immediately.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(buildShareIntent());
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int ABOUT_DIALOG = 0;
    static final int TRACK_INFO_DIALOG = 2;
    static final int WAITING_FOR_INFO_DIALOG = 3;

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Converts the list position into a playlist index; negative results are not played.
        int actualPosition = position + listOffset;
        if (actualPosition >= 0) {
            playItem(actualPosition);
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reschedules progress updates while playing; updateSeekBar posts it on the seek bar after
     * 1000 ms.
     */
    Runnable progressUpdater = new ProgressUpdater(this);

    /**
     * Always looks the seek bar up again because onStop drops it. The bar is enabled only while
     * the service plays this playlist. Once prepared the maximum is the duration, and a position
     * or duration of -1 is shown as 0:00. A periodic update is scheduled only while playing, and
     * each call installs a new seek listener.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // A dropped title view signals that the title may be stale, for example after
                    // playItem, so it is refreshed from the service.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTimeTotal(TimeFormatter.format(totalTime));
                    }
                    else {
                        setTimeTotal("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The track-info view is kept in trackInfoView so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoBuilder =
                        new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok,
                                                                new TrackInfoOkListener(this))
                        .setOnCancelListener(new TrackInfoCancelListener(this));
                AlertDialog trackInfoDialog = trackInfoBuilder.create();
                dialog = trackInfoDialog;
                break;
            case ABOUT_DIALOG:
                dialog = AboutDialog.create(this);
                break;
            case WAITING_FOR_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new InfoProgressCancelListener(this));
                dialog = progressDialog;
                break;
           default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For track info, each section is shown only when its text is non-empty and hidden otherwise,
     * with a placeholder for a missing title. For the waiting dialog this is where the lookup
     * starts, so it runs again each time the dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            // Nothing is filled until showingTrackInfo is set, so the dialog can be created before
            // the data arrives.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved scroll offset is applied after the dialog has
                            // laid out its text.
                            scrollView.post(new ScrollPositionRunnable(this, scrollView));
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == WAITING_FOR_INFO_DIALOG) {
            AudioItem item = pendingItem;
            if (item != null) {
                // A live stream is fetched only when its URI differs from lastHtml; the same URI
                // posts a result with no metadata straight away.
                if (item.getTrackType().isLiveStream()) {
                    if (isNewHtml(item.getUri())) {
                        pendingItem = item;
                        HtmlCallback htmlCallback = new HtmlCallback(this, item);
                        HtmlInfoTask newInfoTask = new HtmlInfoTask(htmlCallback);
                        infoTask = newInfoTask;
                        newInfoTask.execute(new String[] {item.getUri()});
                    }
                    else {
                        postTrackInfo(item, TrackMetadata.none());
                    }
                }
                else {
                    pendingItem = item;
                    MetadataCallback callback = new MetadataCallback(this, item);
                    if (item.isAsset()) {
                        MetadataLoader metadataTask = new MetadataLoader(callback);
                        infoTask = metadataTask;
                        try {
                            String fileName = item.getUri();
                            String contentFolder = playlist.getContentFolder();
                            // With content folder "audio" and URI "a.mp3" the asset path is
                            // "audio/a.mp3"; a null or empty folder uses "a.mp3" alone.
                            String path = (contentFolder != null && !"".equals(contentFolder)) ?
                                contentFolder + "/" + fileName : fileName;
                            metadataTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable(this, item));
                            }
                        }
                    }
                    else {
                        FileInfoTask fileTask = new FileInfoTask(callback);
                        infoTask = fileTask;
                        fileTask.execute(new String[] {item.getUri()});
                    }
                }
            }
            else {
                // No item to look up, so a no-info result is posted rather than leaving the
                // waiting dialog open.
                if (handler != null) {
                    handler.post(new NoTrackInfoRunnable(this));
                }
            }
        }
    }

    /**
     * The item id holds the list position and the group id the action; -1 falls through to super.
     * Every recognised group returns true even when its guard blocks the action, so the selection
     * counts as handled.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            position += listOffset;
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        setSound(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    return true;
                case 2:
                    if (notificationEnabled) {
                        setSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    return true;
                case 3:
                    if (alarmEnabled) {
                        setSound(position, RingtoneManager.TYPE_ALARM);
                    }
                    return true;
                case 4:
                    if (shareItemEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // Builds the same text as the share intent for this one track and
                                // starts ACTION_SEND directly with it.
                                String shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                                          AppUtils.getAppName(Audio136340.this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;

                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The item is recorded before showDialog, because onPrepareDialog
                            // reads pendingItem to start the lookup.
                            pendingItem = audioItem;
                            showDialog(WAITING_FOR_INFO_DIALOG);
                        }
                    }
                    return true;
                // Groups 11 and 12 download a cacheable, non-live track, with and without
                // autoplay; a bound cache service is called directly, otherwise a DOWNLOAD intent
                // starts the cache service.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() &&
                            !audioItem.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(), false, true);
                            }
                            else {
                                Intent cacheIntent =
                                    new Intent("com.example.quran.AudioCache.action.DOWNLOAD",
                                               null, getApplicationContext(),
                                               AudioCacheService.class);
                                cacheIntent.putExtra("com.example.quran.extra.FROM_URI", audioItem.getUri());
                                cacheIntent.putExtra("com.example.quran.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                        }
                    }
                    return true;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() &&
                            !audioItem.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(), false, false);
                            }
                            else {
                                Intent cacheIntent =
                                    new Intent("com.example.quran.AudioCache.action.DOWNLOAD",
                                               null, getApplicationContext(),
                                               AudioCacheService.class);
                                cacheIntent.putExtra("com.example.quran.extra.FROM_URI", audioItem.getUri());
                                cacheIntent.putExtra("com.example.quran.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    return true;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    return true;
                case 14:
                    playItem(position);
                    return true;
                case 15:
                    playItem(position);
                    return true;

                // Pause and stop act only when the chosen position is the current track of the
                // playlist the service is playing.
                case 16:
                        if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                            audioService.updatePlaylist();
                            audioService.setAutoPlay(false);
                            Intent pause = new Intent(audioService.getPauseAction(), null,
                                                      Audio136340.this, audioService.getClass());
                            startService(pause);
                        }
                        return true;

                case 17:
                    if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                        audioService.updatePlaylist();
                        audioService.setAutoPlay(false);
                        Intent stop = new Intent(audioService.getStopAction(), null,
                                                 Audio136340.this, audioService.getClass());
                        startService(stop);
                    }
                    return true;

                // For the track the service is currently playing, its position is reset to 0
                // before the cached copy is deleted; other tracks need the bound cache service.
                // The list is redrawn only when a delete was issued.
                case 18:
                    if (audioService != null &&  playlist != null) {
                        boolean remove = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.updatePlaylist();
                            audioService.setAutoPlay(false);
                            audioService.setPosition(0);
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(playlist.getTrackAt(position));
                            }
                            remove = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(playlist.getTrackAt(position));
                                remove = true;
                            }
                        }
                        if (remove) {
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;

                // Deletes a cached copy by URI, through the bound service or a DELETE intent when
                // unbound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.getUri());
                            }
                            else {
                                Intent deleteIntent =
                                    new Intent("com.example.quran.AudioCache.action.DELETE", null,
                                               getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.example.quran.extra.FROM_URI", audioItem.getUri());
                                startService(deleteIntent);
                            }
                        }
                    }
                    return true;
                default:
                    break;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Actions not handled here go first to AppUtils.handleOptionsItem, then to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null,
                                             Audio136340.this, audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expansion so setupList can restore it when
                // the expanded list arrives.
                savePosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                Intent sendIntent = buildShareIntent();
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                applyPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                applyPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            // Repeat entries count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            handled = AppUtils.handleOptionsItem(Audio136340.this, item);
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Stores the first visible row and the pixel offset of its top, for example row 12 scrolled up
     * by 30 pixels gives index 12, top -30, which setSelectionFromTop restores. The player state
     * and current index are added when a playlist exists, and commit writes synchronously.
     */
    private void savePosition() {
        int index = getListView().getFirstVisiblePosition();

        View view = getListView().getChildAt(0);
        int top = (view == null) ? 0 : view.getTop();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(LIST_INDEX_KEY, index);
                editor.putInt(LIST_TOP_KEY, top);

                if (playlist != null) {
                    editor.putString(PLAYER_STATE_KEY, playlist.getPlayerState().name());
                    editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * One day in milliseconds, 86,400,000, the age limit when onRestart reloads a saved playlist.
     */
    private static final long PLAYLIST_TIMEOUT_MILLISECS = 24 * 60 * 60 * 1000;

    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable playlist the manager's status decides what to do: EXPANDED expands
        // again, SAVED reloads the file within a one-day limit, and any other status does nothing.
        if (playlistExpandable) {
            ActivityHook.onRestart();
            PlaylistStatus status = Audio136340_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_TIMEOUT_MILLISECS);
            }
        }
    }

    @Override
    protected void onPause() {
        ActivityHook.onPause(this);
        super.onPause();

        // Saved on every pause so the position survives even if the activity is later killed.
        savePosition();
        retainingConfig = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Kept until onResume, when the list view is ready to take it.
        listState = savedInstanceState.getParcelable(LIST_STATE_KEY);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            // Applied once and cleared, so a later resume does not jump back to an old position.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityHook.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the activity is going through a configuration change; onPause clears it.
        retainingConfig = true;

        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The list state is stored in the field as well as the bundle.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable(LIST_STATE_KEY, listState);
        // The pending item is saved only when a lookup is in progress, so its presence on restore
        // means the waiting dialog was in use.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        outState.putString(LAST_BAD7_HTML_KEY, lastHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // Scroll position is read from the live dialog only while track info is showing; otherwise
        // the previous value is kept in the field.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(PROGRESS_PENDING_KEY, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds the audio service, unless already bound or requested, with a START intent, and binds
     * the cache service unless already bound. It registers the three receivers once each, with
     * null checks preventing duplicates, and refreshes the seek bar, which stays disabled until
     * the service is connected and playing this playlist.
     */
    @Override
    protected void onStart() {
        super.onStart();

        ActivityHook.onStart(this);
        getSupportActionBar();
        playerType =
            PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent service = new Intent("com.tornemex.quran.audio.action.START",
                                        null, this, AudioService.class);
            service.putExtra("com.tornemex.quran.extra.PLAYER_TYPE", 0);
            bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Guarded by cacheServiceBound alone, while the audio service also checks bindRequested.
        if (!cacheServiceBound) {
            cacheBindRequested = true;
            Intent cache = new Intent("com.example.quran.AudioCache.action.START",
                                      null, this, AudioCacheService.class);
            bindService(cache, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.tornemex.quran.broadcast.STATE_CHANGED");
            filter.addAction("com.tornemex.quran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.tornemex.quran.broadcast.POSITION_CHANGED");
            filter.addAction("com.tornemex.quran.broadcast.TRACK_CHANGED");
            filter.addAction("com.tornemex.quran.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.tornemex.quran.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.tornemex.quran.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.tornemex.quran.Audio136340.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.tornemex.quran.Audio136340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.tornemex.quran.Audio136340.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.tornemex.quran.Audio136340.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.tornemex.quran.Audio136340.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist the manager has not saved yet, cancels background work, and
     * unbinds each service that is bound or has a bind pending. It unregisters the receivers and
     * drops the cached seek bar and title view so onStart finds them afresh; hiding progress
     * clears any pending spinner as well.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio136340_PlaylistManager.isSaved(this)) {
            savePlaylist();
        }
        if (bgTask != null) {
            bgTask.cancel(true);
            bgTask = null;
        }
        if (serviceBound || bindRequested) {
            // Unbinding happens even if only a request was made, because bindService was already
            // called with this connection.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideProgress();
        ActivityHook.onStop(this);
    }

    @Override
    protected void onDestroy() {
        ActivityHook.onDestroy(this);
        super.onDestroy();

        // A lookup still running is cancelled so its callback does not touch a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (backgroundImage != null) {
            // Clearing both drawables lets the scaled background bitmap be released with the
            // activity.
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private static boolean enabled = true;
}
