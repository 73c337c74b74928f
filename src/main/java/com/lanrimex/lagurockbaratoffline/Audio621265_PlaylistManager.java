package com.lanrimex.lagurockbaratoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service to run playlist loading, expanding and saving off the main thread.
 */
public class Audio621265_PlaylistManager extends IntentService {
    // intent actions
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /**
     * Actions and broadcasts share getActionPrefix(). Extras use their own fixed prefix, so
     * senders and receivers must use these constants.
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // full update actions
    private static final String ACTION_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    // errors
    private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

    // intent extras
    private static final String EXTRA_FILE_NAME =
            "com.sampledev.lagurockbaratoffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.sampledev.lagurockbaratoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.sampledev.lagurockbaratoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
            "com.sampledev.lagurockbaratoffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.sampledev.lagurockbaratoffline.PlaylistManager.extra.STATUS";
    // playlist expanding data extras
    private static final String EXTRA_FILES_ARRAY_ID =
            "com.sampledev.lagurockbaratoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_ARRAY_ID =
            "com.sampledev.lagurockbaratoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_ARRAY_ID =
            "com.sampledev.lagurockbaratoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_ARRAY_ID =
            "com.sampledev.lagurockbaratoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // preferences
    private static final String PREF_STATUS = "STATUS";

    // playlist in memory from the most recent load operation
    private static Playlist currentPlaylist;

    // status of playlist management
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // flag to cancel playlist management
    private volatile boolean cancelled ;

    // loader for loading or saving a playlist
    private volatile Playlist.PlaylistLoader loader;

    // for building an expanded playlist from one provided
    private volatile Playlist.PlaylistBuilder expander;

    // broadcast manager (version compatibility library) to broadcast status updates
    private LocalBroadcastManager broadcastManager;

    /**
     * Constructor
     */
    public Audio621265_PlaylistManager() {
        // Names the worker thread. IntentService handles one intent at a time on it.
        super("Audio621265_PlaylistManager");
    }

    /**
     * Accessor to the current playlist
     * @param playlist Current loaded playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // Static, so it outlives this service instance. Load and expand replace it on the worker
        // thread.
        currentPlaylist = playlist;
    }

    /**
     * Accessor to the current playlist
     * @return Current loaded playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // standard service functions (Android lifecycle methods)
    /*
     * (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any broadcast. onCreate always runs before onHandleIntent.
        broadcastManager  = LocalBroadcastManager.getInstance(this);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // cancel any in-progress loads or expand if losing service
        if (status != PlaylistStatus.SAVING && loader != null &&
            (loader.isPending() || loader.isRunning())) {
            // A save in progress is left to finish. Loads are cancelled by switching the loader's
            // action.
            loader.action = Playlist.PlaylistLoader.PlaylistFileAction.CANCEL;
        }

        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // if we are asked to cancel a service already running, do so
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // This runs on the main thread while onHandleIntent may be busy. The cancel reaches
            // the work through the volatile fields. cancelled is never reset for this instance.
            cancelled = true;

            if (loader != null) {
                loader.action = Playlist.PlaylistLoader.PlaylistFileAction.CANCEL;
            }

            if (expander != null) {
                expander.cancel();
            }

            // The cancel intent is still queued by super.onStartCommand. onHandleIntent ignores
            // it.
            stopSelf();
        }

        // by default, allow the call to proceed
        return super.onStartCommand(intent, flags, startId);
    }

    /*
     * (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                // Defaults to 24 hours when absent. createLoadIntent passes 0, which
                // turns the age check off.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                final Playlist playlist;

                // A null or empty name reports ERROR_LOADING without creating a loader.
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAgeMilliSecs);

                    // A cancelled load sends an error broadcast with CANCELLED_LOADING, not the
                    // not-loaded broadcast.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(fileName, null);

                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileName, null);

                    return;
                }

                // With no playlist, the status set by loadPlaylist goes out with NOT_LOADED.
                if (playlist != null) {
                    // tell the world we finished loading
                    sendLoadedBroadcast(fileName, playlist);
                } else {
                    // tell the world the playlist could not be loaded
                    final Intent notLoadedBroadcast = new Intent();
                    notLoadedBroadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
                    notLoadedBroadcast.putExtra(EXTRA_FILE_NAME, fileName);
                    broadcastManager.sendBroadcast(notLoadedBroadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Snapshot of the static field, so the rest of the expansion uses one playlist.
                final Playlist originalPlaylist = currentPlaylist;

                // without a loaded playlist there is nothing to expand
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);

                    return;
                }

                final String originalPlaylistId = originalPlaylist.id;

                // All four array ids must be supplied. 0 is not a valid resource id.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_ARRAY_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_ARRAY_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_ARRAY_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_ARRAY_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                // A null file name passes this test. savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding =
                        (!"".equals(fileName) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // if we were requested to cancel, let anyone listening know as much
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, originalPlaylist.id);
                } else if (originalPlaylist != null) {
                    // if we have an original playlist and parsed values, then expand the playlist
                    // into a new one
                    final Resources r = getResources();

                    if (r != null) {
                        // start the building process from the original playlist
                        expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);

                        if (expander != null) {
                            final String[] files = r.getStringArray(filesResId),
                                    titles = r.getStringArray(titlesResId),
                                    descriptions = r.getStringArray(descriptionsResId),
                                    trackTypes = r.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder builder = expander;

                            // Metadata is copied from the original onto the builder before
                            // build().
                            builder.description = originalPlaylist.description;
                            builder.genre = originalPlaylist.genre;
                            builder.website = originalPlaylist.website;
                            builder.image = originalPlaylist.image;
                            playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // if it was a cancel, let anyone listening know as much
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, originalPlaylistId);

                    return;
                }

                // if we expanded the playlist, then update our playlist
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is handed the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);

                    // tell the world we finished expanding
                    if (playlist != null) {
                        final Intent expandedBroadcast = new Intent();
                        expandedBroadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // remember the expanded playlist
                        currentPlaylist = playlist;
                        expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expandedBroadcast);
                    }

                    if (saveAfterExpanding) {
                        // Runs after the expanded broadcast. Its SAVING, SAVED or ERROR_SAVING
                        // status replaces EXPANDED.
                        savePlaylist(playlist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, originalPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // explicit save request
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);

                // Saves whatever is current. When nothing is loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancel is handled in onStartCommand
            }
        }
    }

    // playlist actions
    /**
     * Load a playlist
     * @param fileName File to load
     * @param maxAgeMilliSecs Maximum age of the file before it is considered stale
     * @return Playlist read from the file, or null
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Stored in the field so onStartCommand and onDestroy can cancel this load.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before loading, so time spent loading does not count toward the file's
                // age.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // a file that holds no valid playlist is a load error
                if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);

                // only use the result if the load was neither cancelled nor failed
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long loadedAgeMilliSecs = now - loader.timestamp;

                    // validate the playlist based on its age
                    if (maxAgeMilliSecs > 0 && (loadedAgeMilliSecs < 0 ||
                            loadedAgeMilliSecs > maxAgeMilliSecs)) {
                        // the loaded playlist is stale
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only fresh results become a Playlist and reach AudioService.
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // let the audio service know about the loaded playlist
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // No cached file yet
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                // Any other read error ends as ERROR_LOADING with a null playlist.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Save a playlist
     * @param playlist Playlist to save
     * @param fileName File to write playlist to
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        // Needs a playlist and a non-empty file name. Otherwise it reports ERROR_SAVING.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);

            return;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any load loader, so a cancel during the save targets this one.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            // write the playlist to the file
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(fileName, null);

                return;
            }
        }
    }

    // playlist management status
    /**
     * Save playlist management status (loading or expanding)
     * @param status Current playlist management state
     */
    private void setStatus(final PlaylistStatus status) {
        // Also persisted, so other components can read it through the static getStatus.
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    /**
     * Save playlist management status (loading or expanding)
     * @param prefTag Preference key to store the status under
     * @param status Current playlist management state
     */
    private void saveStatus(final String prefTag, final PlaylistStatus status) {
        final SharedPreferences prefs =
                getSharedPreferences("com.sampledev.lagurockbaratoffline.Audio621265.PlaylistManager",
                        Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(prefTag, status.name());
                // commit() blocks until written. setStatus is reached from onHandleIntent, off the
                // main thread.
                editor.commit();
            }
        }
    }

    /**
     * Accessor to playlist management status (loading or expanding)
     * @param context Calling context
     * @return Current playlist management state
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        // UNKNOWN when no status was ever written. Stored values are only enum names written by
        // saveStatus.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(
                "com.sampledev.lagurockbaratoffline.Audio621265.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status =
                    PlaylistStatus.valueOf(
                        prefs.getString(PREF_STATUS,
                                PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Determine if a playlist is expanding
     * @param context Calling context
     * @return True if the playlist is expanding (loading or saving is ignored)
     */
    static boolean isExpanding(final ContextWrapper context) {
        // Reads the persisted status, which outlives the service. A run that ends while expanding
        // still reads as EXPANDING.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Determine if a playlist is loading or expanding
     * @param context Calling context
     * @return True if playlist is loading or expanding
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Determine if a playlist is saving or expanding
     * @param context Calling context
     * @return True if playlist is saving or expanding
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    // broadcast manager functions - playlist management
    /**
     * Create an intent that asks this service to load a playlist
     * @param context Calling context
     * @param fileName File to read and decode into a Playlist object
     * @return Load intent
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        // create intent
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio621265_PlaylistManager.class);

        intent.putExtra(EXTRA_FILE_NAME, fileName);
        // 0 turns the age check off, so a cached file is used however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Send a saved broadcast (using OS version compability library)
     * @param fileName File the Playlist object was written to
     */
    private void sendSavedBroadcast(final String fileName) {
        // successfully saved playlist - tell the world
        final Intent savedBroadcast = new Intent();
        savedBroadcast.setAction(ACTION_PLAYLIST_SAVED);
        savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        savedBroadcast.putExtra(EXTRA_FILE_NAME, fileName);
        broadcastManager.sendBroadcast(savedBroadcast);
    }

    /**
     * Send a loaded broadcast
     * @param fileName File read and decoded into a Playlist object
     * @param playlist Playlist read from the file
     */
    private void sendLoadedBroadcast(final String fileName, final Playlist playlist) {
        if (playlist != null) {
            final Intent loadedBroadcast = new Intent();
            loadedBroadcast.setAction(ACTION_PLAYLIST_LOADED);
            loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

            // Set before broadcasting, so receivers see the loaded playlist as current.
            currentPlaylist = playlist;
            loadedBroadcast.putExtra(EXTRA_FILE_NAME, fileName);
            loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(loadedBroadcast);
        }
    }

    // error broadcast
    /**
     * Send an error broadcast (using OS version compability library) with the current status
     * @param fileName File involved in the failed operation, if any
     * @param playlistId Id of the playlist involved in the failed operation, if any
     */
    private void sendErrorBroadcast(final String fileName, final String playlistId) {
        final Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(ACTION_ERROR);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status at the moment of sending, set by the caller just before.
        errorBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            errorBroadcast.putExtra(EXTRA_FILE_NAME, fileName);
        }
        if (playlistId != null) {
            errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorBroadcast);
    }

    /**
     * Accessor to the action prefix
     * @return Action prefix
     */
    public static String getActionPrefix() {
        // Receivers must filter on actions built from this prefix.
        return "com.sampledev.lagurockbaratoffline.Audio621265.PlaylistManager.";
    }
}
