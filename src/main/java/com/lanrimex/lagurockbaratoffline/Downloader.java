package com.lanrimex.lagurockbaratoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads a SHOUTcast v1 server's status page, <scheme://host:port>/7.html, whose body holds
 * "currentListeners,serverStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 * On the UI thread it calls onResult with the status, or onStatus(url, code) and then
 * onResult(DownloadResult.empty()) when there is none.
 */
public class Downloader extends TrackInfoTask<String, DownloadResult> {
    /** The stream's address is no URL. */
    static final int MALFORMED_URL = -1;
    /** The server answered, but with no status page. */
    static final int BAD_PAGE = -2;
    /** The server could not be reached or read. */
    static final int IO_ERROR = -3;

    public interface DownloadCallback {
        void onStatus(String url, int status);

        void onResult(DownloadResult result);
    }

    private final DownloadCallback callback;
    private String url;
    private int status;

    public Downloader(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        url = urls[0];
        URL page;
        try {
            URL stream = new URL(url);
            page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        } catch (MalformedURLException e) {
            status = MALFORMED_URL;
            return null;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // SHOUTcast v1 serves 7.html only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    status = BAD_PAGE;
                    return null;
                }
                DownloadResult result = parse(read(connection.getInputStream()));
                if (result == null) {
                    status = BAD_PAGE;
                }
                return result;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            status = IO_ERROR;
            return null;
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (result == null) {
            callback.onStatus(url, status);
            result = DownloadResult.empty();
        }
        callback.onResult(result);
    }

    /** Null when the page's body is not seven comma-separated values (the title may hold commas). */
    static DownloadResult parse(String html) {
        int start = html.toLowerCase(Locale.ROOT).indexOf("<body>");
        String body = start < 0 ? html : html.substring(start + 6);
        int end = body.toLowerCase(Locale.ROOT).indexOf("</body>");
        String[] values = (end < 0 ? body : body.substring(0, end)).trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            return new DownloadResult(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
        }
    }
}
