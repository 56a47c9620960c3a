package com.cylara.acsdk.media.record;

import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

import com.cylara.utils.Log;

/**
 * Echo canceler, noise suppressor and gain control for one AudioRecord session. The flags are
 * set first; create attaches the enabled effects the device offers to the session id.
 */
public final class AudioEffectsController {
    private static final String TAG = "AudioEffectsController";

    private boolean echoCancelerEnabled;
    private boolean noiseSuppressorEnabled;
    private boolean agcEnabled;

    private AcousticEchoCanceler echoCanceler;
    private NoiseSuppressor noiseSuppressor;
    private AutomaticGainControl gainControl;

    public void setEchoCancelerEnabled(boolean enabled) {
        echoCancelerEnabled = enabled;
    }

    public void setNoiseSuppressorEnabled(boolean enabled) {
        noiseSuppressorEnabled = enabled;
    }

    public void setAgcEnabled(boolean enabled) {
        agcEnabled = enabled;
    }

    /**
     * Effects left from an earlier session are released first. An effect the device lacks, or
     * one that fails to start, is only logged.
     */
    public void create(int audioSessionId) {
        release();
        try {
            if (echoCancelerEnabled && AcousticEchoCanceler.isAvailable()) {
                echoCanceler = AcousticEchoCanceler.create(audioSessionId);
                enable(echoCanceler);
            }
            if (noiseSuppressorEnabled && NoiseSuppressor.isAvailable()) {
                noiseSuppressor = NoiseSuppressor.create(audioSessionId);
                enable(noiseSuppressor);
            }
            if (agcEnabled && AutomaticGainControl.isAvailable()) {
                gainControl = AutomaticGainControl.create(audioSessionId);
                enable(gainControl);
            }
        } catch (Exception e) {
            Log.error(TAG, "create(" + audioSessionId + "): " + e);
        }
        Log.info(TAG, "session=" + audioSessionId + " aec=" + (echoCanceler != null)
                + " ns=" + (noiseSuppressor != null) + " agc=" + (gainControl != null));
    }

    /**
     * Safe to call more than once and before create.
     */
    public void release() {
        echoCanceler = release(echoCanceler);
        noiseSuppressor = release(noiseSuppressor);
        gainControl = release(gainControl);
    }

    private static void enable(AudioEffect effect) {
        // create returns null when the effect cannot be attached to the session.
        if (effect != null) {
            effect.setEnabled(true);
        }
    }

    private static <T extends AudioEffect> T release(T effect) {
        if (effect != null) {
            try {
                effect.release();
            } catch (Exception e) {
                Log.error(TAG, "release: " + e);
            }
        }
        return null;
    }
}
