/*
 * Loads one cache file per request on the IntentService worker thread. The outcome is a local
 * broadcast whose action ends in LOADED, ERROR or FILE_NOT_FOUND, and it carries the file name so
 * receivers can tell replies apart.
 */
package com.lanrimex.lagurockbaratoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME and registers its map with
 * AudioCacheService.putCacheMap under that name. MERGE_AND_DELETE is echoed in the reply.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.example.lagurockbaratoffline.AudioCacheLoader.broadcast.";
    private static final String EXTRA_MERGE_AND_DELETE = "com.example.lagurockbaratoffline.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        File file = getFileStreamPath(filename);
        // This result stays when the file doesn't exist, and then no map is registered.
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                AudioCacheService.putCacheMap(filename, AudioCacheMap.load(file));
                result = "LOADED";
            } catch (IOException e) {
                // A read failure registers nothing, so any map registered earlier under this name
                // stays.
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}
