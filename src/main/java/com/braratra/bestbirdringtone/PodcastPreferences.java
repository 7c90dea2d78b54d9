package com.braratra.bestbirdringtone;

import android.content.Context;

/**
 * The screens' playback preferences.
 */
public class PodcastPreferences {

    /**
     * This app has the stream player only, so that is the player every screen uses.
     */
    public static PlayerType getPlayerType(Context context) {
        // The context is never read, so every caller gets STREAM whatever its settings.
        return PlayerType.STREAM;
    }
}
