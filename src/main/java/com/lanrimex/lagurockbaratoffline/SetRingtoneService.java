package com.lanrimex.lagurockbaratoffline;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a song the phone's ringtone, notification sound or alarm sound: copies it to the shared
 * folder of that kind of sound, adds it to the media store and sets it as the default.
 * Answers with a local broadcast, RINGTONE_SET or ERROR (with ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.sampledev.lagurockbaratoffline.SetRingtoneService.";
    /** The AudioItem to use: an asset, a remote song or a file path. */
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    /** The asset folder of the playlist, or null. */
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4). */
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";
    public static final String ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            InputStream source = item.isAsset() ? getAssets().open(folder != null && !folder.isEmpty()
                    ? folder + "/" + item.location : item.location)
                    : item.isRemote() ? new URL(item.location).openStream() : new FileInputStream(item.location);
            String name = new File(item.location).getName();
            String directory = getDirectory(type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // The file goes to the public folder of its kind: from Android 10 on the media store
            // places it by folder and name, before that the app names the path.
            String where;
            String[] args;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                where = MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?";
                args = new String[]{name, directory + "/"};
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                where = MediaStore.MediaColumns.DATA + "=?";
                args = new String[]{file.getAbsolutePath()};
            }
            // A song set before keeps its row (one row a file).
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri uri = null;
            try (Cursor row = getContentResolver().query(table, new String[]{BaseColumns._ID}, where, args, null)) {
                if (row != null && row.moveToFirst()) {
                    uri = ContentUris.withAppendedId(table, row.getLong(0));
                }
            }
            if (uri != null) {
                getContentResolver().update(uri, values, null, null);
            } else {
                uri = getContentResolver().insert(table, values);
            }
            if (uri == null) {
                throw new IOException("The media store did not take " + name);
            }
            copy(source, getContentResolver().openOutputStream(uri));
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(RINGTONE_SET);
        } catch (IOException | SecurityException e) {
            // SecurityException: the app may not write system settings.
            result = new Intent(ERROR).putExtra(ERROR_MESSAGE, e.getMessage());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
    }

    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private static void copy(InputStream source, OutputStream target) throws IOException {
        try (InputStream in = source; OutputStream out = target) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
