package com.lanrimex.lagurockbaratoffline;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * Reads the ID3v1 tag at the end of a remote track: it asks for the last 128 bytes and, from a
 * server that ignores the range, keeps the last 128 bytes of the whole body. The callback gets
 * null when there is no tag or the track cannot be read.
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final InfoCallback callback;

    public StreamInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Range", "bytes=-128");
            try (InputStream in = connection.getInputStream()) {
                // The buffer keeps the last 128 bytes read at its start whenever it fills up.
                byte[] buffer = new byte[8192];
                int length = 0;
                int read;
                while (!isCancelled() && (read = in.read(buffer, length, buffer.length - length)) > 0) {
                    length += read;
                    if (length == buffer.length) {
                        System.arraycopy(buffer, length - 128, buffer, 0, 128);
                        length = 128;
                    }
                }
                return length < 128 ? null : TrackInfo.parse(Arrays.copyOfRange(buffer, length - 128, length));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
