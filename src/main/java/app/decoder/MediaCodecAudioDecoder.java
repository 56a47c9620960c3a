package app.decoder;

import android.os.Bundle;

import com.cylara.acsdk.media.MediaCodecFilter;
import com.cylara.acsdk.media.MediaProcessor;
import com.cylara.utils.Log;

/**
 * Track id 1.
 */
public final class MediaCodecAudioDecoder extends AsyncDecoder {

    public MediaCodecAudioDecoder(MediaProcessor a_outputFilter) {
        super("MCAudioDecoder", 1, a_outputFilter);
    }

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

        // If an in-place reset fails, the codec is released and a new decoder is created before
        // setup.
        if (!MediaCodecFilter.resetCodec(TAG, codec)) {
            Log.info(TAG, "re-create MediaCodec");

            MediaCodecFilter.releaseCodec(TAG, codec);
            codec = MediaCodecFilter.createDecoder(getMime());
        }

        setupCodec();

        resetting = false;
        Log.info(TAG, "[handleResetCodec] leave.");
    }
}
