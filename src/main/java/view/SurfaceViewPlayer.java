/*
 * Ties a SurfaceView's surface lifecycle to the video decoder inherited from the parent class.
 * bindView switches the observed view by moving this callback from the old holder to the new one,
 * and getViewSurface hands the bound view's surface to the decoder. Surface creation and size
 * changes reset the codec, except that an HmtpPlayerWrapper player is reset only while it is
 * playing. When the surface is destroyed, pending message 103 is dropped and message 101 is sent
 * to the decoder.
 */
package view;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import app.decoder.VideoDecoder;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.stats.HmtpPlayerWrapper;
import com.cylara.acsdk.media.MediaProcessor;
import com.cylara.utils.Log;

public final class SurfaceViewPlayer extends VideoDecoder implements SurfaceHolder.Callback {

    private static final String TAG = "SurfaceViewPlayer";

    private SurfaceView surfaceView;

    public SurfaceViewPlayer(MediaProcessor nextFilter) {
        super("SurfaceViewPlayer", nextFilter);
    }

    @Override
    protected final Surface getViewSurface() {
        // Returns null until a view is bound, so callers have to handle a missing surface.
        return (surfaceView != null) ? surfaceView.getHolder().getSurface() : null;
    }

    @Override
    protected final void bindView(View view) {
        Log.info(TAG, "bindVideoView" + surfaceView);

        if (view instanceof SurfaceView) {
            // Binding the same view again does nothing, which keeps the callback from being added
            // twice.
            if (view != surfaceView) {
                // Detaches any earlier view first, so its holder stops calling back into this
                // player.
                bindView(null);
                surfaceView = (SurfaceView) view;
                surfaceView.getHolder().addCallback(this);
                Log.info(TAG, " -----------SurfaceViewPlayer bindVideoView addCallback-----------");
                final Surface surface = getViewSurface();

                // The surface may already exist when the callback is added, so a valid one
                // triggers a codec reset right away instead of waiting for a callback.
                if (surface != null && surface.isValid()) {
                    resetCodecAfterError();
                }
            }
        } else {
            if (surfaceView != null) {
                Log.info(TAG, " -----------SurfaceViewPlayer bindVideoView removeCallback-----------");
                surfaceView.getHolder().removeCallback(this);
                surfaceView = null;
            }
        }
    }

    /**
     * Called when the surface is created: runs the quick codec reset if one was waiting
     * for a surface, otherwise resets the codec while the player is playing.
     */
    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        Log.info(TAG, "surfaceCreated()");
        if (waitingSurface) {
            waitingSurface = false;
            Log.info(TAG, "surfaceCreated postResetCodecQuick");
            postResetCodecQuick();
        } else {
            // For an HmtpPlayerWrapper the reset is skipped while it is not playing; any other
            // player is always reset.
            if (IPlayer.player() instanceof HmtpPlayerWrapper) {
                HmtpPlayerWrapper wrapper = (HmtpPlayerWrapper) IPlayer.player();
                if (wrapper.getPlayerStatus().isPlaying()) {
                    Log.info(TAG, "surfaceCreated postResetCodec");
                    resetCodec(true);
                } else {
                    Log.info(TAG, "surfaceCreated has no Playing");
                }
            } else {
                resetCodec(true);
            }
        }
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.info(TAG, "surfaceChanged(%d, %d)", width, height);
        // Uses the same playing check as surfaceCreated, so a size change on an idle
        // HmtpPlayerWrapper leaves the codec alone.
        if (IPlayer.player() instanceof HmtpPlayerWrapper) {
            HmtpPlayerWrapper wrapper = (HmtpPlayerWrapper) IPlayer.player();
            if (wrapper.getPlayerStatus().isPlaying()) {
                Log.info(TAG, "surfaceChanged postResetCodec");
                resetCodec(true);
            } else {
                Log.info(TAG, "surfaceCreated has no Playing");
            }
        } else {
            resetCodec(true);
        }
    }

    /**
     * Called when the surface is destroyed; does nothing while resetCount is positive.
     */
    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        Log.info(TAG, "surfaceDestroyed()" + ", resetCount:" + resetCount);

        if (resetCount > 0) {
            return;
        }

        if (getHandler() != null) {
            // Drops any queued message 103 before sending 101, so a queued one cannot run after
            // this point.
            getHandler().removeMessages(103);
        }
        sendWhat(101);
    }
}
