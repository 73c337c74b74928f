/*
 * Callback told when the cached entry for a uri changes state.
 */
package com.lanrimex.lagurockbaratoffline;

public interface StatusListener {
    void onStateChanged(String uri, CacheItem.CacheState newState);
}
