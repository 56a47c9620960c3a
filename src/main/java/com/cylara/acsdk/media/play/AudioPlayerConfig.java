package com.cylara.acsdk.media.play;

/**
 * Audio output parameters handed to the HMTP player's audio start (native or AudioTrack path).
 * Public fields, since the native side and KPCloudTransferDriver read them directly.
 */
public class AudioPlayerConfig {
    public int sampleRate = 48000;
    public int channelCount = 2;
    public int maxBufferSize;
    public int level;
    /**
     * 0 for the default size, -1 for the low-latency size.
     */
    public int bufferSize;

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }

    public void setMaxBufferSize(int maxBufferSize) {
        this.maxBufferSize = maxBufferSize;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }
}
