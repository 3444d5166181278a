/*
 * Plays system sound effects through AudioManager when focus moves and when something opens.
 */
package io.sellanor;

import android.content.Context;
import android.media.AudioManager;

/**
 * Focus-move and open feedback, played with the system's own sound effects, so there is no sound
 * of ours to load. They follow the system's sound-effects setting.
 */
final class Click {

    private final AudioManager audio;

    Click(Context context) {
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * The downward navigation effect is used for every focus move, whatever its direction.
     */
    void move() { audio.playSoundEffect(AudioManager.FX_FOCUS_NAVIGATION_DOWN); }

    void open() { audio.playSoundEffect(AudioManager.FX_KEY_CLICK); }

    /** The system holds the sounds, so there is nothing to release. */
    void release() {}
}
