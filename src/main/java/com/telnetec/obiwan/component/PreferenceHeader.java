/*
 * Styles a text view as a section header: after each constructor runs the superclass setup, init
 * applies horizontal padding and header-specific vertical padding from dimension resources, a bold
 * variant of the current typeface, and a text size from a dimension.
 */
package com.telnetec.obiwan.component;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * Bold TextView with preset padding and text size.
 */
public class PreferenceHeader extends AppCompatTextView {

    public PreferenceHeader(final Context context) {
        super(context);
        init();
    }

    public PreferenceHeader(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PreferenceHeader(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    // Apply visual style using resource dimensions.
    private void init() {
        final int margin = getResources().getDimensionPixelSize(R.dimen.preference_horizontal_margin);
        final int verticalMargin = getResources().getDimensionPixelSize(R.dimen.preference_header_vertical_margin);
        setPadding(margin, verticalMargin, margin, verticalMargin);

        // Bold is derived from the existing typeface, so a font family set in XML is kept.
        setTypeface(Typeface.create(getTypeface(), Typeface.BOLD));

        // The dimension is already converted to pixels, so the PX unit avoids scaling it by
        // density a second time.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.preference_text_size_medium));
    }
}
