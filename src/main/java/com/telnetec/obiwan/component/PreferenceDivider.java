package com.telnetec.obiwan.component;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/**
 * Simple divider component which draws a bar of pre-defined height and width. The color can be
 * changed by using tintList or background properties.
 */
public class PreferenceDivider extends View {

    public PreferenceDivider(final Context context) {
        super(context);
        init();
    }

    public PreferenceDivider(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PreferenceDivider(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // If there's no specific color provided, use a default one as it's really common to have a
        // divider in form layouts.
        if (getBackgroundTintList() == null && getBackground() == null) {
            setBackgroundColor(Color.LTGRAY);
        }
    }

    /**
     * The width spec passes through unchanged. The height is always the dimension resource,
     * whatever layout_height says.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Enforce a rigid height in order to keep a similar look across various density screens.
        final int exactHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                getResources().getDimensionPixelSize(R.dimen.preference_divider_height),
                MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, exactHeightMeasureSpec);
    }
}
