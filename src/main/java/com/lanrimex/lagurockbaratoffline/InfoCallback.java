package com.lanrimex.lagurockbaratoffline;

/**
 * Gets the ID3v1 tag an AssetInfoTask or StreamInfoTask read, on the UI thread; null when the
 * track has no tag or could not be read.
 */
public interface InfoCallback {
    void onTrackInfo(TrackInfo info);
}
