/*
 * Tracks session progress as counters in a fixed array: each event method increments one slot, and
 * each query reports whether its slot has been hit at least once since the last reset.
 */
package com.cylara.acsdk.stats;

import com.cylara.utils.Log;

public final class StatusCounters {
    private int[] counters = new int[9];

    /**
     * Writes, reset and isSet hold the instance lock, while toString reads without it.
     */
    private void increment(int index) {
        // The log line renders the counters before the increment, so it shows the values as they
        // were before this event.
        Log.info("Status", "set(" + index + ") " + this);
        synchronized(this) {
            counters[index]++;
        }
    }

    private synchronized boolean isSet(int index) {
        return counters[index] > 0;
    }

    void reset() {
        Log.info("Status", "reset() " + this);
        synchronized(this) {
            for (int i = 0; i < counters.length; i++)
                counters[i] = 0;
        }
    }

    @Override
    public String toString() {
        String text;
        // Prints slots 1 to 7; the failure slot is left out.
        text = "joinRoom:" + counters[1] + "," + counters[2] + "," + counters[3];
        text += ", rspFormat:" + counters[4] + "," + counters[5];
        text += ", remoteStarting:" + counters[6] + "," + counters[7]; // 8 failed related
        return text;
    }

    void onJoinRoomStage2() {
        increment(2);
    }

    void onJoinRoomStage3() {
        increment(3);
    }

    void onRspFormatStage4() {
        increment(4);
    }

    void onRspFormatStage5() {
        increment(5);
    }

    /**
     * Set by the first key frame (StreamStateController.notifyPlaying).
     */
    void markPlaying() {
        increment(6);
    }

    void onFailed() {
        increment(8);
    }

    boolean isFormatNegotiated() {
        return isSet(4);
    }

    boolean isStarted() {
        return isSet(5);
    }

    /**
     * This method and isPlaying both read slot 6, so they always agree.
     */
    boolean isRemoteStarting() {
        return isSet(6);
    }

    /**
     * True once the remote stream has delivered its first key frame.
     */
    public boolean isPlaying() {
        return isSet(6);
    }

    public boolean isFailed() {
        return isSet(8);
    }
}
