package com.dalnoria.voximplant;

import android.content.Context;
import android.media.AudioManager;

/**
 * Audio routing for the client, over the AudioManager of the context given to setAndroidContext.
 */
public class VoxImplantAudioManager {
    private AudioManager audioManager;

    private VoxImplantAudioManager(AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    /**
     * @param context application context
     * @param audioManager the manager to use, or null for the context's own
     * @throws IllegalStateException the context has no audio service
     */
    public static VoxImplantAudioManager create(Context context, AudioManager audioManager) {
        return new VoxImplantAudioManager(audioManager != null ? audioManager : audioManagerOf(context));
    }

    /**
     * Switches to the AudioManager of a new context.
     */
    public void setContext(Context context) {
        audioManager = audioManagerOf(context);
    }

    public void setDefaultLoudspeaker(boolean loudspeakerOn) {
        audioManager.setSpeakerphoneOn(loudspeakerOn);
    }

    private static AudioManager audioManagerOf(Context context) {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (manager == null)
            throw new IllegalStateException("no audio service in this context");
        return manager;
    }
}
