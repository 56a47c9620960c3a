/*
 * Collects frame-rate, bitrate and freeze statistics for a media stream and logs them once per
 * time window. Each recordFrame call updates running totals and per-window counters, comparing
 * wall-clock arrival gaps and presentation-time gaps against a freeze threshold. When the window
 * passes logIntervalMs, rates are computed from the window counters, optionally logged along with
 * the submit/render counts from onSubmit and onRender, and the window counters are reset.
 */
package com.cylara.acsdk.media;

import com.cylara.acsdk.core.Clock;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.utils.Log;

public final class MediaQualityStats {
    private final String logTag;
    /**
     * 200 ms when the constructor's freezeMode is 1, otherwise 500 ms; a gap of at least this many
     * milliseconds counts as one freeze.
     */
    private final int freezeThresholdMs;
    public boolean loggingEnabled = MediaSettings.isEnabled();
    public int logIntervalMs = 30 * 1000;

    private long lastMediaTime;
    private long lastFrameTime;
    private long frameCount;
    private long totalBytes;
    private long freezeCount;
    private long mediaFreezeCount;

    // Counters of the current logging window
    private long windowStartTime;
    private long windowFrames;
    private long windowBytes;
    private long windowFreezes;
    private long windowMediaFreezes;

    public long submittedCount;
    public long renderedCount;

    public MediaQualityStats(String logTag, int freezeMode) {
        this.logTag = logTag;
        freezeThresholdMs = freezeMode == 1 ? 200 : 500;
    }

    public void reset() {
        lastMediaTime = 0;
        lastFrameTime = 0;
        frameCount = 0;
        totalBytes = 0;
        freezeCount = 0;
        mediaFreezeCount = 0;

        windowFrames = 0;
        windowBytes = 0;
        windowStartTime = 0;
        windowFreezes = 0;
        windowMediaFreezes = 0;

        submittedCount = 0;
        renderedCount = 0;
    }

    /**
     * A value of 0 in lastFrameTime, lastMediaTime or windowStartTime means unset, so the first
     * call seeds them and its own gaps are 0; a presentation time of 0 is also treated as unset on
     * the next call.
     */
    public void recordFrame(final long presentationTime, final long size) {
        final long currentTime = Clock.uptimeMillis();
        if (lastFrameTime <= 0) {
            lastFrameTime = currentTime;
        }
        if (lastMediaTime <= 0) {
            lastMediaTime = presentationTime;
        }
        if (windowStartTime <= 0) {
            windowStartTime = currentTime;
        }

        frameCount++;
        totalBytes += size;

        windowFrames++;
        windowBytes += size;

        // Wall-clock freeze: the gap between arrivals. Example: with a 500 ms threshold, frames
        // arriving at 1000 and 1600 ms count one freeze.
        if (currentTime - lastFrameTime >= freezeThresholdMs) {
            freezeCount++;
            windowFreezes++;
        }
        // Media freeze: the gap between consecutive presentation times, in the same units as the
        // threshold.
        if (presentationTime - lastMediaTime >= freezeThresholdMs) {
            mediaFreezeCount++;
            windowMediaFreezes++;
        }
        lastFrameTime = currentTime;
        lastMediaTime = presentationTime;

        final long windowElapsed = currentTime - windowStartTime;
        if (windowElapsed > logIntervalMs) {
            // Bytes times 8 over milliseconds gives bits per millisecond, which equals kbit/s.
            // Example: 900 frames and 3,750,000 bytes over 30000 ms give 30 fps and 1000 kbps.
            long fps = (windowFrames * 1000L) / windowElapsed;
            long bitrate = (windowBytes << 3) / windowElapsed;
            if (loggingEnabled) {
                // The submit/render counts are logged only after both counters have moved above
                // zero.
                if (submittedCount > 0 && renderedCount > 0) {
                    Log.info(logTag, "frmRate=%d,brKbps=%d,freeze=(%d,%d),(%d,%d),frmCount=(%d,%d,%d)",
                            fps, bitrate, freezeCount, windowFreezes, mediaFreezeCount, windowMediaFreezes,
                            submittedCount, renderedCount, getPendingCount());
                } else {
                    Log.info(logTag, "frmRate=%d,brKbps=%d,freeze=(%d,%d),(%d,%d)",
                            fps, bitrate, freezeCount, windowFreezes, mediaFreezeCount, windowMediaFreezes);
                }
            }

            // The window restarts at this frame's time, while the cumulative totals keep growing
            // until reset().
            windowStartTime = currentTime;
            windowBytes = 0;
            windowFrames = 0;
            windowFreezes = 0;
            windowMediaFreezes = 0;
        }
    }

    public void recordFrame(final StreamSample sample) {
        // The size is the bytes remaining in the sample's buffer; the buffer's position is not
        // changed.
        recordFrame(sample.perf.ticks[2], sample.data.remaining());
    }

    public void onSubmit() {
        ++submittedCount;
    }

    public void onRender() {
        ++renderedCount;
    }

    public long getPendingCount() {
        return submittedCount - renderedCount;
    }
}
