/*
 * Robolectric tests of AudioCacheService, the helper services it starts and AudioCacheMap. The
 * helpers are not run by the framework: runStartedServices takes each started intent and calls
 * onHandleIntent directly on the test thread, then idles the main looper so that the local
 * broadcasts are delivered into received. The cache maps live in a static registry keyed by file
 * name (getCacheMap and putCacheMap), so tearDown clears the names the tests use. Work that
 * finishes on other threads is polled with await.
 */
package com.lanrimex.lagurockbaratoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.lanrimex.lagurockbaratoffline.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The shared cache file that startCache switches every service to.
     */
    private static final String CACHE = "audio_cache.dat";
    /**
     * The cache file the screen test writes and expects to be merged into CACHE and then removed.
     */
    private static final String LEGACY = "Audio621267_cache.dat";
    /**
     * An asset under src/main/assets; the download test compares the cached file with it byte for
     * byte.
     */
    private static final String SONG = "song_morning.mp3";

    private Application app;
    /**
     * Every controller built here, destroyed in tearDown. Tests use services.get(0) for the one
     * that startCache made first.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    /**
     * Local broadcasts in arrival order; startCache clears it so that a test sees only the
     * broadcasts its own steps cause.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws ReflectiveOperationException {
        ServiceHost.newProcess();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Only these five actions are recorded.
        for (String action : new String[] { AudioCacheService.ACTION_DOWNLOADED, AudioCacheService.ACTION_ALREADY_IN_CACHE,
                AudioCacheService.ACTION_ERROR, AudioCacheService.ACTION_DELETED, AudioCacheService.ACTION_SAVED })
            filter.addAction(action);
        // Broadcasts that carry CATEGORY_DEFAULT match only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        for (ServiceController<AudioCacheService> controller : services)
            controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // The registry outlives the service instances, so without this a map from one test would
        // still be there in the next; null removes the name.
        AudioCacheService.putCacheMap(CACHE, null);
        AudioCacheService.putCacheMap(LEGACY, null);
    }

    /** A bound cache service as the screens get it: switched to the shared cache file, its load run. */
    private AudioCacheService startCache() {
        // Only create() runs: the service is neither bound nor started, and the test calls
        // switchCache itself.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        controller.get().switchCache(CACHE);
        // Runs whatever helpers switchCache started, so the load has finished before the test uses
        // the service.
        runStartedServices();
        // Drops the broadcasts caused by the load.
        received.clear();
        return controller.get();
    }

    /** Does the host's part: runs each started helper service's work, then delivers the broadcasts. */
    private void runStartedServices() {
        // getNextStartedService removes each intent as it reads it, and a helper may start another
        // one (in the download test a save follows the download), so the loop runs until no
        // started intent is left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            // An intent for any class not listed here is taken off the queue without being run.
            if (name.equals(FileDownloader.class.getName()))
                Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
            else if (name.equals(AudioCacheLoader.class.getName()))
                Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
            else if (name.equals(AudioCacheSaver.class.getName()))
                Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
            else if (name.equals(AudioCacheUpdater.class.getName()))
                Robolectric.buildService(AudioCacheUpdater.class, intent).create().get().onHandleIntent(intent);
            // Idling after each helper delivers the broadcasts and posted work it caused before
            // the next intent is read.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The first recorded broadcast with this action, or null; later ones with the same action are
     * not looked at.
     */
    private Intent received(String action) {
        for (Intent intent : received)
            if (action.equals(intent.getAction()))
                return intent;
        return null;
    }

    /**
     * Polls at most 500 times, idling the main looper and sleeping 10 ms each time, so for roughly
     * 5 seconds. The final assert fails the test if the condition never came true.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private boolean notificationShown() {
        return !shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty();
    }

    /** A cached entry for uri whose file holds bytes, set up in the map the service uses. */
    private File putCachedFile(AudioCacheMap map, String uri) throws Exception {
        File file = new File(map.createTargetPath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] { 1, 2, 3 });
        map.setPath(uri, file.getPath());
        map.setFlag(uri, true);
        map.setState(uri, CacheState.DOWNLOADED);
        return file;
    }

    @Test
    public void downloadCachesTheSongSavesTheCacheAndPlays() throws Exception {
        try (TestServer server = new TestServer(0).serveAsset("/songs/" + SONG, SONG)) {
            String url = server.url("/songs/" + SONG);
            AudioCacheService service = startCache();
            PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0);

            // The download notification is up as soon as the download is queued, before any helper
            // has run.
            assertTrue(service.enqueueDownload(url, false, true, play));
            assertTrue(notificationShown());
            runStartedServices();

            File file = new File(service.getCachedFilePath(url));
            assertEquals(service.getCacheDirectory(), file.getParent());
            assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets", SONG)), Files.readAllBytes(file.toPath()));
            assertTrue(service.getCacheItem(url).isCached);
            assertEquals(CacheState.DOWNLOADED, service.getCacheItem(url).state);
            assertEquals(url, received(AudioCacheService.ACTION_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
            // The PendingIntent fires as an ordinary broadcast, not a local one, so it is checked
            // through the shadow application.
            assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
            assertNotNull(received(AudioCacheService.ACTION_SAVED));
            // Reading the file back from disk shows that the save was written, not only that the
            // in-memory map changed.
            assertTrue(AudioCacheMap.load(app.getFileStreamPath(CACHE)).isAvailable(url));
            assertFalse(notificationShown());

            // A second request finds the file and leaves no download notification behind.
            assertTrue(service.download(url));
            // Nothing is started for a cached song; idling alone delivers ACTION_ALREADY_IN_CACHE.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(file.getPath(), received(AudioCacheService.ACTION_ALREADY_IN_CACHE).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
            assertFalse(notificationShown());
        }
    }

    @Test
    public void aDownloadThatOutlivesItsCacheFileIsRecordedThereAndPlays() throws Exception {
        try (TestServer server = new TestServer(0).serveAsset("/songs/" + SONG, SONG)) {
            String url = server.url("/songs/" + SONG);
            AudioCacheService service = startCache();
            PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0);
            assertTrue(service.enqueueDownload(url, false, true, play));

            // The switch happens before the download runs. The finished song must be recorded in
            // CACHE, the map the download started in, both in the registry and on disk, and not in
            // the new current cache.
            service.switchCache("other_cache.dat");
            runStartedServices();

            assertFalse(service.hasCacheEntry(url));
            assertTrue(AudioCacheMap.load(app.getFileStreamPath(CACHE)).isAvailable(url));
            assertTrue(AudioCacheService.getCacheMap(CACHE).isAvailable(url));
            assertNotNull(received(AudioCacheService.ACTION_DOWNLOADED));
            assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
            assertFalse(notificationShown());
        } finally {
            AudioCacheService.putCacheMap("other_cache.dat", null);
        }
    }

    @Test
    public void deleteRemovesTheFileAndUncachesTheEntry() throws Exception {
        AudioCacheService service = startCache();
        String url = "http://127.0.0.1:1/song.mp3";
        File file = putCachedFile(AudioCacheService.getCacheMap(CACHE), url);

        services.get(0).withIntent(new Intent(AudioCacheService.ACTION_DELETE)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url)).startCommand(0, 1);
        // await is used instead of a single idle, which gives the deletion time to finish and its
        // ACTION_DELETED broadcast time to arrive.
        await(() -> received(AudioCacheService.ACTION_DELETED) != null);

        assertFalse(file.exists());
        assertFalse(service.getCacheItem(url).isCached);
        assertFalse(service.isFileAvailable(url));
    }

    @Test
    public void savedCacheComesBackInANewService() throws Exception {
        AudioCacheService first = startCache();
        String url = "http://127.0.0.1:1/song.mp3";
        File file = putCachedFile(AudioCacheService.getCacheMap(CACHE), url);
        // 61000 ms must survive the save and come back as item.position after the reload.
        first.setPosition(url, 61000);

        services.get(0).withIntent(new Intent(AudioCacheService.ACTION_SAVE_CACHE)).startCommand(0, 1);
        runStartedServices();
        assertEquals(CACHE, received(AudioCacheService.ACTION_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));

        // A new process: the registry is empty and the entries come from the file.
        services.remove(0).destroy();
        // Clearing the registry makes the second service read the saved file instead of reusing
        // the map kept in memory.
        AudioCacheService.putCacheMap(CACHE, null);
        AudioCacheService second = startCache();

        CacheItem item = second.getCacheItem(url);
        assertTrue(item.isCached);
        assertEquals(file.getPath(), item.path);
        assertEquals(61000, item.position);
        assertTrue(second.isFileAvailable(url));
    }

    @Test
    public void aCacheFileThatIsNotTheCurrentOneCanBeLoadedAgain() throws Exception {
        // An empty map saved under another name, so the loader has a real file to read.
        new AudioCacheMap(AudioCacheService.defaultCacheSize(), null).save(app.getFileStreamPath("other_cache.dat"));
        startCache();
        Intent load = new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "other_cache.dat");
        try {
            // The same request is sent twice, and each round must start a new loader. A repeated
            // load of a file that is not the current cache must still start one, or assertNotNull
            // fails with the round number.
            for (int i = 0; i < 2; i++) {
                services.get(0).withIntent(load).startCommand(0, 1);
                Intent loader = shadowOf(app).getNextStartedService();
                assertNotNull("load " + i, loader);
                Robolectric.buildService(AudioCacheLoader.class, loader).create().get().onHandleIntent(loader);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            AudioCacheService.putCacheMap("other_cache.dat", null);
        }
    }

    /** A started screen binds the cache service, which switches to the shared file and merges the screen's old one. */
    @Test
    public void aStartedScreenSwitchesTheCacheAndMergesItsLegacyFile() throws Exception {
        AudioCacheMap legacy = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        String url = "http://127.0.0.1:1/old.mp3";
        putCachedFile(legacy, url);
        File legacyFile = app.getFileStreamPath(LEGACY);
        legacy.save(legacyFile);

        ServiceHost host = ServiceHost.forScreens();
        Robolectric.buildActivity(Audio621267.class).setup();
        AudioCacheService service = host.get(AudioCacheService.class);
        // host.run(10) is called on every poll, until the legacy file has been deleted.
        await(() -> {
            try {
                host.run(10);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return !legacyFile.exists();
        });

        assertTrue(service.isFileAvailable(url));
        assertTrue(AudioCacheService.getCacheMap(CACHE).hasEntry(url));
        // After the merge the legacy map is gone from the registry as well as from disk.
        assertNull(AudioCacheService.getCacheMap(LEGACY));
    }

    @Test
    public void refusedDownloadsEndInErrorAndTheNotificationGoes() throws Exception {
        String refusing;
        // The server is closed at once, so its URL points at a port that nothing serves.
        try (TestServer closed = new TestServer(0)) {
            refusing = closed.url("/song.mp3");
        }
        try (TestServer server = new TestServer(0).serve("/page.mp3", "text/html; charset=utf-8", "<html>Not found</html>")) {
            String html = server.url("/page.mp3");
            AudioCacheService service = startCache();
            assertTrue(service.download(html));
            assertTrue(service.download(refusing));

            // Only the first download is run here. The notification must still be shown while the
            // second is pending.
            Intent first = shadowOf(app).getNextStartedService();
            Robolectric.buildService(FileDownloader.class, first).create().get().onHandleIntent(first);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(CacheState.ERROR, service.getCacheItem(html).state);
            assertTrue(notificationShown());

            runStartedServices();
            assertEquals(CacheState.ERROR, service.getCacheItem(refusing).state);
            // The HTML response leaves no file behind at the song's cache path.
            assertFalse(new File(service.getCachedFilePath(html)).exists());
            // Each failure, the HTML reply and the refused connection, broadcasts ACTION_ERROR
            // exactly once.
            assertEquals(2, received.stream().filter(i -> AudioCacheService.ACTION_ERROR.equals(i.getAction())).count());
            assertFalse(notificationShown());
        }
    }

    @Test
    public void withoutANetworkNothingIsDownloadedAndNoNotificationStays() {
        AudioCacheService service = startCache();
        // A null active network means no connection, so download must refuse before any helper is
        // started or any notification is shown.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        assertFalse(service.download("http://127.0.0.1:1/song.mp3"));
        assertNull(shadowOf(app).peekNextStartedService());
        assertFalse(notificationShown());
    }

    @Test
    public void overCapacityEvictsTheOldestEntryAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity is 1, and the listener records each eviction, adding " deleted" when the
        // callback reports ok.
        AudioCacheMap map = new AudioCacheMap(1, (uri, path, ok) -> deleted.add(uri + (ok ? " deleted" : "")));
        File file = putCachedFile(map, "http://127.0.0.1:1/a.mp3");

        // A second entry, even one that is only QUEUED, pushes the first out: its file is deleted
        // and the listener is told once.
        map.setState("http://127.0.0.1:1/b.mp3", CacheState.QUEUED);

        assertFalse(file.exists());
        assertFalse(map.hasEntry("http://127.0.0.1:1/a.mp3"));
        assertEquals(List.of("http://127.0.0.1:1/a.mp3 deleted"), deleted);
    }
}
