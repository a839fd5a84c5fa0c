/*
 * Keeps two lists of the same items. items is the play order that shuffle rearranges and that
 * every index refers to; sequence is the order the items were added. currentIndex points into
 * items, with -1 meaning no current track. The move methods apply the repeat mode, and
 * setPlaylistMode switches items between shuffled and sequential order while keeping the current
 * item. toJson and fromJson save both orders, the current index and the modes, but not the player
 * state.
 */
package com.tornemex.quran;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current position, its shuffle and repeat modes and the
 * player's state. A playlist is identified by its source path and owner; it can be filled from
 * the app's resource arrays and written to and read from JSON.
 */
public class Playlist {
    /**
     * path and owner are fixed at construction and identify the playlist for isSameAs.
     */
    private final String path;
    private final String owner;
    /**
     * Play order; every index in this class refers to this list.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** The same items in the order they were added, which SEQUENTIAL brings back. */
    private final List<AudioItem> sequence = new ArrayList<AudioItem>();
    /**
     * Always -1 or a valid index into items. setCurrentIndex, the move methods, shuffle and
     * setPlaylistMode each keep it in that range.
     */
    private int currentIndex = -1;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private PlaybackState playerState = PlaybackState.Stopped;

    Playlist(String path, String owner) {
        this.path = path;
        this.owner = owner;
    }

    /**
     * True when the app's track arrays hold at least one track.
     */
    public static boolean isExpandable(Context context) {
        // Only the file array is checked; the title, description and type arrays may be shorter.
        return context.getResources().getStringArray(R.array.Audio136340_track_files).length > 0;
    }

    public String getPath() {
        return path;
    }

    public String getOwner() {
        return owner;
    }

    /**
     * The part of the path before its last '/', where the asset tracks live. Example:
     * "Audio136340/playlist_1" gives "Audio136340"; a path without '/' gives "".
     */
    public String getContentFolder() {
        if (path == null) {
            return "";
        }
        int slash = path.lastIndexOf('/');
        // A trailing slash is dropped with the last segment: "a/b/" gives "a/b".
        return (slash < 0) ? "" : path.substring(0, slash);
    }

    public int size() {
        return items.size();
    }

    public void add(AudioItem item) {
        items.add(item);
        // Both lists get the item, so the shuffled and sequential orders always hold the same
        // items.
        sequence.add(item);
    }

    /**
     * Appends one track per entry of the parallel arrays of file names, titles, descriptions and
     * track type names. Missing titles or descriptions are left null; an unknown type name throws
     * IllegalArgumentException.
     */
    void addTracks(Resources resources, int filesResId, int titlesResId, int descriptionsResId,
                   int typesResId) {
        String[] files = resources.getStringArray(filesResId);
        String[] titles = resources.getStringArray(titlesResId);
        String[] descriptions = resources.getStringArray(descriptionsResId);
        String[] types = resources.getStringArray(typesResId);
        for (int i = 0; i < files.length; i++) {
            // With 3 files, 2 titles and no types, the third track gets a null title and all three
            // tracks are ASSET.
            String title = (i < titles.length) ? titles[i] : null;
            String description = (i < descriptions.length) ? descriptions[i] : null;
            AudioItem.TrackType type = (i < types.length) ?
                AudioItem.TrackType.valueOf(types[i]) : AudioItem.TrackType.ASSET;
            add(new AudioItem(files[i], title, description, type));
        }
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * null when the index is out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The URI of the track at the index, or null when the index is out of range.
     */
    public String getTrackAt(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.getUri() : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index out of range clears the current track (-1).
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, even while currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Position of the first item that is the same track (AudioItem.areSame), or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Position of the first item with this URI, or -1.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            String itemUri = items.get(i).getUri();
            // A null URI matches only an item whose URI is also null.
            if ((itemUri == null) ? (uri == null) : itemUri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the track to play next and returns true when there is one. At the end of a track
     * (AUTOMATIC) ONE_TRACK stays on the same track, ALL_TRACKS wraps after the last and OFF stops
     * there. Pressing next (MANUAL) always moves one on and wraps only with ALL_TRACKS. When there
     * is no track to move to, the index stays and false is returned.
     */
    public boolean moveToNext(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeat-one keeps the index and reports whether there is a current track to replay, so it
        // returns false at -1.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return isValidIndex(currentIndex);
        }
        // With 3 items at index 2: OFF returns false and stays at 2, while ALL_TRACKS moves to 0.
        // From -1 the next index is 0 in every mode.
        int next = currentIndex + 1;
        if (next >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /**
     * Moves back one track. Before the first it wraps to the last only with ALL_TRACKS; otherwise
     * the index stays and false is returned.
     */
    public boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        // From -1 the previous index is -2, so without ALL_TRACKS this returns false, and with
        // ALL_TRACKS it jumps to the last item.
        int previous = currentIndex - 1;
        if (previous < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            previous = items.size() - 1;
        }
        currentIndex = previous;
        return true;
    }

    /**
     * Puts the items in a random order. The current item stays the current one at its new
     * position.
     */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            for (int i = 0; i < items.size(); i++) {
                // Compared by identity, so an equal but separate item elsewhere in the list is not
                // taken for the current one.
                if (items.get(i) == current) {
                    currentIndex = i;
                    break;
                }
            }
        }
    }

    /**
     * True when the other playlist holds the same tracks at the same positions.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the other playlist comes from the same source path and owner and holds the same
     * tracks, in any order; a shuffled or reloaded copy of this playlist is the same playlist.
     */
    public boolean isSameAs(Playlist other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        if (!equal(path, other.path) || !equal(owner, other.owner)
            || other.items.size() != items.size()) {
            return false;
        }
        // Each match is removed from a copy of the other playlist's items, so duplicates are
        // counted: [A, A, B] and [A, B, B] are not the same.
        List<AudioItem> rest = new ArrayList<AudioItem>(other.items);
        for (AudioItem item : items) {
            int i = 0;
            while (i < rest.size() && !AudioItem.areSame(item, rest.get(i))) {
                i++;
            }
            if (i == rest.size()) {
                return false;
            }
            rest.remove(i);
        }
        return true;
    }

    /**
     * True when the object is the same playlist (isSameAs) in the same order (hasSameOrder) with
     * the same current index.
     */
    public boolean matches(Object object) {
        if (!(object instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist)object;
        return isSameAs(other) && hasSameOrder(other) && currentIndex == other.currentIndex;
    }

    private static boolean equal(String a, String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    public PlaylistMode getPlaylistMode() {
        return playlistMode;
    }

    /**
     * SHUFFLE shuffles a playlist that is in its sequential order; SEQUENTIAL brings that order
     * back. The current item stays the current one.
     */
    public void setPlaylistMode(PlaylistMode mode) {
        playlistMode = mode;
        // List.equals compares the lists element by element with equals, so a shuffle that happens
        // to give back the original order counts as sequential.
        boolean sequential = items.equals(sequence);
        if (mode == PlaylistMode.SHUFFLE && sequential) {
            shuffle();
        }
        else if (mode == PlaylistMode.SEQUENTIAL && !sequential) {
            AudioItem current = getCurrentItem();
            items.clear();
            items.addAll(sequence);
            // indexOf finds the first item equal to the one that was current.
            currentIndex = items.indexOf(current);
        }
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
    }

    public PlaybackState getPlayerState() {
        return playerState;
    }

    public void setPlayerState(PlaybackState state) {
        playerState = state;
    }

    /**
     * Everything but the player state, which belongs to the running player. "sequence" holds the
     * position of each item of the sequential order.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("path", path);
        json.put("owner", owner);
        json.put("playlistMode", playlistMode.name());
        json.put("repeatMode", repeatMode.name());
        // Saved as a position in items, the play order, not in sequence.
        json.put("currentIndex", currentIndex);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(item.toJson());
        }
        json.put("items", array);
        JSONArray sequential = new JSONArray();
        for (AudioItem item : sequence) {
            // Example: with items [C, A, B] and sequence [A, B, C], this writes [1, 2, 0].
            sequential.put(items.indexOf(item));
        }
        json.put("sequence", sequential);
        return json;
    }

    /**
     * Reads a playlist written by toJson, with its items in the saved order and its sequential
     * order.
     */
    static Playlist fromJson(JSONObject json) throws JSONException {
        // put with a null value leaves the key out, and isNull is true for a missing key, so a
        // null path or owner reads back as null.
        Playlist playlist = new Playlist(json.isNull("path") ? null : json.getString("path"),
                                         json.isNull("owner") ? null : json.getString("owner"));
        // valueOf throws IllegalArgumentException for an unknown mode name, and getString throws
        // JSONException when the key is missing.
        playlist.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            playlist.items.add(AudioItem.fromJson(array.getJSONObject(i)));
        }
        // Read after items because each entry is a position in the list just rebuilt, so sequence
        // shares the same AudioItem objects as items.
        JSONArray sequential = json.getJSONArray("sequence");
        for (int i = 0; i < sequential.length(); i++) {
            playlist.sequence.add(playlist.items.get(sequential.getInt(i)));
        }
        // Set last and through the range check, so a saved index beyond the restored items becomes
        // -1. playerState keeps its Stopped default.
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        return playlist;
    }
}
