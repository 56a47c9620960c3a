package app.decoder;

import android.os.Bundle;

import com.cylara.acsdk.media.ActionHandler;
import com.cylara.acsdk.media.MediaCodecFilter;
import com.cylara.acsdk.media.MediaProcessor;
import com.cylara.utils.Log;

/**
 * Track id 1.
 */
public final class MediaCodecAudioDecoder extends AsyncDecoder {

    public MediaCodecAudioDecoder(MediaProcessor a_outputFilter) {
        super("MCAudioDecoder", 1, a_outputFilter);
        // As VideoDecoder does for track 2: a new codec id updates the mime and resets the codec.
        mActions.put("changeCodecId", new ActionHandler() {
            @Override
            public void handle(Object param) {
                if (mParam != null && param instanceof Integer && mParam.getInt("codec") != (Integer) param) {
                    mParam.putInt("codec", (Integer) param);
                    mParam.putString("mime", MediaCodecFilter.getMimeType((Integer) param));
                    codecChanged = true;
                    resetCodecAfterError();
                }
            }
        });
    }

    /** Set by a codec change, so the reset creates a decoder of the new type. */
    private volatile boolean codecChanged;

    @Override
    public void pause(boolean a_pause) {
        super.pause(a_pause);

        // Only a resume in sync mode posts 104, because the sync drain loop stops itself while
        // paused.
        if (!a_pause && super.syncMode) {
            sendWhat(104);
        }
    }

    @Override
    protected boolean prepareCodec(Bundle params) {
        return configureWithBundle(params);
    }

    @Override
    protected void resetCodecQuick() {
        Log.info(TAG, "[handleResetCodec] enter.");
        resetting = true;

        handleRelease();

        // After a codec change, or if an in-place reset fails, the codec is released and a new
        // decoder is created before setup.
        if (codecChanged || !MediaCodecFilter.resetCodec(TAG, codec)) {
            codecChanged = false;
            Log.info(TAG, "re-create MediaCodec");

            MediaCodecFilter.releaseCodec(TAG, codec);
            codec = MediaCodecFilter.createDecoder(getMime());
        }

        setupCodec();

        resetting = false;
        Log.info(TAG, "[handleResetCodec] leave.");
    }
}
