package com.lanrimex.lagurockbaratoffline;

/**
 * How the screens hand tracks to AudioService; streaming is the only kind.
 */
public enum PlayerType {
    STREAM
}
