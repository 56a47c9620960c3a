/*
 * Stamps the nine tick slots of an AcsPerf timing record from the native clock and hands the
 * record to the native reporter for a channel. markTick stamps one slot as a stage passes.
 * reportTicks stamps every slot from begin to the end with the current time before reporting.
 * recordDrop does the same starting at the drop reason, then clears the record for reuse.
 */
package com.cylara.acsdk.core;

import java.util.Locale;

public final class AcsStatistic {
    public static native void nativeClassInit();
    public static native void nativeReport(int channel, AcsPerf perf);
    public static native long nativeStatsStreamingTime(int channel);
    public static native void nativeStatsStreaming(int channel, long streamingTime);

    public static final class AcsPerf {
        public int index = 0;
        public int streamType = 0;
        public int dropTab = 0;
        public int slotid = 0;
        public int datalen = 0;
        public long ticks[] = new long[9];

        public void reset() {
            // slotid is neither cleared here nor copied by copyFrom.
            index = streamType = dropTab = datalen = 0;
            for (int i=0; i<ticks.length; ++i) {
                ticks[i] = 0;
            }
        }

        public void copyFrom(AcsPerf perf) {
            index = perf.index;
            streamType = perf.streamType;
            dropTab = perf.dropTab;
            datalen = perf.datalen;
            for (int i=0; i<ticks.length; ++i) {
                ticks[i] = perf.ticks[i];
            }
        }

        @Override
        public String toString() {
            return String.format(Locale.ROOT, "%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d",
                    index, streamType, datalen, 
                    ticks[0], ticks[1], ticks[2], ticks[3], ticks[4], ticks[5], ticks[6], ticks[7], ticks[8], dropTab);
        }
    }

    public static void markTick(AcsPerf perf, int tick) {
        perf.ticks[tick] = Clock.currentNtpTime();
    }

    /**
     * A begin of 9 or more stamps nothing; a negative begin throws ArrayIndexOutOfBoundsException.
     */
    private static void fillTicks(AcsPerf perf, int begin) {
        long curr = Clock.currentNtpTime();
        int end = 9;
        for (int i=begin; i<end; ++i) {
            perf.ticks[i] = curr;
        }
    }

    public static void reportTicks(int channel, AcsPerf perf, int begin) {
        fillTicks(perf, begin);
        nativeReport(channel, perf);
    }

    /**
     * The reason doubles as the first slot to stamp: reason 6 sets slots 6, 7 and 8 to now and
     * dropTab to 6.
     */
    public static void recordDrop(int channel, AcsPerf perf, int reason) {
        perf.dropTab = reason;
        fillTicks(perf, reason);
        nativeReport(channel, perf);
        perf.reset();
    }
}
