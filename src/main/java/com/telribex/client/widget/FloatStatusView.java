/*
 * Small image indicator registered as a listener with the shared ControlViewPresenter; each
 * updateSignal call swaps it between a bad and a good signal icon.
 */
package com.telribex.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.cylara.acsdk.android.R;

/**
 * 播放器信号状态控制
 */
public class FloatStatusView extends ImageView implements ControlViewListener{

    /**
     * Both shorter constructors delegate to the three-argument one, so registration with the
     * presenter happens whichever constructor is used.
     */
    public FloatStatusView(Context context) {
        this(context, null);
    }

    public FloatStatusView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatStatusView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Registers with the presenter when constructed and leaves it when detached. Every callback
     * except updateSignal is empty.
     */
    private void initView(Context context) {
        ControlViewPresenter.getInstance().addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ControlViewPresenter.getInstance().removeListener(this);
    }

    @Override
    public void setMuteView(boolean isMute) {

    }


    @Override
    public void onControlsToggled(boolean sos) {

    }

    @Override
    public void updateSignal(String signalLevel, String signalText,boolean sos) {
        // Only sos decides the icon; signalLevel and signalText are not used here, while
        // DefaultLayout does show the text.
        if(sos) {
            setImageResource(R.drawable.signal_btn_bad);
        } else {
            setImageResource(R.drawable.signal_btn_good);
        }
    }

    @Override
    public void onOrientationChange(int orientation) {

    }

    @Override
    public void hide() {

    }

    @Override
    public void show() {

    }

    @Override
    public void onClick(View v) {

    }

}
