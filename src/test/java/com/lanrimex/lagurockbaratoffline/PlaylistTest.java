/*
 * Unit tests for Playlist navigation, for saving and loading a playlist, for building one with M3U
 * expansion, and for PlaylistAdapter rows. Navigation tests move the current index with next and
 * previous under each repeat and shuffle mode and check where it lands. Loader tests write a file
 * with PlaylistLoader and read it back, and also cover missing, cancelled and unreadable files.
 * Builder tests fetch M3U lists from a local HTTP server bound to a free port. They check how the
 * entries are expanded and what happens when a list is missing or the build is cancelled.
 */
package com.lanrimex.lagurockbaratoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a playlist of n ASSET tracks, where track i is "song<i>.mp3" titled "Song i"; the
     * titles array fills both the second and the third column.
     */
    private static Playlist playlistOf(int tracks) {
        String[] files = new String[tracks];
        String[] titles = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "song" + i + ".mp3";
            titles[i] = "Song " + i;
            types[i] = "ASSET";
        }
        return new Playlist.PlaylistBuilder("list", "List").addTracks(files, titles, titles, types).build();
    }

    @Test
    public void nextAtTheLastTrackFollowsTheRepeatMode() {
        Playlist p = playlistOf(3);
        p.setCurrentIndex(2);
        // Under the default repeat mode, an automatic advance at the last track returns false and
        // leaves the index at 2.
        assertFalse(p.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK makes the automatic advance replay the same index.
        assertTrue(p.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps the index from 2 to 0.
        assertTrue(p.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(2);
        // A manual advance wraps from 2 to 0 even with repeat OFF, unlike the automatic one above.
        assertTrue(p.next(Playlist.AdvanceType.MANUAL));
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void previousFromTheFirstTrackWrapsToTheLast() {
        Playlist p = playlistOf(3);
        p.setCurrentIndex(0);
        // previous wraps from 0 to the last index (2), then steps back normally to 1.
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.previous();
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void shuffleGivesAPlayOrderOfEveryTrackAndKeepsTheList() {
        Playlist p = playlistOf(20);
        p.setCurrentIndex(7);
        AudioItem first = p.getItem(0);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling changes only the play order: the current index stays 7 and item 0 is the same
        // object, while the order differs from an unshuffled 20-track list.
        p.shuffle();
        assertEquals(7, p.getCurrentIndex());
        assertSame(first, p.getItem(0));
        assertFalse(p.hasSameOrder(playlistOf(20)));
        Set<Integer> played = new HashSet<>();
        // Twenty manual advances visit all 20 indices once and come back to 7, so the shuffled
        // order is one full cycle.
        for (int i = 0; i < 20; i++) {
            p.next(Playlist.AdvanceType.MANUAL);
            played.add(p.getCurrentIndex());
        }
        assertEquals(20, played.size());
        assertEquals(7, p.getCurrentIndex());
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // Switching back to SEQUENTIAL continues in list order from the current index, from 7 to
        // 8.
        p.next(Playlist.AdvanceType.MANUAL);
        assertEquals(8, p.getCurrentIndex());
    }

    @Test
    public void savedPlaylistLoadsBackWithItsStateAndTimestamp() throws Exception {
        Playlist p = playlistOf(3);
        p.title = "Title";
        p.copyright = "(c)";
        p.folder = "music";
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        p.playerState = AudioService.State.Paused;
        p.setCurrentIndex(1);
        p.currentPosition = 1234;
        p.getItem(2).artist = "Artist";
        // A loader built around a playlist writes it out; saver.timestamp is the time written into
        // the file, which the loaded copy must repeat.
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(p);
        saver.save(context, "round.json");
        assertTrue(context.getFileStreamPath("round.json").isFile());

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "round.json");
        Playlist loaded = loader.createPlaylist(context);
        assertFalse(loader.isFailed());
        assertEquals(saver.timestamp, loader.timestamp);
        // isEqualTo covers the tracks. The fields below are checked one by one, and author, which
        // was never set, must come back null.
        assertTrue(loaded.isEqualTo(p));
        assertEquals("Title", loaded.title);
        assertEquals("(c)", loaded.copyright);
        assertEquals("music", loaded.folder);
        assertNull(loaded.author);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(AudioService.State.Paused, loaded.playerState);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(1234, loaded.currentPosition);
        assertEquals("Artist", loaded.getItem(2).artist);
        assertEquals("Song 2", loaded.getItem(2).title);
    }

    @Test(expected = FileNotFoundException.class)
    public void loadingAMissingFileThrowsFileNotFound() throws Exception {
        // A missing file throws FileNotFoundException instead of marking the loader as failed.
        new Playlist.PlaylistLoader().load(context, "missing.json");
    }

    @Test
    public void cancelledLoadStopsBeforeTheTracks() throws Exception {
        new Playlist.PlaylistLoader(playlistOf(2)).save(context, "cancel.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Setting the action to CANCEL before load makes the loader stop early, so no playlist can
        // be created.
        loader.action = Playlist.PlaylistLoader.PlaylistFileAction.CANCEL;
        loader.load(context, "cancel.json");
        assertTrue(loader.isCancelled());
        assertNull(loader.createPlaylist(context));
    }

    @Test
    public void unreadableFileFailsWithoutAnException() throws Exception {
        // The file holds plain text rather than a playlist, so load must set the failed flag
        // without throwing.
        try (OutputStream out = new FileOutputStream(context.getFileStreamPath("bad.json"))) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "bad.json");
        assertTrue(loader.isFailed());
        assertNull(loader.createPlaylist(context));
    }

    @Test
    public void builderExpandsAnM3uIntoItsTracks() throws Exception {
        try (TestServer server = new TestServer(0)) {
            // The list has two entries separated by a blank line: a relative name and an absolute
            // address, each with an EXTINF title.
            server.serve("/lists/bonus.m3u", "audio/x-mpegurl",
                    "#EXTM3U\n#EXTINF:-1,First Bonus\nfirst.mp3\n\n#EXTINF:-1,Second Bonus\nhttp://127.0.0.1:9/second.mp3\n");
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
            Playlist p = builder.addTracks(new String[]{"song.mp3", server.url("/lists/bonus.m3u")},
                    new String[]{"Song", "Bonus"}, new String[]{"d1", "d2"}, new String[]{"ASSET", "PLAYLIST"}).build();

            // The PLAYLIST entry is replaced by its two entries, giving one asset plus two URL
            // tracks. The relative name resolves against the list's folder, so it becomes
            // /lists/first.mp3.
            assertEquals(3, p.size());
            assertEquals("song.mp3", p.getLocation(0));
            assertEquals(server.url("/lists/first.mp3"), p.getLocation(1));
            assertEquals("First Bonus", p.getItem(1).title);
            assertEquals(AudioItem.TrackType.URL, p.getItem(1).type);
            assertEquals("http://127.0.0.1:9/second.mp3", p.getLocation(2));
            assertEquals("Second Bonus", p.getItem(2).title);
            // build has finished, so the builder no longer reports itself as running.
            assertFalse(builder.isRunning());
        }
    }

    @Test
    public void builderWithAMissingM3uBuildsNothing() throws Exception {
        try (TestServer server = new TestServer(0)) {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
            // A list that cannot be fetched makes build return null instead of a partial playlist.
            assertNull(builder.addTracks(new String[]{server.url("/none.m3u")}, new String[]{"x"},
                    new String[]{"x"}, new String[]{"PLAYLIST"}).build());
        }
    }

    @Test
    public void builderCancelledDuringAFetchStopsBeforeTheNextEntry() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
        AtomicInteger secondFetches = new AtomicInteger();
        // Port 0 lets the system choose a free port, which is read back below to form the URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/first.m3u", exchange -> {
            // The builder is cancelled from the server thread while the first list is being
            // fetched. The second list must then never be requested, and build must return null.
            builder.cancel();
            byte[] body = "a.mp3\nb.mp3\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/second.m3u", exchange -> {
            secondFetches.incrementAndGet();
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            builder.addTracks(new String[]{base + "/first.m3u", base + "/second.m3u"}, new String[]{"1", "2"},
                    new String[]{"1", "2"}, new String[]{"PLAYLIST", "PLAYLIST"});
            assertTrue(builder.isCancelled());
            assertEquals(0, secondFetches.get());
            assertNull(builder.build());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void adapterRowsShowTheTracksMarkTheCurrentOneAndReportTapsAndMenus() {
        Playlist p = playlistOf(3);
        p.setCurrentIndex(1);
        List<String> calls = new ArrayList<>();
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        // The listeners record taps by position and context menus by index, so the order of the
        // calls can be checked at the end.
        list.setAdapter(new PlaylistAdapter(context, position -> calls.add("tap " + position),
                (menu, index) -> calls.add("menu " + index), p, R.layout.audio_list_row_audio621267));
        // Measuring and laying out at a fixed 480 by 800 makes the RecyclerView bind rows, so its
        // three children exist.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        View row = list.getChildAt(2);
        assertEquals("Song 2", ((TextView) row.findViewById(R.id.list_title)).getText().toString());
        // The row of the current index (1) is marked selected, and the other rows are not.
        assertTrue(list.getChildAt(1).isSelected());
        assertFalse(row.isSelected());
        row.performClick();
        // Building the row's context menu calls the menu listener with that row's index.
        row.createContextMenu(new ContextMenuBuilder(context));
        assertEquals(Arrays.asList("tap 2", "menu 2"), calls);
    }
}
