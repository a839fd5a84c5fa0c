/*
 * Immutable value for one playlist track: every field is final and set only by the constructors,
 * and the TrackType alone decides showsUri, isAsset and isCacheable. Track identity is areSame,
 * which compares uri, title and type and ignores the display fields; equals is not overridden. The
 * JSON and parcel forms carry the same seven fields and both rebuild the type with
 * TrackType.valueOf, so renaming a constant makes earlier saved playlists unreadable.
 */
package com.tornemex.quran;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist: where it is (an asset file name or a URL), how it is shown (title,
 * description, album, artist, year) and what kind of track it is. It travels in intents and the
 * saved state as a Parcelable, and in the saved playlist file as JSON.
 */
public final class AudioItem implements Parcelable {

    /**
     * Kind of track. ASSET tracks are files in the playlist's content folder in the assets,
     * FILE tracks are remote files that can be cached, LIVE_STREAM tracks are stream URLs.
     */
    public enum TrackType {
        ASSET,
        FILE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private final String uri;
    private final String title;
    private final String description;
    private final String album;
    private final String artist;
    private final String year;
    private final TrackType type;

    /**
     * Short form for tracks without album, artist or year; those fields stay null.
     */
    public AudioItem(String uri, String title, String description, TrackType type) {
        this(uri, title, description, null, null, null, type);
    }

    public AudioItem(String uri, String title, String description, String album, String artist,
                     String year, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.album = album;
        this.artist = artist;
        this.year = year;
        this.type = type;
    }

    /**
     * For an ASSET track the file name relative to the playlist's content folder, otherwise a URL.
     */
    public String getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public String getYear() {
        return year;
    }

    public TrackType getTrackType() {
        return type;
    }

    /**
     * Live streams show their URL next to the title.
     */
    public boolean showsUri() {
        return type == TrackType.LIVE_STREAM;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Only remote files can be downloaded into the cache.
     */
    public boolean isCacheable() {
        return type == TrackType.FILE;
    }

    /**
     * Two items are the same track when uri, title and type agree. Two nulls are the same; a null
     * and an item are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        // Description, album, artist and year are ignored, so items that differ only there count
        // as the same track.
        return equal(a.uri, b.uri) && equal(a.title, b.title) && a.type == b.type;
    }

    private static boolean equal(String a, String b) {
        // Null-safe string equality: null equals only null.
        return (a == null) ? (b == null) : a.equals(b);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // JSONObject.put with a null value drops the key, so null fields are left out, and
        // fromJson reads an absent key back as null.
        json.put("uri", uri);
        json.put("title", title);
        json.put("description", description);
        json.put("album", album);
        json.put("artist", artist);
        json.put("year", year);
        json.put("type", type.name());
        return json;
    }

    /**
     * Reads an item written by toJson. Missing strings stay null; the type must be a TrackType
     * name.
     */
    static AudioItem fromJson(JSONObject json) throws JSONException {
        return new AudioItem(optString(json, "uri"), optString(json, "title"),
                             optString(json, "description"), optString(json, "album"),
                             optString(json, "artist"), optString(json, "year"),
                             TrackType.valueOf(json.getString("type")));
    }

    private static String optString(JSONObject json, String key) {
        // isNull is true both for an absent key and for an explicit JSON null, so either one gives
        // null instead of optString's fallback.
        return json.isNull(key) ? null : json.optString(key);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in createFromParcel exactly.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, which pairs each readString with the field
            // written at the same position.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                                 in.readString(), in.readString(), TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
