/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. LOAD reads a
 * playlist file and checks its age. EXPAND builds a fuller playlist from resource string arrays on
 * top of the current one. SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus in a volatile field and in private shared preferences, where the static
 * readStatus helpers poll it, and each result goes out as a local broadcast. The static
 * currentPlaylist is set by the loaded and expanded broadcasts and is the input to EXPAND and
 * SAVE.
 */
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

public class Audio621267_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Used for both loading and saving and replaced on each call; it is volatile because onDestroy
	 * and onStartCommand read it on the main thread while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader fileHandler;
	/**
	 * Builder for the current EXPAND job, kept in a field so a CANCEL arriving on the main thread
	 * can reach it.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * onDestroy reads this to leave a save in progress alone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so once a CANCEL arrives every later LOAD or EXPAND handled by this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives each service instance and is shared with callers in the same process.
	 */
	private static Playlist currentPlaylist;	
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio621267_PlaylistManager() {
		super("Audio621267_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel everything that may be running
		if (status != PlaylistStatus.SAVING) {
			// A save is not cancelled here, and a load is stopped by switching the loader's action
			// to CANCEL rather than by a cancel call.
			if (fileHandler != null && (fileHandler.isPending() || fileHandler.isRunning())) {
				fileHandler.action = Playlist.PlaylistLoader.PlaylistFileAction.CANCEL;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here rather than in onHandleIntent because that single worker thread may be
			// busy with the very job to cancel. The intent still reaches super below and is
			// queued, but onHandleIntent matches no branch for it.
			if ("com.exampledev.lagurockbaratoffline.Audio621267.PlaylistManager.action.CANCEL".equals(action)) {				
				cancelled = true;
				if (fileHandler != null) {
					fileHandler.action = Playlist.PlaylistLoader.PlaylistFileAction.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.exampledev.lagurockbaratoffline.Audio621267.PlaylistManager.action.LOAD".equals(action)) {
				// Written first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.exampledev.lagurockbaratoffline.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent; createLoadIntent passes 0, which
				// loadPlaylist treats as no age limit.
				long maxAge = intent
						.getLongExtra(
								"com.exampledev.lagurockbaratoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
								DateUtils.DAY_IN_MILLIS);
				// With a null name the error broadcast carries no FILENAME extra, because
				// broadcastError skips null values.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked only after loadPlaylist returns. A cancel flag from any source turns
					// the outcome into CANCELLED_LOADING, and no loaded broadcast is sent even if
					// a playlist came back.
					if (cancelled
							|| (fileHandler != null && fileHandler.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						broadcastLoaded(playlist, filename);
					} else {
						// A null playlist after STALE, NOT_FOUND or ERROR_LOADING lands here; the
						// STATUS extra lets receivers tell these cases apart.
						Intent bcIntent = new Intent();
						bcIntent.setAction("com.exampledev.lagurockbaratoffline.Audio621267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bcIntent.putExtra("com.exampledev.lagurockbaratoffline.PlaylistManager.extra.STATUS", status.name());
						bcIntent.putExtra("com.exampledev.lagurockbaratoffline.PlaylistManager.extra.FILENAME", filename);						
						broadcastManager.sendBroadcast(bcIntent);
					}
				}
			} else if ("com.exampledev.lagurockbaratoffline.Audio621267.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static is read once into a local, so a concurrent setCurrentPlaylist cannot
				// change which playlist this job expands.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlistToExpand.id;
				// Each resource id defaults to 0, which names no resource, and getStringArray
				// throws Resources.NotFoundException for it. Callers must therefore supply all
				// four ids.
				final int filesResId = intent
						.getIntExtra(
								"com.exampledev.lagurockbaratoffline.PlaylistManager.extra.FILES_RES_ID",
								0);
				final int titlesResId = intent
						.getIntExtra(
								"com.exampledev.lagurockbaratoffline.PlaylistManager.extra.TITLES_RES_ID",
								0);
				final int descriptionsResId = intent
						.getIntExtra(
								"com.exampledev.lagurockbaratoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								0);
				final int trackTypesResId = intent
						.getIntExtra(
								"com.exampledev.lagurockbaratoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								0);
				final String filename = intent
						.getStringExtra("com.exampledev.lagurockbaratoffline.PlaylistManager.extra.FILENAME");
				// A null filename passes this test, so with the flag set savePlaylist later
				// rejects it and sends an ERROR_SAVING broadcast after the expanded one.
				boolean saveAfterExpanding = (!"".equals(filename) && intent
						.getBooleanExtra(
								"com.exampledev.lagurockbaratoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false));
				Playlist newPlaylist = null;
				// Checked before building, so a job cancelled early never creates a builder.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistBuilder(playlistToExpand.id,
								playlistToExpand.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res
									.getStringArray(descriptionsResId);
							String[] trackTypeNames = res.getStringArray(trackTypesResId);
							// Carries index, position, repeat and shuffle over from the old
							// playlist into the expanded one.
							expander.currentIndex = playlistToExpand.currentIndex;
							expander.repeatMode = playlistToExpand.repeatMode;
							expander.currentPosition = playlistToExpand.currentPosition;
							expander.shuffleMode = playlistToExpand.shuffleMode;
							newPlaylist = expander.addTracks(files, titles, descriptions, trackTypeNames)
									.build();
						}
					}
				}
				// A build cut short by CANCEL is reported as cancelled even if build returned a
				// playlist.
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (newPlaylist != null) {					
					// AudioService is told before the broadcast. broadcastExpanded also replaces
					// currentPlaylist. Saving then moves status on from EXPANDED to SAVING and
					// then to SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(newPlaylist);
					broadcastExpanded(newPlaylist);
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.exampledev.lagurockbaratoffline.Audio621267.PlaylistManager.action.SAVE"
					.equals(action)) {
				// savePlaylist sets SAVING again. A null currentPlaylist ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra("com.exampledev.lagurockbaratoffline.PlaylistManager.extra.FILENAME"));								
			}
		}
	}
	
	/**
	 * Returns a playlist only when the file loads and is fresh enough; every other path returns
	 * null and leaves the reason in status. Example: with a maxAge of 86,400,000 and a file
	 * stamped 7,200,000 before start, the age falls within the limit, so the result is FRESH. A
	 * timestamp later than start gives a negative age and STALE. A maxAge of 0 or less accepts any
	 * age.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		fileHandler = new Playlist.PlaylistLoader();
		if (fileHandler != null) {		
			long start = 0;
			try {
				// Taken before the read, so age is measured from when loading began.
				start = System.currentTimeMillis();
				fileHandler.load(this, filename);
				// A file that holds no valid playlist is a load error.
				if (fileHandler.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				// A cancelled load returns with status still LOADING; the caller then sees
				// isCancelled and records CANCELLED_LOADING.
				if (fileHandler.isCancelled() || fileHandler.isFailed()) {
					return null;
				}
				long age = start - fileHandler.timestamp;
				if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {	
					playlist = fileHandler.createPlaylist(this);				
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);				
				} else {
					setStatus(PlaylistStatus.STALE);				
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
	 * Success returns early. A null playlist, a null or empty name, or an IOException all fall
	 * through to ERROR_SAVING and an error broadcast that carries the filename when it is not
	 * null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Setting SAVING before replacing fileHandler keeps onDestroy from cancelling this
			// loader.
			setStatus(PlaylistStatus.SAVING);
			fileHandler = new Playlist.PlaylistLoader(playlist);
			if (fileHandler == null) {
				return;
			}
			try {
				fileHandler.save(this, filename);					
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {			
				e.printStackTrace();					
			}		
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so the new status is stored before the job moves on and other
	 * components reading it through readStatus see it.
	 */
	private void setStatus(PlaylistStatus st) {
		status = st;
		saveStatusToPrefs("STATUS", st);		
	}	
	
	private void saveStatusToPrefs(String key, PlaylistStatus st) {
		SharedPreferences prefs = getSharedPreferences("com.exampledev.lagurockbaratoffline.Audio621267.PlaylistManager", MODE_PRIVATE);		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, st.name());
				editor.commit();		
			}
		}
	}	
	
	/**
	 * Returns UNKNOWN when nothing has been stored. The stored string comes from name() in
	 * saveStatusToPrefs, so valueOf maps it back; a name outside the enum would make valueOf
	 * throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus st = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.exampledev.lagurockbaratoffline.Audio621267.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				st = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		} 
		return st;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus st = readStatus(context);
		return (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus st = readStatus(context);
		return (st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.exampledev.lagurockbaratoffline.Audio621267.PlaylistManager.action.LOAD", null,
				context, Audio621267_PlaylistManager.class);
		intent.putExtra("com.exampledev.lagurockbaratoffline.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 disables the freshness check, so any readable file loads as FRESH.
		intent.putExtra("com.exampledev.lagurockbaratoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	
	private void broadcastLoaded(Playlist playlist, String filename) {
		Intent intent = new Intent();
		intent.setAction("com.exampledev.lagurockbaratoffline.Audio621267.PlaylistManager.broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so receivers that call getCurrentPlaylist see the new playlist.
		setCurrentPlaylist(playlist);
		intent.putExtra("com.exampledev.lagurockbaratoffline.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.exampledev.lagurockbaratoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);   
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction("com.exampledev.lagurockbaratoffline.Audio621267.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending for the same reason as in broadcastLoaded; EXPAND and SAVE read this
		// value.
		setCurrentPlaylist(playlist);
		intent.putExtra("com.exampledev.lagurockbaratoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);   
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.exampledev.lagurockbaratoffline.Audio621267.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.exampledev.lagurockbaratoffline.PlaylistManager.extra.FILENAME", filename);		
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * STATUS carries the current status, so callers set it before calling. Null filename or id
	 * extras are left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.exampledev.lagurockbaratoffline.Audio621267.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);		
		intent.putExtra("com.exampledev.lagurockbaratoffline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.exampledev.lagurockbaratoffline.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.exampledev.lagurockbaratoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);		
		}
		broadcastManager.sendBroadcast(intent);
	}	
	
	/**
	 * Matches the start of the action and broadcast strings, but not the extra keys, which use a
	 * shorter prefix.
	 */
	public static String getActionPrefix() {
		return "com.exampledev.lagurockbaratoffline.Audio621267.PlaylistManager.";
	}
}
