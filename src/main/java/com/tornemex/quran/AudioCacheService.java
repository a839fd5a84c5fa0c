/*
 * Keeps an in-memory map of audio files by URI, together with each entry's status, local path and
 * playable flag, and exposes it through AudioCacheStore calls that all delegate to that map.
 * Downloads, cancels, deletes, saves and loads of the map are handed to other services or tasks
 * through intents. Three nested receivers, registered in onCreate, turn those workers' result
 * broadcasts into cache updates and this service's own status broadcasts. They share the saving,
 * loading and pending-name fields with the service. When a different file is queued, queuePlayback
 * saves the currently loaded map first and defers the load until the saver reports back. onDestroy
 * starts a final save and then drops the map.
 */
package com.tornemex.quran;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService
        extends Service implements AudioCacheStore {

    /**
     * Set only through setListener. The map gets its own listener, set in onCreate and again
     * whenever a loaded map replaces it.
     */
    CacheListener listener;
    /**
     * Every delegating method reads and writes this map. The loader receiver replaces it wholesale
     * and onDestroy sets it to null, which is why each delegating method checks it for null first.
     */
    AudioCacheStore cache;
    /**
     * Name of the file the current map was loaded from, set on LOADED. queuePlayback and onDestroy
     * save back to it. It stays empty until a load succeeds, and then neither of them saves
     * anything.
     */
    String pendingSaveName = "";
    /**
     * File to load once the running save finishes. The saver receiver clears it after starting
     * that load, and loadCache clears it when it starts the same file directly.
     */
    String pendingLoadName = "";
    boolean isSaving;
    /**
     * Matched against the file name in saver broadcasts so stale results are ignored, and used by
     * startSave to drop a second save of the same name. It is null until onCreate sets it to "".
     */
    String savingFileName;
    boolean isLoading;
    /**
     * Plays the same role for loads that savingFileName plays for saves: it matches loader
     * broadcasts and lets loadCache drop duplicate requests.
     */
    String loadingFileName;

    private final Handler handler = new Handler();
    /**
     * A null value means the receiver is not registered. onCreate registers each receiver and
     * onDestroy unregisters it and nulls the field, so unregisterReceiver is never called twice on
     * the same one.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Builds a map at construction so the delegating methods have something to use even before
     * onCreate. onCreate keeps this map unless it is null or the EMPTY instance.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap();
    }

    /**
     * From TIRAMISU on, the overload with flags is used with RECEIVER_NOT_EXPORTED, so the
     * receivers are not reachable by other apps' broadcasts. Older versions fall back to the
     * two-argument overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Sends the current map as a Parcelable extra, with the target name, to AudioCacheSaver. A
     * null or empty name, a null map, or a name equal to savingFileName is ignored. For example,
     * calling startSave("a.dat") twice before the saver reports back starts only one save, because
     * savingFileName is "a.dat" until the saver receiver resets it.
     */
    private void startSave(String fileName) {
        if (fileName != null && fileName.length() > 0
                && cache != null
                && !fileName.equals(savingFileName)) {
            Intent intent =
                    new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.example.quran.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.example.quran.extra.FILENAME", fileName);
            isSaving = true;
            savingFileName = fileName;
            startService(intent);
        }
    }

    /**
     * This and the other AudioCacheStore overrides below forward to cache. When cache is null, as
     * after onDestroy, they do nothing or return a neutral value: an empty item, "", false or
     * CacheStatus.NONE.
     */
    @Override
    public final CacheItem getItem(String path) {
        return null != cache ? cache.getItem(path) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        return null != cache ? cache.getCacheDirectory() : "";
    }

    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (null != cache) cache.setProgress(uri, progress);
    }

    @Override
    public final void setStatusAndProgress(String uri, int progress, CacheStatus status) {
        if (null != cache) cache.setStatusAndProgress(uri, progress, status);
    }

    @Override
    public final void setStatus(String uri, CacheStatus status) {
        if (null != cache) cache.setStatus(uri, status);
    }

    @Override
    public final void setLocalPath(String uri, String localPath) {
        if (null != cache) cache.setLocalPath(uri, localPath);
    }

    /**
     * Uses the same FROM_URI, TO_PATH and AUTOPLAY extras as the ALREADY_IN_CACHE broadcast in
     * download, so a listener can handle a fresh download and a cache hit the same way.
     */
    final void notifyDownloaded(String uri, String toPath, boolean autoPlay) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.example.quran.AudioCache.broadcast.DOWNLOADED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.example.quran.extra.FROM_URI", uri);
        statusIntent.putExtra("com.example.quran.extra.TO_PATH", toPath);
        statusIntent.putExtra("com.example.quran.extra.AUTOPLAY", autoPlay);
        sendBroadcast(statusIntent);
    }

    @Override
    public final void setPlayable(String uri, boolean playable) {
        if (null != cache) cache.setPlayable(uri, playable);
    }

    /**
     * Returns true when the file is already on disk or a download has been queued. It returns
     * false for a null or empty path, when cache is null, or when nothing is cached and
     * ConnectivityChecker reports no connection. A fresh download is only started; its progress
     * arrives later through FileDownloaderReceiver.
     */
    public final boolean download(String path, boolean overwrite, boolean autoPlay) {
        boolean downloadQueued = false;
        if (null != cache
                && null != path
                && path.length() > 0) {
            // With overwrite true this whole check is skipped and the file is always downloaded
            // again. Without it, a tracked entry whose file is missing from disk leaves
            // downloadQueued false and falls through to a new download.
            if (!overwrite && cache.hasFile(path)) {
                String toPath = cache.getLocalPath(path);
                // Example: the entry is known, overwrite is false and the local file exists. The
                // status becomes READY, ALREADY_IN_CACHE is broadcast with the stored path, and no
                // network check or download happens.
                if (new File(toPath).exists()) {
                    cache.setStatus(path, CacheStatus.READY);
                    Intent statusIntent = new Intent();
                    statusIntent.setAction("com.example.quran.AudioCache.broadcast.ALREADY_IN_CACHE");
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra("com.example.quran.extra.FROM_URI", path);
                    statusIntent.putExtra("com.example.quran.extra.TO_PATH", toPath);
                    statusIntent.putExtra("com.example.quran.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(statusIntent);
                    downloadQueued = true;
                }
            }
            // Connectivity is checked only on the download path, so files already cached are
            // served while offline.
            if (!downloadQueued && ConnectivityChecker.isAvailable()) {
                downloadQueued = true;
                // QUEUED marks the time before the downloader reports progress.
                // FileDownloaderReceiver moves the entry to DOWNLOADING, and cancelDownload
                // ignores entries that are still QUEUED.
                cache.setStatus(path, CacheStatus.QUEUED);
                //Ensure the cache folder exists before a download starts
                File cacheDir = new File(cache.getCacheDirectory());
                //noinspection ResultOfMethodCallIgnored
                cacheDir.mkdirs();
                //Start download
                String toPath = cache.createLocalPath(path);
                // The generated path is stored before the intent is built, and the TO_PATH extra
                // reads it back from the map, so the downloader writes to exactly the path the
                // cache records.
                cache.setLocalPath(path, toPath);
                Intent downloadIntent =
                        new Intent(AudioCacheService.this, FileDownloader.class);
                downloadIntent.putExtra("com.example.quran.extra.FROM_URI", path);
                downloadIntent.putExtra("com.example.quran.extra.TO_PATH", cache.getLocalPath(path));
                downloadIntent.putExtra("com.example.quran.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.example.quran.extra.AUTOPLAY", autoPlay);
                downloadIntent.putExtra("com.example.quran.extra.OVERWRITE", false);
                ArrayList<String> bannedMimeTypes = new ArrayList<>();
                bannedMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.example.quran.extra.UNACCEPTABLE_MIME_TYPES", bannedMimeTypes);
                startService(downloadIntent);
            }
        }
        return downloadQueued;
    }

    /**
     * Sends ERROR with an empty FILE extra. It is used when no file name is available: saver and
     * loader failures, and downloader errors that carry no message.
     */
    final void notifyError() {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.example.quran.AudioCache.broadcast.ERROR");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.example.quran.extra.FILE", "");
        sendBroadcast(statusIntent);
    }

    /**
     * The status travels as the enum constant's name() string, not as the enum itself.
     */
    final void notifyStatusChange(String uri, CacheStatus newStatus) {
        //Inform listeners of the new state
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.example.quran.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.example.quran.extra.STATUS", newStatus.name());
        statusIntent.putExtra("com.example.quran.extra.FILE", uri);
        sendBroadcast(statusIntent);
    }

    /**
     * Sent by FileDownloaderReceiver once the downloader reports that a tracked URI is in
     * progress.
     */
    final void notifyDownloading(String uri, String toPath) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.example.quran.AudioCache.broadcast.DOWNLOADING");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.example.quran.extra.FROM_URI", uri);
        statusIntent.putExtra("com.example.quran.extra.TO_PATH", toPath);
        sendBroadcast(statusIntent);
    }

    @Override
    public final boolean isTracked(String uri) {
        return null != cache && cache.isTracked(uri);
    }

    /**
     * Reuses the FROM_URI key for the cache key and the TO_PATH key for the deleted local file's
     * name.
     */
    final void notifyDeleted(String cacheFile, String cacheName) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.example.quran.AudioCache.broadcast.DELETED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.example.quran.extra.FROM_URI", cacheFile);
        statusIntent.putExtra("com.example.quran.extra.TO_PATH", cacheName);
        sendBroadcast(statusIntent);
    }

    @Override
    public final boolean hasFile(String key) {
        return null != cache && cache.hasFile(key);
    }

    @Override
    public final CacheStatus getStatus(String uri) {
        return null != cache ? cache.getStatus(uri) : CacheStatus.NONE;
    }

    /**
     * Same ERROR action as notifyError, with the URI in FILE and the text in ERROR_MESSAGE.
     */
    final void notifyErrorMessage(String fromUri, String errorMessage) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.example.quran.AudioCache.broadcast.ERROR");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.example.quran.extra.ERROR_MESSAGE", errorMessage);
        statusIntent.putExtra("com.example.quran.extra.FILE", fromUri);
        sendBroadcast(statusIntent);
    }

    @Override
    public final String getLocalPath(String filePath) {
        return null != cache ? cache.getLocalPath(filePath) : "";
    }

    @Override
    public final String getFileName(String path) {
        return null != cache ? cache.getFileName(path) : "";
    }

    @Override
    public final String createLocalPath(String path) {
        return null != cache ? cache.createLocalPath(path) : "";
    }

    /**
     * Starts AudioCacheLoader for the named file. The loaded map comes back later in the LOADED
     * broadcast. Like startSave, it ignores null or empty names, a null map, and a name already
     * being loaded. Clearing pendingLoadName when it names this same file stops the saver receiver
     * from starting the load a second time.
     */
    final void loadCache(String loadName) {
        if (loadName != null && loadName.length() > 0
                && null != cache
                && !loadName.equals(loadingFileName)) {
            Intent intent =
                    new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.quran.extra.FILENAME", loadName);
            isLoading = true;
            loadingFileName = loadName;
            startService(intent);
            if (loadName.equals(pendingLoadName)) pendingLoadName = "";
        }
    }

    /**
     * Switches the cache to another file, saving the current one first. Example: with
     * pendingSaveName "a.dat", a request for "b.dat" sets pendingLoadName to "b.dat" and saves
     * a.dat; when the saver reports SAVED, CANCELLED or ERROR for a.dat, its receiver loads b.dat.
     * A request for "a.dat" only clears pendingLoadName, since that file is already loaded. With
     * nothing loaded yet, the file is loaded at once.
     */
    public final void queuePlayback(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (pendingSaveName != null
                    && pendingSaveName.length() != 0) {
                if (!fileName.equals(pendingSaveName)) {
                    pendingLoadName = fileName;
                    startSave(pendingSaveName);
                } else {
                    pendingLoadName = "";
                }
            } else {
                loadCache(fileName);
            }
        }
    }

    /**
     * Acts only when the entry is DOWNLOADING; QUEUED and every other status are left alone. The
     * status is not changed here. It becomes CANCELLED only when the downloader broadcasts
     * CANCELLED for that URI.
     */
    public final void cancelDownload(String fromUrl) {
        //Ask the downloader to cancel a running download
        if (null != cache && null != fromUrl && fromUrl.length() > 0) {
            CacheStatus status = cache.getStatus(fromUrl);
            if (status != CacheStatus.QUEUED) {
                if (status == CacheStatus.DOWNLOADING) {
                    Context appContext = getApplicationContext();
                    Intent cancelIntent =
                            new Intent("com.example.quran.FileDownloader.action.CANCEL", null, appContext, FileDownloader.class);
                    cancelIntent.putExtra("com.example.quran.extra.FROM_URI", fromUrl);
                    startService(cancelIntent);
                }
            }
        }
    }

    /**
     * Returns true as soon as the key is known to the map, before any file is removed, and also
     * when its local path is empty. An existing file is deleted asynchronously by
     * CacheFileDeleteTask, with DeleteCallback handling the outcome. If the file is already gone,
     * the entry is simply marked unplayable and READY. Nothing happens unless ConnectivityChecker
     * reports a connection.
     */
    public final boolean deleteItem(String cacheFile) {
        //Delete a URL from the cache
        boolean result = false;
        if (null != cache
                && cacheFile != null
                && cacheFile.length() > 0
                && ConnectivityChecker.isAvailable()) {
            if (cache.hasFile(cacheFile)) {
                result = true;
                String cacheName = cache.getLocalPath(cacheFile);
                if (cacheName != null && cacheName.length() > 0) {
                    File cachedFile = new File(cacheName);
                    if (cachedFile.exists()) {
                        new CacheFileDeleteTask(
                                new DeleteCallback(this, cacheFile, cacheName))
                                .execute(cacheName);
                    } else {
                        cache.setPlayable(cacheFile, false);
                        cache.setStatus(cacheFile, CacheStatus.READY);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Sent by the saver receiver when a save of the tracked file name completes.
     */
    final void notifySaved(String fileName) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.example.quran.AudioCache.broadcast.SAVED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.example.quran.extra.FILENAME", fileName);
        sendBroadcast(statusIntent);
    }

    /**
     * Sent by the loader receiver after the loaded map has been installed as cache.
     */
    final void notifyLoaded(String fileName) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.example.quran.AudioCache.broadcast.LOADED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.example.quran.extra.FILENAME", fileName);
        sendBroadcast(statusIntent);
    }

    /**
     * Shared by the saver and loader receivers, so listeners cannot tell from the action alone
     * whether a save or a load was cancelled.
     */
    final void notifyCancelled(String fileName) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.example.quran.AudioCache.broadcast.CANCELLED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.example.quran.extra.FILENAME", fileName);
        sendBroadcast(statusIntent);
    }

    /**
     * FileDownloaderReceiver passes the downloader's ERROR_MESSAGE text here, so that text goes
     * out in the FILE extra.
     */
    final void notifyErrorFile(String fileName) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.example.quran.AudioCache.broadcast.ERROR");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.example.quran.extra.FILE", fileName);
        sendBroadcast(statusIntent);
    }

    //region Overrides
    @Override
    public IBinder onBind(Intent intent) {
        //Return the binder so callers can interact with this service
        return new ServiceBinder(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        //Enable rebinding to this service
        return true;
    }

    /**
     * Keeps the constructor's map unless it is null or the shared EMPTY instance, then attaches
     * the service's listener to it. Each receiver is created and registered only if its field is
     * null. The saving and loading flags are reset together with their receiver's registration, so
     * no earlier name blocks the first save or load.
     */
    @Override
    public void onCreate() {
        if (cache == null
                || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        //Register for callbacks from the cache
        cache.setListener(new ServiceCacheListener(this));

        //Create a broadcast receiver for cache download statuses
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter =
                    new IntentFilter("com.example.quran.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.example.quran.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.example.quran.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.example.quran.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, downloaderFilter);
        }

        //Create a receiver for cache save statuses
        if (saverReceiver == null) {
            IntentFilter saverFilter =
                    new IntentFilter("com.example.quran.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.example.quran.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.quran.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null)
                registerAppReceiver(saverReceiver, saverFilter);
            isSaving = false;
            savingFileName = "";
        }

        //Create a broadcast receiver for cache load statuses
        if (loaderReceiver == null) {
            IntentFilter loaderFilter =
                    new IntentFilter("com.example.quran.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.example.quran.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.quran.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loaderFilter);
                isLoading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * Unregisters the receivers, then saves, then releases the map. The save must come before
     * cache is set to null, because startSave does nothing when cache is null. Resetting
     * savingFileName just before also keeps an earlier save of the same name from blocking it. If
     * no map was ever loaded, pendingSaveName is empty and nothing is saved.
     */
    @Override
    public void onDestroy() {
        //Unregister broadcast receivers
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            isSaving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            isLoading = false;
            loadingFileName = "";
        }

        //Save and release the cache
        startSave(pendingSaveName);
        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * SAVE_CACHE and LOAD_CACHE fall back to "com.example.quran_cache.dat" when no FILENAME extra
     * is given. DOWNLOAD defaults both OVERWRITE and AUTOPLAY to false. START_NOT_STICKY means the
     * system does not recreate the service after killing it unless start intents are still
     * pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String command = intent.getAction();
        //noinspection StatementWithEmptyBody
        if (command.equals("com.example.quran.AudioCache.action.START")) {
        } else if (command.equals("com.example.quran.AudioCache.action.SAVE_CACHE")) {
            String saveName =
                    intent.getStringExtra("com.example.quran.extra.FILENAME");
            if (null == saveName || saveName.length() == 0)
                saveName = "com.example.quran_cache.dat";
            startSave(saveName);
        } else if (command.equals("com.example.quran.AudioCache.action.LOAD_CACHE")) {
            String loadName =
                    intent.getStringExtra("com.example.quran.extra.FILENAME");
            if (null == loadName || loadName.length() == 0)
                loadName = "com.example.quran_cache.dat";
            loadCache(loadName);
        } else if (command.equals("com.example.quran.AudioCache.action.SET_ITEM")) {
        } else if (command.equals("com.example.quran.AudioCache.action.DOWNLOAD")) {
            String downloadUrl =
                    intent.getStringExtra("com.example.quran.extra.FROM_URI");
            boolean isOverwrite =
                    intent.getBooleanExtra("com.example.quran.extra.OVERWRITE", false);
            boolean shouldAutoPlay = intent.getBooleanExtra("com.example.quran.extra.AUTOPLAY", false);
            download(downloadUrl, isOverwrite, shouldAutoPlay);
        } else if (command.equals("com.example.quran.AudioCache.action.DELETE")) {
            String path = intent.getStringExtra("com.example.quran.extra.FROM_URI");
            deleteItem(path);
        }

        return Service.START_NOT_STICKY;
    }
    //endregion

    public static class FileDownloaderReceiver
            extends BroadcastReceiver {

        /**
         * Receives the downloader's broadcasts for this service. Broadcasts for URIs the map does
         * not track are ignored, so late results for removed or unknown entries leave the cache
         * untouched.
         */
        final AudioCacheService service;

        public FileDownloaderReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.quran.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl =
                        intent.getStringExtra("com.example.quran.extra.FROM_URI");
                if (null != fromUrl
                        && fromUrl.length() > 0
                        && service.cache.isTracked(fromUrl)) {
                    String toPath =
                            intent.getStringExtra("com.example.quran.extra.TO_PATH");
                    service.cache.setStatus(fromUrl, CacheStatus.DOWNLOADING);
                    service.notifyDownloading(fromUrl, toPath);
                }
            }
            if ("com.example.quran.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUrl =
                        intent.getStringExtra("com.example.quran.extra.FROM_URI");
                if (null != fromUrl
                        && fromUrl.length() > 0
                        && service.cache.isTracked(fromUrl)) {
                    String toPath =
                            intent.getStringExtra("com.example.quran.extra.TO_PATH");
                    // The entry is made playable before its status changes to DOWNLOADED, so the
                    // status change already sees it as playable.
                    service.cache.setPlayable(fromUrl, true);
                    service.cache.setStatus(fromUrl, CacheStatus.DOWNLOADED);
                    boolean autoPlay =
                            intent.getBooleanExtra("com.example.quran.extra.AUTOPLAY", false);
                    service.notifyDownloaded(fromUrl, toPath, autoPlay);
                }
            } else if ("com.example.quran.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl =
                        intent.getStringExtra("com.example.quran.extra.FROM_URI");
                if (null != fromUrl
                        && fromUrl.length() > 0
                        && service.cache.isTracked(fromUrl)) {
                    service.cache.setStatus(fromUrl, CacheStatus.CANCELLED);
                }
            } else if ("com.example.quran.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl =
                        intent.getStringExtra("com.example.quran.extra.FROM_URI");
                if (null != fromUrl
                        && fromUrl.length() > 0
                        && service.cache.isTracked(fromUrl)) {
                    service.cache.setStatus(fromUrl, CacheStatus.ERROR);
                    String errorFileName =
                            intent.getStringExtra("com.example.quran.extra.ERROR_MESSAGE");
                    // When the downloader gives a non-empty message, it becomes the FILE extra of
                    // ERROR; otherwise FILE is empty.
                    if (null != errorFileName && errorFileName.length() > 0)
                        service.notifyErrorFile(errorFileName);
                    else service.notifyError();
                }
            }
        }
    }

    public static class AudioCacheSaverReceiver
            extends BroadcastReceiver {

        /**
         * Receives the saver's broadcasts for this service.
         */
        final AudioCacheService service;

        public AudioCacheSaverReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.quran.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fromFileName =
                        intent.getStringExtra("com.example.quran.extra.FILENAME");
                if (null != fromFileName
                        && fromFileName.equals(service.savingFileName)) {
                    service.notifySaved(fromFileName);
                    service.isSaving = false;
                    service.savingFileName = "";
                    if (null != service.pendingLoadName
                            && service.pendingLoadName.length() > 0) {
                        service.loadCache(service.pendingLoadName);
                        service.pendingLoadName = "";
                    }
                }
            } else if ("com.example.quran.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fromFileName =
                        intent.getStringExtra("com.example.quran.extra.FILENAME");
                if (null != fromFileName
                        && fromFileName.equals(service.savingFileName)) {
                    service.notifyCancelled(fromFileName);
                    service.isSaving = false;
                    service.savingFileName = "";
                    if (null != service.pendingLoadName
                            && service.pendingLoadName.length() > 0) {
                        service.loadCache(service.pendingLoadName);
                        service.pendingLoadName = "";
                    }
                }
            } else if ("com.example.quran.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fromFileName =
                        intent.getStringExtra("com.example.quran.extra.FILENAME");
                if (null != fromFileName
                        && fromFileName.equals(service.savingFileName)) {
                    service.notifyError();
                    service.isSaving = false;
                    service.savingFileName = "";
                    if (null != service.pendingLoadName
                            && service.pendingLoadName.length() > 0) {
                        service.loadCache(service.pendingLoadName);
                        service.pendingLoadName = "";
                    }
                }
            }
        }
    }

    public static class AudioCacheLoaderReceiver
            extends BroadcastReceiver {

        /**
         * Receives the loader's broadcasts for this service.
         */
        final AudioCacheService service;

        public AudioCacheLoaderReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.quran.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fromFileName = intent.getStringExtra("com.example.quran.extra.FILENAME");
                if (null != fromFileName
                        && fromFileName.equals(service.loadingFileName)) {
                    service.pendingSaveName = fromFileName;
                    service.cache =
                            (AudioCacheMap) intent.getParcelableExtra("com.example.quran.extra.AUDIO_CACHE");
                    if (fromFileName.equals(service.pendingLoadName))
                        service.pendingLoadName = "";
                    service.cache.setListener(new MapCacheListener(this));
                    service.notifyLoaded(fromFileName);
                    service.isLoading = false;
                    service.loadingFileName = "";
                }
            } else if ("com.example.quran.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fromFileName = intent.getStringExtra("com.example.quran.extra.FILENAME");
                if (null != fromFileName
                        && fromFileName.equals(service.loadingFileName)) {
                    service.notifyCancelled(fromFileName);
                    service.isLoading = false;
                    service.loadingFileName = "";
                }
            } else if ("com.example.quran.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fromFileName = intent.getStringExtra("com.example.quran.extra.FILENAME");
                if (null != fromFileName
                        && fromFileName.equals(service.loadingFileName)) {
                    service.notifyError();
                    service.isLoading = false;
                    service.loadingFileName = "";
                }
            }
        }
    }
}
