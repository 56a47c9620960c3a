/*
 * Process-wide static free lists for frame samples, performance records and byte buffers. Each
 * obtain method reuses a pooled object when one is queued, resetting or clearing it, and otherwise
 * allocates a new one. The recycle methods put objects back with no size limit. An object must not
 * be used after it is recycled, because the next obtain may hand it to someone else. The queues
 * are concurrent, so these calls can come from several threads; clearAll() empties only the frame
 * and buffer pools.
 */
package com.cylara.acsdk.media;

import com.cylara.acsdk.core.AcsStatistic;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.utils.Log;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class MemoryPool {
    private static final Queue mFrameQueue = new LinkedBlockingQueue();
    private static final Queue mPerfQueue =  new ConcurrentLinkedQueue();
    private static final Queue mBufferQueue =  new ConcurrentLinkedQueue();

    public static FrameSample obtainFrameSample(int trackId) {
        FrameSample sample = (FrameSample) mFrameQueue.poll();
        if (sample == null) {
            sample = new FrameSample();
        } else {
            // The sample is reset before trackId is set, so the new track id is not overwritten.
            sample.reset();
        }
        sample.trackId = trackId;
        return sample;
    }

    public static AcsStatistic.AcsPerf obtainPerf() {
        AcsStatistic.AcsPerf perf = (AcsStatistic.AcsPerf) mPerfQueue.poll();
        if (perf != null) {
            perf.reset();
        } else {
            perf = new AcsStatistic.AcsPerf();
        }
        return perf;
    }

    /**
     * Only the head of the queue is checked. If it is too small it goes back to the tail and a new
     * buffer is allocated, even when a larger one is queued behind it. Capacity is at least 2048,
     * so obtainBuffer(100) gives a 2048-byte heap buffer.
     */
    public static ByteBuffer obtainBuffer(int int_size) {
        ByteBuffer buf = (ByteBuffer) mBufferQueue.poll();
        if (buf != null) {
            if (buf.capacity() < int_size) {
                mBufferQueue.offer(buf);
                buf = null;
            }
        }
        if (buf == null) {
            buf = ByteBuffer.allocate(Math.max(int_size, 2048));
        }
        // The limit becomes the full capacity, not int_size, so callers must set their own limit
        // if they need one.
        buf.clear();
        return buf;
    }

    public static void recycleFrame(FrameSample frame) {
        // Both queue types reject null with a NullPointerException. Recycling the same sample
        // twice queues it twice, so two later obtains could return the same object.
        mFrameQueue.offer(frame);
    }

    public static void recyclePerf(AcsStatistic.AcsPerf perf) {
        mPerfQueue.offer(perf);
    }

    public static void recycleBuffer(ByteBuffer buf) {
        mBufferQueue.offer(buf);
    }

    /**
     * Drains the given queue completely and routes each element to its pool by type; objects of
     * any other type are removed and not kept.
     */
    public static void recycleAll(Queue queue) {
        Object obj = queue.poll();
        while (obj != null) {
            if (obj instanceof FrameSample) {
                recycleFrame((FrameSample)obj);
            } else if (obj instanceof AcsStatistic.AcsPerf){
                recyclePerf((AcsStatistic.AcsPerf) obj);
            } else if (obj instanceof ByteBuffer){
                recycleBuffer((ByteBuffer) obj);
            }
            obj = queue.poll();
        }
    }

    public static void clearAll() {
        FrameSample frame = (FrameSample) mFrameQueue.poll();
        while (frame != null) {
            // clear() only resets the buffer's indices; setting the reference to null is what lets
            // the buffer memory be collected.
            if (frame.data != null) {
                frame.data.clear();
                frame.data = null;
            }
            frame = (FrameSample) mFrameQueue.poll();
        }
        ByteBuffer buf = (ByteBuffer) mBufferQueue.poll();
        while (buf != null) {
            // Polling removes each buffer from the pool; once dropped, it can be collected.
            buf.clear();
            buf = (ByteBuffer) mBufferQueue.poll();
        }
    }

    public static void logSizes() {
        Log.info("Mempool", "mFrameQueue.size() = " + mFrameQueue.size());
        Log.info("Mempool", "mPerfQueue.size() = " + mPerfQueue.size());
        Log.info("Mempool", "mBufferQueue.size() = " + mBufferQueue.size());
    }
}
