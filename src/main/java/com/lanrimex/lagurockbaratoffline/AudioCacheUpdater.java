package com.lanrimex.lagurockbaratoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED (its only action): records a download that belongs to another cache file
 * (AUDIO_CACHE_FILENAME) than the current one: KEY is marked downloaded at PATH in that file's
 * map, and the file is saved. The reply carries the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.example.lagurockbaratoffline.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(2, AudioCacheSaver.savingNotification(this));
        String result = "ERROR";
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        File file = getFileStreamPath(filename);
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        try {
            // The map still registered for that file (its service switched away from it) is
            // the one a switch back would use, so it gets the entry too.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null)
                map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            map.setPath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
            map.setFlag(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.save(file);
            result = "SAVED";
        } catch (IOException ignore) {
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
        stopForeground(true);
    }
}
