package com.cylara.acsdk.media.play;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Tracks whether any wired, USB or Bluetooth (A2DP or SCO) output is present and notifies a
 * listener only when that state flips. Device add/remove callbacks, delivered on the main looper
 * after startMonitoring, rescan all outputs through checkHeadset.
 */
public class HeadsetDetector {

    private final AudioManager audioManager;
    /**
     * Callbacks are delivered on the main thread, where checkHeadset reads and writes
     * headsetConnected.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Starts false, so the first check reports only a connected headset.
     */
    private boolean headsetConnected = false;
    private HeadsetListener listener = null;

    public HeadsetDetector(Context context, HeadsetListener listener) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    private final AudioDeviceCallback deviceCallback = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            checkHeadset();
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            checkHeadset();
        }
    };

    private void checkHeadset() {
        boolean currentlyConnected = false;
        // Rescans every output device instead of inspecting the added or removed ones, so several
        // headsets count as one connected state.
        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        for (AudioDeviceInfo device : devices) {
            int type = device.getType();
            if (type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                    type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                    type == AudioDeviceInfo.TYPE_USB_HEADSET ||
                    type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                    type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                currentlyConnected = true;
                break;
            }
        }

        // Repeated callbacks with no state change are ignored.
        if (currentlyConnected != headsetConnected) {
            headsetConnected = currentlyConnected;
            if (listener != null) {
                listener.onHeadsetChanged(currentlyConnected);
            }
        }
    }

    public void startMonitoring() {
        audioManager.registerAudioDeviceCallback(deviceCallback, handler);
        // Establishes the current state at once instead of waiting for a device change.
        checkHeadset(); // Check immediately
    }

    /**
     * headsetConnected is kept, so after a restart only changes relative to the last known state
     * are reported.
     */
    public void stopMonitoring() {
        audioManager.unregisterAudioDeviceCallback(deviceCallback);
    }

    public interface HeadsetListener {
        void onHeadsetChanged(boolean isConnected);
    }
}
