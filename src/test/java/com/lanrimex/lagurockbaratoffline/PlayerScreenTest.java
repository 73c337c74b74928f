/*
 * Launches each of the two player activities in turn through the parameterized runner, against a
 * real AudioService taken from a ServiceHost while a TestServer listens on port 8765. Each test
 * then acts as a user would: it taps rows, clicks controls and menu items, recreates the activity,
 * and relaunches from the notification. Each parameter row gives the activity's simple class name,
 * its action bar title, the SharedPreferences file holding its modes, and the track titles its
 * list must show. Every interaction is followed by running the host for a fixed amount, so service
 * callbacks reach the views before assertions read the views, the service and the preferences.
 */
package com.lanrimex.lagurockbaratoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Both player screens as a user runs them, through the real AudioService and playlist managers. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PlayerScreenTest {
    /**
     * Every media source reports this length, 180000 ms, so the total time shows 3:00.
     */
    private static final int LENGTH = 180000;

    /**
     * Each Object[] feeds the constructor in order, and {0} names each run after the activity's
     * simple class name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(
                new Object[] {Audio621267.class.getSimpleName(), "Songs", "com.sampledev.lagurockbaratoffline.AudioActivity",
                        Arrays.asList("Morning Static", "Highway Lanterns", "Ember Avenue", "Live Stream")},
                new Object[] {Audio621268.class.getSimpleName(), "More Songs", "com.exampledev.lagurockbaratoffline.AudioActivity",
                        Arrays.asList("Harbor Lights", "Thunder Road Diner", "Ember Avenue", "Echo Canyon Run")});
    }

    private final Class<? extends AppCompatActivity> type;
    private final String title;
    private final SharedPreferences prefs;
    private final List<String> tracks;
    private TestServer server;
    private ServiceHost host;
    private AudioService service;
    private ActivityController<? extends AppCompatActivity> controller;
    private AppCompatActivity screen;

    public PlayerScreenTest(String name, String title, String prefsName, List<String> tracks) throws Exception {
        // Resolves the activity class from the simple name inside this test's package; asSubclass
        // fails the run early if the class is not an AppCompatActivity.
        this.type = Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(AppCompatActivity.class);
        this.title = title;
        // The preferences file named by the parameter is where the modes are expected under
        // PLAYLIST_MODE and REPEAT_MODE.
        this.prefs = RuntimeEnvironment.getApplication().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        this.tracks = tracks;
    }

    @Before
    public void setUp() throws Exception {
        // Every data source, whatever its key, gets the same 180000 ms length with a preparation
        // delay of 0, so no per-file registration is needed.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        server = new TestServer(8765).serveFolder();
        host = ServiceHost.forScreens();
        // The same service instance is queried by every assertion, including after the activity is
        // recreated or relaunched.
        service = host.get(AudioService.class);
    }

    @After
    public void tearDown() {
        // The server is closed after every test.
        server.close();
    }

    /** Runs the host until the screen lists its tracks (621268's arrive from its playlist manager). */
    private void settle() throws Exception {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Polls until the adapter exists and holds as many items as the parameter lists, giving up
        // after 100 calls of run(50); the final run(200) lets later updates, such as the selected
        // row, land.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getItemCount() < tracks.size()); i++) {
            host.run(50);
        }
        host.run(200);
    }

    private void launch(Intent intent) throws Exception {
        // setup takes the activity through create, start, resume and visible before the list is
        // awaited.
        controller = Robolectric.buildActivity(type, intent).setup();
        screen = controller.get();
        settle();
    }

    private Intent main() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    private void click(int id) throws Exception {
        // Each click is followed by host.run(100) so the service's reply reaches the views; menu
        // below does the same.
        screen.findViewById(id).performClick();
        host.run(100);
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        host.run(100);
    }

    private static void advance(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * getChildAt reads laid-out children, so an index equals the adapter position only while the
     * list sits at its top with those rows on screen.
     */
    private View row(int index) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    private List<String> rows() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.list_title)).getText().toString());
        }
        return titles;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private int repeatIcon() {
        // Compares icons by the resource id their drawable was created from rather than by pixels.
        return shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    private String sharedText() {
        // Takes the next started activity and checks it is a plain-text ACTION_SEND before
        // returning its text.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensListsItsTracksAndPlaysTheFirst() throws Exception {
        launch(main());

        assertEquals(title, screen.getSupportActionBar().getTitle());
        assertEquals(tracks, rows());
        // All seven playback controls must be visible; the resource entry name labels any failure.
        for (int id : new int[] {R.id.music_controls, R.id.seekbar, R.id.prev, R.id.pause, R.id.next,
                R.id.indicator_shuffle, R.id.indicator_repeat}) {
            assertTrue(screen.getResources().getResourceEntryName(id), shown(id));
        }
        assertEquals(tracks.get(0), text(R.id.track_title));
        assertTrue(row(0).isSelected());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsPauseResumeMoveSeekAndStop() throws Exception {
        launch(main());
        row(1).performClick();
        host.run(100);

        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertEquals(tracks.get(1), text(R.id.track_title));
        // 180000 ms formats as 3:00.
        assertEquals("3:00", text(R.id.time_total));
        assertTrue(row(1).isSelected() && !row(0).isSelected());
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // 2000 ms of looper time must move the seek bar to at least 2000 and the clock to 0:02.
        advance(2000);
        assertTrue(bar.getProgress() >= 2000);
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        int kept = service.getCurrentPosition();
        advance(3000);
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // Three seconds pass while paused; after play the position must be at least the kept value
        // and under a second beyond it, which shows the pause held the position.
        assertTrue(kept >= 2000 && service.getCurrentPosition() >= kept && service.getCurrentPosition() < kept + 1000);

        click(R.id.next);
        assertEquals(tracks.get(2), text(R.id.track_title));
        click(R.id.prev);
        assertEquals(tracks.get(1), text(R.id.track_title));
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        // Calls the seek bar's listener as a drag would, with fromUser true, at 90000 ms; the
        // service seeks there and the clock shows 1:30.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 90000, true);
        host.run(100);
        assertEquals(90000, service.getCurrentPosition());
        assertEquals("1:30", text(R.id.time_current));

        menu(R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // Stop resets the current time display to 0:00.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void indicatorsAndMenusSetToastAndKeepTheModesAndPlaybackFollowsThem() throws Exception {
        launch(main());

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        // The shuffle mode is stored as the enum name under PLAYLIST_MODE and mirrored in the
        // service.
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // The rows keep their order, so a tapped row plays the track it names; next follows a
        // play order that takes each track once.
        assertEquals(tracks, rows());
        // Pressing next once per track must reach as many distinct indexes as there are tracks,
        // four here, so one pass through the shuffled order repeats none.
        Set<Integer> played = new HashSet<>();
        for (int i = 0; i < tracks.size(); i++) {
            click(R.id.next);
            played.add(service.getPlaylist().getCurrentIndex());
        }
        assertEquals(tracks.size(), played.size());
        // The indicator toggles shuffle back off; the menu items then set it explicitly, and the
        // test checks the result through the stored preference.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", toast());
        menu(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

        // The repeat indicator steps from off to one track, to all tracks, and back to off,
        // announcing each step by a toast.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", toast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", toast());
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", toast());
        menu(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());

        // Repeat one track: the track that ends plays again from its start.
        row(1).performClick();
        host.run(100);
        String playing = text(R.id.track_title);
        // Running 1000 ms past the end with ONE_TRACK restarts the same track, so the index and
        // title stay and the position falls back below half the length, 90000 ms.
        advance(LENGTH + 1000);
        host.run(100);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(playing, text(R.id.track_title));
        assertTrue(service.getCurrentPosition() < LENGTH / 2);
    }

    @Test
    public void rotatingKeepsTheListThePlayingTrackAndTheModes() throws Exception {
        launch(main());
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        row(2).performClick();
        host.run(100);
        advance(3000);
        List<String> list = rows();
        String playing = text(R.id.track_title);

        // recreate destroys and rebuilds the activity as a rotation does while the service keeps
        // playing; the new screen must restore its list, selection, icons and checked menu items.
        controller.recreate();
        screen = controller.get();
        settle();

        assertEquals(list, rows());
        assertEquals(playing, text(R.id.track_title));
        assertTrue(row(2).isSelected());
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() >= 3000);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void shareSendsWhatPlaysOrTheChosenTrackAndGoToCurrentTrackToasts() throws Exception {
        launch(main());

        menu(R.id.share);
        assertEquals("Listening to " + tracks.get(0), sharedText());
        // A context item built by hand with id 1 and group id 4 goes to onContextItemSelected; the
        // test expects the shared text to name the track at index 1 rather than the one playing.
        RoboMenuItem item = new RoboMenuItem(1);
        item.setGroupId(4);
        screen.onContextItemSelected(item);
        assertEquals("Listening to " + tracks.get(1), sharedText());

        menu(R.id.goto_current_track);
        assertEquals("No track is playing", toast());
    }

    @Test
    public void aLaunchPlaysAutoPlayTrackAndTheNotificationReturnsWithoutRestarting() throws Exception {
        // The AutoPlayTrack extra asks the launch to start index 2.
        launch(main().putExtra("AutoPlayTrack", 2));
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals(tracks.get(2), text(R.id.track_title));
        assertTrue(service.isPlaying());
        advance(5000);
        // The activity is torn down while the service keeps playing.
        controller.pause().stop().destroy();

        // Relaunches with the intent saved in the foreground notification; the screen must attach
        // to the running track without restarting it, so the position stays at 5000 ms or more.
        launch(shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent());
        assertTrue(service.isPlaying());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.getCurrentPosition() >= 5000);
        assertEquals(tracks.get(2), text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
    }
}
