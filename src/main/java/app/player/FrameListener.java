package app.player;

import com.cylara.acsdk.core.FrameSample;

import java.lang.ref.WeakReference;

/**
 * Record-side callbacks: PlayerDaemon reports record start/stop, the microphone and camera
 * recorders report captured frames and camera state.
 */
public interface FrameListener {
    /**
     * A record track was set up.
     */
    void onStatus(int type);

    /**
     * A record track was stopped.
     */
    void onEvent(int type);

    /**
     * A captured frame of track trackId, before encoding.
     */
    void onFrame(int trackId, FrameSample frame);

    /**
     * The camera cameraId was closed.
     */
    void onCommand(int cameraId);

    /**
     * The camera cameraId started its preview.
     */
    void onSurfaceChanged(int cameraId, WeakReference<?> camera);
}
