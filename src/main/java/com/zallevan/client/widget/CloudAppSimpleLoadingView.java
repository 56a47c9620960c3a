/*
 * Loading view variant that, through the initExtra hook, inflates a second, simpler layout on top
 * of the base one and shows a spinner drawable in its image view. The spinner uses a round cap, a
 * stroke of 3 dp converted to pixels, and a single fixed colour.
 */
package com.zallevan.client.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.telribex.client.utils.PlayerUtils;
import com.cylara.acsdk.android.R;

import spinner.SpinnerDrawable;

public class CloudAppSimpleLoadingView extends CloudAppLoadingView {

    /**
     * Left without initializers so the values assigned in initExtra, which runs during the
     * superclass constructor, survive.
     */
    private SpinnerDrawable spinner;
    private ImageView imageView;

    public CloudAppSimpleLoadingView(Context context) {
        this(context, null);
    }

    public CloudAppSimpleLoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CloudAppSimpleLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected final void initExtra(Context context) {
        setBackgroundResource(R.drawable.loading_background);
        View view = View.inflate(context, R.layout.player_simple_view_loading, this);
        imageView = view.findViewById(R.id.loading_image);
        spinner = new SpinnerDrawable(context);
        spinner.setStrokeWidth(PlayerUtils.dpToPx(context, 3));
        spinner.setColorSchemeColors(new int[]{Color.parseColor("#386bf3")});
        spinner.setStrokeCap(Paint.Cap.ROUND);
        imageView.setImageDrawable(spinner);
    }
}
