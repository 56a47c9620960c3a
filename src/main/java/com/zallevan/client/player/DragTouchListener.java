/*
 * Lets a touch drag a view around the screen, kept inside the screen bounds, and can slide it to
 * the nearer left or right edge when the finger lifts. onTouch stores the finger-to-view offset on
 * down and calls the overridable moveTo on each move. On up or cancel it calls snapToEdge when
 * enabled, and it fires a click through performClick when the press was short and never moved past
 * the edge slop. Subclasses replace moveTo and snapToEdge to add their own behaviour.
 */
package com.zallevan.client.player;

import android.animation.ObjectAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.telribex.client.utils.PlayerUtils;

public class DragTouchListener implements View.OnTouchListener {
    /**
     * Distance from the finger's raw position to the view's corner at down, added back on every
     * move so the view does not jump under the finger: view x=100 and rawX=130 give -30, so
     * rawX=200 later puts x at 170.
     */
    float touchOffsetX, touchOffsetY;
    private boolean snapOnRelease = false;
    /**
     * View that actually moves; when null, the view receiving the touch moves instead.
     */
    private View target;
    long downTime;
    private boolean snapHorizontal;

    /**
     * Cleared on each down and set once a single move step reaches the slop; protected so
     * subclasses can read it.
     */
    protected boolean moved = false;

    /**
     * -1 marks a value not yet read.
     */
    private int screenWidth = -1;
    private int screenHeight = -1;
    private int edgeSlop = -1;

    public DragTouchListener(boolean snapOnRelease) {
        this(snapOnRelease, null);
    }

    public DragTouchListener(boolean snapOnRelease, View target) {
        this(snapOnRelease, true, target);
    }

    public DragTouchListener(boolean snapOnRelease, boolean snapHorizontal, View target) {
        this.snapOnRelease = snapOnRelease;
        this.target = target;
        this.snapHorizontal = snapHorizontal;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // screen size and edge slop are read lazily on the first touch
        if(-1 == screenWidth || -1 == screenHeight){
            screenWidth = PlayerUtils.getScreenWidth(view.getContext());
            screenHeight = PlayerUtils.getScreenHeight(view.getContext());
        }
        if(-1 == edgeSlop){
            edgeSlop = ViewConfiguration.get(view.getContext()).getScaledEdgeSlop();
        }
        int action = event.getAction();
        View bindVew = this.target != null ? this.target : view;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchOffsetX = bindVew.getX() - event.getRawX();
                touchOffsetY = bindVew.getY() - event.getRawY();
                downTime = System.currentTimeMillis();
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float newX = event.getRawX() + touchOffsetX;
                float newY = event.getRawY() + touchOffsetY;
                final int viewWidth = bindVew.getWidth();
                // The zero clamps run before the far-edge clamps, so a view wider or taller than
                // the screen ends at a negative coordinate. Example: screen 1080, view 100 wide,
                // newX 1050 becomes 980.
                if (newX <= 0) {
                    newX = 0;
                }
                if (newY <= 0) {
                    newY = 0;
                }
                if (newX > screenWidth - viewWidth) {
                    newX = screenWidth - viewWidth;
                }
                if (newY > screenHeight - bindVew.getHeight()) {
                    newY = screenHeight - bindVew.getHeight();
                }
                // Measured per event against the view's current position before it moves, not as
                // total distance from the down point.
                if (Math.abs(newX - bindVew.getX()) >= edgeSlop || Math.abs(newY - bindVew.getY()) >= edgeSlop) {
                    moved = true;
                }
                moveTo(bindVew, newX, newY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (this.snapOnRelease) {
                    snapToEdge(bindVew);
                }
                // Also runs on cancel, and clicks the touched view rather than the target.
                if (System.currentTimeMillis() - downTime <= 200 && !moved) {
                    //当作点击事件
                    view.performClick();
                }
                break;
        }
        // Consuming every event keeps the whole gesture here, so clicks come only from
        // performClick above.
        return true;
    }


    protected void moveTo(View view, float newX, float newY) {
        view.setX(newX);
        view.setY(newY);
    }

    /**
     * Compares the view's centre with the screen's centre: screen 1080, view 100 wide at x=600
     * gives centre 650 > 540, so it animates to 980; otherwise to 0.
     */
    protected void snapToEdge(View view) {
        int x = 0;
        if (view.getX() + view.getWidth() / 2 > screenWidth / 2) {
            x = screenWidth - view.getWidth();
        }
        ObjectAnimator.ofFloat(view, "x", x).setDuration(300).start();
    }
}
