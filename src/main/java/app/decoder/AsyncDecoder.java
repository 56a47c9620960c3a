/*
 * Feeds compressed samples to an Android MediaCodec in asynchronous callback mode and passes
 * decoded output to the next filter, running codec setup, release and reset on the filter's own
 * message thread. setup posts message 100, and setupCodec then configures and starts the codec
 * through the subclass's prepareCodec. The codec's input callback puts free buffer indices into a
 * blocking queue, and process/feedSample take them to queue samples. Each queued sample's perf
 * record goes into a FIFO that output callbacks drain in the same order. Any input, start or codec
 * error leads to resetCodec, which posts message 103 for the subclass's resetCodecQuick.
 */
package app.decoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.view.Surface;

import com.huawei.kp.KPCloudTransferDriver;
import com.cylara.acsdk.ProfileConfig;
import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.core.AcsCore;
import com.cylara.acsdk.core.AcsStatistic.AcsPerf;
import com.cylara.acsdk.core.Clock;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.stats.HmtpPlayerWrapper;
import com.cylara.acsdk.media.CodecConfigHelper;
import com.cylara.acsdk.media.MediaCodecFilter;
import com.cylara.acsdk.media.MediaProcessor;
import com.cylara.acsdk.media.MemoryPool;
import com.cylara.utils.Log;

import app.player.PlayerCallback;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public abstract class AsyncDecoder extends MediaCodecFilter {
    /**
     * Counted only for video when IPlayer.getFeature() is 2; decodeCount goes up after each output
     * buffer is released, and both counters are zeroed in setupCodec when frameWatcher exists.
     */
    public int decodeCount = 0;
    public int outputCount = 0;

    /**
     * Number of output buffers handled since the thread started; renderOutput uses the value 1 to
     * spot the first decoded video frame.
     */
    protected long outputFrameCount;
    protected long startUptime;

    /**
     * Created in setup only for video tracks with feature 2; its timer is started after a
     * successful setup and cancelled in handleRelease.
     */
    private StatsUpdater frameWatcher;

    private long frameStartTime;
    private long frameEndTime;

    // set while a codec reset message is pending
    protected boolean resetting;
    /**
     * Cleared when a key frame is fed in feedSample.
     */
    protected boolean waitingKeyFrame;
    /**
     * Left false by setup, so configureSurfaceDecoder and configureDecoder always install the
     * asynchronous callback.
     */
    protected boolean syncMode;

    /**
     * One reused output sample: each decoded buffer, its perf record and the format fields are
     * written into this object before it goes to mOutputFilter.
     */
    protected final FrameSample frame = new FrameSample();

    /**
     * Holds input buffer indices from onInputBufferAvailable until feedSample takes them. It is
     * cleared on setup and release because indices from an earlier codec session are no longer
     * valid.
     */
    private final BlockingQueue inputIndexQueue = new LinkedBlockingQueue();
    /**
     * FIFO of pooled perf copies, one per queued non-config sample, so each output callback takes
     * the record of the oldest input still in the decoder.
     */
    protected final Queue perfQueue = new LinkedBlockingQueue();

    private final Object lock = new Object();

    private boolean logOutput;
    /**
     * Tracks whether onBufferingChanged(true) has been sent, so that the listener is called only
     * once per change.
     */
    protected boolean frameVisible;
    protected PlayerCallback visibilityListener;

    public AsyncDecoder(String name, int trackId, MediaProcessor player) {
        super(name, trackId, player);
    }

    /**
     * Clears the config buffer and posts the codec setup.
     */
    @Override
    public final void setup(Bundle params) {
        // After super.setup, position 0 and limit 0 empty the stored codec-config buffer, so a
        // config frame from an earlier stream is not injected into the new codec.
        super.setup(params);
        inputBuffer.position(0);
        inputBuffer.limit(0);
        syncMode = false;

        if (AcsCore.isVideo(mTrackId) && IPlayer.getFeature() == 2) {
            frameWatcher = new StatsUpdater(this);
        }

        // The codec is set up on the filter's thread through handleMessage case 100, not in this
        // call. The decode type is therefore reported as "MediaCodec-async", because syncMode was
        // just set to false.
        sendWhat(100);
        AcsConfigEx.nativeSetDecodeType(mTrackId, MediaCodec.class.getSimpleName() + (syncMode ? "-sync" : "-async"));
        AcsConfigEx.nativeSetRenderType(mTrackId, TAG);
    }

    @Override
    public final void release() {
        // Both flags are set before the parent releases, so feedSample and the output callback
        // return early instead of touching a codec that is being torn down.
        mPaused = true;
        mQuit = true;
        super.release();
    }

    @Override
    public final void start() {
    }

    /**
     * Fills input buffers
     * @return true, if this input buffer is feed to input queue, otherwise false.
     */
    @Override
    public boolean process(Object input) {
        // With feature 2, the native-codec flag set and no Java codec, a video sample is not fed
        // here. Only the first such call marks the frame visible and notifies the listener, and
        // every call returns false.
        if (IPlayer.getFeature() == 2 && KPCloudTransferDriver.getNativeAMediaCodec() && codec == null
                && AcsCore.isVideo(mTrackId)) {
            if (!frameVisible) {
                Log.info(TAG, "-------process mFrameVisiable = true---------");
                frameVisible = true;
                if (visibilityListener != null) {
                    visibilityListener.onBufferingChanged(true);
                }
            }
            return false;
        }
        StreamSample sample = (StreamSample) input;
        if (logOutput) {
            if (AcsCore.isVideo(mTrackId)) {
                Log.info(TAG, "---------- process: " + " mSyncMode = " + syncMode + " asyncModeHandleInput" + ", " + "asyncModeHandleInput" + "-----------");
            }
        }
        // A sample that fails to queue takes its perf record, and every record still waiting in
        // perfQueue, out of tracking.
        boolean result = feedSample(sample);
        if (!result) {
            dropPerfQueue();
            IPlayer.player().perfDrop(mTrackId, sample.perf, 5);
        }
        return result;
    }

    @Override
    public void quit() {
        super.quit();
        // A dummy index wakes a feeder blocked in feedSample's 2000 ms poll at once, so it reaches
        // its mPaused/mQuit checks. It is added only when the queue is empty, so a real index is
        // never pushed back.
        if (inputIndexQueue.isEmpty()) {
            inputIndexQueue.add(0);
        }
    }

    @Override
    protected void onThreadEnter() {
        startUptime = SystemClock.uptimeMillis();
        outputFrameCount = 0;

        // Makes up to three attempts to create the codec and stops early if the thread is
        // interrupted. The video path with feature 2 and the native-codec flag breaks out without
        // creating a Java codec.
        for (int i = 0; i < 3 && !Thread.interrupted(); i++) {
            if (AcsCore.isVideo(mTrackId)) {
                if (IPlayer.getFeature() == 2) {
                    if (KPCloudTransferDriver.getNativeAMediaCodec()) {
                        break;
                    }
                    codec = VideoDecoder.createMediaCodec(getMime());
                } else {
                    codec = createDecoder(getMime());
                }
            } else {
                codec = createDecoder(getMime());
            }
            if (codec != null) {
                break;
            }
        }
        // If the codec is still null after the loop, from three failed tries or the early break,
        // the filter is marked paused and quitting. A codec that was created resets visibility so
        // the next decoded video frame triggers onBufferingChanged(true).
        if (codec == null) {
            mPaused = true;
            mQuit = true;
        } else {
            if (AcsCore.isVideo(mTrackId)) {
                if (visibilityListener != null) {
                    frameVisible = false;
                    visibilityListener.onBufferingChanged(false);
                }
            }
        }
    }

    @Override
    protected void onThreadLeave() {
        // The codec is stopped and the pending perf records are dropped before the pooled records
        // are recycled and the codec is released and cleared.
        handleRelease();
        // Recycle perf queue
        MemoryPool.recycleAll(perfQueue);
        if (codec != null) {
            releaseCodec(TAG, codec);
            codec = null;
        }
    }

    /**
     * Handles the setup, release and reset messages in the codec thread.
     */
    @Override
    public boolean handleMessage(Message msg) {
        // 100 is setup, 101 is release and 103 is quick reset. A failed or throwing setup
        // schedules a normal reset, while a throwing quick reset calls resetCodec(true) so a new
        // 103 is posted even if resetting is still set. Any other code returns false so other
        // handlers can take it.
        switch (msg.what) {
            case 100:
                try {
                    boolean ret = setupCodec();
                    if (!ret) {
                        resetCodecAfterError();
                    }
                } catch (Exception e) {
                    Log.error(TAG, e.toString());
                    if (IPlayer.getFeature() == 2) {
                        ProfileConfig.putDecoderNotSupportFlag(ProfileConfig.ErrorType.HUAWEI_START_ERROR.getValue());
                    }
                    resetCodecAfterError();
                }
                break;
            case 101:
                try {
                    handleRelease();
                } catch (Exception e) {
                    Log.error(TAG, e.toString());
                }
                break;
            case 103:
                try {
                    resetCodecQuick();
                } catch (Exception e) {
                    Log.error(TAG, e.toString());
                    resetCodec(true);
                }
                break;
            default:
                return false;
        }
        return true;
    }

    protected final boolean feedSample(StreamSample sample) {
        boolean ret = false;
        // A config sample is copied into the stored buffer before the state checks, so it can
        // still be injected after a reset even when this sample is refused.
        if (sample.isCodecConfig()) {
            sample.readInto(inputBuffer);
        }
        if (mPaused || mQuit || resetting) {
            Log.info(TAG, "queueInputBuffer, mPaused || mQuit return!! ");
            return false;
        }
        try {
            // Blocks for up to 2000 ms for a free codec input index. A null result means no buffer
            // became free in time, and the sample is refused without a reset.
            final Integer inputBufferIndex = (Integer) inputIndexQueue.poll(2000, TimeUnit.MILLISECONDS);
            if (inputBufferIndex == null) {
                logInputError("asyncInputError-2:", sample);
                Log.info(TAG, "queueInputBuffer mQueue.poll error ");

                return false;
            }
            // The state is checked again because release, quit or a reset may have started while
            // this thread waited in poll. A negative index is refused as well.
            if (mPaused) {
                return false;
            }
            if (mQuit) {
                return false;
            }
            if (resetting) {
                return false;
            }
            if (inputBufferIndex < 0) {
                return false;
            }

            if (sample.isCodecConfig()) {
                // Setting the config bit in codecFlags makes isConfigInjected true, so
                // onInputBufferAvailable stops injecting the stored config and hands out indices
                // instead.
                codecFlags |= MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
                Log.info(TAG, mName + "CONFIG_FRAME=" + sample.data.remaining());
            } else if (sample.isKeyFrame()) {
                waitingKeyFrame = false;
                codecFlags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
                Log.info(TAG, mName + "KEY_FRAME=" + sample.data.remaining());
            }

            // Only real frames count toward submit statistics; config data is not a frame.
            if (!sample.isCodecConfig()) {
                stats.recordFrame(sample);
                stats.onSubmit();
            }

            // This local buffer is the codec's buffer at the polled index and shadows the field
            // that holds the stored config frame.
            ByteBuffer inputBuffer = codec.getInputBuffer(inputBufferIndex);
            sample.readInto(inputBuffer);
            recordInputPerf(sample);
            final int flags = toTrackType(sample.subtype);

            // The size is the bytes readInto left between position and limit. The presentation
            // time is always 0, and the flags come from the sample subtype, not from codecFlags.
            codec.queueInputBuffer(inputBufferIndex, 0, inputBuffer.remaining(), 0, flags);
            ret = true;
        } catch (Exception e) {
            logInputError("asyncInputError-3:", sample);
            Log.info(TAG, mName + "asyncInputError error: " + e.toString());
            if (IPlayer.getFeature() == 2) {
                ProfileConfig.putDecoderNotSupportFlag(ProfileConfig.ErrorType.HUAWEI_ENQUEUE_ERROR.getValue());
            }
            // Any exception while queuing asks for a codec reset. Without force, a request is
            // skipped if a reset is already pending.
            resetCodecAfterError();
        }
        return ret;
    }

    protected void logInputError(String name, StreamSample input) {
    }

    protected final MediaCodec.Callback codecCallback() {
        return new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec codec, final int index) {
                try {
                    // Until config has been injected or fed, the first free buffer receives the
                    // stored config instead of going to the index queue. For a 30-byte config, put
                    // moves the position to 30 and flip restores position 0 and limit 30, so the
                    // same bytes can be injected again after the next setup clears codecFlags.
                    if (!isConfigInjected() && inputBuffer.remaining() > 0) {
                        // inject the stored config frame before any sample
                        ByteBuffer buffer = AsyncDecoder.this.codec.getInputBuffer(index);
                        buffer.clear();
                        buffer.put(inputBuffer);
                        inputBuffer.flip();
                        int position = buffer.position();
                        codecFlags |= MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
                        Log.info(TAG, mName + "injectConfigFrame " + position);
                        AsyncDecoder.this.codec.queueInputBuffer(index, 0, position, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
                    } else {
                        inputIndexQueue.add(index);
                    }
                } catch (Exception e) {
                    Log.error(TAG, e.toString());
                }
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec codec, final int index, MediaCodec.BufferInfo info) {
                ByteBuffer outputBuffer;
                try {
                    // After quit the buffer is left unreleased and nothing is forwarded.
                    if (mQuit) {
                        return;
                    }
                    if (AcsCore.isVideo(mTrackId)) {
                        if (IPlayer.getFeature() == 2) {
                            outputCount++;
                        }
                    }
                    outputBuffer = codec.getOutputBuffer(index);

                    stats.onRender();
                    outputFrameCount++;
                    // Rendering runs before releaseOutputBuffer, because the ByteBuffer must not
                    // be used after release. The render flag is true only for track 2, so video
                    // goes to the configured surface.
                    renderOutput(outputBuffer, info);
                    codec.releaseOutputBuffer(index, isVideoTrack());
                    if (IPlayer.getFeature() == 2) {
                        if (AcsCore.isVideo(mTrackId)) {
                            decodeCount++;
                        }
                        // The frame clock was started at the end of renderOutput, so the time
                        // reported here covers releaseOutputBuffer.
                        reportFramePerf(frame);
                    }
                    if (logOutput) {
                        if (AcsCore.isVideo(mTrackId)) {
                            logOutput = false;
                            Log.info(TAG, "---------- onOutputBufferAvailable -----------");
                        }
                    }
                    // The first output after the thread starts signals visibility, except while a
                    // reset is pending.
                    if (!frameVisible) {
                        if (!resetting) {
                            if (AcsCore.isVideo(mTrackId)) {
                                if (visibilityListener != null) {
                                    frameVisible = true;
                                    visibilityListener.onBufferingChanged(true);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.error(TAG, e.toString());
                }
            }

            @Override
            public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                Log.info(TAG, mName + "onError: " + e.toString());
                if (IPlayer.getFeature() == 2) {
                    ProfileConfig.putDecoderNotSupportFlag(ProfileConfig.ErrorType.HUAWEI_DECODE_ERROR.getValue());
                }
                // A codec error on the callback thread is treated like an input failure: a reset
                // is requested unless one is already pending.
                resetCodecAfterError();
            }

            @Override
            public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
                Log.info(TAG, mName + "INFO_OUTPUT_FORMAT_CHANGED: " + format);
                onFormatChanged(format);
            }
        };
    }

    protected void renderOutput(ByteBuffer outputBuffer, MediaCodec.BufferInfo info) {
        // Feature 2 marks the oldest perf record and keeps it; otherwise attachPerf reports it,
        // copies it into the frame and returns it to the pool.
        if (IPlayer.getFeature() == 2) {
            markOutputPerf(frame);
        } else {
            attachPerf(frame); // attach perf.
        }
        if (outputBuffer != null) {
            // Limits the output buffer to the decoded bytes given by info.offset and info.size.
            // For example, offset 0 and size 4096 give position 0 and limit 4096.
            outputBuffer.position(info.offset);
            outputBuffer.limit(info.offset + info.size);
            frame.data = outputBuffer;
            mOutputFilter.process(frame);
            if (outputFrameCount == 1 && AcsCore.isVideo(mTrackId)) {
                IPlayer.player().notifyFirstFrame();
            }
        }
        if (IPlayer.getFeature() == 2) {
            startFrameClock(frame);
        }
    }

    protected void onFormatChanged(MediaFormat format) {
        // notify change.
        int type = frame.trackId = mTrackId;
        if (type == 1) {
            fillAudioSample(format, frame);
        } else if (type == 2) {
            fillVideoSample(format, frame);
            codec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        }
        mOutputFilter.update("onOutputFormatChanged", format);
    }

    protected boolean setupCodec() {
        Log.info(TAG, mName + "[handleSetup] enter");
        // Indices and config state from an earlier codec session are cleared. Zero codecFlags
        // makes the stored config be injected again.
        inputIndexQueue.clear();
        stats.reset();

        boolean ret = false;
        codecFlags = 0;

        if (prepareCodec(mParam)) {
            try {
                ret = startCodec(TAG, codec);
                Log.error(TAG, mName + "==========[handleSetup] try result  " + ret);
            } catch (Exception e) {
                Log.error(TAG, mName + "==========[handleSetup] catch result" + ret);
                if (IPlayer.getFeature() == 2) {
                    ProfileConfig.putDecoderNotSupportFlag(ProfileConfig.ErrorType.HUAWEI_START_ERROR.getValue());
                }
            } finally {
                // Runs whether startCodec returned or threw; ret stays false on an exception, so
                // the failure branch is taken.
                if (ret) {
                    started = true;
                    if (IPlayer.getFeature() == 2) {
                        if (frameWatcher != null) {
                            decodeCount = 0;
                            outputCount = 0;
                            frameWatcher.initTimer();
                        }
                    }
                    if (AcsCore.isVideo(mTrackId)) {
                        IPlayer.player().reqIframe();
                    }
                } else {
                    Log.error(TAG, mName + "==========[handleSetup] finally result " + ret);
                    if (IPlayer.getFeature() == 2) {
                        ProfileConfig.putDecoderNotSupportFlag(ProfileConfig.ErrorType.HUAWEI_START_ERROR.getValue());
                    }
                }
            }
        } else if (IPlayer.getFeature() == 2 && KPCloudTransferDriver.getNativeAMediaCodec()) {
            // This branch casts this to VideoDecoder, so it works only for that subclass. While
            // waitingSurface is set, the result is true without starting playback.
            if (!((VideoDecoder) this).waitingSurface) {
                // A non-negative return from the player's start counts as success.
                ret = ((HmtpPlayerWrapper) IPlayer.player()).start() >= 0;
                if (ret) {
                    started = true;
                    if (frameWatcher != null) {
                        decodeCount = 0;
                        outputCount = 0;
                        frameWatcher.initTimer();
                    }
                    if (AcsCore.isVideo(mTrackId)) {
                        Log.info(TAG, " reqIframe ");
                        IPlayer.player().reqIframe();
                    }
                }
            } else {
                ret = true;
            }
        }
        Log.info(TAG, mName + "[handleSetup] leave, result=" + ret);
        return ret;
    }

    protected abstract boolean prepareCodec(Bundle params);

    protected final boolean configureWithSurface(Surface surface, Bundle params) {
        return configureSurfaceDecoder(surface, new MediaInfo().readFromBundle(mTrackId, params), params);
    }

    protected final boolean configureSurfaceDecoder(Surface surface, MediaInfo info, Bundle params) {
        if (!syncMode) {
            setCodecCallback(TAG, codec, codecCallback());
        }
        boolean result = CodecConfigHelper.configVideoDecoder(codec, surface, info, params);
        if (CodecConfigHelper.isHuaweiDecoderFailed()) {
            sendWhatDelayed(103, 0L);
        }
        return result;
    }

    protected final boolean configureWithBundle(Bundle params) {
        return configureDecoder(new MediaInfo().readFromBundle(mTrackId, params), params);
    }

    protected final boolean configureDecoder(MediaInfo info, Bundle params) {
        if (!syncMode) {
            setCodecCallback(TAG, codec, codecCallback());
        }
        return CodecConfigHelper.configAudioDecoder(codec, info, params);
    }

    protected void handleRelease() {
        Log.info(TAG, mName + "[handleRelease] enter");
        // Clearing the indices first stops feedSample from queuing into a codec that is about to
        // stop; started is dropped for the same reason.
        inputIndexQueue.clear();
        started = false;
        codecFlags = 0;
        if (frameWatcher != null) {
            frameWatcher.cancelTimer();
        }
        if (codec != null) {
            stopCodec(TAG, codec);
        }

        dropPerfQueue();
        // Video with feature 2 and the native-codec flag also stops the player wrapper, which is
        // used instead of a Java codec.
        if (AcsCore.isVideo(mTrackId) && IPlayer.getFeature() == 2 && KPCloudTransferDriver.getNativeAMediaCodec()) {
            ((HmtpPlayerWrapper) IPlayer.player()).stop();
        }
        Log.info(TAG, mName + "[handleRelease] leave");
    }

    protected abstract void resetCodecQuick();

    protected final void postResetCodecQuick() {
        // Posted only when a live codec exists or the native-codec path is in use.
        if ((!mQuit && codec != null) || ((IPlayer.getFeature() == 2) && KPCloudTransferDriver.getNativeAMediaCodec())) {
            Log.info(TAG, "--- ACTION_RESET_CODEC --- postResetCodecQuick");
            sendWhat(103);
        }
    }

    public final void resetCodec(boolean force) {
        if ((!mQuit && codec != null) || ((IPlayer.getFeature() == 2) && KPCloudTransferDriver.getNativeAMediaCodec())) {
            if (resetting && !force) {
                Log.warn(TAG, "--- already resetting ---");
            } else {
                Log.info(TAG, "--- ACTION_RESET_CODEC ---" + force);
                // resetting becomes true only while message 103 is still queued. If the handler
                // has already taken it, resetting stays false and feedSample is not blocked.
                sendWhatDelayed(103, 0L);
                resetting = hasPendingMessage(103);
            }
        }
    }

    protected final void resetCodecAfterError() {
        resetCodec(false);
    }

    protected final void recordInputPerf(StreamSample sample) {
        // Config samples produce no output, so their perf is dropped at once instead of being
        // queued for matching.
        if (sample.isCodecConfig()) {
            IPlayer.player().perfDrop(mTrackId, sample.perf, 5);
        } else {
            // The queued record is a pooled copy because sample.perf belongs to the input sample,
            // which may be reused after this call.
            AcsPerf perf = MemoryPool.obtainPerf();
            perf.copyFrom(sample.perf);
            IPlayer.player().perfMarkTab(perf, 5);
            perfQueue.offer(perf);
        }
    }

    protected final void attachPerf(FrameSample sample) {
        // FIFO order pairs this output with the oldest input still in flight. An empty queue, for
        // example after dropPerfQueue, leaves frame.perf unchanged and only logs a warning.
        final AcsPerf perf = (AcsPerf) perfQueue.poll();
        if (perf != null) {
            IPlayer.player().perfReport(mTrackId, perf, 6);
            sample.perf.copyFrom(perf);
            MemoryPool.recyclePerf(perf);
        } else {
            Log.warn(TAG, "mPerfQueue.poll() = null");
        }
    }

    protected final void markOutputPerf(FrameSample sample) {
        final AcsPerf perf = (AcsPerf) perfQueue.poll();
        if (perf != null) {
            IPlayer.player().perfMarkTab(perf, 6);
            sample.perf.copyFrom(perf);
        }
    }

    protected final void startFrameClock(FrameSample sample) {
        if (sample.perf != null) {
            // Start time in NTP clock units, read by reportFramePerf after the output buffer is
            // released.
            frameStartTime = Clock.currentNtpTime();
        }
    }

    protected final void reportFramePerf(FrameSample sample) {
        if (sample.perf != null) {
            frameEndTime = Clock.currentNtpTime();
            IPlayer.player().perfReport(mTrackId, sample.perf, frameStartTime, frameEndTime);
        }
    }

    protected final void dropPerfQueue() {
        Log.warn(TAG, "-- dropPerfQueue --");
        AcsPerf oldPerf;
        // Drains every queued record, marks it dropped and returns it to the pool. It runs on feed
        // failure and on release, so records are not matched with frames from a later session.
        while ((oldPerf = (AcsPerf) perfQueue.poll()) != null) {
            IPlayer.player().perfDrop(mTrackId, oldPerf, 5);
            MemoryPool.recyclePerf(oldPerf);
        }
    }

    protected boolean isConfigInjected() {
        // True once the config bit is in codecFlags, set either by injecting the stored config or
        // by feeding a config sample, and cleared by setupCodec and handleRelease.
        return (codecFlags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
    }

    protected boolean isVideoTrack() {
        // Track id 2 is the video track here, and only for it are output buffers rendered on
        // release.
        return mTrackId == 2;
    }
}
