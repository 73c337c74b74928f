/*
 * Robolectric tests that run Downloader and StreamInfoTask against a local TestServer, a closed
 * port or a malformed address. Both tasks report through callbacks that append to one shared list
 * in arrival order. Each test then checks the list by position. The run helper waits for the
 * background work and then drains the main looper, because the callbacks only arrive once that
 * looper runs.
 */
package com.lanrimex.lagurockbaratoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Holds status strings ("url status"), DownloadResult objects and TrackInfo values or null, in
     * the order they arrive; the assertions index into it, so that order matters.
     */
    private final List<Object> calls = new ArrayList<>();
    private final Downloader.DownloadCallback downloadCallback = new Downloader.DownloadCallback() {
        @Override
        public void onStatus(String url, int status) {
            calls.add(url + " " + status);
        }

        @Override
        public void onResult(DownloadResult result) {
            calls.add(result);
        }
    };
    /**
     * Appends whatever it receives, including null, so a missing tag still takes a slot in the
     * list.
     */
    private final InfoCallback infoCallback = calls::add;

    /** Runs the task and delivers its result on the main looper. */
    @SafeVarargs
    private static <P> void run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
        // get blocks for up to 10 seconds and rethrows any failure from the background work; the
        // results are not yet in calls at this point.
        task.execute(params).get(10, TimeUnit.SECONDS);
        // Running the queued main-looper work delivers the task's result to the callbacks; without
        // this step calls would stay empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloaderReadsTheStreamServersStatusPage() throws Exception {
        // The task is given /stream, but the server answers only /7.html. The fields are read in
        // order as current listeners, status, peak, max, unique and bitrate, and the text after
        // the sixth comma is the title, comma included.
        try (TestServer server = new TestServer(0).serve("/7.html", "text/html",
                "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,40,100,9,128,Band - Song, Live</body></html>")) {
            run(new Downloader(downloadCallback), server.url("/stream"));
        }
        assertEquals(1, calls.size());
        DownloadResult result = (DownloadResult) calls.get(0);
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.serverStatus);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Band - Song, Live", result.getSongTitle());
    }

    @Test
    public void downloaderReportsBadAddressesThenAnEmptyResult() throws Exception {
        int port;
        // Binding port 0 and then closing the socket leaves a port that nothing listens on, so the
        // connection fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String closed = "http://127.0.0.1:" + port + "/stream";
        run(new Downloader(downloadCallback), closed);
        run(new Downloader(downloadCallback), "not a url");
        // Each failure sends a status, -3 for the refused connection and -1 for the malformed
        // address, followed by the shared empty result.
        assertEquals(closed + " -3", calls.get(0));
        assertSame(DownloadResult.empty(), calls.get(1));
        assertEquals("not a url -1", calls.get(2));
        assertSame(DownloadResult.empty(), calls.get(3));
    }

    @Test
    public void downloaderReportsAPageWithoutStatus() throws Exception {
        try (TestServer server = new TestServer(0).serve("/7.html", "text/html", "<html><body>Not here</body></html>")) {
            run(new Downloader(downloadCallback), server.url("/stream"));
            // A page without the number list reports -2 before the empty result.
            assertEquals(server.url("/stream") + " -2", calls.get(0));
        }
        assertSame(DownloadResult.empty(), calls.get(1));
    }

    @Test
    public void streamInfoTaskReadsTheTagOfAServedTrack() throws Exception {
        // The test server ignores the Range header, so the task keeps the tail of the whole body.
        try (TestServer server = new TestServer(0).serveAsset("/track.mp3", "song_highway.mp3")) {
            run(new StreamInfoTask(infoCallback), server.url("/track.mp3"));
        }
        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals("Highway Lanterns", info.title);
        assertEquals("Nine Mile Fence", info.artist);
        assertEquals("Night Miles", info.album);
        assertEquals("1979", info.year);
        assertEquals("Made-up test song", info.comment);
        assertEquals("17", info.genre);
    }

    @Test
    public void streamInfoTaskGivesNullForAnUntaggedOrMissingTrack() throws Exception {
        try (TestServer server = new TestServer(0).serve("/plain.mp3", "audio/mpeg", new byte[300])) {
            run(new StreamInfoTask(infoCallback), server.url("/plain.mp3"));
            run(new StreamInfoTask(infoCallback), server.url("/missing.mp3"));
        }
        // Exactly two entries shows that no status call is made here: 300 zero bytes carry no tag,
        // and the missing path also gives null.
        assertEquals(2, calls.size());
        assertNull(calls.get(0));
        assertNull(calls.get(1));
    }
}
