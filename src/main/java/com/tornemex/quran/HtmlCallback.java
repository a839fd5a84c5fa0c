/*
 * Parses the fetched page and always ends by posting track info to the activity, with the parsed
 * statistics or with TrackMetadata.none(). parse is static and has no side effects; onHtmlLoaded
 * adds the fallback and the lastHtml record. HtmlInfoTask supplies the page, or null when the
 * fetch failed.
 */
package com.tornemex.quran;

/**
 * Turns a stream server's 7.html status page into TrackMetadata and posts the track info. The
 * page body is "current,status,peak,max,unique,bitrate,song title", and the song title may itself
 * contain commas.
 */
public final class HtmlCallback {
    private final Audio136340 activity;
    private final AudioItem item;

    public HtmlCallback(Audio136340 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Called on the UI thread with the page, or null when it could not be read. A page that can't
     * be read or parsed records the item's URI in lastHtml, so it is not fetched again, and the
     * item is shown without statistics.
     */
    public void onHtmlLoaded(String html) {
        TrackMetadata metadata = parse(html);
        if (metadata == null) {
            activity.lastHtml = item.getUri();
            metadata = TrackMetadata.none();
        }
        activity.postTrackInfo(item, metadata);
    }

    /**
     * Returns null when there is no body, fewer than seven fields or a count that is not a number.
     */
    static TrackMetadata parse(String html) {
        if (html == null) {
            return null;
        }
        // The tags are searched for in a lower-case copy, so "<BODY>" matches too, while the
        // fields are cut from the original text.
        String lower = html.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        // Splitting stops after six commas, so "<body>3,1,10,50,2,128,Song, Live</body>" gives
        // seven fields with "Song, Live" last. A body with fewer than six commas gives fewer than
        // seven fields.
        String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            // The title comes first, then the counts in the order status, current, unique, peak,
            // max, bitrate (fields 1, 0, 4, 2, 3, 5). Each field is trimmed, so spaces around the
            // commas still parse.
            return new TrackMetadata(fields[6].trim(),
                                     Integer.parseInt(fields[1].trim()),
                                     Integer.parseInt(fields[0].trim()),
                                     Integer.parseInt(fields[4].trim()),
                                     Integer.parseInt(fields[2].trim()),
                                     Integer.parseInt(fields[3].trim()),
                                     Integer.parseInt(fields[5].trim()));
        }
        catch (NumberFormatException e) {
            return null;
        }
    }
}
