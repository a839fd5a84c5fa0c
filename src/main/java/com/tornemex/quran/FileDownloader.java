/*
 * A started, unbound service: each start intent either registers a download and runs it on a new
 * thread, or sets the cancel flag of a running one. The download thread checks the HTTP answer and
 * type, copies the body in 8 KB chunks while polling its flag, and posts every broadcast to the
 * main-thread handler. running is the shared state: the main thread adds an entry per URI, and
 * finish removes it there, stopping the service once the map is empty.
 */
package com.tornemex.quran;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads FROM_URI to the file TO_PATH, each request on its own thread. It broadcasts
 * DOWNLOADING once the server has answered with an acceptable file, then DOWNLOADED (with
 * AUTOPLAY), CANCELLED after a CANCEL start intent for the same FROM_URI, or ERROR with
 * ERROR_MESSAGE. ACCEPT_HEADER is sent as the Accept header, a Content-Type listed in
 * UNACCEPTABLE_MIME_TYPES is refused, and without OVERWRITE an existing file is kept and reported
 * as DOWNLOADED. A cancelled or failed download leaves no file behind.
 */
public class FileDownloader extends Service {
    /**
     * Created during the field initialisation that runs on the main thread, so posts from download
     * threads run on the main looper.
     */
    private final Handler handler = new Handler();
    /**
     * Cancel flags of the running downloads by source URI. Only the main thread touches the map.
     */
    private final Map<String, AtomicBoolean> running = new HashMap<>();
    /**
     * The newest start id seen; stopSelf with it stops the service only if no later start request
     * has arrived.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A second request for a URI that is still downloading is ignored. The service stops once
     * no download is running.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        lastStartId = startId;
        String fromUri = intent != null
                ? intent.getStringExtra("com.example.quran.extra.FROM_URI") : null;
        if (intent != null
                && "com.example.quran.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A CANCEL for a URI that is not downloading finds no flag and does nothing.
            AtomicBoolean cancelled = running.get(fromUri);
            if (cancelled != null) {
                cancelled.set(true);
            }
        } else if (fromUri != null && !running.containsKey(fromUri)) {
            final AtomicBoolean cancelled = new AtomicBoolean();
            // The entry is added before the thread starts, so a CANCEL that arrives at once
            // already finds the flag.
            running.put(fromUri, cancelled);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    download(intent, cancelled);
                }
            }).start();
        }
        // The map is empty here after a CANCEL with nothing running, a request without FROM_URI or
        // a null intent, so the service does not stay alive with nothing to do.
        if (running.isEmpty()) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    /**
     * Runs on the download thread and ends with exactly one DOWNLOADED, CANCELLED or ERROR.
     */
    private void download(Intent request, AtomicBoolean cancelled) {
        String fromUri = request.getStringExtra("com.example.quran.extra.FROM_URI");
        String toPath = request.getStringExtra("com.example.quran.extra.TO_PATH");
        String accept = request.getStringExtra("com.example.quran.extra.ACCEPT_HEADER");
        boolean overwrite = request.getBooleanExtra("com.example.quran.extra.OVERWRITE", false);
        ArrayList<String> refusedTypes =
                request.getStringArrayListExtra("com.example.quran.extra.UNACCEPTABLE_MIME_TYPES");
        File target = new File(toPath);
        // Example: OVERWRITE false and the file already present: no connection is made and
        // DOWNLOADED is sent for the existing file.
        if (!overwrite && target.exists()) {
            finish(request, "DOWNLOADED", null);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; any code other than 200, even another 2xx such as
            // 206, ends as ERROR.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                finish(request, "ERROR", "HTTP " + code + " for " + fromUri);
                return;
            }
            // Normalised to the lower-case type without parameters; contains compares exact
            // strings, so refused entries must be in that form.
            String mimeType = mimeType(connection.getContentType());
            if (refusedTypes != null && refusedTypes.contains(mimeType)) {
                finish(request, "ERROR", "Unacceptable type " + mimeType + " for " + fromUri);
                return;
            }
            // DOWNLOADING goes out only after the code and type checks pass, before any byte is
            // written.
            post(result(request, "DOWNLOADING"));
            File folder = target.getParentFile();
            // getParentFile is null for a bare file name; a folder that mkdirs could not create
            // surfaces as an IOException from FileOutputStream, which ends as ERROR.
            if (folder != null) {
                //noinspection ResultOfMethodCallIgnored
                folder.mkdirs();
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int count;
                // The flag is polled before each read, so a cancel takes effect within one
                // 8192-byte chunk, or once a blocked read returns.
                while (!cancelled.get() && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            // Both streams are closed by now, and a cancel that lands after the last chunk was
            // read still ends as CANCELLED and removes the file.
            if (cancelled.get()) {
                //noinspection ResultOfMethodCallIgnored
                target.delete();
                finish(request, "CANCELLED", null);
            } else {
                finish(request, "DOWNLOADED", null);
            }
        } catch (IOException e) {
            //noinspection ResultOfMethodCallIgnored
            target.delete();
            // Any IOException, from connecting through writing, ends here after the target has
            // been removed, including a file that OVERWRITE was going to replace.
            finish(request, "ERROR", e.toString());
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns for a bad code or type.
                connection.disconnect();
            }
        }
    }

    /**
     * "text/html; charset=utf-8" gives "text/html"; null gives "".
     */
    private static String mimeType(String contentType) {
        if (contentType == null) {
            return "";
        }
        int end = contentType.indexOf(';');
        // Example: " Audio/MPEG ; charset=x" gives "audio/mpeg"; Locale.US keeps the lower-casing
        // independent of the device language.
        return (end >= 0 ? contentType.substring(0, end) : contentType).trim().toLowerCase(Locale.US);
    }

    /**
     * A broadcast with the request's FROM_URI, TO_PATH and AUTOPLAY for the given outcome.
     */
    private static Intent result(Intent request, String outcome) {
        Intent result = new Intent("com.example.quran.FileDownloader.broadcast." + outcome);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.quran.extra.FROM_URI",
                request.getStringExtra("com.example.quran.extra.FROM_URI"));
        result.putExtra("com.example.quran.extra.TO_PATH",
                request.getStringExtra("com.example.quran.extra.TO_PATH"));
        result.putExtra("com.example.quran.extra.AUTOPLAY",
                request.getBooleanExtra("com.example.quran.extra.AUTOPLAY", false));
        return result;
    }

    /**
     * Broadcasts from the main thread.
     */
    private void post(final Intent broadcast) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread in the order posted, so DOWNLOADING always reaches
                // receivers before the final outcome sent by finish.
                sendBroadcast(broadcast);
            }
        });
    }

    /**
     * Broadcasts the final outcome from the main thread, forgets the download and stops the
     * service when it was the last one.
     */
    private void finish(Intent request, String outcome, String errorMessage) {
        // Built on the download thread; only the broadcast, the map removal and the stop wait for
        // the main thread.
        final Intent broadcast = result(request, outcome);
        if (errorMessage != null) {
            broadcast.putExtra("com.example.quran.extra.ERROR_MESSAGE", errorMessage);
        }
        final String fromUri = request.getStringExtra("com.example.quran.extra.FROM_URI");
        handler.post(new Runnable() {
            @Override
            public void run() {
                sendBroadcast(broadcast);
                // Removed only after the final broadcast, so until then a repeated request for the
                // URI is still ignored.
                running.remove(fromUri);
                // Each finish checks on its own; with two downloads running, the service stops
                // only after the second one ends.
                if (running.isEmpty()) {
                    stopSelf(lastStartId);
                }
            }
        });
    }
}
