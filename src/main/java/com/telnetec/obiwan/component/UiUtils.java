package com.telnetec.obiwan.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

/**
 * Small helpers shared by the custom components.
 */
public class UiUtils {

    /**
     * @return the layout direction of the context's current configuration, as one of
     * View.LAYOUT_DIRECTION_LTR or View.LAYOUT_DIRECTION_RTL.
     */
    public static int getLayoutDirection(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection();
    }

    /**
     * @return the theme's selectable-item drawable (the touch ripple or highlight).
     */
    public static Drawable getSelectedItemDrawable(Context context) {
        TypedArray typedArray = context.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        Drawable drawable = typedArray.getDrawable(0);
        typedArray.recycle();
        return drawable;
    }

    /**
     * @return the color with its alpha scaled by factor, 0 for transparent and 1 for unchanged.
     */
    public static int adjustAlpha(int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * factor);
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }
}
