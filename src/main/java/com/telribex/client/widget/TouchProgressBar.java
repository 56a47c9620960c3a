/*
 * Vertical drag control that tracks progress in pixels of its own height and reports it to a
 * listener as a whole percentage. Finger movement adds the vertical distance moved to the
 * progress, and programmatic calls convert a percentage to pixels. Both go through one clamping
 * update that notifies only on change. The height is unknown until layout, so it is read lazily,
 * and percentage requests made before then are deferred with post.
 */
package com.telribex.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cylara.acsdk.android.R;

/**
 * 用竖向ProgressBar来模拟音量等调节功能
 */
public class TouchProgressBar extends FrameLayout {
    private static String TAG = "TouchProgressBar";

    private View contentView;
    private ProgressBar progressBar;

    /**
     * Zero until refreshHeight reads the laid-out height; it is also the ProgressBar's max, so
     * progress and max share pixel units.
     */
    private int viewHeight;

    private int progress = 0;

    private float lastTouchY;

    private ProgressChangeListener progressChangeListener;

    public TouchProgressBar(@NonNull Context context) {
        this(context, null);
    }

    public TouchProgressBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchProgressBar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);

    }

    private void initView(Context context) {
        contentView = inflate(context, R.layout.view_touch_progressbar, this);
        progressBar = contentView.findViewById(R.id.progress);
        post(new Runnable() {
            @Override
            public void run() {
                // Runs after the first layout pass; progress is already 0, so this update returns
                // without a callback, before the height is read.
                updateProgress(0, TouchEvent.NONE);
                refreshHeight();
            }
        });

    }

    private void updateProgress(int progress, TouchEvent touchEvent) {
        Log.d(TAG, "progress == " + progress);
        // Clamps to the range 0 to viewHeight; while the height is still 0 everything clamps to 0,
        // which also keeps the percentage below from dividing by zero.
        progress = progress > 0 ? progress : 0;
        progress = progress >= viewHeight ? viewHeight : progress;
        if (this.progress == progress) {
            return;
        }
        this.progress = progress;
        // The listener receives an integer percentage: 150 px of a 400 px height gives 37.
        progressBar.setProgress(progress);
        // Percentage of the view height
        int resultProgress = this.progress == 0 ? 0 : this.progress * 100 / viewHeight;
        Log.d(TAG, "callback == " + resultProgress);
        if (null != progressChangeListener) {
            progressChangeListener.onProgressChanged(resultProgress, touchEvent);
        }
    }

    private void refreshHeight() {
        viewHeight = getHeight();
        Log.d(TAG, "getHeight = " + viewHeight);
        progressBar.setMax(viewHeight);
    }

    public void setProgressChangeListener(ProgressChangeListener progressChangeListener) {
        this.progressChangeListener = progressChangeListener;
    }

    public void setProgress(int progress) {
        setProgressPercent(progress, TouchEvent.NONE);
    }

    public void setProgressPercent(final int percent, TouchEvent touchEvent) {
        // Example: 50 on a 400 px bar gives 200 px; setProgress passes its argument here, so it is
        // a percentage too.
        final float ratio = (float) percent / 100;

        if (viewHeight == 0) {
            post(new Runnable() {
                @Override
                public void run() {
                    refreshHeight();
                    updateProgress((int) (ratio * viewHeight), touchEvent);
                }
            });
        } else {
            updateProgress((int) (ratio * viewHeight), touchEvent);
        }
    }

    public enum TouchEvent {
        //滑动或点击
        UP,
        //滑动或点击
        DOWN,
        //不是点击或滑动触发的setProgressPercent
        NONE
    }

    public interface ProgressChangeListener {
        void onProgressChanged(int progress, TouchEvent touchEvent);

        void onTouchEnded();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (viewHeight == 0) {
            refreshHeight();
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN://点击
                lastTouchY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE://滑动
                // Raw screen Y grows downward, so a negative delta means dragging up: at progress
                // 100, moving from 500 to 480 gives delta -20 and new progress 120, flagged UP.
                float yo = event.getRawY() - lastTouchY;
                com.cylara.utils.Log.info(TAG, "yo = " + yo);
                TouchEvent touchEvent;
                if (yo < 0) {
                    com.cylara.utils.Log.info(TAG, "⬆");
                    touchEvent = TouchEvent.UP;
                } else {
                    com.cylara.utils.Log.info(TAG, "⬇");
                    touchEvent = TouchEvent.DOWN;
                }
                int progress = (int) (this.progress - yo);
                com.cylara.utils.Log.info(TAG, "progress = " + progress);
                updateProgress(progress, touchEvent);
                // Resetting the reference point makes each move apply only the distance since the
                // previous event.
                lastTouchY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (null != progressChangeListener) {
                    progressChangeListener.onTouchEnded();
                }
                break;
        }
        // Always consuming the event keeps the move and up events of the gesture coming to this
        // view.
        return true;
    }
}
