package io.calrivel.global.utils;

import android.content.Context;
import android.media.AudioManager;

/**
 * Short touch feedback through the system sound effects, so it follows the user's touch-sound
 * setting.
 */
public class Feedback {

    /**
     * R: a button tapped; S: a slider picked up.
     */
    public enum Type {R, S}

    public static void perform(Context context, Type type) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio != null) {
            audio.playSoundEffect(type == Type.R ? AudioManager.FX_KEY_CLICK : AudioManager.FX_KEYPRESS_STANDARD);
        }
    }
}
