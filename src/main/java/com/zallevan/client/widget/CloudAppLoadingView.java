/*
 * Loading overlay that, when built, sets a background, inflates the loading layout into itself and
 * keeps references to its animation, progress text, progress bar and thumbnail children. init runs
 * initViews and then the initExtra hook, which is empty here so subclasses can add content. The
 * fast-launch flag and handler are only stored by their setters in this class.
 */
package com.zallevan.client.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cylara.acsdk.android.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class CloudAppLoadingView extends FrameLayout {
    private GifView animationView;
    private LinearLayout progressTextContainer;
    private TextView progressText;
    private ProgressBar progressBar;
    private boolean fastLaunch = true;
    private GifView thumbView;
    private Handler handler;
    private volatile AtomicBoolean loadingState = new AtomicBoolean(false);

    public CloudAppLoadingView(@NonNull Context context) {
        this(context, null);
    }

    public CloudAppLoadingView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor funnels here, so init runs once per instance.
     */
    public CloudAppLoadingView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    private void init(Context context) {
        initViews(context);
        initExtra(context);
    }

    private void initViews(Context context) {
        setBackgroundResource(R.drawable.loading_background);
        View view = View.inflate(context, R.layout.player_view_loading, this);
        animationView = view.findViewById(R.id.player_loading_animation);
        progressTextContainer = view.findViewById(R.id.loading_progress_text_container);
        progressBar = view.findViewById(R.id.loading_progress);
        thumbView = view.findViewById(R.id.loading_thumb);
        progressText = view.findViewById(R.id.loading_progress_text);
    }

    /**
     * Called from inside the superclass constructor, before a subclass's own field initializers
     * run; a subclass field given an initializer would overwrite what this hook assigned.
     */
    protected void initExtra(Context context) {
    }

    public void setFastLaunch(boolean fastLaunch) {
        this.fastLaunch = fastLaunch;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }
}
