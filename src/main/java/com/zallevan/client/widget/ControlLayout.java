/*
 * Floating menu button that can be dragged and opens a panel beside it. Touches on the button go
 * to a DragTouchListener that moves this whole layout and keeps the panel container, found in the
 * activity by id, lined up next to it. On release that listener restarts an auto-hide timer
 * instead of snapping to an edge. autoHideHandler slides the layout fully in (message 0) or 40 dp
 * past the left edge (message 1, sent 3 s after each show), and ignores both while the menu is
 * open. A click while hidden slides it back in; otherwise it toggles the panel, which scales and
 * fades over 300 ms.
 */
package com.zallevan.client.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zallevan.client.player.DragTouchListener;
import com.telribex.client.utils.PlayerUtils;
import com.cylara.acsdk.android.R;
import com.cylara.utils.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class ControlLayout extends FrameLayout {

    private ImageView menuControl;
    private View contentView;
    /**
     * isOpen blocks the auto-hide messages, and isShowing makes the drag listener ignore touches
     * while the layout is slid away.
     */
    private AtomicBoolean isOpen = new AtomicBoolean(false);
    private AtomicBoolean isShowing = new AtomicBoolean(true);

    private ViewGroup anchorContainer;
    private AnimatorSet animatorSet;
    /**
     * Panel size, 132 by 222 dp, in pixels.
     */
    private int panelWidth, panelHeight;

    /**
     * Built without a looper, so it runs on the looper of the thread that creates the view.
     */
    private Handler autoHideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    if (isOpen.get()) {
                        return;
                    }
                    // Each show also schedules the next hide, so the 3 s countdown restarts every
                    // time.
                    ObjectAnimator.ofFloat(ControlLayout.this, "x", 0).setDuration(300).start();
                    isShowing.set(true);
                    scheduleAutoHide();
                    break;
                case 1:
                    if (isOpen.get()) {
                        return;
                    }
                    // At a density of 3 this moves x to -120 px.
                    ObjectAnimator.ofFloat(ControlLayout.this, "x", -PlayerUtils.dpToPx(getContext(), 40)).setDuration(300).start();
                    isShowing.set(false);
                    break;
            }

        }
    };

    public ControlLayout(@NonNull Context context) {
        this(context, null);
    }

    public ControlLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ControlLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        setClipChildren(false);
        Context context = getContext();
        contentView = View.inflate(context, R.layout.player_view_control, this);
        panelWidth = PlayerUtils.dpToPx(context, 132);
        panelHeight = PlayerUtils.dpToPx(context, 222);
        menuControl = contentView.findViewById(R.id.menu_control);
        menuControl.setOnTouchListener(new DragTouchListener(true, this) {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Returning false leaves the event to the button's own handling, so a tap reaches
                // the click listener below, which sees x < 0 and slides the layout back in.
                if (!isShowing.get()) {
                    return false;
                }
                return super.onTouch(view, event);
            }

            @SuppressWarnings("SuspiciousNameCombination")
            @Override
            protected void moveTo(View view, float newX, float newY) {
                // The listener's target is this layout, so the layout moves and the panel follows.
                super.moveTo(view, newX, newY);
                if (null == anchorContainer) {
                    ensureAnchor();
                }
                float currentX = newX;
                // Centres the panel vertically on the layout and places it 20 dp right of the
                // layout's left edge: newY 500, layout height 150, panel height 666 gives 500 + 75
                // - 333 = 242.
                anchorContainer.setY(newY + getHeight() / 2 - panelHeight / 2);
                anchorContainer.setX(currentX + PlayerUtils.dpToPx(getContext(), 20));
            }

            @Override
            protected void snapToEdge(View view) {
                // No edge snap here: the layout slides fully in and a fresh hide is scheduled.
                resetHideTimer();
            }
        });
        menuControl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                float left = getX();
                Log.info("mMenuControl", "LEFT === " + left);
                if (left < 0) {
                    autoHideHandler.sendEmptyMessage(0);
                    return;
                }
                toggleMenu();
            }
        });
    }

    private void resetHideTimer() {
        // Clearing every pending message first stops an older hide from firing before the new 3 s
        // countdown ends.
        autoHideHandler.removeCallbacksAndMessages(null);
        autoHideHandler.sendEmptyMessage(0);
        scheduleAutoHide();
    }

    private void scheduleAutoHide() {
        autoHideHandler.sendEmptyMessageDelayed(1, 3000);
    }

    private void ensureAnchor() {
        findAnchor();
    }

    private void findAnchor() {
        // Needs the context to be an Activity, and the id must be in that activity's layout;
        // otherwise the container stays null.
        anchorContainer = (ViewGroup) ((Activity) getContext()).findViewById(getLayerId());
    }

    /**
     * @return 根布局的id
     */
    private int getLayerId() {
        return R.id.anchor_container;
    }

    private void openMenu() {
        if (isOpen.get()) return;
        // Cancelling a running close ends it, which runs its end listener (panel set GONE) before
        // the panel is made visible below.
        if (null != animatorSet && animatorSet.isRunning()) animatorSet.cancel();
        animatorSet = new AnimatorSet();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) anchorContainer.getLayoutParams();
        params.width = panelWidth;
        params.height = panelHeight;
        anchorContainer.setLayoutParams(params);
        anchorContainer.setVisibility(VISIBLE);
        anchorContainer.setY(getY() + getHeight() / 2 - panelHeight / 2);
        anchorContainer.setX(getX() + PlayerUtils.dpToPx(getContext(), 20));
        ObjectAnimator sx = ObjectAnimator.ofFloat(anchorContainer, "scaleX", 0, 1f);
        ObjectAnimator sy = ObjectAnimator.ofFloat(anchorContainer, "scaleY", 0, 1f);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(anchorContainer, "alpha", 0, 1f);
        // Left-centre pivot makes the panel grow out from the button's side; the overshoot goes
        // past full size before settling.
        anchorContainer.setPivotX(0);
        anchorContainer.setPivotY(panelHeight / 2);
        animatorSet.setInterpolator(new OvershootInterpolator());
        animatorSet.play(sx).with(alpha).with(sy);
        animatorSet.setDuration(300);
        animatorSet.start();
        isOpen.set(true);
    }

    private void closeMenu() {
        if (!isOpen.get()) return;
        if (null != animatorSet && animatorSet.isRunning()) animatorSet.cancel();
        animatorSet = new AnimatorSet();
        ObjectAnimator sx = ObjectAnimator.ofFloat(anchorContainer, "scaleX", 1f, 0);
        ObjectAnimator sy = ObjectAnimator.ofFloat(anchorContainer, "scaleY", 1f, 0);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(anchorContainer, "alpha", 1f, 0);
        anchorContainer.setPivotX(0);
        // Uses the laid-out height, which after openMenu matches panelHeight.
        anchorContainer.setPivotY(anchorContainer.getHeight() / 2);
        animatorSet.setInterpolator(new OvershootInterpolator());
        animatorSet.play(sx).with(alpha).with(sy);
        animatorSet.setDuration(300);
        animatorSet.start();
        // The listener is added after start but still fires, because the end comes on a later
        // frame.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator arg0) {
                super.onAnimationEnd(arg0);
                if (null != anchorContainer) {
                    anchorContainer.setVisibility(GONE);
                }
                resetHideTimer();
            }
        });
        // Cleared at once rather than at animation end, so auto-hide messages are handled again as
        // soon as closing starts.
        isOpen.set(false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The panel is looked up once the view is attached; moveTo looks again if it is still
        // null.
        ensureAnchor();
    }

    @Override
    public void setOnLongClickListener(@Nullable OnLongClickListener l) {
        super.setOnLongClickListener(l);
        // Long presses on the button reach the same listener as this layout.
        menuControl.setOnLongClickListener(l);
    }

    /**
     * 反转菜单按钮
     */
    public void toggleMenu() {
        if (!isOpen.get()) {
            openMenu();
        } else {
            closeMenu();
        }
    }
}
