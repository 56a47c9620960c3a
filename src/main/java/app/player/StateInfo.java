package app.player;

/**
 * One text message from the server (event 2102): sender id, sender uid and decoded text.
 */
public class StateInfo {
    public int code;
    public String message;
    public String detail;

    @Override
    public String toString() {
        return "StateInfo{code=" + code + ", message=" + message + ", detail=" + detail + "}";
    }
}
