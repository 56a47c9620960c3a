package app.player;

import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.widget.PermissionCallback;

/**
 * Session callbacks from PlayerDaemon and the video decoders to the player service.
 */
public interface PlayerCallback {
    void onError(int code, String msg);

    void onStreamSample(int type, StreamSample sample);

    void onResolutionChanged(int orientation, int rotation);

    void onPrepared();

    void onTerminated();

    void onStarted();

    void onFirstFrame();

    void onStopped();

    void onInfo(StateInfo info);

    void requestPermissions(PermissionCallback callback, String... permissions);

    /**
     * true while the video is waiting for frames, false once frames show again.
     */
    void onBufferingChanged(boolean buffering);
}
