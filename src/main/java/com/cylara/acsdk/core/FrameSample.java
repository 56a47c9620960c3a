/*
 * Describes one media frame as a reusable object holding format fields, a payload ByteBuffer or
 * SurfaceTexture, and an AcsPerf timing record. reset clears it, and copyFrom takes another
 * sample's fields while sharing its payload objects. copyFromStream takes the track, stream type,
 * payload length and three ticks from a StreamSample. fillData copies bytes into the existing
 * payload buffer.
 */
package com.cylara.acsdk.core;

import android.graphics.SurfaceTexture;

import java.nio.ByteBuffer;

public final class FrameSample {
    public static native void nativeClassInit();

    public static final int HDRLEN = 72;

    public int type = 0;
    public int trackId = 0;
    public int channels = 0;
    public int samples = 0;
    public int sampleRate = 0;
    public int width = 0;
    public int height = 0;
    public int planeWidth = 0;
    public int planeHeight = 0;
    public int planeSize = 0;
    public ByteBuffer data = null;
    public SurfaceTexture surfaceTexture = null;
    public AcsStatistic.AcsPerf perf = new AcsStatistic.AcsPerf();

    public void reset() {
        this.trackId = 0;
        this.type = 0;
        this.sampleRate = 0;
        this.samples = 0;
        this.channels = 0;
        this.height = 0;
        this.width = 0;
        planeHeight = planeWidth = planeSize = 0;
        data = null;
        surfaceTexture = null;
        perf.reset();
    }

    public void copyFrom(FrameSample sample) {
        this.type = sample.type;
        this.trackId = sample.trackId;
        this.channels = sample.channels;
        this.samples = sample.samples;
        this.sampleRate = sample.sampleRate;
        this.width = sample.width;
        this.height = sample.height;
        planeWidth = sample.planeWidth;
        planeHeight = sample.planeHeight;
        planeSize = sample.planeSize;
        // The buffer and texture references are shared, not duplicated, while perf is copied field
        // by field.
        data = sample.data;
        surfaceTexture = sample.surfaceTexture;
        perf.copyFrom(sample.perf);
    }

    public void copyFromStream(StreamSample sample) {
        trackId = sample.trackId;
        perf.streamType = sample.subtype;
        // The format fields and the other ticks are left as they were.
        perf.datalen = sample.data.limit();
        // only ticks 0, 4 and 5 are taken from the stream sample
        perf.ticks[0] = sample.perf.ticks[0];
        perf.ticks[4] = sample.perf.ticks[4];
        perf.ticks[5] = sample.perf.ticks[5];
    }

    /**
     * data must already exist and have capacity for buffer.remaining() bytes. mark and reset
     * restore the source position, so the caller's buffer is not consumed, and data is left
     * flipped for reading.
     */
    public void fillData(ByteBuffer buffer) {
        data.clear().limit(buffer.remaining());
        buffer.mark();
        data.put(buffer).flip();
        buffer.reset();
    }

    @Override
    public String toString() {
        // trackId 1 prints as "a" with the sample count and 2 as "v" with the size; data must be
        // non-null.
        if (1 == trackId) {
            return "a," + perf.index + "," + perf.ticks[0] + "," + samples + "," + data.remaining();
        } else if (2 == trackId) {
            return "v," + perf.index + "," + perf.ticks[0] + "," + width + "," + height + "," + data.remaining();
        } else {
            return "?" + "," + perf.index + "," + perf.ticks[0] + "," + data.remaining();
        }
    }
}
