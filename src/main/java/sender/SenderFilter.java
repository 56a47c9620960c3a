/*
 * Forwards media samples in a processing chain to the player, sending video stream samples and
 * audio frames through different calls. Each sample then goes on to the next filter if one is set.
 * The channel values are static, set through setChannel and shared by every instance.
 */
package sender;

import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.media.BaseTrack;

public final class SenderFilter extends BaseTrack {

    private static int channelId;
    private static int channelFlags;
    private static int channelMode;

    public SenderFilter() {
        super("SenderFilter", 0, null);
    }

    @Override
    public boolean process(Object o) {
        // Feature 2 uses the channel-based send calls, which report success as 0. The other path
        // uses the per-track calls, which report success as a positive value.
        if (IPlayer.getFeature() == 2) {
            if (o instanceof StreamSample) {
                StreamSample sample = (StreamSample) o;
                int ret = IPlayer.player().sendVideoStream(sample, channelId, channelFlags, 1);
                // The sample is passed downstream whatever the send returned, so a failed send
                // does not stop the chain.
                if (mOutputFilter != null) {
                    mOutputFilter.process(o);
                }
                return (ret == 0);
            } else if (o instanceof FrameSample) {
                FrameSample sample = (FrameSample)o;
                int ret = IPlayer.player().sendAudioFrame(sample);
                if (mOutputFilter != null) {
                    mOutputFilter.process(o);
                }
                return (ret == 0);
            } else {
                // Objects of any other type are neither sent nor forwarded.
                return false;
            }
        } else {
            if (o instanceof StreamSample) {
                StreamSample sample = (StreamSample) o;
                int ret = IPlayer.player().sendStream(sample.trackId, sample);
                if (mOutputFilter != null) {
                    mOutputFilter.process(o);
                }
                return (ret > 0);
            } else if (o instanceof FrameSample) {
                FrameSample sample = (FrameSample)o;
                int ret = IPlayer.player().sendFrame(sample.trackId, sample);
                if (mOutputFilter != null) {
                    mOutputFilter.process(o);
                }
                return (ret > 0);
            } else {
                return false;
            }
        }
    }

    /**
     * Video sends on the feature 2 path pass channelId and channelFlags.
     */
    public static void setChannel(int channelId, int channelFlags, int channelMode) {
        SenderFilter.channelId = channelId;
        SenderFilter.channelFlags = channelFlags;
        SenderFilter.channelMode = channelMode;
    }
}
