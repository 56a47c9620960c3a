/*
 * Draws a list of text lines repeatedly across its bounds as a rotated, tiled watermark. The
 * constructor parses the color and falls back to a faint default on any failure. draw rotates the
 * canvas by the given angle, or by 270 degrees more when the device is not in portrait. Rows are
 * spaced vertically and the lines in each group are stacked 50 pixels apart; odd rows shift right
 * by one text width, giving a staggered pattern.
 */
package com.cylara.acsdk.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import java.util.List;

class WatermarkDrawable extends Drawable {
    private Paint paint;
    private Context context;
    private List texts;
    private int color, textSizeDp, angle;

    public WatermarkDrawable(Context context, List texts, int rotateAngle, int textSizeDp, String colorValue) {
        this.paint = new Paint();
        this.color = Color.parseColor("#1E030303");
        this.texts = texts;
        this.context = context;
        this.angle = rotateAngle;
        this.textSizeDp = textSizeDp;
        try {
            this.color = Color.parseColor(colorValue);
        } catch(Throwable e) {
            this.color = Color.parseColor("#1E030303");
        }
    }

    /**
     * Scales by scaledDensity, so text size follows the user's font scale, and rounds to nearest;
     * 14 dp at scaledDensity 3.0 gives 42.5, truncated to 42.
     */
    public static int dpToPx(Context context, float dp) {
        return  (int)(dp * context.getResources().getDisplayMetrics().scaledDensity + 0.5F);
    }

    public void draw(Canvas canvas) {
        // The larger of right and bottom; drawing spans x from -max to max and y from 0 to 1.5 *
        // max on the rotated canvas.
        int max = Math.max(this.getBounds().right, this.getBounds().bottom);
        this.paint.setColor(this.color);
        this.paint.setAntiAlias(true);
        this.paint.setTextSize((float)dpToPx(this.context, (float)this.textSizeDp));
        canvas.save();
        Configuration configuration = context.getResources().getConfiguration();
        int ori = configuration.orientation;
        if(ori == Configuration.ORIENTATION_PORTRAIT) {
            canvas.rotate(this.angle);
        } else {
            canvas.rotate(270+this.angle);
        }
        // The width of the first text sets the horizontal spacing of every column, even when later
        // texts are longer.
        float distance = this.paint.measureText((String)this.texts.get(0));

        int count;
        // every other row is shifted by one text width
        int row = 0;
        // The row step is max / 10 + 80; for max = 1080 the step is 188, and rows start at y = 0,
        // 188, ... 1504, nine in all.
        for(int i = 0; i <= max + max / 2; i += max / 10 + 80) {
            // Columns start at -max, step by two text widths and stop once x reaches max; odd rows
            // start one width later.
            for(count = 0; (float)(-max + row % 2 * distance + (float)count * distance * 2.0F) < (float)max; ++count) {
                int index = 0;
                for (Object text : this.texts) {
                    canvas.drawText((String) text, -max + row % 2 * distance + (float) count * distance * 2.0F, i + index, this.paint);
                    index += 50;
                }
            }
            row++;
        }
        canvas.restore();
    }

    public void setAlpha(int alpha) {
    }

    public void setColorFilter(ColorFilter colorFilter) {
    }

    /**
     * Returns 0, the value of PixelFormat.UNKNOWN; setAlpha and setColorFilter have no effect, so
     * transparency comes only from the color.
     */
    public int getOpacity() {
        return 0;
    }
}
