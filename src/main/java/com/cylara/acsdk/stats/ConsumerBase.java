/*
 * Gates play and record sessions for a primary and a secondary track, each with its own started
 * flag for playback and for recording. Events reach the callbacks only when the flag changes or
 * the track is live. A repeated start or stop is ignored, and a sample that arrives outside a
 * started session is dropped. Both callbacks must be set before the matching start is called,
 * because every transition invokes them directly.
 */
package com.cylara.acsdk.stats;

import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.core.AcsCore;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.utils.Log;

import org.json.JSONObject;

abstract class ConsumerBase extends RemoteSessionDriver {

    private AcsPlayer.RecordCallback recordCallback;
    protected AcsPlayer.PlayCallback playCallback;
    /**
     * The start methods set these flags and the stop methods clear them; subclasses can read the
     * playback flags to see which tracks are live.
     */
    protected boolean firstPlayInited;
    protected boolean secondPlayInited;
    private boolean firstRecordInited;
    private boolean secondRecordInited;

    ConsumerBase(final String uid) {
        super(uid);
    }

    final void setPlayCallback(AcsPlayer.PlayCallback playCallback) {
        this.playCallback = playCallback;
    }

    final void setRecordCallback(AcsPlayer.RecordCallback recordCallback) {
        this.recordCallback = recordCallback;
    }

    // ACS ---> AcsPlayer
    protected boolean startPlay(final int trackId, final MediaInfo mediaInfo) {
        Log.info("ConsumerBase", "trackId = " + trackId + ", playInited = " + firstPlayInited + "," + secondPlayInited);
        // Returns true only for the call that moves a track from stopped to started; a second
        // start for the same kind, or an id that is neither primary nor secondary, returns false
        // and fires no callback.
        if (AcsCore.isPrimaryTrack(trackId) && !firstPlayInited) {
            firstPlayInited = true;
            playCallback.onPlayStart(trackId, mediaInfo);
            return true;
        } else if (AcsCore.isSecondaryTrack(trackId) && !secondPlayInited) {
            secondPlayInited = true;
            playCallback.onPlayStart(trackId, mediaInfo);
            return true;
        }
        return false;
    }

    protected void stopPlay(final int trackId) {
        Log.info("ConsumerBase", "trackId = " + trackId + ", playInited = " + firstPlayInited + "," + secondPlayInited);
        // Stopping a track that is not started does nothing, so a repeated stop fires no second
        // onPlayStop.
        if (AcsCore.isPrimaryTrack(trackId) && firstPlayInited) {
            firstPlayInited = false;
            playCallback.onPlayStop(trackId);
        } else if (AcsCore.isSecondaryTrack(trackId) && secondPlayInited) {
            secondPlayInited = false;
            playCallback.onPlayStop(trackId);
        }
    }

    protected void dispatchSample(final int trackId, final StreamSample sample) {
        // An exception from the callback is caught here and logged. The sample's perf record then
        // goes to the player's perfDrop with the argument 5, so the failure does not leave this
        // method.
        try {
            if (AcsCore.isPrimaryTrack(trackId) && firstPlayInited) {
                playCallback.onPlaySample(trackId, sample);
            } else if (AcsCore.isSecondaryTrack(trackId) && secondPlayInited) {
                playCallback.onPlaySample(trackId, sample);
            }
        } catch (Exception e) {
            Log.info("ConsumerBase", e.toString());
            IPlayer.player().perfDrop(trackId, sample.perf, 5);
        }
    }

    protected boolean startRecord(final int trackId, final JSONObject config) {
        Log.info("ConsumerBase", "trackId = " + trackId + ", recordInited = " + firstRecordInited + "," + secondRecordInited);
        // Uses the same once-per-start rule as playback but separate flags, so playback and
        // recording on one track start and stop independently.
        if (AcsCore.isPrimaryTrack(trackId) && !firstRecordInited) {
            firstRecordInited = true;
            recordCallback.onRecordStart(trackId, config);
            return true;
        } else if (AcsCore.isSecondaryTrack(trackId) && !secondRecordInited) {
            secondRecordInited = true;
            recordCallback.onRecordStart(trackId, config);
            return true;
        }
        return false;
    }

    protected void stopRecord(final int trackId) {
        Log.info("ConsumerBase", "trackId = " + trackId + ", recordInited = " + firstRecordInited + "," + secondRecordInited);
        if (AcsCore.isPrimaryTrack(trackId) && firstRecordInited) {
            firstRecordInited = false;
            recordCallback.onRecordStop(trackId);
        } else if (AcsCore.isSecondaryTrack(trackId) && secondRecordInited) {
            secondRecordInited = false;
            recordCallback.onRecordStop(trackId);
        }
    }

    protected void notifyRecordEnd(final int trackId) {
        // Unlike stopRecord, this leaves the flag set, so onRecordEnd can fire more than once and
        // a later stopRecord still sends onRecordStop.
        if (AcsCore.isPrimaryTrack(trackId) && firstRecordInited) {
            recordCallback.onRecordEnd(trackId);
        } else if (AcsCore.isSecondaryTrack(trackId) && secondRecordInited) {
            recordCallback.onRecordEnd(trackId);
        }
    }
}
