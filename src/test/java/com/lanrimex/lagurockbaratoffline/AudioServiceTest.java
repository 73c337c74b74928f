/*
 * Drives AudioService inside Robolectric with no screen attached. Each test sends play, pause,
 * stop, next or previous intents through the service controller and drains the main looper. It
 * then checks the state names the service broadcast locally, the playlist's index and player
 * state, and the foreground notification. setUp registers fake media for three asset songs so the
 * shadow player can prepare them, records every watched broadcast in one list, and hands a
 * three-track playlist to a freshly created service. The helpers read that list in arrival order,
 * so assertions see the whole history of a test.
 */
package com.lanrimex.lagurockbaratoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Length in milliseconds that every registered song reports; advancing the looper by this
     * amount reaches a track's end, which the repeat tests rely on.
     */
    private static final int LENGTH = 3000;
    /**
     * Class name used as the playlist id; the notification test expects the content intent to open
     * this class.
     */
    private static final String SCREEN = Audio621267.class.getName();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in setUp with every watched broadcast, in delivery order; states and
     * lastExtra scan it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws IOException {
        // The host's part: the player knows each song by where it starts in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Each song's media info is keyed by the same asset@offset string the transform produces,
        // so when the service opens that asset the shadow player finds a 3000 ms duration and a
        // preparation delay of 0; only these three files are registered.
        for (String song : new String[] {"song_morning.mp3", "song_highway.mp3", "song_harbor.mp3"}) {
            // try-with-resources closes each descriptor as soon as its start offset has been read.
            try (AssetFileDescriptor fd = context.getAssets().openFd(song)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + fd.getStartOffset()),
                        new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
            }
        }
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {AudioService.STATE_CHANGED, AudioService.NOW_PLAYING_TEXT_CHANGED,
                AudioService.TRACK_CHANGED, AudioService.ERROR}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered on the local broadcast manager, so it records only broadcasts
        // the service sends through that manager.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Each track passes its file name for file, title and description alike, so nowPlaying is
        // compared against file names.
        playlist = playlist(SCREEN, "song_morning.mp3", "song_highway.mp3", "song_harbor.mp3");
        // create runs only onCreate; commands arrive later through start, so every test begins
        // with an idle service before the playlist is set.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        service.setPlaylist(playlist);
    }

    /**
     * Builds a playlist with the given id whose tracks are all of type ASSET, using the builder's
     * Context constructor.
     */
    private static Playlist playlist(String id, String... files) {
        String[] types = new String[files.length];
        Arrays.fill(types, "ASSET");
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.id = id;
        return builder.addTracks(files, files, files, types).build();
    }

    private void start(Intent intent) {
        // startCommand delivers the intent with flags 0 and start id 1; idling the main looper
        // then runs the player callbacks and broadcasts it posted, so assertions see the settled
        // state.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action) {
        start(new Intent(action, null, context, AudioService.class));
    }

    /**
     * Sends the service's play action with EXTRA_TRACK_INDEX, which selects the playlist entry to
     * start.
     */
    private void play(int index) {
        start(new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, index));
    }

    /**
     * Moves the main looper's clock forward, letting the shadow player's position grow and its
     * completion fire once the total reaches a track's length.
     */
    private void advance(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Keeps only the EXTRA_STATE strings of STATE_CHANGED broadcasts, in order, so a test's
     * transitions compare as one list.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (AudioService.STATE_CHANGED.equals(intent.getAction())) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }
        return states;
    }

    /**
     * Returns the extra from the latest broadcast with the given action, or null when none was
     * received.
     */
    private String lastExtra(String action, String extra) {
        String value = null;
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                value = intent.getStringExtra(extra);
            }
        }
        return value;
    }

    private String nowPlaying() {
        return lastExtra(AudioService.NOW_PLAYING_TEXT_CHANGED, AudioService.EXTRA_NOW_PLAYING_TEXT);
    }

    @Test
    public void playingAnAssetTrackPreparesThenPlaysIt() {
        play(1);

        // A play from idle passes through Preparing to Playing, and the duration comes from the
        // registered 3000 ms media info.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("song_highway.mp3", nowPlaying());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.State.Playing, playlist.playerState);
        assertEquals(LENGTH, service.getDuration());
    }

    @Test
    public void pauseKeepsThePositionAndPlayResumesIt() {
        play(0);
        advance(500);
        send(service.getPauseAction());
        // Position taken just after pausing; the next 500 ms must not move it while paused.
        int kept = service.getCurrentPosition();
        advance(500);

        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(kept, service.getCurrentPosition());
        send(service.getPlayAction());
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());
        // After resuming, the position may only have grown from the kept value.
        assertTrue(service.getCurrentPosition() >= kept);
    }

    @Test
    public void stopReleasesThePlayerAndTheNotification() {
        play(0);
        send(service.getStopAction());

        // Index 2 follows the Preparing and Playing entries produced by play(0).
        assertEquals("Stopped", states().get(2));
        // The test expects -1 from getCurrentPosition once stop has released the player.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void resumeFlagStartsTheNextPlayWhereTheTrackStopped() {
        play(0);
        advance(1000);
        send(service.getStopAction());
        // The flag is set after stop, so the following play is expected to seek to where the track
        // stopped; 1000 ms had elapsed, hence the lower bound.
        service.setResumeFlag(true);
        send(service.getPlayAction());

        assertTrue(service.getCurrentPosition() >= 1000);
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        play(0);
        send(service.getNextAction());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("song_highway.mp3", nowPlaying());

        send(service.getPreviousAction());
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("song_morning.mp3", nowPlaying());
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void repeatOffStopsAtTheEndOfTheLastTrack() {
        play(2);
        // Advancing exactly one track length completes index 2, the last of three; with the
        // playlist's unchanged repeat mode the service stops instead of moving on.
        advance(LENGTH);

        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void repeatOneTrackReplaysTheTrack() {
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        play(1);
        advance(LENGTH);

        // The same track is prepared a second time, giving a second Preparing and Playing pair
        // while the index stays 1.
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), states());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void repeatAllTracksWrapsToTheFirstTrack() {
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        play(2);
        // Completing index 2, the last, wraps to index 0 and its title.
        advance(LENGTH);

        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("song_morning.mp3", nowPlaying());
    }

    @Test
    public void anUnreadableAssetIsReportedAsAnError() {
        // missing.mp3 is not among the files opened in setUp, so the service must report an error
        // naming the file and end Stopped.
        service.setPlaylist(playlist(SCREEN, "missing.mp3"));
        play(0);

        assertEquals("Unable to play missing.mp3", lastExtra(AudioService.ERROR, AudioService.EXTRA_ERROR_MESSAGE));
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void theNotificationOpensThePlaylistsScreen() {
        play(0);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The saved intent is what the notification's PendingIntent would launch.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();

        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        assertEquals(SCREEN, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        assertEquals("song_morning.mp3", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void thePlaybackNotificationStaysWhileTheCacheIsSaved() {
        play(0);
        // Runs the cache saver's work directly on this thread; afterwards exactly one notification
        // must remain, still titled with the playing song.
        Intent save = new Intent(context, AudioCacheSaver.class).putExtra(AudioCacheService.EXTRA_FILENAME, "audio_cache.dat");
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);

        List<Notification> shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("song_morning.mp3", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void aTrackOfAnotherPlaylistPlaysOnceThatPlaylistIsLoaded() {
        Playlist other = playlist(Audio621268.class.getName(), "song_harbor.mp3", "song_morning.mp3");
        // A service PendingIntent aimed at a component named Loader; the test only checks that the
        // service starts it.
        PendingIntent load = PendingIntent.getService(context, 1, new Intent("LOAD").setClassName(context, "Loader"), 0);
        // Asks for index 1 of a playlist whose id differs from the loaded one, so the service is
        // expected to start the load intent and stay Stopped until onPlaylistLoaded supplies that
        // playlist.
        start(new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, other.id)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, load));

        assertEquals("LOAD", shadowOf((Application) context).getNextStartedService().getAction());
        assertEquals(AudioService.State.Stopped, service.getState());
        // Static callback; once the looper runs, the service adopts the other playlist and plays
        // its index 1, song_morning.mp3.
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(other, service.getPlaylist());
        assertEquals("song_morning.mp3", nowPlaying());
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void aReloadedPlaylistKeepsTheTrackThatIsPlaying() {
        play(1);
        // The reloaded list drops song_morning.mp3, so the playing song_highway.mp3 moves from
        // index 1 to 0; the service must find it there and keep it Playing.
        Playlist reloaded = playlist(SCREEN, "song_highway.mp3", "song_harbor.mp3");
        AudioService.onPlaylistLoaded(reloaded);
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(reloaded, service.getPlaylist());
        assertEquals(0, reloaded.getCurrentIndex());
        assertEquals(AudioService.State.Playing, reloaded.playerState);
    }
}
