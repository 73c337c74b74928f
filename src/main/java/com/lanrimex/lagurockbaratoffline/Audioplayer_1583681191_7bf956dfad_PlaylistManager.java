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
 * IntentService that loads, expands and saves playlists one request at a time on a worker thread.
 * Every status change is also written to shared preferences, so other components can read it
 * through readStatus.
 */
public class Audioplayer_1583681191_7bf956dfad_PlaylistManager extends IntentService {


	// The currently loaded playlist.
	private static Playlist loadedPlaylist;


	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile boolean cancelled;

	// The current status of playlist loading operations.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Manager for broadcast notifications.
	private LocalBroadcastManager broadcastManager;

	// Actions that this service can handle.
	private static final String actionPrefix = "com.example.lagurockbaratoffline.Audioplayer_1583681191_7bf956dfad.PlaylistManager.";
	private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
	private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
	private static final String ACTION_LOAD = actionPrefix + "action.LOAD";
	private static final String ACTION_SAVE = actionPrefix + "action.SAVE";

	// Actions that this service can send.
	private static final String BROADCAST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ERROR = actionPrefix + "broadcast.ERROR";
	private static final String BROADCAST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";

	// Extras for this service's intents.
	private static final String EXTRA_FILENAME = "com.example.lagurockbaratoffline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.lagurockbaratoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.lagurockbaratoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.example.lagurockbaratoffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.example.lagurockbaratoffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.lagurockbaratoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.lagurockbaratoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.example.lagurockbaratoffline.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.example.lagurockbaratoffline.PlaylistManager.extra.PLAYLIST_ID";

	// Name of the shared preferences file for this service.
	private static final String PREFS_NAME = "com.example.lagurockbaratoffline.Audioplayer_1583681191_7bf956dfad.PlaylistManager";

	// Names of the shared preferences used by this service.
	private static final String STATUS = "STATUS";

	// The default number of milliseconds after which loaded playlists
	// are considered stale.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	static void setLoadedPlaylist(Playlist p) { loadedPlaylist = p; }
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }

	/**
	 * Receivers build the broadcast action names from this prefix.
	 */
	public static String getActionPrefix() { return actionPrefix; }

	public Audioplayer_1583681191_7bf956dfad_PlaylistManager() {
		super("Audioplayer_1583681191_7bf956dfad_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is not cancelled while SAVING, because savePlaylist has then replaced it with the
	 * loader doing the save.
	 */
	@Override
	public void onDestroy() {
		// Ask the loader/builder to cancel.
		if ((status != PlaylistStatus.SAVING) && (loader != null) &&
			(loader.isPending() || loader.isRunning()))
			loader.action = Playlist.PlaylistLoader.PlaylistFileAction.CANCEL;
		if ((builder != null) && (builder.isPending() || builder.isRunning()))
			builder.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Monitor this service's intents.
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here rather than in onHandleIntent: queued intents only reach the
			// worker after the current request ends, which would be too late to stop it.
			if (ACTION_CANCEL.equals(action)) {

				// Remember that this service received a request to cancel.
				cancelled = true;

				// Ask the loader, expander to cancel.
				if (loader != null)
					loader.action = Playlist.PlaylistLoader.PlaylistFileAction.CANCEL;
				if (builder != null)
					builder.cancel();

				stopSelf();
			}

		}

		// The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				// The default is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
												DEFAULT_MAX_AGE_MILLISECS);

				// If the filename is invalid, then return an error.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
					return;
				}

				final Playlist p = loadPlaylist(filename, maxAge);

				// If this service was asked to cancel, or the loader was
				// asked to cancel, or a playlist build in the context of
				// this service was asked to cancel, then this service is
				// done.
				if (cancelled ||
					((loader != null) && loader.isCancelled()) ||
					((builder != null) && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);
					return;
				}

				// If the playlist is valid and was loaded successfully,
				// notify interested receivers that the playlist was loaded.
				if (p != null) {
					final Playlist loaded = p;
					if (loaded != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setLoadedPlaylist(loaded);
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID,
										   loaded.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				}

				// Otherwise send a notification that the playlist was
				// not loaded successfully.
				else {
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				final Playlist loaded = loadedPlaylist;

				// Without a loaded playlist there is nothing to expand.
				if (loaded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
					return;
				}

				final String loadedId = loaded.id;
				// A missing resource extra yields 0, which Resources.getStringArray rejects with
				// Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename with the flag set reaches
				// savePlaylist, which reports ERROR_SAVING.
				final boolean save = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				final Playlist expanded = expandPlaylist(loaded, filesResId, titlesResId, descriptionsResId, trackTypesResId);

				// If a playlist build in the context of this service was
				// asked to cancel, then this service is done.
				if ((builder != null) && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, loadedId);
					return;
				}

				// If the playlist is valid and was expanded successfully, notify
				// interested receivers that the playlist was expanded.
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the expanded playlist; the stored playlist is
					// replaced only below.
					AudioService.onPlaylistExpanded(expanded);

					if (expanded != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setLoadedPlaylist(expanded);
						broadcast.putExtra(EXTRA_PLAYLIST_ID,
										   expanded.id);
						broadcastManager.sendBroadcast(broadcast);
					}

					// Save the expanded playlist if asked to do so.
					if (save) savePlaylist(expanded, filename);
				}

				// Otherwise send a notification that the playlist was
				// not expanded successfully.
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, loadedId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

			    // With no loaded playlist or no filename, savePlaylist broadcasts ERROR_SAVING.
			    savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist p = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {

				// Remember the current time.
				long now = System.currentTimeMillis();

				// Load the playlist.
				loader.load(this, filename);

				// If loading was cancelled or failed, then return a null playlist.
				p = null;
				// A file that holds no valid playlist is a load error. No status is set for a
				// cancel; the caller tells it apart by checking loader.isCancelled().
				if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.isFailed()) return p;

				// Verify that the playlist was loaded before the specified age.
				long age = now - loader.timestamp;
				// A maxAge of 0 or less turns the age check off. A negative age (timestamp in the
				// future) counts as stale. With maxAge 86,400,000 and a timestamp 90,000,000 ms
				// old, the playlist is STALE.
				if ((maxAge <= 0) || (age >= 0 && age <= maxAge)) {
					p = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(p);
				}
				else setStatus(PlaylistStatus.STALE);
			} catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) { e.printStackTrace();
									  setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	private Playlist expandPlaylist(Playlist p, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {

		Playlist expanded = null;
		if (p == null) return expanded;

		// If this service was asked to cancel, report it and do not expand.
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			sendError(null, p.id);
			return expanded;
		}

		Resources resources = getResources();
		if (resources == null) return expanded;

		// The field is replaced here so that onStartCommand and onDestroy can cancel this build.
		builder = new Playlist.PlaylistBuilder(p.id, p.title);
		if (builder != null) {

			// Get string arrays representing the playlist information to
			// incorporate into the loaded playlist.
			String[] filenames = resources.getStringArray(filesResId);
			String[] titles = resources.getStringArray(titlesResId);
			String[] descriptions = resources.getStringArray(descriptionsResId);
			String[] trackTypes = resources.getStringArray(trackTypesResId);

			// Provide playlist metadata to the playlist builder.
			builder.description = p.description;
			builder.category = p.category;
			builder.author = p.author;
			builder.coverArt = p.coverArt;

			// Expand the playlist.
			expanded = builder.addTracks(filenames, titles, descriptions, trackTypes).build();
		}

		return expanded;
	}

	/**
	 * Any failure, including a null playlist or an empty filename, ends in ERROR_SAVING with an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if ((p != null) && (filename != null) && (!"".equals(filename))) {

			setStatus(PlaylistStatus.SAVING);

			// Create a loader to save the playlist.
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null) return;

			try {
				// Save the input playlist to a file.
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSaved(filename);
				return;
			} catch (IOException e) { e.printStackTrace(); }
		}

		// If we reached this point then an error occurred.
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
	}

	/**
	 * The field and the stored preference are updated together. commit() writes synchronously, so
	 * readStatus sees the new value before the next step runs.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS, status);
	}

	private void putStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(name, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
	 * the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(STATUS))) {
			String name = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}


	/**
	 * Static helpers read the persisted status, so callers need no bound service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Intent loadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
								   Audioplayer_1583681191_7bf956dfad_PlaylistManager.class);
		intent.putExtra(Audioplayer_1583681191_7bf956dfad_PlaylistManager.EXTRA_FILENAME, filename);
		// Max age 0 disables the staleness check, so a load started through this intent never ends
		// as STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void sendSaved(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);

		// Notify local receivers.
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The current status is always attached. The filename and playlist id are added only when they
	 * are non-null.
	 */
	private void sendError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		// Notify local receivers.
		broadcastManager.sendBroadcast(broadcast);
	}
}
