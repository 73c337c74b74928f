package com.lanrimex.lagurockbaratoffline;

/** Marks a holder of the audio cache (AudioCacheService); the screens keep one as a field. */
public interface AudioCacheListener {
}
