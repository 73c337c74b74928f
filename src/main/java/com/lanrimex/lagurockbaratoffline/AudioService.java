/*
 * Drives one MediaPlayer at a time. onStartCommand turns PLAY, PAUSE, STOP, PREVIOUS and NEXT
 * intents into calls on play, prepare and stop, and the player's prepared, completion and error
 * callbacks carry playback on from there. Every state change goes through setState, which mirrors
 * the state into the playlist, broadcasts STATE_CHANGED, and starts or drops the foreground
 * notification. A PLAY for a playlist the service doesn't hold waits in pendingPlaylistId until a
 * manager hands that playlist in. The playlist's currentPosition is updated on pause, stop, seek
 * and each prepare, so a later resume can start there.
 */
package com.lanrimex.lagurockbaratoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current track of a playlist with MediaPlayer. Screens bind to it to read its state and
 * start it with the actions below; it reports through local broadcasts and keeps a notification
 * while a track is playing or paused.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared, and position and duration read as -1
     * during it.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    static final String PREFIX = "com.sampledev.lagurockbaratoffline.";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String ERROR = PREFIX + "broadcast.ERROR";
    private static final String CHANNEL = "playback";

    /** The running service, for the playlist managers' static calls. */
    private static AudioService instance;

    /** Where the next PLAY starts, in ms, unless the resume flag is set. */
    public int startPosition;

    private Playlist playlist;
    private State state = State.Stopped;
    private MediaPlayer player;
    /** The item in the player, or the last one played. */
    private AudioItem currentItem;
    /**
     * play reads and clears this, so it affects one PLAY only.
     */
    private boolean resume;
    /**
     * The position onPrepared seeks to; 0 or less starts from the beginning.
     */
    private int prepareAt;
    /** A PLAY for a playlist that is still being loaded. */
    private String pendingPlaylistId;
    /**
     * The index of the pending PLAY; -1 means the playlist's current track.
     */
    private int pendingIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        // adopt reads this on the main thread, and it is null before onCreate and after onDestroy.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action, so no branch matches.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY without an id plays from the playlist already held; one naming another
            // playlist waits for it.
            if (id != null && (playlist == null || !id.equals(playlist.id))) {
                // The track is in another playlist: its manager loads it and onPlaylistLoaded plays.
                pendingPlaylistId = id;
                pendingIndex = index;
                // Without a load intent the request still waits, until some manager reports that
                // playlist; a cancelled intent drops the request.
                PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                try {
                    if (load != null) {
                        load.send();
                    }
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            if (state == State.Playing) {
                player.pause();
                keepPosition();
                setState(State.Paused);
            } else if (state == State.Preparing) {
                stop();
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (playlist != null && getPreviousAction().equals(action)) {
            playlist.previous();
            prepare(0);
        } else if (playlist != null && getNextAction().equals(action)) {
            // The result of next is ignored here, unlike in onCompletion, and prepare plays
            // whatever item is current.
            playlist.next(Playlist.AdvanceType.MANUAL);
            prepare(0);
        }
        // START_NOT_STICKY: the system doesn't recreate the service after killing it, so no
        // null-intent restart arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        instance = null;
        super.onDestroy();
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** When set, the next PLAY starts at the position kept in the playlist instead of startPosition. */
    public void setResumeFlag(boolean resume) {
        this.resume = resume;
    }

    public int getCurrentPosition() {
        return player != null && state != State.Preparing ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return player != null && state != State.Preparing ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isActive() {
        return state != State.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.type.isLiveStream();
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // A null or empty title falls back to the location.
        return currentItem.title != null && !currentItem.title.isEmpty() ? currentItem.title : currentItem.location;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void seekTo(int ms) {
        // While preparing, only the playlist's kept position changes; prepareAt stays, so
        // onPrepared still seeks to the earlier position.
        if (player != null && state != State.Preparing) {
            player.seekTo(ms);
        }
        if (playlist != null) {
            playlist.currentPosition = ms;
        }
        // The broadcast goes out even when there is no player or playlist.
        send(new Intent(POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
    }

    /** A playlist manager loaded a playlist (called from its worker thread). */
    public static void onPlaylistLoaded(Playlist playlist) {
        adopt(playlist);
    }

    /** A playlist manager expanded a playlist (called from its worker thread). */
    public static void onPlaylistExpanded(Playlist playlist) {
        adopt(playlist);
    }

    private static void adopt(final Playlist p) {
        // Posted to the main looper so the service's fields are changed on the thread where
        // onStartCommand runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service == null || p == null) {
                    return;
                }
                // A playlist that answers a pending PLAY replaces the current one and plays
                // pendingIndex. A newer copy of the held playlist (isSameAs) replaces it without
                // touching playback: its current index moves to the playing item, found by item
                // and then by location (if the track moved from index 2 to 5, it becomes 5), and
                // it takes the service's state. Any other playlist is ignored.
                if (p.id != null && p.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.playlist = p;
                    service.play(service.pendingIndex);
                } else if (p.isSameAs(service.playlist)) {
                    AudioItem item = service.currentItem;
                    if (item != null) {
                        int index = p.indexOf(item);
                        if (index == -1) {
                            index = p.indexOfLocation(item.location);
                        }
                        if (p.isValidIndex(index)) {
                            p.setCurrentIndex(index);
                        }
                    }
                    p.playerState = service.state;
                    service.playlist = p;
                }
            }
        });
    }

    /** Plays the track at index (-1: the current one), resuming it when it is paused. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index != -1) {
            playlist.setCurrentIndex(index);
        } else if (playlist.getCurrentIndex() == -1) {
            playlist.setCurrentIndex(0);
        }
        // A paused player resumes only when the current item is the one it holds: paused on track
        // 3, PLAY with -1 resumes it, while PLAY with 4 prepares a new player.
        if (state == State.Paused && AudioItem.isSame(currentItem, playlist.getCurrentItem())) {
            player.start();
            setState(State.Playing);
            return;
        }
        // With the flag set and 42000 ms kept in the playlist, this prepares at 42000; otherwise
        // it prepares at startPosition.
        int at = resume ? playlist.currentPosition : startPosition;
        resume = false;
        prepare(at);
    }

    /** Loads the playlist's current item into a new player, which starts at position ms when ready. */
    private void prepare(int ms) {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        // The old player is released before a new one is made, so at most one exists.
        release();
        // TRACK_CHANGED goes out only when location or type differ, so replaying the same track
        // sends none.
        boolean changed = !AudioItem.isSame(currentItem, item);
        currentItem = item;
        prepareAt = ms;
        // Set now because stop during Preparing reads -1 and keeps nothing, so the intended start
        // survives.
        playlist.currentPosition = ms;
        if (changed) {
            send(new Intent(TRACK_CHANGED));
        }
        player = new MediaPlayer();
        // The partial wake lock keeps the CPU running while the player plays with the screen off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset locations are relative to the playlist's folder: folder music and location
                // a.mp3 open music/a.mp3.
                String path = folder != null && !folder.isEmpty() ? folder + "/" + item.location : item.location;
                // openFd only works for assets stored uncompressed; any other asset throws
                // IOException and ends in fail().
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.location);
            }
            // setState leaves the foreground notification as it is for Preparing; only Playing and
            // Paused post it.
            setState(State.Preparing);
            send(new Intent(NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Seeks only for a positive position, since 0 is where a new player starts anyway.
        if (prepareAt > 0) {
            mp.seekTo(prepareAt);
        }
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        release();
        // next(AUTOMATIC) decides, under the playlist's modes, whether another track follows;
        // false means the end, so playback stops.
        playlist.currentPosition = 0;
        if (playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            prepare(0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer doesn't call onCompletion
        // afterwards.
        return true;
    }

    private void fail() {
        String message = getString(R.string.audio_service_error, getNowPlayingText());
        send(new Intent(ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
        stop();
    }

    private void stop() {
        // The position must be read before release, because only a live, prepared player can
        // report it.
        keepPosition();
        release();
        pendingPlaylistId = null;
        setState(State.Stopped);
        // stopSelf ends the started service; a screen still bound keeps it alive until it unbinds.
        stopSelf();
    }

    private void keepPosition() {
        int position = getCurrentPosition();
        if (playlist != null && position >= 0) {
            playlist.currentPosition = position;
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State state) {
        this.state = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        // PLAYER_TYPE is always 0 here.
        send(new Intent(STATE_CHANGED).putExtra(EXTRA_STATE, state.name()).putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
        if (state == State.Stopped) {
            // The foreground notification goes only on Stopped; during Preparing the earlier one
            // stays.
            stopForeground(true);
        } else if (state != State.Preparing) {
            startForeground(1, buildNotification());
        }
    }

    /** The notification opens the playlist's screen, whose class name is the playlist's id. */
    private Notification buildNotification() {
        // Channels exist from Android O on; creating one that already exists again just updates
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    getString(R.string.audio_service_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // The playlist's id doubles as the screen's class name; NEW_TASK is needed to start an
        // activity from a service, and SINGLE_TOP reuses the screen when it is already on top.
        Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
    }

    private void send(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
        // category to match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
