/*
 * Links a SurfaceView to the SDK input layer as a media track. The constructor registers
 * string-keyed actions that let callers set a touch callback, set the orientation, and bind or
 * unbind the view. Binding makes this object the surface callback and touch listener, and makes
 * inputEx the key listener. Each nonzero surface size goes to AcsInput and to the player window
 * size, shaped by the current orientation. Touches reach the optional UI callback first and then
 * inputEx, unless the performance flags disable touch.
 */
package view;

import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.media.ActionHandler;
import com.cylara.acsdk.media.BaseTrack;
import app.player.TouchListener;
import prefs.SdkCore;

public final class SurfaceViewInput extends BaseTrack implements SurfaceHolder.Callback, View.OnTouchListener {
    private final AcsInputEx inputEx;
    private final boolean touchEnabled;
    /**
     * Starts at -1, meaning unset. Only 1 and 2 change the window size.
     */
    private int orientation;
    private TouchListener uiCallback;
    private SurfaceView surfaceView;

    public SurfaceViewInput() {
        super("SurfaceViewInput", 2, null);
        this.orientation = -1;
        this.inputEx = new AcsInputEx();
        this.touchEnabled = !SdkCore.getPerfFlags().isTouchDisabled();
        this.registerActions();
    }

    /**
     * For a 1080x1920 surface, orientation 1 unlocks rotation and calls setWndsize(1080, 1920),
     * while orientation 2 locks rotation and calls setWndsize(1920, 1080). Any other value,
     * including the initial -1, leaves the player untouched.
     */
    private void applyWindowSize(int width, int height) {
        int orient = this.orientation;
        if (orient == 1) {
            AcsInputEx.updateRotationLock(false);
            IPlayer.player().setWndsize(Math.min(width, height), Math.max(width, height));
        } else if (orient == 2) {
            AcsInputEx.updateRotationLock(true);
            IPlayer.player().setWndsize(Math.max(width, height), Math.min(width, height));
        }

    }

    /**
     * Any argument that is not a SurfaceView, including null, detaches the current view.
     */
    private void bindView(View view) {
        if (view instanceof SurfaceView) {
            if (view != this.surfaceView) {
                // Detaches the previous view's listeners before attaching the new one, so two
                // views never both report to this object.
                this.bindView(null);
                this.surfaceView = (SurfaceView)view;
                this.surfaceView.getHolder().addCallback(this);
                this.surfaceView.setOnKeyListener(this.inputEx);
                this.surfaceView.setOnTouchListener(this);
            }

            // Pushes the view's current size right away, even on a rebind of the same view. A view
            // that has not been laid out yet reports 0 and is ignored by surfaceChanged.
            this.surfaceChanged((SurfaceHolder)null, 0, this.surfaceView.getWidth(), this.surfaceView.getHeight());
        } else if (this.surfaceView != null) {
            this.surfaceView.getHolder().removeCallback(this);
            this.surfaceView.setOnKeyListener((View.OnKeyListener)null);
            this.surfaceView.setOnTouchListener((View.OnTouchListener)null);
            this.surfaceView = null;
        }

    }

    private void registerActions() {
        this.mActions.put("setUICallback", new ActionHandler() {
            @Override
            public void handle(Object data) {
                if (data instanceof TouchListener) {
                    SurfaceViewInput.this.uiCallback = (TouchListener)data;
                } else {
                    SurfaceViewInput.this.uiCallback = null;
                }

            }
        });
        this.mActions.put("setOrientation", new ActionHandler() {
            @Override
            public void handle(Object data) {
                // Only the low 8 bits count, so 258 becomes 2. A non-Integer value, or a value
                // whose low byte is 0, is ignored.
                int orientation = 0;
                if (data instanceof Integer) {
                    orientation = (Integer)data & 255;
                }

                // Window size is reapplied only when the orientation actually changes and a view
                // is bound. Otherwise it waits for the next surfaceChanged.
                if (orientation > 0 && orientation != SurfaceViewInput.this.orientation) {
                    SurfaceViewInput.this.orientation = orientation;
                    if (SurfaceViewInput.this.surfaceView != null) {
                        SurfaceViewInput.this.applyWindowSize(SurfaceViewInput.this.surfaceView.getWidth(), SurfaceViewInput.this.surfaceView.getHeight());
                    }
                }

            }
        });
        this.mActions.put("bindVideoView", new ActionHandler() {
            @Override
            public void handle(Object data) {
                if (data instanceof View) {
                    SurfaceViewInput.this.bindView((View)data);
                } else {
                    SurfaceViewInput.this.bindView(null);
                }

            }
        });
    }

    @Override
    public boolean process(Object obj) {
        return false;
    }

    public void surfaceCreated(SurfaceHolder holder) {
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Zero or negative sizes, such as those of an unlaid view, are skipped.
        if (width > 0 && height > 0) {
            AcsInput.setViewSize(width, height);
            this.applyWindowSize(width, height);
        }

    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    public boolean onTouch(View view, MotionEvent event) {
        if (this.uiCallback != null) {
            this.uiCallback.onTouch(view, event);
        }

        // With touch disabled, the event is reported as consumed, so the view does nothing further
        // with it. The UI callback still receives it.
        return this.touchEnabled ? this.inputEx.onTouch(view, event) : true;
    }
}
