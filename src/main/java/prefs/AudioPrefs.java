package prefs;

import android.content.SharedPreferences;

/**
 * Microphone encode settings kept in the SDK preferences.
 */
public abstract class AudioPrefs {

    /**
     * A value of 0 leaves the value of the record request as it is.
     */
    public static class AudioConfig {
        public int sampleRate;
        public int channels;
        public int bitrate;
    }

    static AudioConfig load() {
        SharedPreferences prefs = SdkCore.getPreferences();
        AudioConfig c = new AudioConfig();
        c.sampleRate = prefs.getInt("micSampleRate", 0);
        c.channels = prefs.getInt("micChannels", 0);
        c.bitrate = prefs.getInt("micBitrate", 0);
        return c;
    }
}
