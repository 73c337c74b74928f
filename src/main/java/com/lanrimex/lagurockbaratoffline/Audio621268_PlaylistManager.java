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
  * Service :
  * - loads, expands and saves a playlist in the background.
  *
  */
public class Audio621268_PlaylistManager extends IntentService {

 // Action prefix to namespace this class's intent actions
 private static final String ACTION_PREFIX = "com.exampledev.lagurockbaratoffline.Audio621268.PlaylistManager.";

 // Prefix of the intent extras used by this class
 private static final String EXTRA_PREFIX = "com.exampledev.lagurockbaratoffline.PlaylistManager.";

 // File containing the status of the playlist manager
 private static final String MANAGER_FILE_NAME = "com.sampledev.lagurockbaratoffline.Audio621268.PlaylistManager";

 // Actions handled by this Intent service
 private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
 private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
 private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
 private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
 
 // Broadcasts sent by this Intent service
 private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
 private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
 private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
 private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
 private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

 // Intent extras
 protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
 protected static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
 protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
 protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
 protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
 protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
 protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
 public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
 public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

 // Playlist currently loaded
 private static Playlist currentPlaylist;
 
 // Local broadcast manager used to send the results
 private LocalBroadcastManager broadcastManager;
 
 /**
  * These fields are written on the worker thread and read on the main thread in onStartCommand and
  * onDestroy. They are volatile so each thread sees the other's latest writes.
  */
 private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
 private volatile boolean canceled;
 private volatile Playlist.PlaylistLoader playlistLoader;
 private volatile Playlist.PlaylistBuilder playlistBuilder;
 
 /**
  * The name is used for the worker thread that runs onHandleIntent.
  */
 public Audio621268_PlaylistManager() {
  super("Audio621268_PlaylistManager");
 }
 
 // Static setter and getter for accessing the currently loaded playlist from anywhere within this app
 static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist;  }
 /**
  * currentPlaylist is static, so it outlives any single service instance for as long as the
  * process lives.
  */
 static Playlist getCurrentPlaylist() { return currentPlaylist; }
 
 @Override
 public void onCreate() {
  super.onCreate();
  // Initialize the broadcast manager
  broadcastManager = LocalBroadcastManager.getInstance(this);
 }

 @Override
 public void onDestroy() {
  // While a save is in progress the loader is not cancelled, so the save can finish during
  // shutdown. Loads and expansions are always interrupted.
  if (status != PlaylistStatus.SAVING) {
   // If the playlist loader is receiving data, or connected and waiting, close it as part of shutting down
   if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
    playlistLoader.action = Playlist.PlaylistLoader.PlaylistFileAction.CANCEL;
  }
  // If the playlist builder is receiving data, or is busy expanding strings, cancel it
  if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
   playlistBuilder.cancel();
  super.onDestroy();
 }
 
 /*
  * (non-Javadoc)
  * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
  * Capture and handle the CANCEL intent
  */
 @Override
 public int onStartCommand(Intent intent, int flags, int startId) {
 // onStartCommand runs on the main thread, while onHandleIntent handles queued intents one at a
 // time on a worker thread. A CANCEL intent is caught here so it takes effect at once, instead of
 // waiting behind the load, expand or save already running.
 if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
  // Once set, canceled stays true for the life of this service instance. Any later LOAD or EXPAND
  // handled by the same instance reports itself as cancelled.
  canceled = true;
  // Stop the playlist loader
  if (playlistLoader != null)
   playlistLoader.action = Playlist.PlaylistLoader.PlaylistFileAction.CANCEL;
      // If the playlist builder is expanding the playlist's strings, cancel
  if (playlistBuilder != null)
   playlistBuilder.cancel();
  stopSelf();
 }
 // The CANCEL intent is still passed on and queued. It reaches onHandleIntent later, where it does
 // nothing.
 return super.onStartCommand(intent, flags, startId);
 }

 /**
  * Handle commands sent via intents to the service:
  * load a playlist file, expand the current playlist, or save the current playlist.
  */
 @Override
 protected void onHandleIntent(Intent intent) {
  Resources resources;
  if (intent != null) {
   final String action = intent.getAction();
   if (ACTION_LOAD.equals(action)) { // Get the playlist filename then load the file's contents
    setStatus(PlaylistStatus.LOADING);
    final String filename = intent.getStringExtra(EXTRA_FILENAME);
    // With no max-age extra the limit is 24 hours. createLoadIntent passes
    // 0, meaning no age limit.
    long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
    if (filename != null && !"".equals(filename)) {
     // Load the file
     Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
     // If loading or expanding was cancelled, notify and return
     if (canceled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
      setStatus(PlaylistStatus.CANCELLED_LOADING);
      broadcastError(filename, null);
      return;
     }
     // A null playlist means STALE, NOT_FOUND, ERROR_LOADING or no loader. The NOT_LOADED
     // broadcast carries that status.
     if (playlist != null)
      broadcastPlaylistLoaded(filename, playlist);
     else
      broadcastPlaylistNotLoaded(filename);
    } else { // No filename provided
     setStatus(PlaylistStatus.ERROR_LOADING);
     broadcastError(filename, null);
    }
   } else if (ACTION_EXPAND.equals(action)) { // Expand the current playlist
    setStatus(PlaylistStatus.EXPANDING);
    final Playlist playlist = currentPlaylist;
    if (playlist != null) {
     String playlistId = playlist.id;
     Playlist expandedPlaylist = null;
     int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
     int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
     int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
     int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
     String filename = intent.getStringExtra(EXTRA_FILENAME);
     // If filename is '', then the expanded playlist won't be saved, even if the save_after_expanding flag is set
     boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
     // If the task was canceled before even starting, don't do anything
     if (canceled) {
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      broadcastError(null, playlist.id);
     } else if (playlist != null && (resources = getResources()) != null) {
      // The builder is stored in the field first so a CANCEL or onDestroy can stop it while
      // addTracks is running.
      if ((this.playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.name)) != null) {
       // Missing resource-id extras default to 0, and getStringArray(0) throws
       // Resources.NotFoundException. All four ids must be supplied.
       final String[] files = resources.getStringArray(filesResId);
       final String[] titles = resources.getStringArray(titlesResId);
       final String[] descriptions = resources.getStringArray(descriptionsResId);
       final String[] trackTypes = resources.getStringArray(trackTypesResId);
       final Playlist.PlaylistBuilder builder = this.playlistBuilder;
       builder.title = playlist.title;
       builder.author = playlist.author;
       builder.description = playlist.description;
       builder.genre = playlist.genre;
       expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
      }
     }
     // If expansion was canceled, notify and return
     if (playlistBuilder != null && playlistBuilder.isCancelled()) {
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      broadcastError(null, playlistId);
      return;
     }
     // Broadcast the result
     if (expandedPlaylist != null) {
      // The status becomes EXPANDED before any optional save. The save then moves it to SAVING and
      // on to SAVED or ERROR_SAVING.
      setStatus(PlaylistStatus.EXPANDED);
      // Notify the audio service about the playlist that has been expanded
      AudioService.onPlaylistExpanded(expandedPlaylist);
      broadcastPlaylistExpanded(expandedPlaylist);
      // If a filename is provided, attempt to save the expanded playlist
      if (saveAfterExpanding)
       savePlaylist(expandedPlaylist, filename);
     } else {
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, playlistId);
     }
    } else { // No playlist to expand
     setStatus(PlaylistStatus.ERROR_EXPANDING);
     broadcastError(null, null);
    }
   } else if (ACTION_SAVE.equals(action)) { // Get the playlist filename then save the current playlist
    setStatus(PlaylistStatus.SAVING);
    String filename = intent.getStringExtra(EXTRA_FILENAME);
    savePlaylist(currentPlaylist, filename);
   } else if (ACTION_CANCEL.equals(action)) {
    ; // Cancellation is handled in onStartCommand
   }
  }
 }
 
 /**
  * Load the specified playlist.
  * Instantiate a playlist loader and read the specified playlist from its file.
  * @param filename Name of the playlist's file
  * @param maxAgeMillisecs Don't use saved playlists older than this time (0 or less: no limit)
  * @return Playlist object or null if playlist isn't loaded
  */
 private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
  Playlist playlist = null;
  // Create and instantiate a playlist reader
  this.playlistLoader = new Playlist.PlaylistLoader();
  // The loader is kept in a field before load() so onStartCommand and onDestroy can cancel it from
  // the main thread.
  if (playlistLoader != null) { // Loader available
   // Load the playlist
   try {
    // Get the current system time to use for staleness checking
    long now = System.currentTimeMillis();
    // Read the playlist from the file
    playlistLoader.load(this, filename);
    // A file that holds no valid playlist is a load error
    if (playlistLoader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
    // If the loader was canceled or stopped, don't do anything
    if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
     // Do nothing..
    } else { // Playlist loaded
     // Don't use stale playlists unless max age is 0 or less
     long age = now - playlistLoader.timestamp;
     // A negative age means the saved timestamp is in the future, which is also treated as stale.
     // For example, with a limit of 86,400,000 ms, a playlist saved 25 hours ago has an age of
     // 90,000,000 ms and is STALE, so null is returned.
     if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
      setStatus(PlaylistStatus.STALE);
     } else { // Playlist isn't stale - or don't worry about it
      playlist = playlistLoader.createPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      // Notify the audio service about the loaded playlist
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
  // Return the result
  return playlist;
 }
 
 /**
  * Save playlist.  Instantiate a PlaylistLoader, but feed it an existing Playlist
  * @param playlist Playlist to save
  * @param filename Name of the file to save the playlist to
  */
 private void savePlaylist(Playlist playlist, String filename) {
  // A null playlist, null filename or empty filename falls through to ERROR_SAVING, as does an
  // IOException from save.
  if (playlist != null && filename != null && !"".equals(filename)) { // Filename provided
   setStatus(PlaylistStatus.SAVING);
   playlistLoader = new Playlist.PlaylistLoader(playlist);
     if (playlistLoader == null) {
      return;
     }
    try {
     // Store the playlist to the file
     playlistLoader.save(this, filename);
     // Notify that the playlist has been saved
     setStatus(PlaylistStatus.SAVED);
     broadcastSaved(filename);
     // The early return keeps a successful save from also sending the error broadcast below.
     return;
    } catch (IOException e) {
     e.printStackTrace();
    }
  }
  setStatus(PlaylistStatus.ERROR_SAVING);
  broadcastError(filename, null);
  return;
 }

 //////////////////////
 // PlaylistManagerStatus
 //////////////////////

 /**
  * Set and save the status of the manager
  * @param status New status
  */
 private void setStatus(PlaylistStatus status) {
  // The status field is updated before the broadcast helpers run, because they read status.name()
  // into EXTRA_STATUS. Call setStatus before broadcastError or broadcastPlaylistNotLoaded.
  this.status = status;
  saveStatus(MANAGER_FILE_NAME, "STATUS", status);
 }
 
 /**
  * Save a status in the manager file
  * @param filename Name of the shared preferences file
  * @param key Key to store the status under
  * @param status Status to store
  */
 private void saveStatus(String filename, String key, PlaylistStatus status) {
  SharedPreferences sharedPref = getSharedPreferences(filename, Context.MODE_PRIVATE);
  if (sharedPref != null) {
   SharedPreferences.Editor editor = sharedPref.edit();
   if (editor != null) {
    editor.putString(key, status.name());
    // commit() writes synchronously, so other components calling getStatus see the new value by
    // the time any broadcast is sent.
    editor.commit();
   }
  }
 }
 
 /**
  * Return the status of the manager
  * Static to be called from other classes
  * Note - if the manager file hasn't been created yet, the status is UNKNOWN
  * @param context Context used to read the manager file
  * @return The saved status
  */
 static PlaylistStatus getStatus(ContextWrapper context) {
  PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
  SharedPreferences managerPrefs = context.getSharedPreferences(MANAGER_FILE_NAME, Context.MODE_PRIVATE);
  if (managerPrefs != null && managerPrefs.contains("STATUS")) { // Manager file exists
   String statusName = managerPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
   // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus constant.
   // Renaming or removing constants breaks statuses already saved on the device.
   playlistStatus = PlaylistStatus.valueOf(statusName);
  }
  return playlistStatus;
 }
 static boolean isExpanding(ContextWrapper context) {
     return (getStatus(context) == PlaylistStatus.EXPANDING);
 }
 /**
  *  Return true if the status is LOADING or EXPANDING.
  * @param context Context used to read the manager file
  * @return true while loading or expanding
  */
 static boolean isLoadingOrExpanding(ContextWrapper context) {
  PlaylistStatus status = getStatus(context);
  // EXPANDING counts as loading here, so callers wait for both steps.
  return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
 }
 static boolean isSavingOrExpanding(ContextWrapper context) {
  PlaylistStatus status = getStatus(context);
  return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
 }
 
 //////////////////////
 // Intents
 //////////////////////
 
 /**
  * Return an intent to load a playlist, without a maximum age
  *
  * @param context Context of the caller
  * @param filename Name of the playlist's file
  */
 static Intent createLoadIntent(Context context, String filename) {
  Intent intent = new Intent(ACTION_LOAD, null, context, Audio621268_PlaylistManager.class);
  intent.putExtra(EXTRA_FILENAME, filename);
  // 0 disables the staleness check in loadPlaylist.
  intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
  return intent;
 }
 
 //////////////////////
 // Broadcasts
 //////////////////////

 private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
  if (playlist != null) {
   Intent broadcastIntent = new Intent();
   broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
   broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
   // Store the playlist
   currentPlaylist = playlist;
   broadcastIntent.putExtra(EXTRA_FILENAME, filename);
   broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
   broadcastManager.sendBroadcast(broadcastIntent);
  }
 }
 private void broadcastPlaylistNotLoaded(String filename) {
  Intent broadcastIntent = new Intent();
  broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
  broadcastIntent.putExtra(EXTRA_STATUS, status.name());
  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
  broadcastManager.sendBroadcast(broadcastIntent);
 }
 private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
  if (expandedPlaylist != null) {
   Intent broadcastIntent = new Intent();
   broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
   broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
   // Store the playlist
   currentPlaylist = expandedPlaylist;
   broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
   broadcastManager.sendBroadcast(broadcastIntent);
  }
 }
 private void broadcastSaved(String filename) {
  Intent broadcastIntent = new Intent();
  broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
  broadcastManager.sendBroadcast(broadcastIntent);
 }
 private void broadcastError(String filename, String playlistId) {
  Intent broadcastIntent = new Intent();
     broadcastIntent.setAction(BROADCAST_ERROR);
     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
     // The status comes from the last setStatus call and tells receivers which step failed or was
     // cancelled.
     broadcastIntent.putExtra(EXTRA_STATUS, status.name());
     if (filename != null)
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
     if (playlistId != null)
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
     broadcastManager.sendBroadcast(broadcastIntent);
 }
 
 public static String getActionPrefix() { return ACTION_PREFIX; }

} // End of Audio621268_PlaylistManager class
