/*
 * Draws a spinning arc whose angle and length depend only on the time elapsed since construction,
 * so each draw works out its frame from the clock and keeps no animation state. The arc fills the
 * largest centred square of the bounds, minus an inset. The colour changes each turn, and the
 * drawable's alpha scales each colour's own alpha.
 */
package spinner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;

import android.graphics.drawable.Drawable;

/**
 * Indeterminate progress spinner: an arc that turns once per second and grows and shrinks while
 * it turns. It animates itself while visible; with several colours the arc steps through them,
 * one per turn.
 */
public class SpinnerDrawable extends Drawable {
    private static final long TURN_MS = 1000;
    private static final float MIN_SWEEP = 20f;
    private static final float MAX_SWEEP = 270f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private final long startTime = SystemClock.uptimeMillis();
    private int[] colors = {0xFF000000};
    private int alpha = 255;
    private final float density;

    public SpinnerDrawable(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.5f * density);
    }

    public void setStrokeWidth(float width) {
        paint.setStrokeWidth(width);
        invalidateSelf();
    }

    public void setColorSchemeColors(int... colors) {
        if (colors != null && colors.length > 0) {
            // Cloned so later changes to the caller's array do not alter the scheme; null or empty
            // input keeps the previous colours.
            this.colors = colors.clone();
        }
        invalidateSelf();
    }

    public void setStrokeCap(Paint.Cap cap) {
        paint.setStrokeCap(cap);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Half the stroke plus one pixel keeps the stroke from being clipped at the square's edge.
        float inset = paint.getStrokeWidth() / 2f + 1f;
        float size = Math.min(b.width(), b.height());
        arcBounds.set(b.exactCenterX() - size / 2f + inset, b.exactCenterY() - size / 2f + inset,
                b.exactCenterX() + size / 2f - inset, b.exactCenterY() + size / 2f - inset);

        long elapsed = SystemClock.uptimeMillis() - startTime;
        long turn = elapsed / TURN_MS;
        float fraction = (elapsed % TURN_MS) / (float) TURN_MS;
        // The sweep grows over the first half of a turn and shrinks over the second.
        float grow = fraction < 0.5f ? fraction * 2f : (1f - fraction) * 2f;
        float sweep = MIN_SWEEP + (MAX_SWEEP - MIN_SWEEP) * grow;
        // The start angle goes round once per turn and adds 90 degrees per finished turn, so each
        // turn starts at a different angle; e.g. at 2250 ms: turn 2, fraction 0.25, grow 0.5,
        // sweep 20 + 250 * 0.5 = 145, start 90 + 180 = 270.
        float start = fraction * 360f + turn * 90f;

        int color = colors[(int) (turn % colors.length)];
        paint.setColor(color);
        // color >>> 24 is the colour's own alpha, scaled by the drawable's alpha; e.g. 0x80 with
        // alpha 128 gives 16384 / 255 = 64.
        paint.setAlpha((color >>> 24) * alpha / 255);
        canvas.drawArc(arcBounds, start % 360f, sweep, false, paint);

        // Asks for the next frame only while visible, so a hidden spinner stops redrawing.
        if (isVisible()) {
            invalidateSelf();
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) (40 * density);
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) (40 * density);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
