/*
 * Stacks child preference views vertically, with top and bottom padding taken from the header
 * vertical margin dimension; each constructor finishes in init.
 */
package com.telnetec.obiwan.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * This class is a straightforward LinearLayout with vertical padding.
 */
public class PreferenceScreen extends LinearLayout {

    public PreferenceScreen(final Context context) {
        super(context);
        init();
    }

    public PreferenceScreen(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PreferenceScreen(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    // Apply vertical and stacked preset orientation.
    private void init() {
        final int verticalMargin = getResources().getDimensionPixelSize(R.dimen.preference_header_vertical_margin);
        setOrientation(VERTICAL);
        // Horizontal padding is zero so children span the full width and supply their own
        // horizontal padding.
        setPadding(0, verticalMargin, 0, verticalMargin);
    }
}
