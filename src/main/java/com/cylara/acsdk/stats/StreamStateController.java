/*
 * Tracks the URL of one stream and turns state checks into messages and events on the owning
 * HmtpNativePlayer, whose statusCounters hold the shared stream state. setUrl has to run before
 * checkReady does anything, because checkReady returns early while the URL is empty. resetUrl
 * clears the URL so that the next setUrl can take a new one and repeat its join-stage and P2P
 * steps.
 */
package com.cylara.acsdk.stats;

import android.os.Message;
import android.text.TextUtils;

import com.huawei.kp.KPCloudTransferDriver;
import com.cylara.acsdk.adapter.PlayerConfigHelper;

public class StreamStateController {

    private String logTag = "RtsaPlayer";

    private String url;
    /**
     * This single object serves as both message poster and KPCloudTransferDriver, and it owns
     * statusCounters.
     */
    private final HmtpNativePlayer listener;

    StreamStateController(HmtpNativePlayer listener) {
        this.listener = listener;
    }

    void onIdle() {
    }

    public void resetUrl() {
        this.url = null;
    }

    /**
     * Only the first non-empty URL is taken. Later calls are ignored until resetUrl.
     */
    protected void setUrl(String url) {
        if (TextUtils.isEmpty(this.url)) {
            this.url = url;
            this.listener.statusCounters.onJoinRoomStage3();
            // The plain assignment shows that HmtpNativePlayer is a KPCloudTransferDriver;
            // isP2pMode is read through that type.
            KPCloudTransferDriver driver = listener;
            if (driver.isP2pMode()) {
                // In P2P mode two messages with what 1125 are posted, one with arg1 1 and one with
                // arg1 2, both with arg2 1.
                listener.postMessage(Message.obtain(null, 1125, 1, 1));
                listener.postMessage(Message.obtain(null, 1125, 2, 1));
            }
        }
    }

    protected void sendEventCode(int arg1) {
        listener.postMessage(Message.obtain(null, 1108));
    }

    void checkReady() {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The track query runs only when format negotiation is done and the stream has started.
        if (listener.statusCounters.isFormatNegotiated() && listener.statusCounters.isStarted()) {
            PlayerConfigHelper.getPlayTracks();
        }
    }

    void notifyPlaying() {
        // Only the first call after a reset reports state 15; later key frames are no-ops.
        if (listener.statusCounters.isRemoteStarting()) {

        } else {
            listener.statusCounters.markPlaying();
            listener.sendCode(15);
        }
    }

    void notifyFirstFrame() {
        // The null check guards only this method; the other methods dereference listener directly.
        if (listener != null) {
            listener.postPlayerEvent(15, 1, "OnFirstFrame");
        }
    }


}
