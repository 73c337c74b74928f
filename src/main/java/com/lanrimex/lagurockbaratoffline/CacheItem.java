package com.lanrimex.lagurockbaratoffline;

/**
 * One entry of the audio cache: the downloaded file of a remote address, its state and the
 * playback position to resume from.
 */
public class CacheItem {
    private static final CacheItem EMPTY = new CacheItem();

    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    public boolean isCached;
    public String fileName = "";
    public String path = "";
    public int size;
    public int position;
    public CacheState state = CacheState.NONE;

    /** The shared entry returned for an address the cache does not hold. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
