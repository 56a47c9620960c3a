package prefs;

/**
 * Gives the configured microphone encode settings (AudioPrefs) to the recorder.
 */
public final class AudioConfigManager {
    private static final AudioConfigManager instance = new AudioConfigManager();

    private AudioConfigManager() {
    }

    public static AudioConfigManager getInstance() {
        return instance;
    }

    public AudioPrefs.AudioConfig getConfig() {
        return AudioPrefs.load();
    }
}
