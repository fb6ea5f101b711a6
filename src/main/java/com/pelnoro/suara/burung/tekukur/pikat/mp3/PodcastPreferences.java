/*
 * Reads playback settings from the app's private preference file; the only setting is the player
 * type, stored by its constant name.
 */
package com.pelnoro.suara.burung.tekukur.pikat.mp3;

import android.content.Context;

/**
 * Playback settings kept in the app's shared preferences.
 */
public final class PodcastPreferences
{
    /**
     * The stored PLAYER_TYPE name, or STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context)
    {
        String name = context.getSharedPreferences("com.pelnoro.suara.burung.tekukur.pikat.mp3.PodcastPreferences",
                Context.MODE_PRIVATE).getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // A stored name matching no PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
