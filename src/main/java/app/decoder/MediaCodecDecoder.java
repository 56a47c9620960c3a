/*
 * Wraps an Android MediaCodec and drives it from message codes handled on the filter's handler
 * thread. handleMessage dispatches start, stop, codec reset, output drain and state reset. In
 * async mode a MediaCodec.Callback installed during configuration feeds input and output. In sync
 * mode startCodec takes the buffer arrays and posts pull-input and drain messages, and drainOutput
 * re-posts itself until paused or quit. Every output buffer passes through handleOutputData, which
 * makes sure a config frame is accepted downstream before ordinary frames go out; mPaused, mQuit
 * and configSent gate both paths.
 */
package app.decoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Message;

import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.core.AcsStatistic;
import com.cylara.acsdk.core.Clock;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.media.CodecConfigHelper;
import com.cylara.acsdk.media.MediaCodecFilter;
import com.cylara.acsdk.media.MediaProcessor;
import com.cylara.acsdk.media.record.CameraOperateTool;
import com.cylara.utils.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class MediaCodecDecoder extends MediaCodecFilter {

    /**
     * Codes posted through sendWhat; handleMessage here has no case for MSG_PULL_INPUT, so that
     * code reaches its default branch and returns false.
     */
    static final int MSG_RESET_STATE = 100;
    static final int MSG_STOP_CODEC = 101;
    static final int MSG_START_CODEC = 102;
    static final int MSG_RESET_CODEC = 103;
    static final int MSG_PULL_INPUT = 109;
    static final int MSG_DRAIN_OUTPUT = 110;

    public CameraOperateTool cameraTool;

    protected Clock clock;
    protected final StreamSample sample;
    /**
     * Indices of codec input buffers waiting for data, consumed by feedQueuedInput; the queue is
     * raw, so each polled value is cast to Integer, and resetState and stopCodec both empty it.
     */
    protected final BlockingQueue freeInputBuffers;
    /**
     * One BufferInfo reused by every drainOutput call rather than allocated per dequeue.
     */
    private final MediaCodec.BufferInfo outputBufferInfo;

    /**
     * Filled only in sync mode by startCodec, refreshed on INFO_OUTPUT_BUFFERS_CHANGED, and nulled
     * by stopCodec, which turns feedInputBuffer into a no-op.
     */
    protected ByteBuffer[] inputBuffers;
    protected ByteBuffer[] outputBuffers;
    protected boolean syncMode;
    /**
     * False until the output filter accepts a config frame; while false, handleOutputData resends
     * the stored config frame in place of ordinary frames.
     */
    protected boolean configSent;

    public MediaCodecDecoder(String a_TAG, int a_trackId, MediaProcessor a_outputFilter) {
        super(a_TAG, a_trackId, a_outputFilter);

        sample = new StreamSample();
        sample.trackId = mTrackId;

        freeInputBuffers = new LinkedBlockingQueue();
        outputBufferInfo = new MediaCodec.BufferInfo();
    }

    @Override
    public final void release() {
        // Setting both flags before the base release makes callbacks ignore late buffers and stops
        // drainOutput from re-posting itself.
        mPaused = true;
        mQuit = true;

        super.release();
    }

    @Override
    public final void start() {
        sendWhat(MSG_START_CODEC);
    }

    @Override
    public void setup(Bundle a_param) {
        super.setup(a_param);

        // Read here because startCodec and configureCodec choose between the callback path and the
        // polling path from this flag.
        syncMode = mParam.getBoolean("mediaCodecForceSyncMode");

        // Posted rather than called so the flags are cleared on the handler thread, in order with
        // later start messages.
        sendWhat(MSG_RESET_STATE);

        int trackId = mTrackId;
        String sz = syncMode ? "-sync" : "-async";
        // Reports the codec type for the track, for example "MediaCodec-async" when the flag is
        // false.
        AcsConfigEx.nativeSetEncodeType(trackId, MediaCodec.class.getSimpleName() + sz);
    }

    @Override
    public boolean process(Object input) {
        // Data does not enter through process; it arrives through the feed methods or the codec
        // callback.
        return false;
    }

    @Override
    protected void onThreadEnter() {
        codec = MediaCodecFilter.createEncoder(getMime());
    }

    @Override
    protected void onThreadLeave() {
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Each case logs exceptions instead of throwing, so one codec failure does not end the
        // handler thread; true marks the code as consumed, false passes it on.
        final int what = msg.what;

        switch (what) {
            case MSG_START_CODEC:
                try {
                    startCodec();
                } catch (Exception e) {
                    Log.error(TAG, e.toString());
                }
                break;

            case MSG_STOP_CODEC:
                try {
                    stopCodec();
                } catch (Exception e) {
                    Log.error(TAG, e.toString());
                }
                break;

            case MSG_RESET_CODEC:
                try {
                    resetCodec();
                } catch (Exception e) {
                    Log.error(TAG, e.toString());
                }
                break;

            case MSG_DRAIN_OUTPUT:
                try {
                    drainOutput(codec);
                } catch (Exception e) {
                    Log.error(TAG, e.toString());
                }
                break;

            case MSG_RESET_STATE:
                try {
                    // A false result also just breaks, so MSG_RESET_STATE reports handled either
                    // way.
                    if (!resetState())
                        break;
                } catch (Exception e) {
                    Log.error(TAG, e.toString());
                }
                break;

            default:
                return false;
        }

        return true;
    }


    protected abstract void onInputBuffer(final MediaCodec mediaCodec, final int ibfId);

    protected abstract void queueInputBuffer(int ibfId, ByteBuffer ibf, byte[] input, int len);

    protected abstract void resetCodec();

    protected final void feedQueuedInput(byte[] input, int len) {

        // Nothing is queued when no free index has been recorded or len is zero or negative; the
        // input is then dropped.
        if (!freeInputBuffers.isEmpty() && len > 0) {

            final int ibfId = (Integer) freeInputBuffers.poll();
            queueInputBuffer(ibfId, codec.getInputBuffer(ibfId), input, len);
        }
    }

    protected final MediaCodec.Callback createCallback() {
        return new MediaCodec.Callback() {

            @Override
            public void onInputBufferAvailable(final MediaCodec mediaCodec, final int ibfId) {
                try {
                    // After mQuit is set, input indices are not passed to subclasses.
                    if (!mQuit) {
                        onInputBuffer(mediaCodec, ibfId);
                    }
                } catch (Exception e) {
                    Log.error(TAG, e.toString());
                }
            }

            @Override
            public void onOutputBufferAvailable(final MediaCodec mediaCodec, final int obfId, final MediaCodec.BufferInfo info) {
                try {
                    if (!mQuit) {
                        ByteBuffer obf = mediaCodec.getOutputBuffer(obfId);

                        handleOutputData(info, obf);
                        // Releasing without rendering hands the buffer back to the codec once its
                        // data has been forwarded.
                        mediaCodec.releaseOutputBuffer(obfId, false);
                    }
                } catch (Exception e) {
                    Log.error(TAG, e.toString());
                }
            }

            @Override
            public void onError(final MediaCodec mediaCodec, final MediaCodec.CodecException e) {
                Log.error(TAG, e.toString());
            }

            @Override
            public void onOutputFormatChanged(final MediaCodec mediaCodec, final MediaFormat format) {
                Log.info(TAG, "onOutputFormatChanged() " + format);
                // The filter receives the new format on the same key that drainOutput uses in sync
                // mode.
                mOutputFilter.update("onOutputFormatChanged", format);
            }
        };
    }


    protected final void feedInputBuffer(byte[] input, int len) {
        if (inputBuffers != null) {

            if (input.length > 0) {

                // Waits up to 2,000,000 µs (2 s) for a buffer; a negative result, meaning timeout
                // or info code, or an index beyond the array, drops the input.
                final int ibfId = codec.dequeueInputBuffer(2000000L);

                if (ibfId >= 0 && ibfId < inputBuffers.length) {

                    queueInputBuffer(ibfId, inputBuffers[ibfId], input, len);
                }
            }
        }
    }

    protected final void drainOutput(final MediaCodec mediaCodec) {
        final MediaCodec.BufferInfo info = outputBufferInfo;

        // Waits at most 100,000 µs (100 ms), so a drain pass returns even when no output is ready.
        int obfId = mediaCodec.dequeueOutputBuffer(info, 100000L);

        if (obfId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

            MediaFormat format = codec.getOutputFormat();

            Log.info(TAG, mName + "INFO_OUTPUT_FORMAT_CHANGED: " + format);

            mOutputFilter.update("onOutputFormatChanged", format);

        } else if (obfId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {

            // The buffer arrays can be replaced by the codec; later indices are resolved against
            // the new array.
            outputBuffers = mediaCodec.getOutputBuffers();

        } else if (obfId >= 0) {

            ByteBuffer obf = outputBuffers[obfId];

            handleOutputData(info, obf);
            mediaCodec.releaseOutputBuffer(obfId, false);
        }

        // Re-posting turns draining into a loop on the handler thread that ends once paused or
        // quit; startCodec restarts it.
        if (!mPaused && !mQuit) {
            sendWhat(MSG_DRAIN_OUTPUT);
        }
    }

    protected void handleOutputData(final MediaCodec.BufferInfo info, ByteBuffer obf) {
        // Restricts the buffer to valid bytes: offset 16 and size 512 give position 16 and limit
        // 528.
        obf.position(info.offset).limit(info.offset + info.size);

        final int trackFlags = toTrackFlags(info.flags);

        // 3: config frame, 1: key frame
        if (trackFlags == 3) {

            Log.info(TAG, "CONFIG_FRAME=" + obf.remaining());

            // Copies the config bytes into inputBuffer so they outlive the codec buffer; mark and
            // reset put obf's position back after the copy.
            inputBuffer.clear();

            obf.mark();
            inputBuffer.put(obf).flip();
            obf.reset();

            sendConfigFrame(info);

        } else {

            if (trackFlags == 1) {
                Log.info(TAG, "KEY_FRAME=" + obf.remaining());
            }

            // While no config frame has been accepted, the stored one is resent and the current
            // frame is dropped.
            if (!configSent) {

                sendConfigFrame(info);

            } else if (!mPaused) {

                sample.reset();
                sample.data = obf;
                sample.subtype = trackFlags;

                setPerfTicks(sample.perf, info);

                // Config samples are not counted as rendered frames.
                if (!sample.isCodecConfig()) {
                    stats.onRender();
                    stats.recordFrame(sample);
                }

                // With a camera tool attached, frames go to its static handler and never reach the
                // output filter.
                if (cameraTool != null) {
                    CameraOperateTool.onCameraFrame(trackFlags, obf);
                } else {
                    mOutputFilter.process(sample);
                }
            }
        }
    }

    /**
     * Clearing configSent makes the next output send a config frame first.
     */
    protected boolean resetState() {
        freeInputBuffers.clear();

        mPaused = false;
        mQuit = false;
        configSent = false;

        return true;
    }

    /**
     * Flags come first so callbacks and the drain loop stop before the codec is stopped and
     * released; codec is left null, so a later start needs a new codec.
     */
    protected void stopCodec() {
        started = false;
        mPaused = true;
        mQuit = true;

        // Empties the stored config frame as well as the free-index queue.
        inputBuffer.position(0).limit(0);
        freeInputBuffers.clear();

        MediaCodecFilter.stopCodec(TAG, codec);

        outputBuffers = null;
        inputBuffers = null;

        MediaCodecFilter.releaseCodec(TAG, codec);
        codec = null;
    }

    protected void startCodec() {
        started = true;
        stats.reset();

        // A fresh clock per start; setPerfTicks uses it to map presentation times, so it must
        // exist before output arrives.
        clock = Clock.createSynced();
        MediaCodecFilter.startCodec(TAG, codec);

        // Async mode needs no polling because the callback was set during configuration.
        if (syncMode) {
            inputBuffers = codec.getInputBuffers();
            outputBuffers = codec.getOutputBuffers();

            sendWhat(MSG_PULL_INPUT);
            sendWhat(MSG_DRAIN_OUTPUT);
        }
    }

    protected void requestSyncFrame() {
        Bundle params = new Bundle();
        params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);

        MediaCodecFilter.setCodecParameters(TAG, codec, params);
    }

    protected final void sendConfigFrame(MediaCodec.BufferInfo info) {

        sample.reset();
        sample.data = inputBuffer;
        sample.subtype = 3;

        if (info.presentationTimeUs > 0) {
            setPerfTicks(sample.perf, info);
        } else {
            // Without a presentation time, only wall-clock time is recorded, as in the else branch
            // of setPerfTicks.
            sample.perf.ticks[0] = Clock.currentUnixMillis();
            IPlayer.player().perfMarkTab(sample.perf, 1);
            IPlayer.player().perfMarkTab(sample.perf, 2);
        }

        if (cameraTool != null) {
            CameraOperateTool.onCameraFrame(3, inputBuffer);
            configSent = true;
        } else {
            // If the filter rejects the frame, configSent stays false and the next output retries
            // it.
            configSent = mOutputFilter.process(sample);
        }

        if (!configSent) {
            Log.error(TAG, "AcsPlayer.send(CONFIG_FRAME) failed");
        }
    }

    protected final void setPerfTicks(AcsStatistic.AcsPerf perf, MediaCodec.BufferInfo info) {
        if (info.presentationTimeUs > 0) {
            // Microseconds to milliseconds, then to uptime: 33,366 µs gives pts 33.
            long pts = info.presentationTimeUs / 1000;

            perf.ticks[0] = Clock.currentUnixMillis();
            perf.ticks[1] = clock.toUptime(pts);
            IPlayer.player().perfMarkTab(perf, 2);
        } else {
            perf.ticks[0] = Clock.currentUnixMillis();
            IPlayer.player().perfMarkTab(perf, 1);
            IPlayer.player().perfMarkTab(perf, 2);
        }
    }

    /**
     * Logs every supported color format, trimming the trailing ", ", then returns the first planar
     * or semi-planar YUV420 entry; when capabilities are missing or neither format is listed, it
     * falls back to semi-planar.
     */
    protected int selectColorFormat(String mime) {
        MediaCodecInfo.CodecCapabilities caps = MediaCodecFilter.findCodecCapabilities(mime, true);

        if (caps != null) {
            StringBuilder builder = new StringBuilder();

            builder.append("colorFormats = ");

            for (int i = 0; i < caps.colorFormats.length; ++i) {
                builder.append(caps.colorFormats[i]).append(", ");
            }

            String msg = builder.toString();

            Log.info(TAG, msg.substring(0, msg.length() - 2));

            for (int i = 0; i < caps.colorFormats.length; ++i) {
                final int format = caps.colorFormats[i];
                if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                        || format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                    return format;
                }
            }
        }

        return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    }


    protected final boolean configureCodec(MediaInfo info, Bundle params) {

        // MediaCodec requires the callback before configure for asynchronous operation.
        if (!syncMode) {
            MediaCodecFilter.setCodecCallback(TAG, codec, createCallback());
        }

        // This path uses the AAC encoder setup, while reconfigureCodec uses the AVC one.
        return CodecConfigHelper.configAacEncoder(codec, info, params);
    }

    protected final boolean reconfigureCodec(MediaInfo info, Bundle params) {

        if (!syncMode) {
            MediaCodecFilter.setCodecCallback(TAG, codec, createCallback());
        }
        return CodecConfigHelper.configAvcEncoder(codec, info, params);
    }

    protected final boolean configureFromBundle(Bundle params) {
        // Builds the MediaInfo for this track from the bundle, then takes the AVC configuration
        // path.
        return reconfigureCodec(new MediaInfo().readFromBundle(mTrackId, params), params);
    }
}
