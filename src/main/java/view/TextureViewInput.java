/*
 * Attaches to a TextureView, feeding its touch and key events into an input handler and keeping
 * the player's window size in step with the view's size and orientation. Other components drive it
 * through named actions registered in the constructor: setting a UI touch callback, setting the
 * orientation, and binding or unbinding the view. process takes no samples and always returns
 * false. The window size is pushed only once a portrait or landscape orientation is known; before
 * that, a size change updates only the input view size.
 */
package view;

import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import app.player.TouchListener;
import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.media.ActionHandler;
import com.cylara.acsdk.media.BaseTrack;
import prefs.SdkCore;

public final class TextureViewInput extends BaseTrack implements View.OnTouchListener, TextureView.SurfaceTextureListener {

    private final AcsInputEx inputHandler = new AcsInputEx();
    /**
     * Fixed at construction from the performance flags. When false, touches bypass the handler and
     * are reported as consumed.
     */
    private final boolean useInputHandler;

    private TextureView textureView;
    /**
     * -1 means no orientation is known yet, and applyWndSize sends nothing until it holds portrait
     * or landscape.
     */
    private int orientation = -1;
    private TouchListener uiCallback;

    public TextureViewInput() {
        super("TextureViewInput", 2, null);
        this.useInputHandler = !SdkCore.getPerfFlags().isInputDisabled();
        registerActions();
    }

    /**
     * Sync the player window size with the view size, ordered by the current orientation.
     */
    private void applyWndSize(int width, int height) {
        // Portrait sends the smaller side as width and the larger as height, so 1920x1080 becomes
        // 1080x1920. Landscape does the reverse and sends 1920x1080 for either input order.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            AcsInputEx.updateRotationLock(false);
            IPlayer.player().setWndsize(width > height ? height : width, width > height ? width : height);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            AcsInputEx.updateRotationLock(true);
            IPlayer.player().setWndsize(width > height ? width : height, width > height ? height : width);
        }
    }

    private void registerActions() {
        mActions.put("setUICallback", new ActionHandler() {
            @Override
            public void handle(Object object) {
                if (object instanceof TouchListener) {
                    uiCallback = (TouchListener)object;
                } else {
                    uiCallback = null;
                }
            }
        });
        mActions.put("setOrientation", new ActionHandler() {
            @Override
            public void handle(Object object) {
                if (object instanceof Integer) {
                    final int oldVal = orientation;
                    final int cursor = (Integer) object;
                    // Only the low 8 bits carry the orientation and higher bits are ignored, so
                    // 0x102 gives 2.
                    int newVal = cursor & 0xff;
                    // Values at or below ORIENTATION_UNDEFINED and repeats of the current value
                    // are ignored. A real change re-sends the window size for the bound view.
                    if (newVal > Configuration.ORIENTATION_UNDEFINED && newVal != oldVal) {
                        orientation = newVal;
                        if (textureView != null) {
                            applyWndSize(textureView.getWidth(), textureView.getHeight());
                        }
                    }
                }
            }
        });
        mActions.put("bindVideoView", new ActionHandler() {
            @Override
            public void handle(Object object) {
                if (object instanceof View) {
                    bindVideoView((View)object);
                } else {
                    bindVideoView(null);
                }
            }
        });
    }

    @Override
    public boolean process(Object object) {
        return false;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) { }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // A view that is not laid out yet reports a zero size, so zero or negative sizes are
        // skipped.
        if (width > 0 && height > 0) {
            AcsInput.setViewSize(width, height);
            applyWndSize(width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true leaves releasing the SurfaceTexture to the view.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) { }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean ret = false;

        // The UI callback only observes the event, and its result does not change the return
        // value.
        if (uiCallback != null) {
            uiCallback.onTouch(view, event);
        }

        if (useInputHandler) {
            ret = inputHandler.onTouch(view, event);
        } else {
            ret = true;
        }
        return ret;
    }

    public void bindVideoView(View view) {
        if (view instanceof TextureView) {
            if (view != textureView) {
                // Detaches the old view's key and touch listeners before taking the new view.
                bindVideoView(null);
                textureView = (TextureView) view;
                textureView.setOnKeyListener(inputHandler);
                textureView.setOnTouchListener(this);
            }
            // Also runs when the view is unchanged, so rebinding re-applies its current size. That
            // method never reads the null texture argument.
            onSurfaceTextureSizeChanged(null,
                    textureView.getWidth(), textureView.getHeight());
        } else {
            if (textureView != null) {
                textureView.setOnKeyListener(null);
                textureView.setOnTouchListener(null);
                textureView = null;
            }
        }
    }
}
