package com.lanrimex.lagurockbaratoffline;

/**
 * State of a playlist manager. The managers persist it with name() and read it back with
 * valueOf(), and send it as a broadcast extra, so the names must stay as they are.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
