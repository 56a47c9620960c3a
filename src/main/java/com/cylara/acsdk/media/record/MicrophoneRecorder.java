/*
 * Captures microphone PCM with AudioRecord and feeds it into the inherited MediaCodec pipeline.
 * resetState builds the format from the bundle plus AudioConfigManager overrides, configures the
 * codec, opens an AudioRecord with noise suppression and AGC, and announces the microphone to
 * IPlayer. startCodec then starts recording, and stopCodec tears it down. Input comes either from
 * codec input callbacks in onInputBuffer or, in sync mode, from a self-rescheduling message-109
 * loop in pullAudio. An optional FrameListener, set through the "setRecordCallback" action,
 * receives each block read in onInputBuffer before it is queued.
 */
package com.cylara.acsdk.media.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Message;

import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.core.Clock;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.media.ActionHandler;
import com.cylara.acsdk.media.MediaCodecFilter;
import com.cylara.acsdk.media.MediaProcessor;
import com.cylara.utils.Log;

import java.nio.ByteBuffer;

import app.decoder.MediaCodecDecoder;
import app.player.FrameListener;
import prefs.AudioConfigManager;
import prefs.AudioPrefs;

public final class MicrophoneRecorder extends MediaCodecDecoder {
    private AudioRecord audioRecord;
    /**
     * Holds one frame: 1024 16-bit samples per channel.
     */
    private byte[] pcmBuffer;
    private int frameSize;

    private final FrameSample frameSample = new FrameSample();
    private final AudioEffectsController sessionState = new AudioEffectsController();
    private FrameListener recordCallback;

    public MicrophoneRecorder(MediaProcessor next) {
        super("MicrophoneRecorder", 1, next);

        registerActions();
    }

    private void pullAudio() {
        // Ends the loop once quit, and does nothing outside sync mode.
        if (mQuit || !syncMode) {
            return;
        }

        try {
            int len = readPcm();
            feedInputBuffer(pcmBuffer, len);
            // Pausing or quitting ends the loop, because nothing here reschedules a pull after
            // that.
            if (!mPaused && !mQuit) {
                // schedule the next pull
                sendWhat(109);
            }
        } catch (Exception e) {
            Log.error(TAG, e.toString());
        }
    }

    /** Reads into pcmBuffer; a read error counts as no data. */
    private int readPcm() {
        int len = audioRecord.read(pcmBuffer, 0, pcmBuffer.length);
        if (len < 0) {
            Log.error(TAG, "AudioRecord.read error " + len);
            return 0;
        }
        return len;
    }

    private void applyConfig(MediaInfo mi) {
        AudioPrefs.AudioConfig c = AudioConfigManager.getInstance().getConfig();
        // Only positive config values override the bundle's values. Bitrate then falls back to 16
        // if it is still not positive, e.g. config 0 and bundle 0 give 16.
        if (c.sampleRate > 0) {
            mi.sampleRate = c.sampleRate;
        }
        if (c.channels > 0) {
            mi.channels = c.channels;
        }
        if (c.bitrate > 0) {
            mi.bitrate = c.bitrate;
        }
        if (mi.bitrate <= 0) {
            mi.bitrate = 16;
        }
        mi.codec = 61;
        Log.info(TAG, "sampleRate=" + c.sampleRate + "," + mi.sampleRate + " channels=" + c.channels + "," + mi.channels + " bitrate=" + c.bitrate + "," + mi.bitrate);
    }

    private void registerActions() {
        mActions.put("setRecordCallback", new ActionHandler() {
            @Override
            public void handle(Object param) {
                // Any value that is not a FrameListener, including null, clears the callback.
                if (param instanceof FrameListener) {
                    recordCallback = (FrameListener) param;
                } else {
                    recordCallback = null;
                }
            }
        });
    }

    @Override
    public void setup(Bundle param) {
        AcsConfigEx.nativeSetRecordType(mTrackId, TAG);
        // In this mode no codec or AudioRecord is set up; only the microphone is opened with the
        // configured format.
        if (param.getBoolean("szmg_pullAudio")) {
            Log.info(TAG, "szmg_pullAudio call AcsPlayer.openMicrophone() directly.");

            MediaInfo mi = new MediaInfo().readFromBundle(mTrackId, param);
            applyConfig(mi);
            IPlayer.player().microphoneOpen(mi);
        } else {
            super.setup(param);
        }
    }

    @Override
    protected boolean resetState() {
        MediaInfo mi = new MediaInfo().readFromBundle(mTrackId, mParam);
        applyConfig(mi);
        if (!configureCodec(mi, mParam)) {
            return false;
        }
        // Exactly one channel gives mono; any other count gives stereo.
        int channel = mi.channels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        int minBufSize = AudioRecord.getMinBufferSize(mi.sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT);

        frameSize = (1024 * mi.channels) << 1;// 单通道2048，双通道采样为单通道的2倍。
        pcmBuffer = new byte[frameSize];

        // A direct buffer sized to one block, used to pass PCM to the record callback.
        frameSample.data = ByteBuffer.allocateDirect(frameSize);

        audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, mi.sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT, minBufSize);
        // A recorder that failed to initialize is released and dropped. Returning false aborts the
        // reset before the microphone is announced.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            MediaCodecFilter.releaseAudioRecord(TAG, audioRecord);
            audioRecord = null;
            Log.error(TAG, "AudioRecord.getState() != AudioRecord.STATE_INITIALIZED");
            return false;
        }

        // The effects are flagged before create() attaches them to this recorder's audio session.
        sessionState.setNoiseSuppressorEnabled(true);
        sessionState.setAgcEnabled(true);
        sessionState.create(audioRecord.getAudioSessionId());

        IPlayer.player().microphoneOpen(mi);

        return super.resetState();
    }

    @Override
    protected void resetCodec() {
        // Intentionally does nothing.
    }

    @Override
    protected void stopCodec() {
        // The codec stops first, then the effects are released, then recording is stopped and
        // released.
        super.stopCodec();
        sessionState.release();
        MediaCodecFilter.stopAudioRecord(TAG, audioRecord);
        MediaCodecFilter.releaseAudioRecord(TAG, audioRecord);
    }

    @Override
    protected void startCodec() {
        // The guard keeps a second start from restarting AudioRecord.
        if (started) {
            return;
        }
        super.startCodec();
        MediaCodecFilter.startAudioRecord(TAG, audioRecord);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 109) {
            pullAudio();
        }

        // Message 109 is still passed to the base handler after the pull.
        return super.handleMessage(msg);
    }

    @Override
    protected void onInputBuffer(MediaCodec codec, int inputBufferIndex) {
        ByteBuffer inputBuffer = codec.getInputBuffer(inputBufferIndex);
        int len = readPcm();
        if (recordCallback != null) {
            // State is captured before the callback so a failure can log both buffers before and
            // after.
            int bufPos1 = inputBuffer.position();
            int bufLimit1 = inputBuffer.limit();
            int bufCap1 = inputBuffer.capacity();
            int dataPos1 = frameSample.data.position();
            int dataLimit1 = frameSample.data.limit();
            int dataCap1 = frameSample.data.capacity();
            try {
                frameSample.fillData(ByteBuffer.wrap(pcmBuffer, 0, len));
                recordCallback.onFrame(mTrackId, frameSample);
            } catch (Exception e) {
                Log.error(TAG, e.toString());
                int bufPos2 = inputBuffer.position();
                int bufLimit2 = inputBuffer.limit();
                int bufCap2 = inputBuffer.capacity();
                int dataPos2 = frameSample.data.position();
                int dataLimit2 = frameSample.data.limit();
                int dataCap2 = frameSample.data.capacity();
                Log.info(TAG, "buffer=(%d,%d,%d), (%d,%d,%d)", bufPos1, bufLimit1, bufCap1, bufPos2, bufLimit2, bufCap2);
                Log.info(TAG, "data=(%d,%d,%d), (%d,%d,%d)", dataPos1, dataLimit1, dataCap1, dataPos2, dataLimit2, dataCap2);
            }
        }
        // The buffer is queued even if the callback threw, so the codec always gets this input
        // buffer back. A failed read queues an empty buffer.
        queueInputBuffer(inputBufferIndex, inputBuffer, pcmBuffer, len);
    }

    @Override
    protected void queueInputBuffer(int inputBufferIndex, ByteBuffer inputBuffer, byte[] src, int srcLen) {
        // clear then flip leaves position 0 and limit srcLen, which is the size passed to the
        // codec.
        inputBuffer.clear();
        inputBuffer.put(src, 0, srcLen).flip();
        stats.onSubmit();
        // Uptime in milliseconds times 1000 gives microseconds, e.g. 5000 ms becomes 5,000,000 us.
        long pts = Clock.uptimeMillis() * 1000L;
        codec.queueInputBuffer(inputBufferIndex, 0, inputBuffer.limit(), pts, 0);
    }
}
