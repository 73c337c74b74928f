package com.lanrimex.lagurockbaratoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * On both screens, the context menu's "Track info" (group 6) shows progress dialog 3, then
 * info dialog 2. Audio621267's rows: 0-1 asset songs, 2 a remote track, 3 a live stream;
 * Audio621268's: 0-1 asset songs, 2-3 remote tracks of its expanded M3U.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoScreenTest.ManagedDialogs.class,
        instrumentedPackages = "com.lanrimex.lagurockbaratoffline.dialogs")
public class TrackInfoScreenTest {
    /**
     * The host's part: Android's own managed dialogs (Activity.showDialog/removeDialog, saved and
     * restored with the activity). Robolectric's ShadowActivity replaces them with a map that
     * prepares a dialog only when creating it, leaves a removed dialog showing and is lost on
     * rotation. The instrumented package (which holds no class) gives this test a sandbox of its
     * own: in one that other tests used first, new activities keep getting ShadowActivity.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @ForType(Activity.class)
        public interface Framework {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void removeDialog(int id);
        }

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Framework.class, realActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(Framework.class, realActivity).removeDialog(id);
        }
    }

    /** Artist, album, year and stream status rows hidden. */
    private static final String NO_DETAILS = "-|-|-|-|";
    private ServiceHost host;

    @Before
    public void startHost() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        host = ServiceHost.forScreens();
    }

    /** Starts the screen as the launcher does, until it lists its 4 rows (Audio621268 expands its M3U). */
    private <T extends Activity> ActivityController<T> open(Class<T> screen) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        for (int i = 0; i < 200 && (list.getAdapter() == null || list.getAdapter().getItemCount() < 4); i++) {
            host.run(50);
        }
        return controller;
    }

    /** Chooses "Track info" on the row: the progress dialog shows until the info dialog replaces it. */
    private String trackInfo(Activity screen, int row) throws Exception {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == progress; i++) {
            host.run(50);
        }
        assertFalse(progress.isShowing());
        return shown();
    }

    /** The info dialog's title, artist, album, year, stream status and description; "-" for a hidden row. */
    private static String shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        StringBuilder text = new StringBuilder();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            text.append(view.getVisibility() == View.VISIBLE ? view.getText() : "-").append('|');
        }
        return text.toString();
    }

    @Test
    public void assetSongShowsItsTagAndDescription() throws Exception {
        try (TestServer server = new TestServer(8765).serveFolder()) {
            assertEquals("Morning Static|The Copper Kites|Radio Dust|1987|-|The Copper Kites|",
                    trackInfo(open(Audio621267.class).get(), 0));
            assertEquals("Thunder Road Diner|The Gravel Saints|Blacktop|1984|-|The Gravel Saints|",
                    trackInfo(open(Audio621268.class).get(), 1));
        }
    }

    @Test
    public void remoteTrackShowsTheServedFilesTag() throws Exception {
        try (TestServer server = new TestServer(8765).serveFolder()) {
            assertEquals("Ember Avenue|Violet Engine|Spark Plug Hymns|1996|-|A song from a local server|",
                    trackInfo(open(Audio621267.class).get(), 2));
            assertEquals("Echo Canyon Run|Dust Radio|Long Shadows|1975|-|Two more songs|",
                    trackInfo(open(Audio621268.class).get(), 3));
        }
    }

    @Test
    public void liveStreamShowsTheServersStatusAndSong() throws Exception {
        try (TestServer server = new TestServer(8765).serveFolder()) {
            assertEquals("Live Stream\n\nNight Owl - Radio Hour|-|-|-|Status: online\nListeners: 12 current, 9 unique\n"
                    + "Peak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps|A live radio stream|",
                    trackInfo(open(Audio621267.class).get(), 3));
        }
    }

    /** The code shows no "unable to get track info" toast here: the info dialog has the row's title and description alone. */
    @Test
    public void addressThatDoesNotAnswerShowsTheInfoDialogWithoutDetails() throws Exception {
        Activity screen68;
        try (TestServer server = new TestServer(8765).serveFolder()) {
            screen68 = open(Audio621268.class).get();
        }
        assertEquals("Echo Canyon Run|" + NO_DETAILS + "Two more songs|", trackInfo(screen68, 3));
        Activity screen67 = open(Audio621267.class).get();
        assertEquals("Ember Avenue|" + NO_DETAILS + "A song from a local server|", trackInfo(screen67, 2));
        assertEquals("Live Stream|" + NO_DETAILS + "A live radio stream|", trackInfo(screen67, 3));
        // The stream's address is remembered as bad (LastBad7Html): it is not asked again.
        try (TestServer server = new TestServer(8765).serveFolder()) {
            assertEquals("Live Stream|" + NO_DETAILS + "A live radio stream|", trackInfo(screen67, 3));
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        // Serves the M3U at once and holds every song until released.
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = new byte[0];
            if (path.endsWith(".m3u")) {
                body = Files.readAllBytes(Paths.get("src/test/resources/server" + path));
            } else {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            Audio621267 screen67 = open(Audio621267.class).get();
            Audio621268 screen68 = open(Audio621268.class).get();
            RoboMenuItem item = new RoboMenuItem(2);
            item.setGroupId(6);
            screen67.onContextItemSelected(item);
            TrackInfoTask task67 = screen67.loadingTask;
            ShadowDialog.getLatestDialog().cancel();
            screen68.onContextItemSelected(item);
            TrackInfoTask task68 = screen68.infoTask;
            ShadowDialog.getLatestDialog().cancel();
            host.run(100);
            assertTrue(task67.isCancelled());
            assertTrue(task68.isCancelled());
            assertNull(screen67.loadingTask);
            assertNull(screen68.infoTask);
            release.countDown();
            host.run(1000);
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                assertFalse(dialog.isShowing());
            }
        } finally {
            release.countDown();
            server.stop(0);
        }
    }

    /** Turns the device: the screen is destroyed and made again from its saved state. */
    private static void rotate(ActivityController<? extends Activity> controller) {
        Configuration rotated = new Configuration(controller.get().getResources().getConfiguration());
        rotated.orientation = rotated.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(rotated);
    }

    @Test
    public void rotatingWithTheInfoDialogOpenKeepsIt() throws Exception {
        try (TestServer server = new TestServer(8765).serveFolder()) {
            for (Class<? extends Activity> type : Arrays.asList(Audio621267.class, Audio621268.class)) {
                ActivityController<? extends Activity> controller = open(type);
                String before = trackInfo(controller.get(), 2);
                Dialog dialog = ShadowDialog.getLatestDialog();
                rotate(controller);
                assertNotSame(dialog, ShadowDialog.getLatestDialog());
                assertEquals(before, shown());
            }
        }
    }

    /** Audio621268 gets its playlist back from its manager after a rotation, so the restored progress dialog has none yet. */
    @Test
    public void rotatingWhileAnAssetSongsInfoIsReadShowsItAfterwards() throws Exception {
        try (TestServer server = new TestServer(8765).serveFolder()) {
            ActivityController<Audio621268> controller = open(Audio621268.class);
            List<Runnable> held = new ArrayList<>();
            ShadowPausedAsyncTask.overrideExecutor(held::add);
            RoboMenuItem item = new RoboMenuItem(1);
            item.setGroupId(6);
            controller.get().onContextItemSelected(item);
            rotate(controller);
            held.forEach(Runnable::run);
            for (int i = 0; i < 200 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
                host.run(50);
            }
            assertEquals("Thunder Road Diner|The Gravel Saints|Blacktop|1984|-|The Gravel Saints|", shown());
        }
    }
}
