/*
 * Carries one stream sample: its identity, a subtype flag, an end-of-stream marker, a payload
 * ByteBuffer and an AcsPerf record. readInto copies the payload out without moving its position.
 */
package com.cylara.acsdk.core;

import java.nio.ByteBuffer;

public final class StreamSample {
    public static final int HDRLEN = 55;

    public int type = 0;
    public int id = 0;
    public int trackId = 0;

    public int subtype = 0;

    public boolean eos = false;

    public ByteBuffer data = null;

    public AcsStatistic.AcsPerf perf = new AcsStatistic.AcsPerf();

    public static native void nativeClassInit();

    /**
     * type, id and trackId survive reset; only the per-sample state is cleared.
     */
    public void reset() {
        subtype = 0;
        eos = false;
        data = null;
        perf.reset();
    }

    /**
     * Copies data's remaining bytes into bb and flips bb for reading, while mark and reset restore
     * data's position so the sample can be read again. bb needs room for data.remaining() bytes.
     */
    public ByteBuffer readInto(ByteBuffer bb) {
        bb.clear();
        data.mark();
        bb.put(data).flip();
        data.reset();
        return bb;
    }

    public boolean isCodecConfig() {
        return (subtype == 3);
    }

    public boolean isKeyFrame() {
        return (subtype == 1);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(trackId == 1 ? "a" : (trackId == 2 ? "v" : "?")).append(id).append(",");
        sb.append(perf.index).append(",").append(subtype).append(",");
        sb.append(perf.ticks[0]).append(",").append(data == null ? 0 : data.remaining());
        return sb.toString();
    }
}
