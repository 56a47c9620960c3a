package app.player;

import com.cylara.acsdk.core.FrameSample;

/**
 * Audio latency control: frames are let through while the queue behind them stays short, and
 * dropped once it grows past MAX_QUEUED_FRAMES (about 200 ms of 20 ms frames), so playback catches
 * up with the stream.
 */
public class FrameDropFilter {
    private static final int MAX_QUEUED_FRAMES = 10;

    /**
     * Returns true when the frame should be played, false when it should be dropped.
     * queuedFrames is the number of frames still waiting behind it.
     */
    public boolean shouldDropFrame(FrameSample fs, int queuedFrames) {
        return queuedFrames <= MAX_QUEUED_FRAMES;
    }
}
