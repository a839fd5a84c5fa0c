/*
 * Binds a Playlist to list rows: getCount and getItem read the playlist, giving zero rows and null
 * items while it is null, and getView fills a recycled or newly inflated row, asking the playlist
 * which index is current to choose bold text and the highlight. setPlaylist swaps the source and
 * notifies the list so it asks for every row again.
 */
package com.tornemex.quran;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist in the activity's list, one row per track with its title and
 * description. The current track's row is highlighted with a bold title on a lighter background.
 */
public class AudioListAdapter extends BaseAdapter {
    /** Background of the current track's row: translucent white over the dark list. */
    private static final int CURRENT_ROW_COLOR = 0x40FFFFFF;

    private final LayoutInflater inflater;
    /**
     * May be null; every method that reads it checks for that first.
     */
    private Playlist playlist;

    public AudioListAdapter(Audio136340 activity, Playlist playlist) {
        this.inflater = LayoutInflater.from(activity);
        this.playlist = playlist;
    }

    /**
     * Shows another playlist (or none) and redraws the list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so an id names a place in the list, not a particular track.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // attachToRoot is false because the list adds the row itself; parent is still passed
            // so the row gets layout params that fit it.
            row = inflater.inflate(R.layout.audio_list_item, parent, false);
        }
        TextView titleView = (TextView)row.findViewById(R.id.audio_item_title);
        TextView descriptionView = (TextView)row.findViewById(R.id.audio_item_description);
        AudioItem item = getItem(position);
        boolean current = (playlist != null) && playlist.isCurrentIndex(position);
        titleView.setText((item != null) ? item.getTitle() : "");
        // Typeface and background are set on every call, in both cases, because a recycled row
        // keeps the look of the track it showed before.
        titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        String description = (item != null) ? item.getDescription() : null;
        descriptionView.setText((description != null) ? description : "");
        // 0 is fully transparent, so the list's own background shows through rows that are not
        // current.
        row.setBackgroundColor(current ? CURRENT_ROW_COLOR : 0);
        return row;
    }
}
