package com.lanrimex.lagurockbaratoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * The checks that gate the audio cache. Callers pass no Context, so the network check takes the
 * application from ActivityThread.currentApplication().
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    /** A network connection is up. */
    public static boolean isAvailable() {
        try {
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    /** The external storage that holds the cache folder (AudioCacheMap.getDirectory) is mounted. */
    public static boolean isStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** A download can run: the network is up and the cache folder's storage is mounted. */
    public static boolean isDownloadAllowed() {
        return isAvailable() && isStorageReady();
    }
}
