/*
 * Plays an animated GIF resource with android.graphics.Movie, scaled down to fit the measure
 * limits and centred. init decodes the resource named by the gif attribute and reads the paused
 * flag. onMeasure computes the scale and scaled size, onLayout derives the centring offsets, and
 * onDraw draws the frame for the current time. When not paused, onDraw also requests the next
 * frame, so the animation keeps redrawing. The visible flag, updated from view, window and screen
 * state, stops those requests while the view cannot be seen.
 */
package com.zallevan.client.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;

import com.cylara.acsdk.android.R;

public class GifView extends View {
    private int gifResId = 0;
    private Movie movie = null;
    private long movieStartTime = 0;
    private int currentTime = 0;
    private float offsetX = 0.0f;
    private float offsetY = 0.0f;
    private float scale = 0.0f;
    private int scaledWidth = 0;
    private int scaledHeight = 0;

    private volatile boolean paused = false;
    private boolean visible = true;

    public GifView(Context context) {
        this(context, null);
    }

    public GifView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // Movie does not render on hardware-accelerated canvases, so this view draws on a software
        // layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.GifView, defStyleAttr, R.style.Widget_GifView);
        // -1 means no gif was given; movie then stays null, the view measures to its suggested
        // minimum and draws nothing.
        gifResId = typedArray.getResourceId(R.styleable.GifView_gif, -1);
        paused = typedArray.getBoolean(R.styleable.GifView_paused, false);
        typedArray.recycle();
        if (gifResId != -1) {
            // The stream is closed in finally whether or not decoding throws, and errors from
            // close are ignored.
            InputStream is = getResources().openRawResource(gifResId);
            try {
                movie = Movie.decodeStream(is);
            } finally {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private void invalidateIfVisible() {
        if (visible) {
            // postInvalidateOnAnimation exists only from API 16, so older versions invalidate
            // directly.
            if (Build.VERSION.SDK_INT < 16) {
                invalidate();
            } else {
                postInvalidateOnAnimation();
            }
        }
    }

    /**
     * 设置图片当前帧的时间，以便让Movie能够在onDraw的时候绘制到Canvas上
     */
    private void updateTime() {
        long now = SystemClock.uptimeMillis();
        // The first drawn frame sets the start, and elapsed time wraps by the duration: duration
        // 1200 and 2500 ms elapsed give 100. A zero duration uses 2000 to avoid a modulo by zero.
        if (movieStartTime == 0) {
            movieStartTime = now;
        }
        long duration = movie.duration();
        if (duration == 0) {
            duration = 2000;
        }
        currentTime = (int) ((now - movieStartTime) % duration);
    }

    /**
     * 绘制Movie
     */
    private void drawMovie(Canvas canvas) {
        movie.setTime(currentTime);
        canvas.save();
        // The canvas is scaled so the movie draws in its own pixels, and the offsets are divided
        // back: offset 50 at scale 0.5 draws at 100 movie units, which lands at 50 px.
        canvas.scale(scale, scale);
        movie.draw(canvas, offsetX / scale, offsetY / scale);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie != null) {
            int movieWidth = movie.width();
            int movieHeight = movie.height();
            float scaleW = 1f;
            // Only scales down, and an UNSPECIFIED side sets no limit: a 400x300 movie with limits
            // 200x300 gives factors 2 and 1, so scale is 0.5 and the size is 200x150.
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                int maximumWidth = MeasureSpec.getSize(widthMeasureSpec);
                if (movieWidth > maximumWidth) {
                    scaleW = (float) movieWidth / maximumWidth;
                }
            }
            float scaleH = 1f;
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                int maximumHeight = MeasureSpec.getSize(heightMeasureSpec);
                if (movieHeight > maximumHeight) {
                    scaleH = (float) movieHeight / maximumHeight;
                }
            }
            scale = 1f / Math.max(scaleW, scaleH);
            scaledWidth = (int) (movieWidth * scale);
            scaledHeight = (int) (movieHeight * scale);
            setMeasuredDimension(scaledWidth, scaledHeight);
        } else {
            setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (movie != null) {
            // While paused it redraws the frame at the last time reached and requests no further
            // frames.
            if (!paused) {
                updateTime();
                drawMovie(canvas);
                invalidateIfVisible();
            } else {
                drawMovie(canvas);
            }
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Centres the scaled image when the view is laid out larger than its measured size; the
        // offsets are zero when the sizes match.
        offsetX = (getWidth() - scaledWidth) / 2.0f;
        offsetY = (getHeight() - scaledHeight) / 2.0f;
        visible = getVisibility() == VISIBLE;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Each callback overwrites visible with only its own signal, so the latest event wins;
        // becoming visible restarts the redraw loop through invalidateIfVisible.
        visible = visibility == VISIBLE;
        invalidateIfVisible();
    }

    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        visible = screenState == SCREEN_STATE_ON;
        invalidateIfVisible();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        visible = visibility == VISIBLE;
        invalidateIfVisible();
    }
}
