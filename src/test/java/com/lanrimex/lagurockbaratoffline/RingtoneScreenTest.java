/*
 * Parameterized tests that run once for each of two screens and set a song as ringtone,
 * notification or alarm sound through the row's context menu. launch starts a TestServer, a
 * ServiceHost and the screen, then waits until the list shows four rows. Helpers act out each user
 * step: selecting a menu entry, pressing a dialog button, going to the settings screen and coming
 * back, and answering the storage permission request. assertSoundIs then runs the host until
 * RingtoneManager reports a sound and compares the stored file byte for byte with the song.
 * assertNothingSet checks for the opposite outcome. Each test ends with stopServer.
 */
package com.lanrimex.lagurockbaratoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Setting a song as ringtone, notification or alarm sound from each screen's context menu, through
 * the screen's permission steps (system settings screen, storage permission) to SetRingtoneService.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneScreenTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /** Context menu groups of both screens. */
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3;

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // The screen, its live stream row (-1: none) and a remote song's row.
        return Arrays.asList(new Object[]{Audio621267.class, 3, 2}, new Object[]{Audio621268.class, -1, 3});
    }

    private final Class<? extends AppCompatActivity> screen;
    private final int streamRow;
    private final int urlRow;
    private final Application app = RuntimeEnvironment.getApplication();
    private TestServer server;
    private ServiceHost host;
    private ActivityController<? extends AppCompatActivity> controller;
    private AppCompatActivity activity;

    public RingtoneScreenTest(Class<? extends AppCompatActivity> screen, int streamRow, int urlRow) {
        this.screen = screen;
        this.streamRow = streamRow;
        this.urlRow = urlRow;
    }

    @Before
    public void launch() throws Exception {
        server = new TestServer(8765).serveFolder();
        // Every media source reports a duration of 180000 and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        // Storage starts out mounted; refusalsShowWhy removes it for one check and mounts it
        // again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = ServiceHost.forScreens();
        // The screen is started with the MAIN/LAUNCHER intent, as the launcher sends it.
        controller = Robolectric.buildActivity(screen, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        activity = controller.get();
        // Audio621268's manager expands its M3U entry into two more rows.
        for (int i = 0; i < 100 && (list().getAdapter() == null || list().getAdapter().getItemCount() < 4); i++) {
            host.run(50);
        }
        assertEquals(4, list().getAdapter().getItemCount());
    }

    @After
    public void stopServer() {
        server.close();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    private AudioItem row(int index) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(index);
    }

    /** The user's choice in the system settings screen ("Allow modifying system settings"). */
    private void allowWriteSettings(boolean allow) {
        // The user's choice is stored as the WRITE_SETTINGS app op for this app's uid:
        // MODE_ALLOWED when allowed, MODE_ERRORED when not.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allow ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void select(int group, int index) {
        // The item id carries the row index and the group carries the sound type; select also
        // requires the screen to report the item as handled.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        assertTrue(activity.onContextItemSelected(item));
    }

    /** Checks the latest dialog's message and presses one of its buttons. */
    private void answerDialog(int message, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // After the click, idling the main looper runs the work the button posted. The reset keeps
        // getLatestDialog from returning this dialog again.
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.reset();
    }

    /** The settings screen opened for this app: the user answers there and comes back. */
    private void returnFromSettings(boolean allow) {
        ShadowActivity.IntentForResult settings = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.intent.getData());
        assertEquals(50, settings.requestCode);
        // The screen is paused and stopped before the app op changes, as if the user were in the
        // settings screen. It is then restarted and gets the result before resuming, as when
        // coming back from an activity started for result.
        controller.pause().stop();
        allowWriteSettings(allow);
        controller.restart();
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        controller.resume();
    }

    /** The system's storage permission request, answered by the user. */
    private void answerStorageRequest(int requestCode, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        // The tests pass the menu group of the chosen entry as the expected request code: 1 after
        // RINGTONE and 3 after ALARM.
        assertEquals(requestCode, request.requestCode);
        if (grant) {
            // The permission is granted before the result is delivered, so any check the screen
            // makes itself already sees the grant.
            shadowOf(app).grantPermissions(STORAGE);
        }
        activity.onRequestPermissionsResult(requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    /** Runs the started SetRingtoneService; the system's sound of the type is then a copy of the row's song. */
    private void assertSoundIs(int type, int index) throws Exception {
        // SetRingtoneService works on the host, so this polls for at most 100 rounds until a sound
        // of the type is set.
        for (int i = 0; i < 100 && RingtoneManager.getActualDefaultRingtoneUri(app, type) == null; i++) {
            host.run(50);
        }
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertNotNull(sound);
        try (Cursor media = app.getContentResolver().query(sound,
                new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE}, null, null, null)) {
            assertTrue(media.moveToFirst());
            assertEquals(row(index).title, media.getString(1));
            // A remote song is compared with the file in src/test/resources/server named by the
            // last segment of its address. An asset song is compared with the app asset at its
            // location.
            byte[] song = row(index).isRemote()
                    ? Files.readAllBytes(Paths.get("src/test/resources/server", Uri.parse(row(index).location).getLastPathSegment()))
                    : app.getAssets().open(row(index).location).readAllBytes();
            // The DATA column holds the path of the copy, whose bytes must equal the song's bytes.
            assertArrayEquals(song, Files.readAllBytes(Paths.get(media.getString(0))));
        }
    }

    /** SetRingtoneService was not started and no sound is set. */
    private void assertNothingSet() {
        // This drains every service intent started so far, and none may target SetRingtoneService.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertNotEquals(new ComponentName(app, SetRingtoneService.class), started.getComponent());
        }
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        }
    }

    @Test
    public void eachSoundTypeIsSetFromAnAssetSong() throws Exception {
        allowWriteSettings(false);
        // First the screen asks for the settings screen, then for storage, then sets the sound.
        select(RINGTONE, 1);
        answerDialog(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        returnFromSettings(true);
        answerStorageRequest(1, true);
        assertSoundIs(RingtoneManager.TYPE_RINGTONE, 1);

        // With both grants held, the other sounds are set at once.
        select(NOTIFICATION, 0);
        assertSoundIs(RingtoneManager.TYPE_NOTIFICATION, 0);
        select(ALARM, 1);
        assertSoundIs(RingtoneManager.TYPE_ALARM, 1);
        // The ringtone set in the first step is still in place, so setting the other types did not
        // replace it.
        assertSoundIs(RingtoneManager.TYPE_RINGTONE, 1);
    }

    @Test
    public void eachSoundTypeIsSetFromARemoteSong() throws Exception {
        allowWriteSettings(false);
        select(ALARM, urlRow);
        answerDialog(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        returnFromSettings(true);
        answerStorageRequest(3, true);
        assertSoundIs(RingtoneManager.TYPE_ALARM, urlRow);
        select(RINGTONE, urlRow);
        assertSoundIs(RingtoneManager.TYPE_RINGTONE, urlRow);
        select(NOTIFICATION, urlRow);
        assertSoundIs(RingtoneManager.TYPE_NOTIFICATION, urlRow);
    }

    @Test
    public void remoteSongWhoseAddressDoesNotAnswerSetsNothing() throws Exception {
        // With both grants held, the service starts at once. Closing the server makes the download
        // fail, so the service must stop itself without setting a sound or inserting any media
        // row.
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(STORAGE);
        server.close();
        select(NOTIFICATION, urlRow);
        for (int i = 0; i < 100 && !shadowOf(host.get(SetRingtoneService.class)).isStoppedBySelf(); i++) {
            host.run(50);
        }
        assertTrue(shadowOf(host.get(SetRingtoneService.class)).isStoppedBySelf());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
    }

    @Test
    public void deniedPermissionsSetNothing() throws Exception {
        allowWriteSettings(false);
        // Cancel in the screen's explanation, then a visit to the settings screen without allowing.
        select(ALARM, 0);
        answerDialog(R.string.write_settings_permission_request, DialogInterface.BUTTON_NEGATIVE);
        // The negative button must not open the settings screen.
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        select(ALARM, 0);
        answerDialog(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        returnFromSettings(false);
        // After returning without allowing, the screen must not go on to ask for storage.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Settings allowed, storage denied; asked again, the screen explains why before the request.
        allowWriteSettings(true);
        select(ALARM, 0);
        answerStorageRequest(3, false);
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        // After one denial, the rationale flag makes the screen show file_save_permission_request
        // before asking again; assertNotSame shows that a new request followed.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        select(ALARM, 0);
        answerDialog(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
        answerStorageRequest(3, false);
        assertNothingSet();
    }

    /** Records the groups of the entries that the screen puts in a row's context menu. */
    private List<Object> menuGroups(int index) {
        List<Object> groups = new ArrayList<>();
        // Each call on the proxy returns null. For the four-argument add(group, id, order, title),
        // the first argument is the group id and is recorded.
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ContextMenu.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("add") && args.length == 4) {
                        groups.add(args[0]);
                    }
                    return null;
                });
        ((PlaylistAdapter.ContextMenuListener) activity).populateContextMenu(menu, index);
        return groups;
    }

    @Test
    public void refusalsShowWhy() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        // With storage removed, the notification request is refused with a toast even though the
        // permission is held.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(NOTIFICATION, 0);
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Without a phone, the menu offers no ringtone and a ringtone request is refused.
        assertTrue(menuGroups(0).containsAll(Arrays.asList(RINGTONE, NOTIFICATION, ALARM)));
        // Phone type NONE makes the menu leave out the ringtone group, and a ringtone selection
        // made anyway is refused with a toast.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(menuGroups(0).contains(RINGTONE));
        select(RINGTONE, 0);
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // Only a screen with a live stream row can check that the stream is refused as an alarm
        // sound.
        if (streamRow >= 0) {
            select(ALARM, streamRow);
            assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        }
        // None of these refusals may start SetRingtoneService or set any sound.
        assertNothingSet();
    }
}
