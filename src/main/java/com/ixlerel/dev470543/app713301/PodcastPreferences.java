/*
 * Reads the player mode from the package's default shared preferences file and falls back to
 * STREAM when none is stored.
 */
package com.ixlerel.dev470543.app713301;

import android.content.Context;

/**
 * The player settings, kept in the app's default preferences file.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerMode getPlayerMode(Context context) {
        String mode = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString("PLAYER_MODE", PlayerMode.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored text names no PlayerMode constant.
        return PlayerMode.valueOf(mode);
    }
}
