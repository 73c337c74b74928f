/*
 * Keeps the active map of audio URIs to cached files and hands the real work to separate services:
 * FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and read cache files,
 * and AudioCacheUpdater records downloads that belong to a cache file other than the active one.
 * Requests arrive as start intents in onStartCommand or as direct calls through the binder.
 * Results come back as local broadcasts to four inner receivers, which update the map, the pending
 * download set, the active download counter and the saving and loading names, then re-broadcast
 * the outcome. The static cacheMaps registry holds maps by cache file name; startSaver fills it
 * before the saver starts, and switching and merging read from it. Receivers are registered in
 * onCreate and unregistered in onDestroy, which also saves the cache if it changed since the last
 * save.
 */
package com.lanrimex.lagurockbaratoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.lanrimex.lagurockbaratoffline.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service and as a bound one; onBind wraps this instance in a
 * ServiceBinder, so bound callers use the public methods directly on the same state that the start
 * intents change.
 */
public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Static, so every service instance in the process shares it; stays null until putCacheMap
     * first gets a non-empty name, and getCacheMap returns null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * The map every accessor and receiver works on. Set to null in onDestroy, after which the
     * public getters return "", false or CacheItem.empty() and the setters do nothing.
     */
    private AudioCacheMap cacheMap;
    /**
     * Cache file the active map belongs to; empty until setCurrentCache runs. While it is empty,
     * saveIfModified and SAVE or LOAD intents without a filename start nothing, because startSaver
     * and startLoader ignore empty names.
     */
    private String currentFilename = "";
    /**
     * Name of the save in progress, or "" when none. startSaver refuses a second save of the same
     * name, and the saver receiver ignores results whose name does not match.
     */
    private String savingFilename;
    /**
     * Name of the plain load in progress, or "" when none. startLoader refuses to start the same
     * name twice; merge loads from startMergeAndDelete do not set it.
     */
    private String loadingFilename;
    /**
     * A load to run once the current save ends; the saver receiver starts it on SAVED, CANCELLED
     * or ERROR, and startLoader clears it when it starts that same name.
     */
    private String pendingFilename = "";
    /**
     * Stamped by each item state change and each completed load; isModifiedSinceSave compares it
     * with lastSavedTime.
     */
    private long lastModifiedTime;
    /**
     * Stamped when the saver reports SAVED for savingFilename, not when the save starts.
     */
    private long lastSavedTime;
    /**
     * These four stay null while unregistered, and onCreate registers only the null ones, so each
     * receiver is registered at most once.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Counts foreground notification requests: showForegroundNotification adds one and
     * finishDownload removes one, so each counted path must call finishDownload once or the
     * notification stays up.
     */
    private int activeDownloads;
    private StatusListener listener;
    /**
     * URIs handed to the downloader that have not reported an outcome. Created on first add and
     * reset to null when it empties, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates change the same notification shown under one id.
     */
    private NotificationCompat.Builder notificationBuilder;
    LocalBroadcastManager broadcastManager;

    /**
     * Reports file deletions from the map as DELETED broadcasts, or as ERROR broadcasts carrying a
     * formatted message with the path.
     */
    private AudioCacheMap.CacheEventListener mapListener = new AudioCacheMap.CacheEventListener() {
        @Override
        public final void onDelete(String uri, String path, boolean deleted) {
            if (deleted)
                broadcastDeleted(uri, path);
            else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Called by the map on each item state change. The stamp it sets is what makes
     * isModifiedSinceSave true, so a save after a download only happens because this listener is
     * attached.
     */
    private StatusListener itemListener = new StatusListener() {
        @Override
        public final void onStateChanged(String uri, CacheState newState) {
            lastModifiedTime = System.currentTimeMillis();

            // Broadcasts the state by its enum name, so receivers compare strings, not CacheState
            // values.
            Intent intent = new Intent();
            intent.setAction(ACTION_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, newState.name());
            intent.putExtra(EXTRA_FILE, uri);
            broadcastManager.sendBroadcast(intent);

            // Optional extra listener, reached after the broadcast has gone out.
            if (listener != null)
                listener.onStateChanged(uri, newState);
        }
    };

    /**
     * A map exists from construction on, but its status listener is attached only in onCreate, so
     * state changes made before onCreate are neither broadcast nor stamped.
     */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
    }

    public void onCreate() {
        super.onCreate();

        // Local broadcasts stay inside this process; the receivers below hear only what this app
        // sends.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Channels exist from API 26 on; the id "audio_cache" must match the one used in
        // getNotificationBuilder, or the download notification has no channel to post to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // frequent progress updates stay quiet.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or the shared EMPTY_MAP instance, so item changes never land in
        // that shared instance.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY_MAP)) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
        }

        // Attaching the listener here covers the map made in the constructor as well as a
        // replacement made just above.
        cacheMap.statusListener = itemListener;

        // Listens for the five downloader outcomes; the handling is in FileDownloaderReceiver.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.lagurockbaratoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.lagurockbaratoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.lagurockbaratoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.lagurockbaratoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.lagurockbaratoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.lagurockbaratoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.lagurockbaratoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.lagurockbaratoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in progress, so the first startSaver call is not blocked.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.lagurockbaratoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.lagurockbaratoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.lagurockbaratoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.lagurockbaratoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load in progress for the same reason.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.lagurockbaratoffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.lagurockbaratoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.lagurockbaratoffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a fresh binder, but every one wraps the same service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action is handled once per start; an intent without an action reaches equals on
        // null here.
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            // Just needed for switching on the broadcastReceivers
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            // An empty or missing filename falls back to the active cache file; if both are empty,
            // startSaver ignores the request.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0))
                filename = currentFilename;

            // With onlyIfChanged true, the save runs only when lastModifiedTime is later than
            // lastSavedTime; with false, it always reaches startSaver.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);

            if (!onlyIfChanged || isModifiedSinceSave())
                saveCache(filename);
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0))
                filename = currentFilename;

            // startLoader ignores empty names and a name that is already loading.
            startLoader(filename);
        }
        else if (!action.equals(ACTION_SET_ITEM)) {
            // ACTION_SET_ITEM intents are accepted but change nothing; every other unknown action
            // is ignored as well.
            if (action.equals(ACTION_DOWNLOAD)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                // The PendingIntent travels with the download request and is sent when the
                // download, or the updater for another cache file, reports success with autoplay
                // set.
                PendingIntent startPlaybackIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                enqueueDownload(uri, overwrite, autoplay, startPlaybackIntent);
            }
            else if (action.equals(ACTION_DELETE)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                deleteCachedFile(uri);
            }
        }

        // The system does not restart the service with a null intent after killing it; a new start
        // intent is needed.
        return START_NOT_STICKY;
    }

    /**
     * Reuses one notification id, so a second download replaces the shown notification instead of
     * adding one, while the counter still rises by one per call.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so no late outcome can touch the map while it is being saved and
        // detached below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save cache if needed
        saveIfModified();

        // Detach the listeners from the current cache map
        if (cacheMap != null) {
            // The map may still be held in the static cacheMaps for a running saver; clearing both
            // listeners keeps it from calling back into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.eventListener = null;
        }

        // From here on the public getters return their empty defaults.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Saves under currentFilename; when that is empty, startSaver starts nothing.
     */
    private void saveIfModified() {
        if (isModifiedSinceSave()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Starts a save only with a non-empty name, a map and no save of the same name in progress.
     */
    private void startSaver(String filename, AudioCacheMap localCacheMap) {
        if (filename != null && filename.length() > 0 &&
                localCacheMap != null && !filename.equals(savingFilename)) {

            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // The saver gets only the filename in its intent, so the map is published in the
            // static registry under that name before the saver starts.
            putCacheMap(filename, localCacheMap);

            saveIntent.putExtra(EXTRA_FILENAME, filename);

            // Marked before the service starts, so a repeat request for this name is refused until
            // a saver result clears the mark.
            savingFilename = filename;

            // Started as a foreground service, so on API 26 and later the saver must call
            // startForeground soon after starting.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Starts a plain load; the LOADED result is matched against currentFilename and
     * loadingFilename in AudioCacheLoaderReceiver.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !(filename.equals(loadingFilename))) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra(EXTRA_FILENAME, filename);
            loadingFilename = filename;

            startService(loadIntent);

            // Starting a queued name here means the saver receiver will not start it a second
            // time.
            if (filename.equals(pendingFilename))
                pendingFilename = "";
        }
    }

    /**
     * A null map removes the entry, and an empty or null name is ignored. Example:
     * putCacheMap("a", m) stores m, and putCacheMap("a", null) removes it.
     */
    public static void putCacheMap(String filename, AudioCacheMap localCacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (localCacheMap != null)
                    cacheMaps.put(filename, localCacheMap);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, an unknown name, or a registry that was never
     * created.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;

        if (filename != null && filename.length() > 0 && cacheMaps != null)
            result = cacheMaps.get(filename);

        return result;
    }

    /**
     * Loads another cache file with the merge flag; AudioCacheLoaderReceiver then calls
     * mergeAndDelete. It skips names already marked not found and the active file, needs a
     * non-null name, and does not set loadingFilename, so it neither blocks a plain load nor is
     * blocked by one.
     */
    public final void startMergeAndDelete(String filename) {
        if (filename.length() > 0 &&
                !isMarkedNotFound(this, filename) &&
                !filename.equals(currentFilename)) {

            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra(EXTRA_FILENAME, filename);
            loadIntent.putExtra("com.example.lagurockbaratoffline.extra.MERGE_AND_DELETE", true);
            startService(loadIntent);
        }
    }

    /**
     * Registers the active map under its own name and then asks for a save, so the old file keeps
     * its contents before the active map changes.
     */
    private void saveCurrentCache() {
        putCacheMap(currentFilename, cacheMap);
        saveCache(currentFilename);
    }

    /**
     * Makes filename the active cache. With no registered map, a fresh map is registered, made
     * active and a load starts; the LOADED result calls this method again with mergeIncoming true.
     * With a registered map, that map gets both listeners and, if asked, absorbs the entries of
     * the map that was active, then becomes active.
     */
    private void setCurrentCache(String filename, boolean mergeIncoming) {
        AudioCacheMap map = getCacheMap(filename);

        if (map == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
            cacheMap.statusListener = itemListener;
            putCacheMap(filename, cacheMap);

            // Loads in the background; until LOADED arrives, downloads and state changes go into
            // the fresh map.
            startLoader(filename);
        }
        else {
            map.eventListener = mapListener;
            map.statusListener = itemListener;

            // Merges only when the maps differ, so a map is never merged into itself.
            if (mergeIncoming && cacheMap != null &&
                    (map != cacheMap))
                map.mergeFrom(cacheMap);

            cacheMap = map;
        }

        // Set on both paths, so loader and downloader results tagged with this name are now
        // treated as local.
        currentFilename = filename;
    }

    /**
     * The filename must not be null; an empty one is ignored. Switching from a named cache saves
     * it and switches without merging. Switching from an unnamed cache merges its entries into the
     * target, so items added before any file was chosen are kept. With no map, it simply switches.
     * Asking for the active name again changes nothing.
     */
    public final void switchCache(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null &&
                    !filename.equals(currentFilename)) {

                if (currentFilename != null && currentFilename.length() > 0) {
                    saveCurrentCache();
                    setCurrentCache(filename, false);
                }
                else
                    setCurrentCache(filename, true);
            }
            else if (cacheMap == null) {
                setCurrentCache(filename, false);
            }
        }
    }

    /**
     * Strictly later: equal stamps count as saved. Example: a change at 1000 and a save at 900
     * give true; after a SAVED at 1200 it gives false.
     */
    private boolean isModifiedSinceSave() {
        return (lastModifiedTime > lastSavedTime);
    }

    /**
     * Adding a URI that is already present leaves the set unchanged, so a URI stays counted as
     * pending once.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();

        pendingDownloads.add(uri);
    }

    /**
     * A null URI counts as not pending.
     */
    final boolean isPendingDownload(String uri) {
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    /**
     * Plain download: reuses an existing file, no autoplay and no PendingIntent.
     */
    public final boolean download(String uri) {
        return enqueueDownload(uri, false, false, null);
    }

    /**
     * Built on first use with the "audio_cache" channel; ongoing so it cannot be swiped away, and
     * alert-once so later progress updates do not alert again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Returns true when the file is already pending, already cached or the download was started,
     * and false otherwise. Each call past the pending check counts one active download, which is
     * released here for the cached and failed cases and later by a receiver for a started
     * download. Example: two URIs enqueued give a count of 2; the first DOWNLOADED leaves 1 and
     * the notification; the second brings it to 0, saves if modified and removes the notification.
     */
    public final boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent playbackIntent) {
        // A repeat request for a pending URI returns before the counter rises, so one download is
        // never counted twice.
        if (isPendingDownload(uri)) {
            return true;
        }

        // The notification starts with empty text; the PROGRESS handler fills in the file name.
        showForegroundNotification(getNotificationBuilder()
                .setContentText("").build());

        if (cacheMap != null && uri != null && uri.length() > 0) {
            // Without overwrite, a recorded entry whose file still exists is reused: state READY
            // and an ALREADY_IN_CACHE broadcast. An entry whose file is gone falls through to a
            // new download.
            if (!overwrite && cacheMap.hasEntry(uri)) {
                String path = cacheMap.getFilePath(uri);
                File file = new File(path);

                if (file.exists()) {
                    cacheMap.setState(uri, CacheState.READY);
                    broadcastAlreadyInCache(uri, path);
                    finishDownload();

                    return true;
                }
            }

            // Without a network nothing is queued; the code falls through to finishDownload and
            // returns false.
            if (NetworkUtils.isAvailable()) {
                cacheMap.setState(uri, CacheState.QUEUED);

                // Ensures the target directory exists; mkdirs returns false when it already does,
                // and that result is not checked.
                File cacheDirectory = new File(cacheMap.getDirectory());
                cacheDirectory.mkdirs();

                // The new path is stored in the map first and read back below, so the downloader
                // gets exactly the path the map holds.
                String path = cacheMap.createTargetPath(uri);
                cacheMap.setPath(uri, path);

                Intent download = new Intent(this, FileDownloader.class);
                download.putExtra(EXTRA_FROM_URI, uri);
                download.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(uri));
                download.putExtra("com.example.lagurockbaratoffline.extra.ACCEPT_HEADER", "audio/*");
                download.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tags the request with the active cache file; FileDownloaderReceiver compares
                // this tag with currentFilename to tell local results from results for a cache
                // switched away from.
                download.putExtra("com.example.lagurockbaratoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                download.putExtra("com.example.lagurockbaratoffline.extra.TIMESTAMP", System.currentTimeMillis());

                if (playbackIntent != null)
                    download.putExtra(EXTRA_AUTOPLAY_INTENT, playbackIntent);

                // The overwrite choice was already applied above by skipping the reuse check, so
                // the downloader is always told false.
                download.putExtra(EXTRA_OVERWRITE, false);

                // text/html is passed to the downloader as a type to reject.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");

                download.putStringArrayListExtra("com.example.lagurockbaratoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(download);
                // Marked pending only after the start request, and only on this path; the cached
                // and no-network paths never add it.
                addPendingDownload(uri);

                return true;
            }
        }

        // Releases the count taken above for a request that started no download.
        finishDownload();
        return false;
    }

    /**
     * Sends a cancel to the downloader only while the item is QUEUED or DOWNLOADING; state and
     * counter change later, when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {

            CacheState state = cacheMap.getState(uri);
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.example.lagurockbaratoffline.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);

                cancelIntent.putExtra(EXTRA_FROM_URI, uri);
                cancelIntent.putExtra("com.example.lagurockbaratoffline.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.example.lagurockbaratoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);

                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true when a network is available and the map has an entry, even if the path turns
     * out empty; false otherwise, including with no map. The file itself is deleted on a
     * background task.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (NetworkUtils.isAvailable() && cacheMap.hasEntry(uri)) {
                final String path = cacheMap.getFilePath(uri);

                // An entry with an empty path is left as it is, but the method still returns true.
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        // The callback runs after the task ends; on success it clears the flag,
                        // sets READY and broadcasts DELETED, otherwise it broadcasts an error with
                        // the path.
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean deleted) {
                                if (deleted) {
                                    cacheMap.setFlag(uri, false);
                                    cacheMap.setState(uri, CacheState.READY);
                                    broadcastDeleted(uri, path);
                                }
                                else {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleteTask.execute(path);
                    }
                    else {
                        // The file is already gone, so the entry is reset at once, with no DELETED
                        // broadcast.
                        cacheMap.setFlag(uri, false);
                        cacheMap.setState(uri, CacheState.READY);
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Returns "" when no map is active.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null)
            return cacheMap.getDirectory();
        else
            return "";
    }

    /**
     * Returns CacheItem.empty() instead of null when no map is active, so callers need no null
     * check.
     */
    public final CacheItem getCacheItem(String uri) {
        if (cacheMap != null)
            return cacheMap.getItem(uri);
        else
            return CacheItem.empty();
    }

    /**
     * False when no map is active; otherwise the map decides.
     */
    public final boolean isFileAvailable(String uri) {
        if (cacheMap != null)
            return cacheMap.isAvailable(uri);
        else
            return false;
    }

    /**
     * False when no map is active.
     */
    public final boolean hasCacheEntry(String uri) {
        if (cacheMap != null)
            return cacheMap.hasEntry(uri);
        else
            return false;
    }

    /**
     * Each setter here passes straight to the map and is silently dropped when no map is active.
     */
    public final void setCacheFlag(String uri, boolean value) {
        if (cacheMap != null)
            cacheMap.setFlag(uri, value);
    }

    public final void setCacheSize(String uri, int size) {
        if (cacheMap != null)
            cacheMap.setSize(uri, size);
    }

    public final void setCacheState(String uri, CacheState state) {
        if (cacheMap != null)
            cacheMap.setState(uri, state);
    }

    public final void setCacheStateWithSize(String uri, int size, CacheState state) {
        if (cacheMap != null)
            cacheMap.setStateWithSize(uri, size, state);
    }

    /**
     * Stores the value under key in the active map; dropped when no map is active.
     */
    public final void setPosition(String key, int ms) {
        if (cacheMap != null)
            cacheMap.setPosition(key, ms);
    }

    /**
     * Returns "" instead of a path when no map is active.
     */
    public final String getCachedFilePath(String uri) {
        if (cacheMap != null)
            return cacheMap.getFilePath(uri);
        else
            return "";
    }

    public final String getCachedFileName(String uri) {
        if (cacheMap != null)
            return cacheMap.getFileName(uri);
        else
            return "";
    }

    /**
     * The one size every map made in this class is built with: in the constructor, onCreate and
     * setCurrentCache.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Each broadcast helper builds a local broadcast in the DEFAULT category; URI events carry the
     * URI and target path, and cache file events carry the filename.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load becomes active and after a merge succeeds.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by saver and loader cancellations; the filename tells which cache file it was.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent with an empty EXTRA_FILE and no message: for saver and loader failures, and for
     * download errors without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries both the URI and a readable message, for failures tied to one file.
     */
    final void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Actions this service accepts in onStartCommand.
     */
    public static final String ACTION_START =
            "com.example.lagurockbaratoffline.AudioCache.action.START";

    public static final String ACTION_SAVE_CACHE =
            "com.example.lagurockbaratoffline.AudioCache.action.SAVE_CACHE";

    public static final String ACTION_LOAD_CACHE =
            "com.example.lagurockbaratoffline.AudioCache.action.LOAD_CACHE";

    public static final String ACTION_SET_ITEM =
            "com.example.lagurockbaratoffline.AudioCache.action.SET_ITEM";

    public static final String ACTION_DOWNLOAD =
            "com.example.lagurockbaratoffline.AudioCache.action.DOWNLOAD";

    public static final String ACTION_DELETE =
            "com.example.lagurockbaratoffline.AudioCache.action.DELETE";

    /**
     * Actions of the local broadcasts this service sends.
     */
    public static final String ACTION_DOWNLOADED =
            "com.example.lagurockbaratoffline.AudioCache.broadcast.DOWNLOADED";

    public static final String ACTION_ALREADY_IN_CACHE =
            "com.example.lagurockbaratoffline.AudioCache.broadcast.ALREADY_IN_CACHE";

    public static final String ACTION_ERROR =
            "com.example.lagurockbaratoffline.AudioCache.broadcast.ERROR";

    public static final String ACTION_CANCELLED =
            "com.example.lagurockbaratoffline.AudioCache.broadcast.CANCELLED";

    public static final String ACTION_DELETED =
            "com.example.lagurockbaratoffline.AudioCache.broadcast.DELETED";

    public static final String ACTION_SAVED =
            "com.example.lagurockbaratoffline.AudioCache.broadcast.SAVED";

    public static final String ACTION_LOADED =
            "com.example.lagurockbaratoffline.AudioCache.broadcast.LOADED";

    public static final String ACTION_STATUS_CHANGE =
            "com.example.lagurockbaratoffline.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Extra keys shared between this service's intents and the download, save, load and update
     * services.
     */
    public static final String EXTRA_FROM_URI =
            "com.example.lagurockbaratoffline.extra.FROM_URI";

    public static final String EXTRA_FILE =
            "com.example.lagurockbaratoffline.extra.FILE";

    public static final String EXTRA_TO_PATH =
            "com.example.lagurockbaratoffline.extra.TO_PATH";

    public static final String EXTRA_OVERWRITE =
            "com.example.lagurockbaratoffline.extra.OVERWRITE";

    public static final String EXTRA_ONLY_IF_CHANGED =
            "com.example.lagurockbaratoffline.extra.ONLY_IF_CHANGED";

    public static final String EXTRA_AUTOPLAY =
            "com.example.lagurockbaratoffline.extra.AUTOPLAY";

    public static final String EXTRA_AUTOPLAY_INTENT =
            "com.example.lagurockbaratoffline.extra.AUTOPLAY_INTENT";

    public static final String EXTRA_FILENAME =
            "com.example.lagurockbaratoffline.extra.FILENAME";

    public static final String EXTRA_ERROR_MESSAGE =
            "com.example.lagurockbaratoffline.extra.ERROR_MESSAGE";

    public static final String EXTRA_STATUS =
            "com.example.lagurockbaratoffline.extra.STATUS";

    /**
     * SharedPreferences file for the not-found marks; each key is PREFS_NOTFOUND followed by a
     * cache filename.
     */
    private static final String PREFS_FILE = "AudioCacheService";
    private static final String PREFS_NOTFOUND = "notfound_";
    /**
     * Marks a cache file as not to be merged again; apply writes in the background, so the mark is
     * readable from memory at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putBoolean(PREFS_NOTFOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * False for a null or empty name and for a name that was never marked.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean result = false;

        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean(PREFS_NOTFOUND + filename, false);
            }
        }

        return result;
    }

    /**
     * Adopts the map loaded from another cache file as the active one and retires that file. The
     * active map's entries are merged into it, it is registered under currentFilename, the old
     * file is deleted, its name is marked not found and its registry entry is dropped. Example:
     * active "a", merging "b": the map of "b" absorbs the entries of "a", becomes the active map
     * stored under "a", and file "b" is deleted and marked. Returns false when no map is
     * registered for the name.
     */
    private boolean mergeAndDelete(String filename) {
        boolean result = false;

        if (filename != null && filename.length() > 0 &&
                !filename.equals(currentFilename)) {

            // Relies on the registry holding a map under this name when LOADED arrives; with none,
            // nothing changes and LOADED is not broadcast.
            AudioCacheMap map = getCacheMap(filename);

            if (map != null) {
                result = true;

                if (result) {
                    map.eventListener = mapListener;
                    map.statusListener = itemListener;

                    // Merges the current entries into the loaded map rather than the reverse, so
                    // the loaded map object becomes the active one.
                    if ((map != cacheMap) && (cacheMap != null))
                        map.mergeFrom(cacheMap);

                    cacheMap = map;
                    // Re-registers under the active file's name, so the next save writes the
                    // merged map there.
                    putCacheMap(currentFilename, cacheMap);
                }

                // getFileStreamPath looks in the app's private files directory, the same place
                // openFileOutput writes to.
                final File file = getFileStreamPath(filename);
                final String path = file.getAbsolutePath();

                if (file.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean deleted) {
                            // The outcome of deleting the merged cache file is ignored
                        }
                    });

                    deleteTask.execute(path);
                }

                // Marked even if the delete fails or the file was absent, so startMergeAndDelete
                // will not load this name again.
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && cacheMaps != null)
                    cacheMaps.remove(filename);
            }
        }

        return result;
    }

    /**
     * Once the last URI is removed the set goes back to null, matching the null checks in
     * isPendingDownload and addPendingDownload.
     */
    private void removePendingDownload(String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    /**
     * Releases one counted download. When none remain it saves a modified cache and removes the
     * foreground notification; the reset to 0 keeps an extra call from pushing the count below
     * zero.
     */
    private void finishDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;

            // Runs before stopForeground, so a save follows each batch of downloads.
            saveIfModified();

            stopForeground(true);
        }
    }

    /**
     * Records a finished download in a cache file that is not the active one. All three values
     * must be non-empty or nothing is sent; the updater's SAVED, CANCELLED and ERROR broadcasts
     * return to AudioCacheUpdaterReceiver.
     */
    private void enqueueUpdate(String cacheFilename, String key, String path, Intent extrasFrom) {
        if (cacheFilename != null && !cacheFilename.isEmpty() &&
                key != null && !key.isEmpty() &&
                path != null && !path.isEmpty()) {
            Intent updater = new Intent("com.example.lagurockbaratoffline.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, getApplicationContext(), AudioCacheUpdater.class);

            if (extrasFrom != null) {
                // Copies every extra from the downloader's broadcast, including autoplay and the
                // PendingIntent, so the updater receiver can still start playback.
                updater.putExtras(extrasFrom.getExtras());
            }

            // Set after the copy, so these three values replace any copied ones with the same
            // keys.
            updater.putExtra("com.example.lagurockbaratoffline.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            updater.putExtra("com.example.lagurockbaratoffline.extra.KEY", key);
            updater.putExtra("com.example.lagurockbaratoffline.extra.PATH", path);

            // Started as a foreground service, so on API 26 and later the updater must call
            // startForeground soon after starting.
            ContextCompat.startForegroundService(this, updater);
        }
    }

    /**
     * Returns the part after the last separator. Example: "/data/cache/song.mp3" gives "song.mp3",
     * "song.mp3" is unchanged and null gives "".
     */
    private static String fileNameOf(String path) {
        String result = path;

        if (result == null)
            result = "";
        else {
            int slashIndex = result.lastIndexOf('/');
            // Backslashes are looked for only when there is no forward slash. Example: "a\\b.mp3"
            // gives "b.mp3", but "x/a\\b.mp3" gives "a\\b.mp3".
            if (slashIndex < 0)
                slashIndex = result.lastIndexOf('\\');
            if (slashIndex >= 0)
                result = result.substring(slashIndex + 1);
        }

        return result;
    }

    /**
     * Handles the updater's outcomes for downloads that belonged to another cache file. Success
     * always re-broadcasts DOWNLOADED; any outcome releases the download count only if the key is
     * still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.lagurockbaratoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.lagurockbaratoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.example.lagurockbaratoffline.extra.PATH");

                    // Playback is started before the DOWNLOADED broadcast goes out.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent intentToPlay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (intentToPlay != null) {
                            try {
                                // A cancelled PendingIntent just means no playback; the result is
                                // handled as usual.
                                intentToPlay.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }

                    // If FileDownloaderReceiver already finished this URI it is no longer pending,
                    // so the count is not released twice.
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        finishDownload();
                    }
                    else
                        broadcastDownloaded(key, path);
                }
            }
            else if ("com.example.lagurockbaratoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.lagurockbaratoffline.extra.KEY");
                // Only releases a still-pending download; the map state is not changed here.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    removePendingDownload(key);
                    finishDownload();
                }
            }
            else if ("com.example.lagurockbaratoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.lagurockbaratoffline.extra.KEY");
                // Same handling as CANCELLED, with no error broadcast.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    removePendingDownload(key);
                    finishDownload();
                }
            }
        }
    }

    /**
     * Handles the downloader's outcomes. A result counts as local when its cache filename tag
     * equals currentFilename; a non-local result is still applied to the active map when the map
     * reports the URI as available.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The tag set by enqueueDownload and cancelDownload; a null tag makes the result
            // non-local.
            String filename = intent.getStringExtra("com.example.lagurockbaratoffline.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started under "a" and the user then switched to "b": the tag "a"
            // differs from "b", so the result is not local.
            boolean isLocalAction = (filename != null && filename.equals(currentFilename));

            if ("com.example.lagurockbaratoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                // Applies to the active map only when local or already known to it; otherwise
                // nothing changes and nothing is re-broadcast.
                if (uri != null && uri.length() > 0 && (isLocalAction || cacheMap.isAvailable(uri))) {

                    String path = intent.getStringExtra(EXTRA_TO_PATH);

                    cacheMap.setState(uri, CacheState.DOWNLOADING);

                    // Adds the URI even when this service did not enqueue it, so the later outcome
                    // releases one count.
                    addPendingDownload(uri);

                    // Re-broadcast under this service's own DOWNLOADING action, which has no
                    // constant of its own.
                    Intent downloading = new Intent();
                    downloading.setAction("com.example.lagurockbaratoffline.AudioCache.broadcast.DOWNLOADING");
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra(EXTRA_FROM_URI, uri);
                    downloading.putExtra(EXTRA_TO_PATH, path);
                    broadcastManager.sendBroadcast(downloading);
                }
            }

            if ("com.example.lagurockbaratoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    boolean finish = false;
                    // Updates the active map only for a local result or a URI it already reports
                    // as available.
                    if ((isLocalAction || cacheMap.isAvailable(uri))) {

                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        // Marks the file as present before the state change, so a STATUS_CHANGE
                        // listener reading the item sees the flag set.
                        cacheMap.setFlag(uri, true);
                        cacheMap.setState(uri, CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent intentToPlay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (intentToPlay != null) {
                                try {
                                    intentToPlay.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }

                        // Read before removePendingDownload below, which would otherwise always
                        // make it false.
                        finish = (isLocalAction || isPendingDownload(uri));

                        removePendingDownload(uri);
                        broadcastDownloaded(uri, path);

                        if (finish) {
                            finishDownload();
                        }
                    }

                    // A non-local result also goes to the updater, even when it was applied to the
                    // active map above, so the other cache file records it too.
                    if (!isLocalAction) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        enqueueUpdate(filename, uri, path, intent);
                    }
                }
            }
            else if ("com.example.lagurockbaratoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && (isLocalAction || cacheMap.isAvailable(uri))) {

                    // The byte counts are narrowed to int for setProgress, so counts above
                    // Integer.MAX_VALUE lose their high bits.
                    long progress = intent.getLongExtra("com.example.lagurockbaratoffline.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.example.lagurockbaratoffline.extra.TOTAL_BYTES", 0);

                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    String fileName = "";

                    if (path != null)
                        fileName = fileNameOf(path);

                    // Shows the bare file name, not the full path, next to the progress bar.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)total, (int)progress, false)
                            .build();

                    // Posting with the same id as startForeground updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.example.lagurockbaratoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && (isLocalAction || cacheMap.isAvailable(uri))) {

                    // The state changes even when the count is not released below.
                    cacheMap.setState(uri, CacheState.CANCELLED);

                    // Local results always release one count, and others only when still pending,
                    // so each counted download is released once.
                    if (isLocalAction || isPendingDownload(uri)) {
                        removePendingDownload(uri);
                        finishDownload();
                    }
                }
            }
            else if ("com.example.lagurockbaratoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && (isLocalAction || cacheMap.isAvailable(uri))) {

                    // Set before the error broadcast, so listeners see ERROR as the item's state.
                    cacheMap.setState(uri, CacheState.ERROR);

                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                    // Forwards the downloader's message when there is one; otherwise a bare error
                    // with an empty EXTRA_FILE goes out.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent error = new Intent();
                        error.setAction(ACTION_ERROR);
                        error.addCategory(Intent.CATEGORY_DEFAULT);
                        error.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                        error.putExtra(EXTRA_FILE, uri);
                        broadcastManager.sendBroadcast(error);
                    }
                    else
                        broadcastError();

                    if (isLocalAction || isPendingDownload(uri)) {
                        removePendingDownload(uri);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's outcomes for the save named in savingFilename only; results for any
     * other name, including saves started before a restart, are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.lagurockbaratoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamped when the save ends, so a change stamped while it was running counts
                    // as saved. Example: changes at 100 and 120 and SAVED at 150 leave
                    // isModifiedSinceSave false.
                    lastSavedTime = System.currentTimeMillis();

                    Intent saved = new Intent();
                    saved.setAction(ACTION_SAVED);
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(saved);

                    // Cleared after the SAVED broadcast, so a save of the same name can start
                    // again.
                    savingFilename = "";

                    // A queued load runs only after the save ends, so it reads the file after it
                    // was written.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.example.lagurockbaratoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save leaves lastSavedTime as it was, so the cache still counts as
                // modified.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.example.lagurockbaratoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // A failed save also leaves lastSavedTime as it was and reports a bare error.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's outcomes. A merge load goes to mergeAndDelete; a plain load of the
     * active file becomes the active map; a load of any other name only clears the loading mark.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.lagurockbaratoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // Merge loads are told apart by the flag copied from startMergeAndDelete's
                    // intent, whatever the filename is.
                    if (intent.getBooleanExtra("com.example.lagurockbaratoffline.extra.MERGE_AND_DELETE", false)) {
                        if (mergeAndDelete(filename)) {
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // Finds the map registered under this name and, if it differs from the
                        // active map, merges the active entries into it before making it active,
                        // so downloads made while loading are kept.
                        setCurrentCache(filename, true);
                        if (filename.equals(pendingFilename))
                            pendingFilename = "";

                        // Stamped so the merged result is written by the next saveIfModified.
                        lastModifiedTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        // Cleared only after the broadcast, so a load of the same name requested
                        // from a LOADED listener is refused.
                        loadingFilename = "";
                    }
                    // A load of another file has ended too, so that file can be loaded again.
                    else if (filename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.example.lagurockbaratoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load this service is waiting for is reported.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.example.lagurockbaratoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // A missing file during a merge load is only marked, with no error broadcast; a
                // null name is ignored by markNotFound.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Marked so startMergeAndDelete will not try this name again.
                if (intent.getBooleanExtra("com.example.lagurockbaratoffline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.example.lagurockbaratoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Errors from merge loads are dropped with no broadcast and no mark, so a later
                // startMergeAndDelete can try the same name again.
                if (!intent.getBooleanExtra("com.example.lagurockbaratoffline.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }
}
