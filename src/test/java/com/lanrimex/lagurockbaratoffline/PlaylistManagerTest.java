/*
 * Runs one set of requests against five playlist manager IntentServices. Each Manager record
 * carries a service class, its action and broadcast prefix, its extras prefix, and method
 * references to its handler, its status reader and its static playlist accessors, so one test body
 * serves every manager. start registers one receiver for the manager's five broadcast actions and
 * builds the service. handle calls onHandleIntent on this thread, idles the main looper, and
 * returns the names of all broadcasts received so far with their prefix removed. Tests compare
 * those names, the STATUS extra of the last broadcast and the reported PlaylistStatus, and read
 * saved files back through Playlist.PlaylistLoader.
 */
package com.lanrimex.lagurockbaratoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /** A manager service with its action/broadcast prefix, its extras prefix and its static members. */
    private static final class Manager {
        final Class<? extends IntentService> type;
        final String prefix;
        final String extra;
        final BiConsumer<IntentService, Intent> handle;
        final Function<ContextWrapper, PlaylistStatus> status;
        final Consumer<Playlist> setPlaylist;
        final Supplier<Playlist> getPlaylist;

        Manager(Class<? extends IntentService> type, String prefix, String extra, BiConsumer<IntentService, Intent> handle,
                Function<ContextWrapper, PlaylistStatus> status, Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist) {
            this.type = type;
            this.prefix = prefix;
            // Every extra key is the given package prefix, then PlaylistManager.extra., then a
            // field, so the file name key ends in PlaylistManager.extra.FILENAME.
            this.extra = extra + "PlaylistManager.extra.";
            this.handle = handle;
            this.status = status;
            this.setPlaylist = setPlaylist;
            this.getPlaylist = getPlaylist;
        }
    }

    /**
     * The managers name their accessors differently, readStatus or getStatus and setLoadedPlaylist
     * or setCurrentPlaylist, and these method references hide that from the tests.
     */
    private static final Manager M65 = new Manager(Audio621265_PlaylistManager.class,
            Audio621265_PlaylistManager.getActionPrefix(), "com.sampledev.lagurockbaratoffline.",
            (s, i) -> ((Audio621265_PlaylistManager) s).onHandleIntent(i), Audio621265_PlaylistManager::getStatus,
            Audio621265_PlaylistManager::setCurrentPlaylist, Audio621265_PlaylistManager::getCurrentPlaylist);
    private static final Manager M67 = new Manager(Audio621267_PlaylistManager.class,
            Audio621267_PlaylistManager.getActionPrefix(), "com.exampledev.lagurockbaratoffline.",
            (s, i) -> ((Audio621267_PlaylistManager) s).onHandleIntent(i), Audio621267_PlaylistManager::readStatus,
            Audio621267_PlaylistManager::setCurrentPlaylist, Audio621267_PlaylistManager::getCurrentPlaylist);
    private static final Manager M68 = new Manager(Audio621268_PlaylistManager.class,
            Audio621268_PlaylistManager.getActionPrefix(), "com.exampledev.lagurockbaratoffline.",
            (s, i) -> ((Audio621268_PlaylistManager) s).onHandleIntent(i), Audio621268_PlaylistManager::getStatus,
            Audio621268_PlaylistManager::setCurrentPlaylist, Audio621268_PlaylistManager::getCurrentPlaylist);
    private static final Manager M91 = new Manager(Audioplayer_1583681191_7bf956dfad_PlaylistManager.class,
            Audioplayer_1583681191_7bf956dfad_PlaylistManager.getActionPrefix(), "com.example.lagurockbaratoffline.",
            (s, i) -> ((Audioplayer_1583681191_7bf956dfad_PlaylistManager) s).onHandleIntent(i),
            Audioplayer_1583681191_7bf956dfad_PlaylistManager::readStatus,
            Audioplayer_1583681191_7bf956dfad_PlaylistManager::setLoadedPlaylist,
            Audioplayer_1583681191_7bf956dfad_PlaylistManager::getLoadedPlaylist);
    private static final Manager M12 = new Manager(Audioplayer_1583683112_b779d355df_PlaylistManager.class,
            Audioplayer_1583683112_b779d355df_PlaylistManager.getActionPrefix(), "com.sampledev.lagurockbaratoffline.",
            (s, i) -> ((Audioplayer_1583683112_b779d355df_PlaylistManager) s).onHandleIntent(i),
            Audioplayer_1583683112_b779d355df_PlaylistManager::getStatus,
            Audioplayer_1583683112_b779d355df_PlaylistManager::setCurrentPlaylist,
            Audioplayer_1583683112_b779d355df_PlaylistManager::getCurrentPlaylist);

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds every broadcast since the last start, in arrival order; because handle reports the
     * whole list, later calls include earlier broadcasts.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            received.add(intent);
        }
    };

    @After
    public void unregister() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /** Creates the service and listens to its five broadcasts. */
    private IntentService start(Manager m) {
        // Unregistering and clearing first lets one test switch managers in a loop without the
        // previous manager's filter or broadcasts remaining.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        received.clear();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(m.prefix + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        return Robolectric.buildService(m.type).create().get();
    }

    private static Intent intent(Manager m, String action, String fileName) {
        // An action is the prefix, then action., then the verb, such as action.LOAD, with the file
        // name under the manager's FILENAME extra.
        return new Intent(m.prefix + "action." + action).putExtra(m.extra + "FILENAME", fileName);
    }

    /** Runs the request on this thread and delivers the broadcasts it sent. */
    private List<String> handle(Manager m, IntentService service, Intent intent) {
        // onHandleIntent is called directly, so the work runs synchronously here instead of on the
        // IntentService worker; idling the main looper then delivers the local broadcasts it
        // queued.
        m.handle.accept(service, intent);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent i : received) {
            // Strips the prefix plus broadcast., so the prefix followed by
            // broadcast.PLAYLIST_SAVED becomes PLAYLIST_SAVED.
            names.add(i.getAction().substring(m.prefix.length() + "broadcast.".length()));
        }
        return names;
    }

    private String receivedStatus(Manager m) {
        // Reads STATUS from the latest broadcast only; it throws when nothing was received.
        return received.get(received.size() - 1).getStringExtra(m.extra + "STATUS");
    }

    private static Playlist savedPlaylist(Context context, String fileName) throws Exception {
        // A two-track ASSET playlist with id saved, written under fileName in the app's files,
        // where the stale test finds it through getFileStreamPath.
        Playlist p = new Playlist.PlaylistBuilder("saved", "Saved").addTracks(new String[]{"a.mp3", "b.mp3"},
                new String[]{"A", "B"}, new String[]{"", ""}, new String[]{"ASSET", "ASSET"}).build();
        new Playlist.PlaylistLoader(p).save(context, fileName);
        return p;
    }

    @Test
    public void everyManagerExpandsSavesAndLoadsTheSavedPlaylistBack() {
        // The expected track count is read from the same resource array that the EXPAND request
        // passes.
        int tracks = context.getResources().getStringArray(R.array.Audio621267_track_files).length;
        ServiceController<AudioService> audioController = Robolectric.buildService(AudioService.class).create();
        AudioService audio = audioController.get();
        for (Manager m : Arrays.asList(M65, M67, M68, M91, M12)) {
            IntentService service = start(m);
            String file = m.type.getSimpleName() + ".json";
            // An empty playlist whose id is the manager's class name becomes both the manager's
            // playlist and the audio service's, so expanding must reach both.
            Playlist unexpanded = new Playlist.PlaylistBuilder(m.type.getName(), "name").build();
            m.setPlaylist.accept(unexpanded);
            audio.setPlaylist(unexpanded);
            // EXPAND names four resource arrays and asks to save afterwards, hence the
            // PLAYLIST_EXPANDED then PLAYLIST_SAVED names.
            Intent expand = intent(m, "EXPAND", file)
                    .putExtra(m.extra + "FILES_RES_ID", R.array.Audio621267_track_files)
                    .putExtra(m.extra + "TITLES_RES_ID", R.array.Audio621267_track_titles)
                    .putExtra(m.extra + "DESCRIPTIONS_RES_ID", R.array.Audio621267_track_descriptions)
                    .putExtra(m.extra + "TRACK_TYPES_RES_ID", R.array.Audio621267_track_types)
                    .putExtra(m.extra + "SAVE_AFTER_EXPANDING", true);
            assertEquals(m.type.getName(), Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(m, service, expand));
            Playlist expanded = m.getPlaylist.get();
            assertEquals(tracks, expanded.size());
            // The audio service playing the list takes the expanded one.
            assertEquals(tracks, audio.getPlaylist().size());
            assertEquals(m.type.getName(), expanded.id);
            assertEquals(PlaylistStatus.SAVED, m.status.apply(service));

            // The received list still holds both expand broadcasts, so LOAD adds PLAYLIST_LOADED
            // as the third name.
            assertEquals(m.type.getName(), Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"),
                    handle(m, service, intent(m, "LOAD", file)));
            // Loading produces a new Playlist object equal in content to the expanded one, and the
            // status becomes FRESH.
            assertNotSame(expanded, m.getPlaylist.get());
            assertTrue(m.getPlaylist.get().isEqualTo(expanded));
            assertEquals(PlaylistStatus.FRESH, m.status.apply(service));
        }
        audioController.destroy();
    }

    @Test
    public void loadOfAMissingFileIsNotFound() {
        IntentService service = start(M67);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), handle(M67, service, intent(M67, "LOAD", "absent.json")));
        assertEquals("NOT_FOUND", receivedStatus(M67));
        assertEquals(PlaylistStatus.NOT_FOUND, M67.status.apply(service));
    }

    @Test
    public void everyManagerReportsAFileWithNoValidPlaylistAsALoadError() throws Exception {
        // The file holds text that no manager can parse as a playlist, so each load must fail with
        // ERROR_LOADING.
        try (OutputStream out = new FileOutputStream(context.getFileStreamPath("broken.json"))) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        for (Manager m : Arrays.asList(M65, M67, M68, M91, M12)) {
            IntentService service = start(m);
            assertEquals(m.type.getName(), Arrays.asList("PLAYLIST_NOT_LOADED"), handle(m, service, intent(m, "LOAD", "broken.json")));
            assertEquals(m.type.getName(), "ERROR_LOADING", receivedStatus(m));
            assertEquals(PlaylistStatus.ERROR_LOADING, m.status.apply(service));
        }
    }

    @Test
    public void fileOlderThanTheMaxAgeIsStaleUnlessTheAgeCheckIsOff() throws Exception {
        savedPlaylist(context, "old.json");
        File file = context.getFileStreamPath("old.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Moves the saved timestamp back two days, 2 × 86400000 ms, which a load without a
        // MAX_AGE_MILLISECS extra rejects as STALE.
        json.put("timestamp", json.getLong("timestamp") - 2 * 86400000L);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Clears the current playlist so that the null check below shows the stale file was not
        // adopted.
        M67.setPlaylist.accept(null);
        IntentService service = start(M67);

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), handle(M67, service, intent(M67, "LOAD", "old.json")));
        assertEquals("STALE", receivedStatus(M67));
        assertEquals(PlaylistStatus.STALE, M67.status.apply(service));
        assertNull(M67.getPlaylist.get());

        // With MAX_AGE_MILLISECS set to 0 the same file loads as FRESH with id saved.
        handle(M67, service, intent(M67, "LOAD", "old.json").putExtra(M67.extra + "MAX_AGE_MILLISECS", 0L));
        assertEquals(PlaylistStatus.FRESH, M67.status.apply(service));
        assertEquals("saved", M67.getPlaylist.get().id);
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        Playlist p = savedPlaylist(context, "unused.json");
        // The playlist is set directly; SAVE writes it to a different file than the one
        // savedPlaylist wrote.
        M68.setPlaylist.accept(p);
        IntentService service = start(M68);
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), handle(M68, service, intent(M68, "SAVE", "current.json")));
        // PLAYLIST_SAVED carries the name of the file it wrote.
        assertEquals("current.json", received.get(0).getStringExtra(M68.extra + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, M68.status.apply(service));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "current.json");
        assertTrue(loader.createPlaylist(context).isEqualTo(p));
    }

    @Test
    public void cancelTurnsTheNextLoadIntoACancelledError() throws Exception {
        savedPlaylist(context, "kept.json");
        IntentService service = start(M91);
        // CANCEL goes through onStartCommand rather than onHandleIntent, so it is recorded before
        // the LOAD runs; the load then ends in an ERROR broadcast with status CANCELLED_LOADING.
        service.onStartCommand(new Intent(M91.prefix + "action.CANCEL"), 0, 1);
        assertEquals(Arrays.asList("ERROR"), handle(M91, service, intent(M91, "LOAD", "kept.json")));
        assertEquals("CANCELLED_LOADING", receivedStatus(M91));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, M91.status.apply(service));
    }

    @Test
    public void loadWithAnEmptyFileNameIsALoadError() {
        IntentService service = start(M12);
        // With an empty file name the manager is expected to broadcast ERROR rather than
        // PLAYLIST_NOT_LOADED, with status ERROR_LOADING.
        assertEquals(Arrays.asList("ERROR"), handle(M12, service, intent(M12, "LOAD", "")));
        assertEquals("ERROR_LOADING", receivedStatus(M12));
        assertEquals(PlaylistStatus.ERROR_LOADING, M12.status.apply(service));
    }
}
