/*
 * Drives SetRingtoneService by calling onHandleIntent directly on the test thread. It checks the
 * service's local-broadcast answer and what the service leaves in the media store and the
 * default-sound settings. setUp registers a receiver for both answer actions before any request is
 * sent. setSound then runs the main looper so the answer reaches that receiver. One test copies an
 * asset song as each kind of default sound in turn; the other asks for a missing asset.
 */
package com.lanrimex.lagurockbaratoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Answers pile up over a test, and setSound reads only the newest one.
     */
    private final List<Intent> received = new ArrayList<>();
    private SetRingtoneService service;

    @Before
    public void setUp() {
        service = Robolectric.setupService(SetRingtoneService.class);
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // The category does not block intents that have no categories, since a filter only has to
        // contain the intent's categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Hands the service a request as a screen's setSoundFromItem builds it, then delivers its answer. */
    private Intent setSound(String asset, int type) {
        // Calling onHandleIntent directly skips the IntentService worker thread, so the request is
        // fully handled when the call returns.
        service.onHandleIntent(new Intent(service, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem(asset, "Morning Static", "", AudioItem.TrackType.ASSET))
                .putExtra(SetRingtoneService.AUDIO_FOLDER, (String) null)
                .putExtra(SetRingtoneService.RINGTONE_TYPE, type));
        // LocalBroadcastManager hands broadcasts to receivers from a main-looper handler, so
        // nothing is received until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // If no answer arrived, received.get(-1) throws instead of returning null.
        return received.get(received.size() - 1);
    }

    @Test
    public void assetSongBecomesEachKindOfDefaultSound() throws Exception {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] columns = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        // The asset's length is the size every copy must have.
        long size = service.getAssets().openFd("song_morning.mp3").getLength();
        for (int i = 0; i < types.length; i++) {
            Intent answer = setSound("song_morning.mp3", types[i]);
            // The error message extra is passed as the assertion message, so a failure shows the
            // service's own reason.
            assertEquals(answer.getStringExtra(SetRingtoneService.ERROR_MESSAGE), SetRingtoneService.RINGTONE_SET, answer.getAction());

            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(service, types[i]);
            // Columns 2 to 4 follow the same order as types, so getInt(2 + j) is the flag for
            // types[j]; for the notification pass (i = 1) the expected flags are 0, 1, 0.
            try (Cursor row = service.getContentResolver().query(sound, columns, null, null, null)) {
                assertTrue(row.moveToFirst());
                File copy = new File(row.getString(0));
                // The host's media store picks the file name (song_morning-<number>.mp3).
                assertEquals(dirs[i], copy.getParentFile().getName());
                // Only the prefix is checked, because the media store appends a number to the
                // name.
                assertTrue(copy.getName().startsWith("song_morning"));
                assertEquals(size, copy.length());
                assertEquals("Morning Static", row.getString(1));
                for (int j = 0; j < types.length; j++) {
                    assertEquals(i == j ? 1 : 0, row.getInt(2 + j));
                }
            }
        }
        // Set again, the song keeps its media store row.
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_ALARM);
        // Alarm was the last type set in the loop, so this repeats the most recent request.
        setSound("song_morning.mp3", RingtoneManager.TYPE_ALARM);
        assertEquals(alarm, RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_ALARM));
        // The three inserts are one per type from the loop; the repeated alarm request adds none.
        assertEquals(3, shadowOf(service.getContentResolver()).getInsertStatements().size());
    }

    @Test
    public void missingAssetSendsErrorAndKeepsTheSound() {
        Intent answer = setSound("no_such_song.mp3", RingtoneManager.TYPE_ALARM);

        assertEquals(SetRingtoneService.ERROR, answer.getAction());
        assertNotNull(answer.getStringExtra(SetRingtoneService.ERROR_MESSAGE));
        assertTrue(shadowOf(service.getContentResolver()).getInsertStatements().isEmpty());
        // This test set no sound before, so null shows the failed request wrote no default.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_ALARM));
    }
}
