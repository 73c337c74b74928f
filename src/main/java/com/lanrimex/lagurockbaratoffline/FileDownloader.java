/*
 * Downloads FROM_URI to TO_PATH on the IntentService worker thread, one queued request at a time.
 * Each request broadcasts DOWNLOADING, then PROGRESS at most every 500 ms, and ends with exactly
 * one of DOWNLOADED, CANCELLED or ERROR. Cancel marks are set on the main thread and read by the
 * worker, which deletes the partial file.
 */
package com.lanrimex.lagurockbaratoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH, one request after another on the worker thread, and reports
 * through local broadcasts that carry the request's extras. A CANCEL request takes effect at once:
 * it marks the address, and the running or queued download of it ends with CANCELLED.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.example.lagurockbaratoffline.";
    static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";

    /**
     * Concurrent because onStartCommand adds marks on the main thread while the worker thread
     * removes them.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs as soon as the cancel arrives, before it waits in the queue, so a running download
        // sees the mark at its next chunk.
        if (ACTION_CANCEL.equals(intent.getAction()))
            cancelled.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        // Downloads queued before this cancel have run, so its mark is no longer needed.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The cancel reaches the worker only after every request queued before it has run, so
            // any mark still left is dropped here.
            cancelled.remove(uri);
            return;
        }

        File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // Bytes go to the .part file and are renamed only when complete, so TO_PATH never holds a
        // partial download.
        File part = new File(file.getPath() + ".part");
        broadcast("DOWNLOADING", intent);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " " + uri);

            String type = connection.getContentType();
            List<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // Compares only the media type, lowercased and without parameters: "Audio/MPEG;
            // charset=x" is checked as "audio/mpeg".
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase()))
                throw new IOException("Unacceptable content type " + type + " " + uri);

            // -1 when the server sends no length, and passed on as TOTAL_BYTES unchanged.
            long total = connection.getContentLength();
            long done = 0;
            long lastReport = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // remove() both tests and clears the mark, so one cancel stops one download.
                    if (cancelled.remove(uri)) {
                        part.delete();
                        broadcast("CANCELLED", intent);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // lastReport starts at 0, so the first chunk always reports; later reports
                    // come at least 500 ms apart.
                    if (System.currentTimeMillis() - lastReport >= 500) {
                        lastReport = System.currentTimeMillis();
                        broadcast("PROGRESS", new Intent(intent)
                                .putExtra(PREFIX + "extra.PROGRESS_BYTES", done)
                                .putExtra(PREFIX + "extra.TOTAL_BYTES", total));
                    }
                }
            }
            if (!part.renameTo(file))
                throw new IOException("Unable to write " + file);
            broadcast("DOWNLOADED", intent);
        } catch (IOException e) {
            part.delete();
            broadcast("ERROR", new Intent(intent).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage()));
        }
    }

    private void broadcast(String name, Intent request) {
        // Copies every request extra, so receivers can tell which download a broadcast belongs to.
        Intent intent = new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
