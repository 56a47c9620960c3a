/*
 * Decodes video into a TextureView. Binding a view makes this object its texture listener. If the
 * output filter also implements that listener interface, every texture event is forwarded to the
 * filter after this class handles it. When the texture becomes available or changes size, the
 * codec is reset. When the texture is destroyed, message 101 is sent while resetCount is zero or
 * below.
 */
package view;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.cylara.acsdk.media.MediaProcessor;
import com.cylara.utils.Log;
import app.decoder.VideoDecoder;

public final class TextureViewPlayer extends VideoDecoder implements TextureView.SurfaceTextureListener {
    private TextureView textureView;
    private TextureView.SurfaceTextureListener textureListener;

    public TextureViewPlayer(MediaProcessor outputFilter) {
        super("TextureViewPlayer", outputFilter);
    }

    @Override
    protected Surface getViewSurface() {
        if (this.textureView != null) {
            SurfaceTexture st = this.textureView.getSurfaceTexture();
            return st != null ? new Surface(st) : null;
        } else {
            return null;
        }
    }

    @Override
    protected void bindView(View view) {
        Log.info("TextureViewPlayer", "bindVideoView" + this.textureView);
        if (view instanceof TextureView) {
            if (view != this.textureView) {
                this.bindView(null);
                TextureView pv = this.textureView = (TextureView)view;
                pv.setSurfaceTextureListener(this);
                // The filter is kept only if it implements the listener interface. Otherwise
                // events stop at this class.
                if (this.mOutputFilter instanceof TextureView.SurfaceTextureListener) {
                    this.textureListener = (TextureView.SurfaceTextureListener)this.mOutputFilter;
                }

                // When the newly bound view already has a usable texture, the codec is reset here.
                // The temporary Surface was built only for this check and is released right after.
                Surface surface = this.getViewSurface();
                if (surface != null && surface.isValid()) {
                    this.resetCodecAfterError();
                }
                if (surface != null) {
                    surface.release();
                }
            }
        } else if (this.textureView != null) {
            this.textureView.setSurfaceTextureListener((TextureView.SurfaceTextureListener)null);
            this.textureView = null;
            this.textureListener = null;
        }

    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.info("TextureViewPlayer", "onSurfaceTextureAvailable(%d, %d)", width, height);
        this.resetCodec(true);
        if (this.textureListener != null) {
            this.textureListener.onSurfaceTextureAvailable(surface, width, height);
        }

    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.info("TextureViewPlayer", "onSurfaceTextureSizeChanged(%d, %d)", width, height);
        this.resetCodecAfterError();
        if (this.textureListener != null) {
            this.textureListener.onSurfaceTextureSizeChanged(surface, width, height);
        }

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.info("TextureViewPlayer", "onSurfaceTextureDestroyed(), resetCount:" + this.resetCount);
        if (this.resetCount <= 0) {
            this.sendWhat(101);
        }

        // The return value tells TextureView whether to release the SurfaceTexture. Without a
        // forwarded listener it is true, and with one the listener decides.
        return this.textureListener != null ? this.textureListener.onSurfaceTextureDestroyed(surface) : true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        if (this.textureListener != null) {
            this.textureListener.onSurfaceTextureUpdated(surface);
        }

    }
}
