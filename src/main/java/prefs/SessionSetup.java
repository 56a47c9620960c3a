package prefs;

/**
 * Per-session preparation, run first when a session starts.
 */
public abstract class SessionSetup {

    /**
     * Starts the session's startup trace, so its marks count from this start.
     */
    public static void prepare() {
        StartupTimer.start();
    }
}
