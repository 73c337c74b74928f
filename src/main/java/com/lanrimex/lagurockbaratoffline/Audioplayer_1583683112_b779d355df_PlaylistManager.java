/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Loading reads a file through a
 * Playlist.PlaylistLoader and rejects it as stale when it is older than a maximum age. Expanding
 * rebuilds the static current playlist from four string-array resources with a
 * Playlist.PlaylistBuilder and can then save the result, while saving writes the current playlist
 * to a named file. Every step sets a status that is kept in a field and also written to
 * SharedPreferences, so the static helpers can read it without the service instance. A cancel
 * request is acted on in onStartCommand, before it is queued, by setting a flag and telling the
 * running loader or builder to stop.
 */
package com.lanrimex.lagurockbaratoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1583683112_b779d355df_PlaylistManager extends IntentService {
    /**
     * Base for the action and broadcast names; the extra keys below are separate fixed strings not
     * built from it.
     */
    private static final String ACTION_PREFIX = "com.sampledev.lagurockbaratoffline.Audioplayer_1583683112_b779d355df";
    private static final String ACTION_LOAD = ACTION_PREFIX + ".PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.sampledev.lagurockbaratoffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.sampledev.lagurockbaratoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.sampledev.lagurockbaratoffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.sampledev.lagurockbaratoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.sampledev.lagurockbaratoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampledev.lagurockbaratoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampledev.lagurockbaratoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampledev.lagurockbaratoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.sampledev.lagurockbaratoffline.PlaylistManager.extra.STATUS";

    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + ".PlaylistManager.broadcast";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + ".ERROR";

    /**
     * Name of the private SharedPreferences file that holds the persisted status under
     * PREFS_KEY_STATUS.
     */
    private static final String SHARED_PREFS_DICTIONARY = ACTION_PREFIX + ".PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

     /**
      * Static, so it outlives a single service instance and is shared with the other components
      * that call the getter and setter; the EXPAND and SAVE actions read it as their input.
      */
     private static Playlist currentPlaylist = null;

     static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
     }

    /**
     * Get the current playlist
     * @return the current active playlist
     */
     static Playlist getCurrentPlaylist() {
         return currentPlaylist;
     }


    /**
     * These four fields are volatile because the worker thread writes them while onStartCommand
     * and onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1583683112_b779d355df_PlaylistManager() {
        super("Audioplayer_1583683112_b779d355df_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel through the loader (if there is one that is running)
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.action = Playlist.PlaylistLoader.PlaylistFileAction.CANCEL;
            }
        }
        // Cancel through the builder (if there is one that is running)
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so cancellation
            // takes effect at once instead of waiting behind the work it should stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Cancel through loader and builder if they are still doing something
                if (loader != null) {
                    loader.action = Playlist.PlaylistLoader.PlaylistFileAction.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stop yourself!
                stopSelf();
            }
        }
        // The cancel intent is still queued, and later reaches onHandleIntent, whose cancel branch
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 1000 * 60 * 60 * 24 = 86,400,000 ms; createLoadIntent
                // passes 0 instead, which turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);    // One day default
                // A null or empty filename fails right away with ERROR_LOADING, before any loader
                // is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // A cancel flag, or a cancelled loader or expander, turns the result into
                // CANCELLED_LOADING and an error broadcast, even when a playlist was read.
                if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                // A null playlist covers the STALE, NOT_FOUND and ERROR_LOADING cases, and the
                // not-loaded broadcast carries whichever of these status values was set last.
                if (playlist != null) {
                    sendPlaylistLoadedBroadcast(playlist, filename);
                } else {
                    sendPlaylistNotLoadedBroadcast(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Which playlist are we trying to expand? The "current playlist"
                final Playlist inputPlaylist = Audioplayer_1583683112_b779d355df_PlaylistManager.currentPlaylist;
                if (inputPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                // The id is kept in a local so the later error broadcasts can name the input
                // playlist.
                final String inputPlaylistId = inputPlaylist.id;
                // Obtain the resource IDs for the various string arrays by which to build the expanded playlist
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                // File to save the expanded playlist to, if saving was requested
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving happens only when the flag is set and the filename is not empty; a null
                // filename passes this test but then fails in savePlaylist with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                                                   intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, inputPlaylist.id);
                } else {
                    // Expand the playlist
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // Obtain string arrays from the particular document's strings resource file
                        expander = new Playlist.PlaylistBuilder(inputPlaylist.id, inputPlaylist.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Build playlist
                            expander.description = inputPlaylist.description;
                            expander.author = inputPlaylist.author;
                            expander.image = inputPlaylist.image;
                            expander.copyright = inputPlaylist.copyright;
                            playlist = expander
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                        }
                    }
                }
                // The builder may have been cancelled from the main thread during build, and that
                // takes priority over any playlist it returned.
                if (this.expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, inputPlaylistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the expanded playlist before listeners get the
                    // broadcast.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        sendPlaylistExpandedBroadcast(playlist);
                    }
                    if (saveAfterExpanding) {
                        // The save runs on the same worker thread right after the expansion, and
                        // it changes the status again to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, inputPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The current playlist is saved as it stands; a null playlist or a missing
                // filename leads to ERROR_SAVING and an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                    Audioplayer_1583683112_b779d355df_PlaylistManager.currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the loaded playlist, or null when the file is missing, unreadable, stale or
     * cancelled, setting the matching status on each path except cancellation. The loader is kept
     * in a field so cancel requests can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the read, so the time spent reading does not count
                // toward the file's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A failed read is a load error; a cancelled one is reported by the caller. Both
                // return null.
                if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long age = now - loader.timestamp;
                    // Example with the one-day default: a timestamp two days old gives an age of
                    // 172,800,000 ms, which is above 86,400,000, so the status is STALE and null
                    // is returned. A timestamp in the future gives a negative age and is also
                    // stale, while a maximum age of 0 or less skips the check.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before the caller sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a loader wrapping it and broadcasts either SAVED or an error.
     * Because the status is SAVING during the write, onDestroy does not cancel this loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // This replaces any earlier load loader in the field, so a later cancel acts on the saving
        // loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSavedBroadcast(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(filename, null);
            }
        }
    }

    /**
     * The field feeds the broadcast extras, and the persisted copy feeds the static queries.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREFS_KEY_STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_DICTIONARY, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, so the status is on disk before setStatus returns
                // and a static getStatus call made after that sees it.
                edit.commit();
            }
        }
    }

    /**
     * Reads the persisted enum name, or returns UNKNOWN if no status has been written yet. It
     * works from any context, so callers do not need a running service.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_DICTIONARY, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Check whether a playlist is currently being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Check whether a playlist is being loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // Both statuses count as busy; a playlist that is saving is not included here.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Check whether a playlist is being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit LOAD intent for this service with a maximum age of 0, so the file is
     * accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent playlistLoadIntent =
            new Intent(ACTION_LOAD, null, context, Audioplayer_1583683112_b779d355df_PlaylistManager.class);
        playlistLoadIntent.putExtra(EXTRA_FILENAME, filename);
        playlistLoadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return playlistLoadIntent;
    }

    /**
     * Sets the current playlist before sending, because local broadcasts are delivered later on
     * the main thread and receivers can then read it through getCurrentPlaylist.
     */
    private void sendPlaylistLoadedBroadcast(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendPlaylistNotLoadedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra tells receivers why loading failed, such as STALE or NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistExpandedBroadcast(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // As with loading, the expanded playlist becomes the current one before receivers are
        // notified.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra carries the last status set, which names the failed or cancelled step;
        // the filename and id extras are added only when they are not null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The returned prefix ends in ".PlaylistManager.", which begins every action and broadcast
     * name defined above, so callers can recognise this service's intents.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".PlaylistManager.";
    }

}
