package com.cylara.acsdk.core;

/**
 * Track and stream type helpers: track 1 is audio, track 2 is video; play-track masks use the
 * same values as bits (1 audio, 2 video).
 */
public final class AcsCore {
    private static final int TRACK_AUDIO = 1;
    private static final int TRACK_VIDEO = 2;

    private AcsCore() {
    }

    /**
     * Text for a player status or error code.
     */
    public static native String nativeStatusDesc(int code);

    public static boolean isAudio(int type) {
        return type == TRACK_AUDIO;
    }

    public static boolean isVideo(int type) {
        return type == TRACK_VIDEO;
    }

    public static boolean isAudioTrack(int trackId) {
        return trackId == TRACK_AUDIO;
    }

    public static boolean isPrimaryTrack(int trackId) {
        return trackId == TRACK_AUDIO;
    }

    public static boolean isSecondaryTrack(int trackId) {
        return trackId == TRACK_VIDEO;
    }

    /**
     * True when the play-track mask carries no video, i.e. audio only.
     */
    public static boolean isStreamingMode(int playTracks) {
        return (playTracks & TRACK_VIDEO) == 0;
    }
}
