package com.lanrimex.lagurockbaratoffline;

import android.content.Context;

/**
 * Player preferences of the screens: tracks are always streamed through AudioService.
 */
public final class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
