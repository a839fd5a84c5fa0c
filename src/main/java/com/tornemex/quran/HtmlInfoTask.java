/*
 * Builds the status page URL from the stream URL's protocol, host and port, downloads the whole
 * page with a 15-second timeout, and returns the text or null. onPostExecute passes the result to
 * HtmlCallback only when the task was not cancelled; onCancelled clears the callback, so nothing
 * is delivered after a cancel.
 */
package com.tornemex.quran;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the 7.html status page of a live stream's server off the UI thread and hands its text
 * to an HtmlCallback, unless the task is cancelled first.
 */
public final class HtmlInfoTask extends AsyncTask<String, Void, String> implements CancellableTask {
    /**
     * Applies separately to connecting and to each read, so a slow server that keeps sending data
     * can take longer in total.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private HtmlCallback callback;

    public HtmlInfoTask(HtmlCallback callback) {
        this.callback = callback;
    }

    /**
     * Example: the stream "http://radio.example:8000/;stream.mp3" reads
     * "http://radio.example:8000/7.html". Yields null when the page can't be read.
     */
    @Override
    protected String doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            // Only the protocol, host and port are kept, and the stream's path and query are
            // replaced. getPort is -1 when the URL names no port, which makes the new URL use the
            // protocol's default port.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers answer other clients with the audio stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // getResponseCode sends the request. Any status but 200 yields null, and the body is
            // not read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                // Reads to the end of the stream in 4 KB chunks with no size limit, so the whole
                // page is held in memory.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                return out.toString("UTF-8");
            }
            finally {
                in.close();
            }
        }
        catch (IOException e) {
            // Also covers a malformed URL, since MalformedURLException is an IOException.
            return null;
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onCancelled() {
        // Drops the callback, so nothing is delivered after cancellation.
        callback = null;
    }

    @Override
    protected void onPostExecute(String html) {
        if (isCancelled() || callback == null) {
            return;
        }
        callback.onHtmlLoaded(html);
    }
}
