/*
 * Captures 16-bit PCM from the device microphone on a track thread and hands each chunk to the
 * output filter. onThreadEnter builds the MediaInfo from the setup bundle and sizes a 10 ms direct
 * buffer. It then creates the AudioRecord with echo cancellation and noise suppression and reports
 * the open to the player. start only begins recording once that record exists, and each
 * onThreadLoop pass reads one chunk while the record is recording. onThreadLeave releases the
 * effects, then stops and releases the record, and the FrameSample and its buffer are reused for
 * every chunk.
 */
package com.cylara.acsdk.media.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;

import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.media.MediaCodecFilter;
import com.cylara.acsdk.media.ThreadTrack;
import com.cylara.utils.Log;
import sender.SenderFilter;

import java.nio.ByteBuffer;

/**
 * Reads microphone PCM data and passes it to the output filter.
 */

public class MicrophoneRecorder2 extends ThreadTrack {

    /**
     * 定义并初始化
     */
    private final FrameSample frmSample = new FrameSample();
    /**
     * Created for the recorder's audio session in onThreadEnter and released in onThreadLeave.
     */
    private final AudioEffectsController audioEffects = new AudioEffectsController();
    /**
     * AudioRecord对象
     */
    private AudioRecord mAudioRecord;
    /**
     * 读取长度
     */
    private int sampleLength;

    public MicrophoneRecorder2() {
        super("MicrophoneRecorder2", 1, new SenderFilter());
        initialize();
    }

    private void initialize() {
    }

    @Override
    public void setup(Bundle param) {
        super.setup(param);
        // Set record type
        AcsConfigEx.nativeSetRecordType(mTrackId, TAG);
    }

    @Override
    public void start() {
        // The record is null before onThreadEnter has built it, or after it failed to initialize,
        // and then start does nothing.
        if (null != mAudioRecord) {
            MediaCodecFilter.startAudioRecord(TAG, mAudioRecord);
        }
    }

    protected MediaInfo preThreadEnter() {
        MediaInfo info = new MediaInfo().readFromBundle(mTrackId, mParam);
        // Replaces whatever codec the bundle held with the fixed value 101, which also becomes the
        // FrameSample type.
        info.codec = 101;

        return info;
    }

    protected void postThreadEnter(MediaInfo parameter) {
        IPlayer.player().microphoneOpen(parameter);
    }

    @Override
    protected void onThreadEnter() {
        MediaInfo info = preThreadEnter();
        Log.info(TAG, "AudioRecord codec = " + info.codec + ", sampleRate = " + info.sampleRate+
                ", channels = " + info.channels);

        /** 创建AudioRecord对象 */
        int channelInConfig = (1 == info.channels ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO);
        int minbuffersize = AudioRecord.getMinBufferSize(info.sampleRate, channelInConfig, AudioFormat.ENCODING_PCM_16BIT);

        // Bytes per 10 ms of 16-bit PCM: channels times two bytes per sample, times sampleRate /
        // 100 frames; for example 48000 Hz stereo gives 4 * 480 = 1920 bytes.
        sampleLength = (info.channels << 1) * (info.sampleRate / 100);
        frmSample.trackId = mTrackId;
        frmSample.type = info.codec;
        frmSample.sampleRate = info.sampleRate;
        frmSample.channels = info.channels;
        frmSample.data = ByteBuffer.allocateDirect(sampleLength);
        // The internal buffer uses the platform minimum, while each read asks for sampleLength
        // bytes.
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, info.sampleRate, channelInConfig, AudioFormat.ENCODING_PCM_16BIT, minbuffersize);
        // On failure the record is released and nulled, and the method returns before
        // postThreadEnter. The player is then never told the microphone opened, and start and
        // onThreadLoop do nothing.
        if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            MediaCodecFilter.releaseAudioRecord(TAG, mAudioRecord);
            mAudioRecord = null;
            Log.error(TAG, "AudioRecord.getState() != AudioRecord.STATE_INITIALIZED");
            return;
        }

        int session_id = mAudioRecord.getAudioSessionId();
        // AudioEffectsController
        audioEffects.setEchoCancelerEnabled(true);
        audioEffects.setNoiseSuppressorEnabled(true);
        audioEffects.create(session_id);

        // Reached only when the record initialized, after the effects have been created.
        postThreadEnter(info);
    }

    @Override
    protected void onThreadLeave() {
        // AudioEffectsController
        audioEffects.release();

        // stop and release audio record
        MediaCodecFilter.stopAudioRecord(TAG, mAudioRecord);
        MediaCodecFilter.releaseAudioRecord(TAG, mAudioRecord);
    }

    @Override
    protected void onThreadLoop() {
        // Reads only after start has put the record into recording state; otherwise the loop pass
        // is a no-op.
        if (null != mAudioRecord && mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            readAndSend();
        }
    }

    // 读取数据并送出
    private void readAndSend() {
        // Resets position to 0 and limit to capacity so the full sampleLength bytes are available
        // to the read.
        frmSample.data.clear();
        int result = mAudioRecord.read(frmSample.data, sampleLength);

        if (result > 0) {
            // Exposes exactly the bytes read to the filter; a zero result, or a negative one (an
            // AudioRecord error), sends nothing.
            frmSample.data.position(0).limit(result);
            mOutputFilter.process(frmSample);
        }
    }
}
