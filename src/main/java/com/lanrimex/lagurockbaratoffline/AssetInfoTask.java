/*
 * Reads the last 128 bytes of an asset on a TrackInfoTask background thread, hands them to
 * TrackInfo.parse, and passes the result to the callback on onPostExecute.
 */
package com.lanrimex.lagurockbaratoffline;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the ID3v1 tag at the end of an asset and closes the asset; the callback gets null when
 * there is none.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final InfoCallback callback;

    public AssetInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        try (InputStream in = files[0].createInputStream()) {
            // The skip is negative when the asset is shorter than 128 bytes, and a short skip
            // means the tail can't be reached, so both give null; a 1000-byte asset skips 872
            // bytes.
            long skip = files[0].getLength() - 128;
            if (skip < 0 || in.skip(skip) != skip) {
                return null;
            }
            byte[] tag = new byte[128];
            int count = 0;
            int read;
            // read may return fewer bytes than asked, so the loop reads until all 128 are in or
            // read gives no more.
            while (count < 128 && (read = in.read(tag, count, 128 - count)) > 0) {
                count += read;
            }
            return count == 128 ? TrackInfo.parse(tag) : null;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
