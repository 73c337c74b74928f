/*
 * Robolectric tests that open and close the Audio621268 screen and check the playlist manager's
 * broadcasts and the playlist file it writes. startHost registers a local broadcast receiver that
 * records each broadcast's short action name and its status in the broadcasts list. open and close
 * clear that list, drive the activity lifecycle and then call settle, so each assertion sees only
 * the broadcasts of one step. A TestServer on port 8765 serves the folder while it is open.
 * Closing it shows what the screen does when the file is the only source or when a refresh fails.
 */
package com.lanrimex.lagurockbaratoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist screen path: Audio621268, whose M3U entry its playlist manager expands, saves and loads. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    /**
     * Each recorded broadcast has this prefix stripped, leaving names such as "PLAYLIST_SAVED".
     */
    private static final String PREFIX = Audio621268_PlaylistManager.getActionPrefix() + "broadcast.";
    /**
     * The string rows() is expected to build: each title followed by '|', so four rows end with a
     * bar.
     */
    private static final String ROWS = "Harbor Lights|Thunder Road Diner|Ember Avenue|Echo Canyon Run|";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The manager's playlist file in the app's private files; its "timestamp" field decides
     * whether the file is stale.
     */
    private final File file = context.getFileStreamPath("Audio621268_playlist.json");
    /** The manager's broadcasts, with the status they carry. */
    private final List<String> broadcasts = new ArrayList<>();
    private ServiceHost host;

    @Before
    public void startHost() throws Exception {
        // Every media source reports a duration of 180000 and a preparation delay of 0, so players
        // prepare without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        host = ServiceHost.forScreens();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + b);
        }
        // An intent matches a filter only if every category it carries is listed, so broadcasts
        // with the default category need this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String status = intent.getStringExtra("com.exampledev.lagurockbaratoffline.PlaylistManager.extra.STATUS");
                // A status is appended after a space when present, giving entries like
                // "PLAYLIST_NOT_LOADED NOT_FOUND"; broadcasts without one are recorded bare.
                broadcasts.add(intent.getAction().substring(PREFIX.length()) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    /** Runs the host until the manager has saved the playlist or sent an error. */
    private void settle() throws Exception {
        // The loop runs at most 200 rounds and stops at the first save or error, so a manager that
        // never answers cannot hang the test.
        for (int i = 0; i < 200 && broadcasts.stream().noneMatch(b -> b.equals("PLAYLIST_SAVED") || b.startsWith("ERROR")); i++) {
            host.run(50);
        }
        // An extra run lets broadcasts that follow the save arrive, so the exact list comparisons
        // also catch unexpected extras.
        host.run(100);
    }

    /** Starts the screen as the launcher does and lets the services answer. */
    private ActivityController<Audio621268> open() throws Exception {
        broadcasts.clear();
        // setup() takes the activity through create, start and resume, as a launch does.
        ActivityController<Audio621268> controller = Robolectric.buildActivity(Audio621268.class).setup();
        settle();
        return controller;
    }

    /** Leaving the screen saves its playlist. */
    private void close(ActivityController<Audio621268> controller) throws Exception {
        broadcasts.clear();
        // Destroying the screen triggers the save, which is why settle can wait for PLAYLIST_SAVED
        // here.
        controller.pause().stop().destroy();
        settle();
    }

    private static String rows(Activity screen) {
        // The titles are read from the adapter rather than from laid-out views, so rows off screen
        // are counted too.
        PlaylistAdapter list = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getItemCount(); i++) {
            titles.append(list.getItem(i).title).append('|');
        }
        return titles.toString();
    }

    private long writtenAt() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getLong("timestamp");
    }

    @Test
    public void firstOpenExpandsAndSavesTheNextOpenLoadsTheFileAndAStaleFileIsExpandedAgain() throws Exception {
        ActivityController<Audio621268> screen;
        // The try block closes the server before the third open, so that open can fill the list
        // only from the saved file.
        try (TestServer server = new TestServer(8765).serveFolder()) {
            assertFalse(file.exists());
            screen = open();
            // With no file on the first open, the manager reports NOT_FOUND, expands the entry and
            // saves the result.
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
            assertEquals(ROWS, rows(screen.get()));
            assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("song_echo.mp3"));
            close(screen);

            // Two days old: past the screen's 24-hour limit.
            String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            long old = System.currentTimeMillis() - 2 * 86400000L;
            // Only the timestamp is rewritten; the tracks stay as saved, so the STALE status below
            // comes from the age alone.
            Files.write(file.toPath(), new JSONObject(json).put("timestamp", old).toString().getBytes(StandardCharsets.UTF_8));
            screen = open();
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
            // The new expansion writes a current timestamp, which must be more than one day after
            // the old value.
            assertTrue(writtenAt() > old + 86400000L);
            close(screen);
        }
        // The server is gone: the fresh file alone fills the list.
        screen = open();
        // A fresh file is loaded without expanding, and the manager still saves once after
        // loading.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(ROWS, rows(screen.get()));
    }

    @Test
    public void refreshShowsTheSpinnerOnTheItemUntilExpandedOrError() throws Exception {
        Audio621268 screen;
        MenuItem refresh;
        try (TestServer server = new TestServer(8765).serveFolder()) {
            screen = open().get();
            refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
            // The expanded action view of the refresh item serves as the spinner.
            assertFalse(refresh.isActionViewExpanded());
            broadcasts.clear();
            shadowOf(screen).clickMenuItem(R.id.refresh);
            assertTrue(refresh.isActionViewExpanded());
            settle();
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
            assertFalse(refresh.isActionViewExpanded());
        }
        // With the server closed, a refresh fails with ERROR_EXPANDING and collapses the spinner,
        // while the earlier rows stay in the list.
        broadcasts.clear();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        settle();
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), broadcasts);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(ROWS, rows(screen));
    }
}
