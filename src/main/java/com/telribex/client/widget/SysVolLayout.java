/*
 * Vertical LinearLayout that inflates the system volume layout resource into itself. The
 * orientation is set before inflating, and every constructor chains to the three-argument one, so
 * it applies in all creation paths.
 */
package com.telribex.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.cylara.acsdk.android.R;

public class SysVolLayout extends LinearLayout {

    public SysVolLayout(Context context) {
        this(context, null);
    }

    public SysVolLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SysVolLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.view_sys_vol, this);
    }
}
