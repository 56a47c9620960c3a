/*
 * Container that draws its first child rotated by an angle in degrees and delivers touches to it
 * in the child's own unrotated coordinates. Measuring sizes the container to the rotated child's
 * bounding box. Layout centres the child and rebuilds a rotation matrix when the angle or size has
 * changed. Drawing rotates the canvas the opposite way around the centre, and touch dispatch maps
 * each event through that matrix, which is only set during layout.
 */
package com.telribex.client.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.cylara.acsdk.android.R;
import com.cylara.utils.Log;

public class RotationLayout extends ViewGroup {
    private static String TAG = "RotationLayout";

    private final RectF bounds = new RectF();
    private final RectF rotatedBounds = new RectF();
    private final Rect roundedBounds = new Rect();
    private final float[] touchPoint = new float[2];
    private final float[] mappedPoint = new float[2];
    private final Matrix rotationMatrix = new Matrix();

    private int angle;
    private boolean needsLayout = true;

    public RotationLayout(Context context) {
        this(context, null);
    }

    public RotationLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RotationLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RotationLayout);
        // The initial angle comes from the layout XML angle attribute, or 0 when it is absent.
        angle = a.getInt(R.styleable.RotationLayout_angle, 0);
        a.recycle();

        setWillNotDraw(false);
    }

    private Double getRadians() {
        // Converts degrees to radians; for example, 90 gives π/2.
        return angle * 2 * Math.PI / 360;
    }

    //region Getters and Setters

    public int getAngle() {
        return angle;
    }

    public void setAngle(int angle) {
        Log.info(TAG, "" + angle);
        // Only a real change forces a matrix rebuild, a new measure and a redraw.
        if (this.angle != angle) {
            this.angle = angle;
            needsLayout = true;
            requestLayout();
            invalidate();
        }
    }

    public View getView() {
        if (getChildCount() > 0) {
            return getChildAt(0);
        } else {
            return null;
        }
    }

    //endregion

    //region Measure

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View view = getView();
        if (view != null) {
            // abs of angle modulo 180 folds every multiple of 90 onto two cases. -90, 90 and 270
            // give 90, so the child is measured with the width and height specs swapped and the
            // result is swapped back; 0, 180 and -180 give 0 and pass through unchanged.
            if (Math.abs(angle % 180) == 90) {
                measureChild(view, heightMeasureSpec, widthMeasureSpec);

                setMeasuredDimension(resolveSize(view.getMeasuredHeight(), widthMeasureSpec),
                        resolveSize(view.getMeasuredWidth(), heightMeasureSpec));
            } else if (Math.abs(angle % 180) == 0) {
                measureChild(view, widthMeasureSpec, heightMeasureSpec);

                setMeasuredDimension(resolveSize(view.getMeasuredWidth(), widthMeasureSpec),
                        resolveSize(view.getMeasuredHeight(), heightMeasureSpec));
            } else {
                // Other angles measure the child unconstrained and take its rotated bounding box:
                // a 100 by 50 child at 45 degrees gives ceil(100·0.7071 + 50·0.7071) = 107 for
                // both width and height.
                measureChild(view, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

                int childWidth = (int) Math.ceil(view.getMeasuredWidth() * Math.abs(StrictMath.cos(getRadians())) + view.getMeasuredHeight() * Math.abs(Math.sin(getRadians())));
                int childHeight = (int) Math.ceil(view.getMeasuredWidth() * Math.abs(Math.sin(getRadians())) + view.getMeasuredHeight() * Math.abs(StrictMath.cos(getRadians())));

                setMeasuredDimension(resolveSize(childWidth, widthMeasureSpec),
                        resolveSize(childHeight, heightMeasureSpec));
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    //endregion

    //region Layout

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int parentWidth = r - l;
        int parentHeight = b - t;

        if (needsLayout || changed) {
            RectF bounds = this.bounds;
            bounds.set(0, 0, parentWidth, parentHeight);

            RectF rotatedBounds = this.rotatedBounds;

            // Rotating by +angle about the centre inverts the -angle drawing rotation, which is
            // the mapping touch dispatch needs.
            rotationMatrix.setRotate(angle, bounds.centerX(), bounds.centerY());
            rotationMatrix.mapRect(rotatedBounds, bounds);
            rotatedBounds.round(roundedBounds);

            needsLayout = false;
        }

        View view = getView();
        if (view != null) {
            // Centring uses the container's size, so a swapped child can get negative offsets: a
            // 200 by 100 container at 90 degrees holds a 100 by 200 child at left 50, top -50,
            // which the canvas rotation turns back into the visible area.
            int left = (parentWidth - view.getMeasuredWidth()) / 2;
            int top = (parentHeight - view.getMeasuredHeight()) / 2;

            view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
        }
    }

    //endregion

    //region Draw and invalidate

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        canvas.rotate(-angle, getWidth() / 2f, getHeight() / 2f);

        super.dispatchDraw(canvas);

        canvas.restore();
    }

    @Override
    public ViewParent invalidateChildInParent(final int[] location, final Rect dirty) {
        // A child's dirty rectangle is in unrotated coordinates, so the whole layout is
        // invalidated to cover the rotated area.
        invalidate();
        return super.invalidateChildInParent(location, dirty);
    }

    //endregion

    //region Touches

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        touchPoint[0] = event.getX();
        touchPoint[1] = event.getY();

        rotationMatrix.mapPoints(mappedPoint, touchPoint);
        event.setLocation(mappedPoint[0], mappedPoint[1]);

        boolean handled = super.dispatchTouchEvent(event);

        // Restores the original coordinates so the caller sees the event unchanged after dispatch.
        event.setLocation(touchPoint[0], touchPoint[1]);

        return handled;
    }

    //endregion
}
